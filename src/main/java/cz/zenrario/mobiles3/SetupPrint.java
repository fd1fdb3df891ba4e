/*
 * Holds the printer connection and page-layout settings, persisted in the app's default
 * SharedPreferences under the prn_ keys. reset fills in defaults, load lays stored values over
 * them, and save writes every field back. Page dimensions come from the defPapers table by
 * PaperSize code: setPageSize copies the matching width and height into page.
 */
package cz.zenrario.mobiles3;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SetupPrint implements Setup {

	/**
	 * Dimensions are in inches, for example A4 at 8.27 x 11.69 and Letter at 8.5 x 11.
	 */
	public static final PageData[] defPapers = {
		new PageData(PaperSize.EXECUTIVE, 7.25, 10.50),
		new PageData(PaperSize.LETTER, 8.5, 11),
		new PageData(PaperSize.LEGAL, 8.5, 14),
		new PageData(PaperSize.LEDGER, 11, 17),
		new PageData(PaperSize.A5, 5.83, 8.27),
		new PageData(PaperSize.A4, 8.27, 11.69)
	};

	public int prnType;
	public int portType;
	public String IPaddr;
	public int IPport;
	public String BTaddr;
	public boolean BTsecure;
	public int codePage;
	public boolean askPrintRepeat;

	public int DPI;
	public int LPI;
	public double marginLeft, marginRight, marginTop, marginBottom;
	/**
	 * page is its own object, so setPageSize changes it and never a defPapers entry.
	 */
	public PageData page = new PageData(PaperSize.A4, 8.27, 11.69);
	
	public SetupPrint() {
		reset();
	}

	/**
	 * An unknown size code is still stored in page.size. When no entry matches, the loop ends and
	 * width and height keep their previous values.
	 */
	public void setPageSize(int iSize) {
		page.size = iSize;
		for(PageData pd : defPapers) {
			if(pd.size == page.size) {
				page.width = pd.width;
				page.height = pd.height;
				return;
			}
		}
	}
	
	public void reset() {
		prnType = PrinterType.NONE;
		portType=PortType.FILE;
		IPaddr = "192.168.10.202";
		IPport = 9100;
		BTaddr = "";
		BTsecure = true;
		codePage = 0;
		askPrintRepeat = false;
		
		DPI = 203;
		LPI = 6;
		marginLeft=.4;
		marginRight=.4;
		marginTop=.5;
		marginBottom=.5;
		setPageSize(PaperSize.A4);
	}

	public void load() {
		reset();
		SharedPreferences setup = PreferenceManager.getDefaultSharedPreferences(CoApp.instance);
		
		prnType = setup.getInt(PRN_PRINTERTYPE, prnType);
		portType = setup.getInt(PRN_PORTTYPE, portType);
		IPaddr = setup.getString(PRN_IPADDR, IPaddr);
		IPport = setup.getInt(PRN_IPPORT, IPport);
		BTaddr = setup.getString(PRN_BT, BTaddr);
		BTsecure = setup.getBoolean(PRN_BTSECURE, BTsecure);
		codePage = setup.getInt(PRN_CODEPAGE, codePage);
		askPrintRepeat = setup.getBoolean(PRN_ASKREPEAT, askPrintRepeat);
		
		DPI = setup.getInt(PRN_DPI, DPI);
		LPI = setup.getInt(PRN_LPI, LPI);
		
		// Margins and page dimensions are kept as floats, so the value read back carries widening
		// error before GM.round is applied; for example, (float) 0.4 comes back as
		// 0.4000000059604645.
		marginLeft = GM.round(setup.getFloat(PRN_MARGINLEFT, (float) marginLeft), 2);
		marginRight = GM.round(setup.getFloat(PRN_MARGINRIGHT, (float) marginRight), 2);
		marginTop = GM.round(setup.getFloat(PRN_MARGINTOP, (float) marginTop), 2);
		marginBottom = GM.round(setup.getFloat(PRN_MARGINBOTTOM, (float) marginBottom), 2);
		page.width = GM.round(setup.getFloat(PRN_PAGEWIDTH, (float) page.width), 2);
		page.height = GM.round(setup.getFloat(PRN_PAGEHEIGHT, (float) page.height), 2);
		
		// The page size is applied last. For a code found in defPapers, it overwrites the width
		// and height just loaded with the table values, so stored dimensions survive only for a
		// code not in the table.
		setPageSize(setup.getInt(PRN_PAGESIZE, page.size));
	}
	
	/**
	 * Writes both the size code and the explicit page dimensions, which load reconciles as
	 * described there.
	 */
	public void save() {
		SharedPreferences setup = PreferenceManager.getDefaultSharedPreferences(CoApp.instance);
		
		setup.edit()
		.putInt(PRN_PRINTERTYPE, prnType)
		.putInt(PRN_PORTTYPE, portType)
		.putString(PRN_IPADDR, IPaddr)
		.putInt(PRN_IPPORT, IPport)
		.putString(PRN_BT, BTaddr)
		.putBoolean(PRN_BTSECURE, BTsecure)
		.putInt(PRN_CODEPAGE, codePage)
		.putBoolean(PRN_ASKREPEAT, askPrintRepeat)

		.putInt(PRN_DPI, DPI)
		.putInt(PRN_LPI, LPI)
		.putFloat(PRN_MARGINLEFT, (float) marginLeft)
		.putFloat(PRN_MARGINRIGHT, (float)marginRight)
		.putFloat(PRN_MARGINTOP, (float) marginTop)
		.putFloat(PRN_MARGINBOTTOM, (float)marginBottom)
		.putFloat(PRN_PAGEWIDTH, (float)page.width)
		.putFloat(PRN_PAGEHEIGHT, (float)page.height)
		.putInt(PRN_PAGESIZE, page.size)
		
		.commit();
	}

}
