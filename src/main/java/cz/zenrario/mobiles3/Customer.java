/*
 * Holds one customer record: codes, two name/address blocks, contact and tax IDs, due days, price
 * levels, bank and discount rate, and moves it between memory and the SQLite Customer table.
 * Objects are filled by reset, by reading the current row of a cursor, or by a guid lookup that
 * runs the query and hands its row to the cursor loader. save writes the fields back, inserting
 * under a new guid when the current one is not valid and updating by guid otherwise. reset and the
 * cursor loader store "" for missing strings, which equalsContent depends on because it calls
 * equalsIgnoreCase on this object's own fields.
 */
package cz.zenrario.mobiles3;

import android.content.ContentValues;
import android.database.Cursor;

public class Customer implements Cloneable {
	public String guid;
	public String code;
	public String name;
	public String street;
	public String city;
	public String ZIP;
	public String state;
	public String name2;
	public String street2;
	public String city2;
	public String ZIP2;
	public String state2;
	public String phone;
	public String fax;
	public String ICO;
	public String DIC;
	public int dueDays;
	public String priceLevels;
	public String bank;
	public double discRate;

	public Customer() {
		reset();
	}
	
	public Customer(String guid) {
		load(guid);
	}
	
	public Customer(Cursor set) {
		load(set);
	}
	
	/**
	 * Object.clone copies each field shallowly, so both objects point to the same immutable String
	 * instances.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * save uses this test to choose between insert and update.
	 */
	public boolean isValid() {
		return GM.isGuidValid(guid);
	}
	
	public void reset() {
		guid = "";
		code  = "";
		name  = "";
		street = "";
		city  = "";
		ZIP = "";
		state  = "";
		name2  = "";
		street2 = "";
		city2  = "";
		ZIP2 = "";
		state2  = "";
		phone  = "";
		fax = "";
		ICO = "";
		DIC = "";
		dueDays = 0;
		priceLevels  = "";
		bank = "";
		discRate  = 0;
	}
	
	public void copyFrom(Customer src) {
		guid = src.guid;
		code = src.code;
		name = src.name;
		street = src.street;
		city = src.city;
		ZIP = src.ZIP;
		state = src.state;
		name2 = src.name2;
		street2 = src.street2;
		city2 = src.city2;
		ZIP2 = src.ZIP2;
		state2 = src.state2;
		phone = src.phone;
		fax = src.fax;
		ICO = src.ICO;
		DIC = src.DIC;
		dueDays = src.dueDays;
		priceLevels = src.priceLevels;
		bank = src.bank;
		discRate = src.discRate;
	}

	/**
	 * Strings match ignoring case and numbers must match exactly; guid is compared too, so two
	 * records with identical data but different guids are unequal. This object's string fields
	 * must be non-null.
	 */
	public boolean equalsContent(Customer src) {
		return 
			src != null &&
			guid.equalsIgnoreCase(src.guid) &&
			code.equalsIgnoreCase(src.code) &&
			name.equalsIgnoreCase(src.name) &&
			street.equalsIgnoreCase(src.street) &&
			city.equalsIgnoreCase(src.city) &&
			ZIP.equalsIgnoreCase(src.ZIP) &&
			state.equalsIgnoreCase(src.state) &&
			name2.equalsIgnoreCase(src.name2) &&
			street2.equalsIgnoreCase(src.street2) &&
			city2.equalsIgnoreCase(src.city2) &&
			ZIP2.equalsIgnoreCase(src.ZIP2) &&
			state2.equalsIgnoreCase(src.state2) &&
			phone.equalsIgnoreCase(src.phone) &&
			fax.equalsIgnoreCase(src.fax) &&
			ICO.equalsIgnoreCase(src.ICO) &&
			DIC.equalsIgnoreCase(src.DIC) &&
			priceLevels.equalsIgnoreCase(src.priceLevels) &&
			bank.equalsIgnoreCase(src.bank) &&
			dueDays == src.dueDays &&
			discRate == src.discRate;
	}
	
	public void load(String guid) {
		// Resetting first means a guid with no matching row leaves an empty object whose isValid
		// is false.
		reset();
		
		Cursor set = null;
		try {
			set = DBase.db.rawQuery("SELECT * FROM Customer WHERE guid = ?", new String[] { String.valueOf(guid) });
			if (set.moveToFirst())
				load(set);
		} finally {
			if (set != null)
				set.close();
		}
	}
	
	public void load(Cursor set) {
		reset();
		// The caller owns the cursor and its position, and this method never moves it; a closed
		// cursor or one off any row leaves the reset values.
		if (set.isClosed() || set.isBeforeFirst() || set.isAfterLast())
			return;
		
		guid = DBase.getString(set, "guid");
		code  = DBase.getString(set, "code");
		name  = DBase.getString(set, "name");
		street = DBase.getString(set, "street");
		city  = DBase.getString(set, "city");
		ZIP = DBase.getString(set, "zip");
		state  = DBase.getString(set, "state");
		name2  = DBase.getString(set, "name2");
		street2 = DBase.getString(set, "street2");
		city2  = DBase.getString(set, "city2");
		ZIP2 = DBase.getString(set, "zip2");
		state2  = DBase.getString(set, "state2");
		phone  = DBase.getString(set, "phone");
		fax = DBase.getString(set, "fax");
		ICO = DBase.getString(set, "ICO");
		DIC = DBase.getString(set, "DIC");
		// SQL NULL reads as 0 here, and getDouble also rounds to four decimals.
		dueDays = DBase.getInt(set, "dueDays");
		priceLevels  = DBase.getString(set, "priceLevels");
		bank = DBase.getString(set, "bank");
		discRate  = DBase.getDouble(set, "discRate");
	}
	
	public void save() throws Exception {
		// guid is left out so an update never changes the key; isNew is set to true on every save,
		// whether insert or update.
		ContentValues cv = new ContentValues();
		cv.put("code", code);
		cv.put("name", name);
		cv.put("street", street);
		cv.put("city", city);
		cv.put("ZIP", ZIP);
		cv.put("state", state);
		cv.put("name2", name2);
		cv.put("street2", street2);
		cv.put("city2", city2);
		cv.put("ZIP2", ZIP2);
		cv.put("state2", state2);
		cv.put("phone", phone);
		cv.put("fax", fax);
		cv.put("ICO", ICO);
		cv.put("DIC", DIC);
		cv.put("dueDays", dueDays);
		cv.put("priceLevels", priceLevels);
		cv.put("bank", bank);
		cv.put("discRate", discRate);
		cv.put("isNew", true);

		if (!isValid()) {
			// The new guid is kept on the object, so a later save on the same object takes the
			// update path.
			guid = String.format("{%s}", GM.newGuid().toUpperCase());
			cv.put("guid", guid);
			DBase.db.insertOrThrow("Customer", null, cv);
		}
		else
			if (DBase.db.update("Customer", cv, "guid=?", new String[] { guid }) < 1)
				throw new Exception("Updating record in Customer failed!");
	}
	
	// Weighted modulo 11 checksum of an 8-digit company ID; the last digit is the check digit.
	public static boolean checkICO(String ico) {
		if (ico == null || ico.length() != 8)
			return false;
		
		int soucet = 0;
		for (int i = ico.length()-2; i >= 0; i--)
			soucet += (ico.charAt(i)-48) * (ico.length()-i);
		// Weights run from 8 on the first digit down to 2 on the seventh; "12345679" gives
		// 8+14+18+20+20+18+14 = 112, 112 % 11 = 2, 11 - 2 = 9, which matches the last digit. A
		// remainder of 1 gives 10, taken as 0, and a remainder of 0 gives 11, taken as 1.
		int iRezid = 11 - soucet % 11;
		if (iRezid >= 10)
			iRezid -= 10;
		return (ico.charAt(ico.length()-1)-48 == iRezid);
	}
}
