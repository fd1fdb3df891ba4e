/*
 * Keeps one row of the Cash table in memory and moves it between the database and the app. reset()
 * fills defaults, both load methods start from those defaults and then copy columns from a cursor,
 * and save() writes the fields back. save() inserts the row and takes its new id when the document
 * has none yet, or updates the existing row otherwise. fillFromHrazenyDoklad derives the note,
 * variable symbol and amount from the linked paid document.
 */
package cz.zenrario.mobiles3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.GregorianCalendar;

public class CashDoc {
	public int id;                  // cash doc ID
	public int type;                // cash doc type - Pokladna
	public String docNo;
	public Customer customer = new Customer();
	public int emplID;
	public HrazenyDoklad hrazenyDoklad = new HrazenyDoklad();
	public String EETUctenkaID;
	public GregorianCalendar dtCreate = new GregorianCalendar();	// document date
	public String strPrKont;        // accounting row name
	public String note;             // document description
	public String varSym;           // variable symbol
	public double price;            // total price/amount
	public boolean uploaded;
	
	public CashDoc(){
		reset();
	}
	/**
	 * If no Cash row has this id, the object stays in its reset state and isValid() returns false.
	 */
	public CashDoc(int cashID){
	  load(cashID);
	}
	public boolean isValid(){
		return (id != DBase.INVALID_ID);
	}
	public void reset(){
		id = DBase.INVALID_ID;
		type = -1;
		docNo = "";
		customer.reset();
		// The default author is whichever employee is currently held in CoApp.empl.
		emplID = CoApp.empl.id;
		hrazenyDoklad.reset();
		EETUctenkaID = "";
		dtCreate.setTimeInMillis(System.currentTimeMillis());
		strPrKont = "";
		note = "";
		varSym = "";
		price = 0;
		uploaded = false;
	}
	public void load(int cashID){
		reset();
		Cursor set = null;
		try{
		  set = DBase.db.rawQuery(String.format("SELECT * FROM Cash WHERE _id = %d", cashID), null);
		  // When no row matches, nothing more is loaded and the fields keep the defaults set by
		  // reset() above.
		  if (set.moveToFirst())
		  	load(set);
		}finally{
			if (set != null) set.close();
		}
	}
	public void load(Cursor set){
		reset();
		// The cursor must already sit on a row; a closed or unpositioned cursor leaves the object
		// reset.
		if (set.isClosed() || set.isBeforeFirst() || set.isAfterLast())
			return;
		id = DBase.getInt(set, "_id");
		type = DBase.getInt(set, "type");
		docNo = DBase.getString(set, "docNo");
		customer.load(DBase.getString(set, "custGUID"));
		emplID = DBase.getInt(set, "emplID");
		// Only the linked document's id is restored here; its other fields keep their reset
		// values.
		hrazenyDoklad.id = DBase.getInt(set, "invID");
		EETUctenkaID = DBase.getString(set, "eetUctenka");
		dtCreate.setTimeInMillis(DBase.getTimeInMillis(set, "date"));
		strPrKont = DBase.getString(set, "prKont");
		note = DBase.getString(set, "descr");
		varSym = DBase.getString(set, "varSym");
		price = DBase.getDouble(set, "price");
		uploaded = DBase.getBool(set, "uploaded");
	}
	public void save(Context context) throws Exception{
		// A number is drawn only for a new document without one, and getNewDocNo advances the
		// stored counter on every call.
		if ((id == DBase.INVALID_ID) && TextUtils.isEmpty(docNo))	// je cashDoc new && dokl. cislo neni vyplneno
			docNo = CoApp.getNewDocNo(context, type);
		
		ContentValues cv = new ContentValues();
		cv.put("type", type);
		cv.put("docNo", docNo);
		cv.put("custGUID", customer.guid);
		cv.put("emplID", emplID);
		cv.put("invID", hrazenyDoklad.id);
		cv.put("eetUctenka", DBase.dbGuid(EETUctenkaID));
		cv.put("date", DBase.dbTime(dtCreate));
		cv.put("prKont", strPrKont);
		cv.put("descr", note);
		cv.put("varSym", varSym);
		cv.put("price", price);
		cv.put("uploaded", uploaded);
		if (id == DBase.INVALID_ID){	// New
			DBase.db.insertOrThrow("Cash", null, cv);	// insert row
			// Keeping the generated row id makes the next save() update this same row instead of
			// inserting another.
			id = DBase.lastInsertID();
		}else{
			// An update that matches no row, for example because the row was deleted, raises an
			// exception instead of passing silently.
			if (DBase.db.update("Cash", cv, "_id=?", 
					new String[] {Long.toString(id)}) < 1)
				throw new Exception("Inserting new record do Cash failed!");    
		}
	}
	public void fillFromHrazenyDoklad(){
		// When there is no valid linked document, note and varSym are cleared but price keeps its
		// current value.
		if (hrazenyDoklad.isValid()){
			note = String.format("Úhrada - %s (%s)", 
					CoApp.getDocName(hrazenyDoklad.typDokladu), hrazenyDoklad.docNo);
			varSym = hrazenyDoklad.varSym; 
			price = hrazenyDoklad.toPay;
		}else{
			note = "";
			varSym = "";
		}
	}
}
