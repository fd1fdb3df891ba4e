/*
 * Holds the connection settings and persists them in the app's default SharedPreferences under the
 * comm_ keys. load starts from reset's defaults, so any key never saved keeps its default, such as
 * port 115 and both money flags true.
 */
package cz.zenrario.mobiles3;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SetupComm implements Setup {

	String addr;
	int port;
	String hhcNo;
	String serial;
	int docHistDays;
	boolean moneyDownload;
	boolean moneyUpload;
	
	public SetupComm() {
		reset();
	}
	
	void reset() {
		addr = "";
		port = 115;
		hhcNo = serial = "";
		docHistDays = 0;
		moneyDownload = moneyUpload = true;
	}

	public void load() {
		reset();
		SharedPreferences setup = PreferenceManager.getDefaultSharedPreferences(CoApp.instance);
		
		addr = setup.getString(COMM_ADDR, addr);
		port = setup.getInt(COMM_PORT, port);
		hhcNo = setup.getString(COMM_HHC, hhcNo);
		serial = setup.getString(COMM_SERIAL, serial);
		docHistDays = setup.getInt(COMM_DOCHISTDAYS, docHistDays);
		moneyDownload = setup.getBoolean(COMM_MONEYDNL, moneyDownload);
		moneyUpload = setup.getBoolean(COMM_MONEYUPL, moneyUpload);
	}

	public void save() {
		SharedPreferences setup = PreferenceManager.getDefaultSharedPreferences(CoApp.instance);
		
		// commit writes synchronously; its boolean success result is ignored.
		setup.edit()
		.putString(COMM_ADDR, addr)
		.putInt(COMM_PORT, port)
		.putString(COMM_HHC, hhcNo)
		.putString(COMM_SERIAL, serial)
		.putInt(COMM_DOCHISTDAYS, docHistDays)
		.putBoolean(COMM_MONEYDNL, moneyDownload)
		.putBoolean(COMM_MONEYUPL, moneyUpload)
		.commit();
	}
	
	/**
	 * Requires non-empty addr, hhcNo and serial; port and the remaining fields are not checked.
	 */
	public boolean isValid() {
		return addr != null && addr.length() > 0 && hhcNo !=null && hhcNo.length() > 0 && serial != null && serial.length() > 0;
	}

}
