/*
 * Holds one document header (type, number, source document, customer, payment, dates, discount and
 * a three-slot VAT breakdown) and moves it between the Invoice table, Android Intents and the
 * document lines. reset fills defaults from CoApp and the current time. load reads one row, and
 * save inserts or updates depending on whether id is still INVALID_ID. The recalculate methods
 * rebuild the net and VAT slots from the lines and finish through recalcFinishAndRound, which
 * pushes the total rounding difference into net0. The remaining helpers derive the default
 * payment, discount and due date, and classify the document by its type and source.
 */
package cz.zenrario.mobiles3;

import static cz.zenrario.mobiles3.DBase.db;
import static cz.zenrario.mobiles3.DBase.dbGuid;
import static cz.zenrario.mobiles3.DBase.dbTime;
import static cz.zenrario.mobiles3.DBase.getBool;
import static cz.zenrario.mobiles3.DBase.getDouble;
import static cz.zenrario.mobiles3.DBase.getInt;
import static cz.zenrario.mobiles3.DBase.getString;
import static cz.zenrario.mobiles3.DBase.getTimeInMillis;
import static cz.zenrario.mobiles3.DBase.lastInsertID;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class TrnDocHdr {

	public int id;

	public int type;
	public String docNo;

	/**
	 * Link to the source document, INVALID_ID when there is none; together with srcType it drives
	 * isDeliv2Inv, isExecDoc and the discount choice in updateSlevaSplatnost.
	 */
	public int srcDocId;
	public int srcType;
	public String srcDocNo;
	public boolean srcCompleted;

	public String EETUctenkaID;

	public int zakID;
	public String strCinn;
	public String strStred;

	public Customer customer;


	public int emplID;

	public int paymID;
	public String paymName;

	public String note;

	public GregorianCalendar dtCreate;
	public GregorianCalendar dtAccnt;
	public GregorianCalendar dtDueDeliv;

	public double discRate;
	/**
	 * net0 collects lines with a zero VAT rate and also absorbs the total rounding difference;
	 * net1..net3 and vat1..vat3 pair with vatRate1..vatRate3, and a slot only takes lines while
	 * its povahaVat value is nonzero.
	 */
	public double net0, net1, net2, net3;
	public double vatRate1, vat1, vatRate2, vat2, vatRate3, vat3;
	public double totPrice, totNetPrice;
	public int povahaVat1, povahaVat2, povahaVat3;

	public boolean uploaded;


	/**
	 * The customer and the calendars are created once here so that reset and load can overwrite
	 * them in place.
	 */
	public TrnDocHdr() {
		customer = new Customer();
		dtCreate = new GregorianCalendar();
		dtAccnt = new GregorianCalendar();
		dtDueDeliv = new GregorianCalendar();
		reset();
	}

	/**
	 * If no row has this id, the object stays in its reset state and isValid returns false.
	 */
	public TrnDocHdr(int initID) {
		this();
		load(initID);
	}

	public boolean isValid() {
		return (id != DBase.INVALID_ID);
	}

	/**
	 * Needs CoApp.empl to be set. All three dates get the same current instant, and the VAT slot
	 * rates and kinds are copied from CoApp, so a new document uses the configured slots.
	 */
	public void reset() {
		id = DBase.INVALID_ID;

		type = -1;
		docNo = "";

		srcDocId = DBase.INVALID_ID;
		srcType = 0;
		srcDocNo = "";
		srcCompleted = false;

		EETUctenkaID = "";

		zakID = DBase.INVALID_ID;
		strCinn = "";
		strStred = "";

		customer.reset();

		emplID = CoApp.empl.id;

		paymID = DBase.INVALID_ID;
		paymName = "";

		note = "";

		dtCreate.setTimeInMillis(System.currentTimeMillis());
		dtAccnt.setTimeInMillis(dtCreate.getTimeInMillis());
		dtDueDeliv.setTimeInMillis(dtCreate.getTimeInMillis());

		discRate = 0.0;
		net0 = 0.0;
		vatRate1 = CoApp.vatRate1; povahaVat1 = CoApp.povahaVat1;
		net1 = 0.0; vat1 = 0.0;
		vatRate2 = CoApp.vatRate2; povahaVat2 = CoApp.povahaVat2;
		net2 = 0.0; vat2 = 0.0;
		vatRate3 = CoApp.vatRate3; povahaVat3 = CoApp.povahaVat3;
		net3 = 0.0; vat3 = 0.0;
		totPrice = totNetPrice = 0.0;

		uploaded = false;
	}

	public void load(int initID) {
		reset();

		Cursor c = null;
		try {
			// The cursor is closed in finally even when load(c) throws.
			c = db.rawQuery(String.format("SELECT * FROM Invoice WHERE _id = %d", initID), null);
			if (c.moveToFirst()) {
				load(c);
			}
		} finally {
			if (c != null) c.close();
		}
	}

	/**
	 * Reads the cursor's current row without moving it; a closed cursor, or one not on a row,
	 * leaves the reset state.
	 */
	public void load(Cursor c) {
		reset();

		if (c.isClosed() || c.isBeforeFirst() || c.isAfterLast())
			return;

		id = getInt(c, "_id");

		type = getInt(c, "type");
		docNo = getString(c, "docNo");

		srcDocId = getInt(c, "srcDocID");
		srcType = getInt(c, "srcType");
		srcDocNo = getString(c, "srcDocNo");
		srcCompleted = getBool(c, "srcCompleted");

		EETUctenkaID = getString(c, "eetUctenka");

		zakID = getInt(c, "contractID");
		strCinn = getString(c, "cinnost");
		strStred = getString(c, "stred");

		customer.load(getString(c, "custGUID"));

		emplID = getInt(c, "emplID");

		paymID = getInt(c, "paymID");
		paymName = getString(c, "paymName");

		note = getString(c, "descr");

		dtCreate.setTimeInMillis(getTimeInMillis(c, "date"));
		dtAccnt.setTimeInMillis(getTimeInMillis(c, "accDate"));
		dtDueDeliv.setTimeInMillis(getTimeInMillis(c, "dueDate"));

		discRate = getDouble(c, "discRate");
		net0 = getDouble(c, "net0");
		vatRate1 = getDouble(c, "vatRate1"); povahaVat1 = getInt(c, "povaha1");
		net1 = getDouble(c, "net1"); vat1 = getDouble(c, "vat1");
		vatRate2 = getDouble(c, "vatRate2"); povahaVat2 = getInt(c, "povaha2");
		net2 = getDouble(c, "net2"); vat2 = getDouble(c, "vat2");
		vatRate3 = getDouble(c, "vatRate3"); povahaVat3 = getInt(c, "povaha3");
		net3 = getDouble(c, "net3"); vat3 = getDouble(c, "vat3");
		// totNetPrice is derived from the four net columns, while totPrice is read as stored.
		totNetPrice = net0 + net1 + net2 + net3;
		totPrice = getDouble(c, "totPrice");

		uploaded = getBool(c, "uploaded");
	}

	public void save(Context context) throws Exception {
		// Only a new record gets a document number (when none is set) and, for orders, a due date
		// no earlier than the creation date.
		if (id == DBase.INVALID_ID) {
			if (TextUtils.isEmpty(docNo))
				docNo = CoApp.getNewDocNo(context, type);

			//ensure due date is after/at creation date (for orders only!)
			if (type == DocType.Order) {
				if (dtDueDeliv.getTimeInMillis() < dtCreate.getTimeInMillis())
					dtDueDeliv.setTimeInMillis(dtCreate.getTimeInMillis());
			}
		}

		ContentValues cv = new ContentValues();

		cv.put("type", type);
		cv.put("docNo", docNo);

		cv.put("srcDocID", srcDocId);
		cv.put("srcType", srcType);
		cv.put("srcDocNo", srcDocNo);
		cv.put("srcCompleted", srcCompleted);

		cv.put("eetUctenka", dbGuid(EETUctenkaID));

		cv.put("contractID", zakID);
		cv.put("cinnost", strCinn);
		cv.put("stred", strStred);

		cv.put("custGUID", customer.guid);

		cv.put("emplID", emplID);

		cv.put("paymID", paymID);
		cv.put("paymName", paymName);

		cv.put("descr", note);

		cv.put("date", dbTime(dtCreate));
		cv.put("accDate", dbTime(dtAccnt));
		cv.put("dueDate", dbTime(dtDueDeliv));

		cv.put("discRate", discRate);
		cv.put("net0", net0);
		cv.put("vatRate1", vatRate1); cv.put("povaha1", povahaVat1);
		cv.put("net1", net1); cv.put("vat1", vat1);
		cv.put("vatRate2", vatRate2); cv.put("povaha2", povahaVat2);
		cv.put("net2", net2); cv.put("vat2", vat2);
		cv.put("vatRate3", vatRate3); cv.put("povaha3", povahaVat3);
		cv.put("net3", net3); cv.put("vat3", vat3);
		cv.put("totPrice", totPrice);

		cv.put("uploaded", uploaded);

		// After insertOrThrow, id takes the new row id, so the next save on this object updates
		// that row. An update that matches no row throws.
		if (id == DBase.INVALID_ID) {
			db.insertOrThrow("Invoice", null, cv);
			id = lastInsertID();
		} else {
			if (db.update("Invoice", cv, "_id=?", new String[]{ Long.toString(id) }) < 1)
				throw new Exception("Inserting new record do Invoice failed!");
		}
	}

	/**
	 * Sums the lines as they are, without recalculating them.
	 */
	public void recalculateStocks(HashMap<Integer, Object> mapStock) throws Exception {
		recalculateStocks(mapStock, false);
	}

	/**
	 * Each mapStock value must be a TrnDocStock. Lines with zero qty are skipped. With
	 * updateLines, each line first gets VAT rate 0 when CoApp.isVATnull holds for the customer's
	 * state (otherwise its product rate) and the header discount, and recalculate refreshes
	 * netPrice and vatAmnt before summing. Rates are matched by exact equality to the slots in
	 * order. For example, if vatRate1 is 21 and povahaVat1 is nonzero, a 21 line lands in net1 and
	 * vat1; any nonzero rate matching no active slot throws.
	 */
	public void recalculateStocks(HashMap<Integer, Object> mapStock, boolean updateLines) throws Exception {
		net0 = 0;
		vatRate1 = CoApp.vatRate1 ; povahaVat1 = CoApp.povahaVat1; net1 = 0; vat1 = 0;
		vatRate2 = CoApp.vatRate2; povahaVat2 = CoApp.povahaVat2; net2 = 0; vat2 = 0;
		vatRate3 = CoApp.vatRate3; povahaVat3 = CoApp.povahaVat3; net3 = 0; vat3 = 0;
		totPrice = 0; totNetPrice = 0;

		final boolean nullVAT = CoApp.isVATnull(customer.state);

		for(Object stock : mapStock.values()){
			for(TrnDocLine line : ((TrnDocStock) stock).mapProd.values()){
				if (line.qty == 0) continue;

				if (updateLines) {
					line.vatRate = nullVAT ? 0 : line.prodVatRate;
					line.discRate = discRate;
					line.recalculate();
				}
				if (line.vatRate == 0) {
					net0 += line.netPrice;
				} else if (line.vatRate == vatRate1 && povahaVat1 != 0) {
					net1 += line.netPrice; vat1 += line.vatAmnt;
				} else if (line.vatRate == vatRate2 && povahaVat2 != 0) {
					net2 += line.netPrice; vat2 += line.vatAmnt;
				} else if (line.vatRate == vatRate3 && povahaVat3 != 0) {
					net3 += line.netPrice; vat3 += line.vatAmnt;
				} else {
					throw new Exception(String.format("Internal ERROR: line contains Unallowed VAT rate %s%%!", GM.formatQty(line.vatRate)));
				}
			}
		}

		recalcFinishAndRound();
	}

	/**
	 * Same slot summing as recalculateStocks, over a flat map of lines that are never recalculated
	 * here.
	 */
	public void recalculateLines(HashMap<Integer, TrnDocLine> mapLines) throws Exception
	{
		net0 = 0;
		vatRate1 = CoApp.vatRate1 ; povahaVat1 = CoApp.povahaVat1; net1 = 0; vat1 = 0;
		vatRate2 = CoApp.vatRate2; povahaVat2 = CoApp.povahaVat2; net2 = 0; vat2 = 0;
		vatRate3 = CoApp.vatRate3; povahaVat3 = CoApp.povahaVat3; net3 = 0; vat3 = 0;
		totPrice = 0; totNetPrice = 0;

		for(TrnDocLine line : mapLines.values()){
			if (line.qty == 0) continue;

			if (line.vatRate == 0) {
				net0 += line.netPrice;
			} else if (line.vatRate == vatRate1 && povahaVat1 != 0) {
				net1 += line.netPrice; vat1 += line.vatAmnt;
			} else if (line.vatRate == vatRate2 && povahaVat2 != 0) {
				net2 += line.netPrice; vat2 += line.vatAmnt;
			} else if (line.vatRate == vatRate3 && povahaVat3 != 0) {
				net3 += line.netPrice; vat3 += line.vatAmnt;
			} else {
				throw new Exception(String.format("Internal ERROR: line contains unallowed VAT rate %s%%!", GM.formatQty(line.vatRate)));
			}
		}

		recalcFinishAndRound();
	}

	/**
	 * VAT is rounded per slot first, then the gross total is rounded. The difference is added to
	 * net0 and totNetPrice, so the nets plus the VATs still equal totPrice. For example, nets
	 * 100.00 and VAT 20.60 give 120.60; if the total rounds to whole units, totPrice becomes 121
	 * and 0.40 is added to net0.
	 */
	private void recalcFinishAndRound()
	{
		vat1 = GM.round(vat1, CoApp.docVATDecPlaces, CoApp.docVATRoundType);
		vat2 = GM.round(vat2, CoApp.docVATDecPlaces, CoApp.docVATRoundType);
		vat3 = GM.round(vat3, CoApp.docVATDecPlaces, CoApp.docVATRoundType);
		totNetPrice = net0 + net1 + net2 + net3;
		totPrice = totNetPrice + vat1 + vat2 + vat3;

		//dopocitai a zaokrouhli celkovou cenu a uprav jednotlive sloupce tak, aby pri pouziti totalRoundType nezustal rozdil
		//pro vylouceni nejakcyh praseciho cisel pri zaokrouhleni net0 nebo net1 je nejak slepe pouzito net0
		double ocHlp = totPrice;
		totPrice = GM.round(totPrice, CoApp.docTotalDecPlaces, CoApp.docTotalRoundType);
		net0 += totPrice - ocHlp;
		totNetPrice += totPrice - ocHlp;
	}

	/**
	 * Only these fields travel; fromIntent reads them back under the same keys.
	 */
	public void toIntent(Intent i)
	{
		i.putExtra(Extras.TYPE, type);
		i.putExtra("custID", customer.guid);
		i.putExtra("note", note);
		i.putExtra("srcDocId", srcDocId);
		i.putExtra("srcType", srcType);
		i.putExtra("srcDocNo", srcDocNo);
		i.putExtra("srcCompleted", srcCompleted);
		i.putExtra("paymID", paymID);
		i.putExtra("paymName", paymName);
		i.putExtra("discRate", discRate);
		i.putExtra("dtAccnt", dtAccnt.getTimeInMillis());
		i.putExtra("dtDueDeliv", dtDueDeliv.getTimeInMillis());
		i.putExtra("zakID", zakID);
		i.putExtra("strStred", strStred);
	}

	/**
	 * Missing int, boolean, double and long extras keep their current values as defaults, while
	 * string extras replace the field outright. The custID extra is expected to be present, since
	 * its value is compared directly, and the customer is reloaded only when the GUID differs
	 * ignoring case.
	 */
	public void fromIntent(Intent i)
	{
		type = i.getIntExtra(Extras.TYPE, type);
		String s = i.getStringExtra("custID");
		if (!s.equalsIgnoreCase(customer.guid)) customer.load(s);
		note = i.getStringExtra("note");
		srcDocId = i.getIntExtra("srcDocId", srcDocId);
		srcType = i.getIntExtra("srcType", srcType);
		srcDocNo = i.getStringExtra("srcDocNo");
		srcCompleted = i.getBooleanExtra("srcCompleted", srcCompleted);
		paymID = i.getIntExtra("paymID", paymID);
		paymName = i.getStringExtra("paymName");
		discRate = i.getDoubleExtra("discRate", discRate);
		dtAccnt.setTimeInMillis(i.getLongExtra("dtAccnt", dtAccnt.getTimeInMillis()));
		dtDueDeliv.setTimeInMillis(i.getLongExtra("dtDueDeliv", dtDueDeliv.getTimeInMillis()));
		zakID = i.getIntExtra("zakID", zakID);
		strStred = i.getStringExtra("strStred");
	}


	/**
	 * Takes the default payment column matching the document type from the first Config row; other
	 * types leave paymID unchanged. paymName is looked up even when Config has no row. The finally
	 * block closes the cursor again and ignores errors.
	 */
	public void setDefaultPaym()
	{
		Cursor c = null;

		try {
			c = db.rawQuery("SELECT * FROM Config", null);
			if (c.moveToFirst()) {
				switch (type) {
				case DocType.CreditNote: paymID = getInt(c, "defPaymCredit"); break;
				case DocType.Invoice: paymID = getInt(c, "defPaymInv"); break;
				case DocType.CashSale: paymID = getInt(c, "defPaymSale"); break;
				case DocType.Order: paymID = getInt(c, "defPaymOrder"); break;
				case DocType.Delivery: paymID = getInt(c, "defPaymDeliv"); break;
				}
			}
			c.close(); // close before loading the payment method

			paymName = new PayMethod(paymID).name;

		} finally {
			try { if (c != null) c.close(); } catch (Exception ex) {}
		}
	}

	/**
	 * The discount is the customer's discount, or 0 when the source is a delivery, plus the
	 * payment method's discount, rounded to 4 places. For example, 5 plus 2 gives 7. The due date
	 * restarts from the accounting date and adds customer.dueDays, unless the valid payment method
	 * has noDueDays set.
	 */
	public void updateSlevaSplatnost()
	{
		PayMethod pm = new PayMethod(paymID);
		if (pm.isValid()) paymName = pm.name;

		if (srcDocId == DBase.INVALID_ID || srcType != DocType.Delivery)
			discRate = customer.discRate;
		else
			discRate = 0;

		if (pm.isValid())
			discRate += pm.discRate;

		discRate = GM.round(discRate, 4);  // in 100%

		dtDueDeliv.setTimeInMillis(dtAccnt.getTimeInMillis());

		if (customer.dueDays > 0)
			if (!pm.isValid() || !pm.noDueDays)
				dtDueDeliv.add(Calendar.DAY_OF_YEAR, customer.dueDays);
	}


	/**
	 * True for a document created from a delivery.
	 */
	public boolean isDeliv2Inv() {
		return (srcDocId != DBase.INVALID_ID && srcType == DocType.Delivery);
	}

	/**
	 * True when the source is an order or a delivery.
	 */
	public boolean isExecDoc() {
		return (srcDocId != DBase.INVALID_ID && (srcType == DocType.Order || srcType == DocType.Delivery));
	}

	public boolean isStockDoc() {
		return (type == DocType.DelivIn || type == DocType.StockIn || type == DocType.StockOut);
	}

	/**
	 * Returns are offered only for deliveries and invoices not created from a delivery, and only
	 * while CoApp.bEnableReturn is set.
	 */
	public boolean isReturnEnabled() {
		return !isDeliv2Inv()  && CoApp.bEnableReturn && (type == DocType.Delivery || type == DocType.Invoice);
	}

	/**
	 * Keeps only digits and drops leading zeros; srcDocNo is used when asked for and non-empty.
	 * For example, "FV-0012/3" skips F, V, - and both zeros while the result is empty, then keeps
	 * 1, 2 and 3, giving "123". A null number gives "".
	 */
	public String getVarSym(boolean fromPrijDokl) {
		String s = (fromPrijDokl && !TextUtils.isEmpty(srcDocNo)) ? srcDocNo : docNo;
		if (s == null) return "";

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); ++i){
			char c = s.charAt(i);
			if ((c >= '0' && c <= '9') && !(sb.length() == 0 && c == '0')) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

}
