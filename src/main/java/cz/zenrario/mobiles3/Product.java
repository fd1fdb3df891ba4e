/*
 * Holds one product record read from the Product table through DBase. reset clears every field to
 * empty strings, false and zero before any load, so a failed lookup leaves id at DBase.INVALID_ID
 * and isValid false.
 */
package cz.zenrario.mobiles3;

import android.database.Cursor;

public class Product {

	public int id;
	public String code;
	public String name;
	public String shortName;
	public String catalog;
	public String barCode;
	public String MJ;
	public boolean isService;
	public boolean evSerial;
	public double vatRate;
	public double weight;
	
	public Product() {
		reset();
	}

	public Product(int prodId) {
		load(prodId);
	}

	public boolean isValid() {
		return id != DBase.INVALID_ID;
	}
	
	public void reset() {
		id = DBase.INVALID_ID;
		code = shortName = name = MJ = catalog = barCode = "";
		isService = evSerial = false;
		vatRate = weight = 0;
	}
	
	public void load(int prodId) {
		reset();
		Cursor set=null;
		try {
			// Looks up by primary key and fills fields from the first row only; the finally block
			// closes the cursor even when the query or load throws.
			set = DBase.db.rawQuery(String.format("SELECT * FROM Product WHERE _id = %d",prodId), null);
			if(set.moveToFirst()) load(set);
		} finally {
			if(set != null) set.close();
		}
	}

	public void load(Cursor set) {
		reset();
		// A cursor that is closed or not positioned on a row yields a reset, invalid product.
		if(set.isClosed() || set.isBeforeFirst() || set.isAfterLast()) return;
		
		id = DBase.getInt(set, "_id");
		code = DBase.getString(set, "code");
		shortName = DBase.getString(set, "short");
		name = DBase.getString(set, "name");
		MJ = DBase.getString(set, "MJ");
		catalog = DBase.getString(set, "catalog");
		barCode = DBase.getString(set, "barCode");
		isService = DBase.getBool(set, "isService");
		evSerial = DBase.getBool(set, "evSerialNo");
		vatRate = DBase.getDouble(set, "vatRate");
		weight = DBase.getDouble(set, "weight");
	}

}
