/*
 * Edits one transaction document (invoice, cash sale, credit note, stock in or out, order,
 * delivery or incoming delivery) as a product list whose quantities live in memory. onCreate picks
 * one loader: init reopens a saved document, while initDeliv and initOrder copy a source document
 * into a new one. Each fills hdrData and the inherited mapStocks, which maps a stock id to a
 * TrnDocStock whose mapProd maps a product id to its TrnDocLine. Those lines are mirrored into the
 * TmpTrn table that getSql joins, and onEdit's numpad OK listener writes changes back to both.
 * Saving runs through onOK and the numbered steps of onFinishAsynch: checks and confirmation, one
 * database transaction, an optional receipt send, an optional cash document, then the inherited
 * onOK.
 */
package cz.zenrario.mobiles3;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The list calls back into onGetValue and onGetColor, so the quantity, price and expected-quantity
 * cells and the row colours come from the in-memory lines rather than from the cursor.
 */
public class ActTrnDoc extends cz.zenrario.mobiles3.ActProdSel implements OnHeaderListGetValueListener, OnHeaderListGetColorListener{

	/**
	 * REQ_HDR opens the header from the header button and only updates data. REQ_HDRONOK opens it
	 * from onOK because the header was never filled, and saving resumes at step 1 when it returns
	 * OK.
	 */
	private static final int REQ_HDR = 0;
	private static final int REQ_HDRONOK = 1;
	/**
	 * Returned by ActCashDoc. Whatever its result, saving finishes at step 4.
	 */
	private static final int REQ_CASH = 2;

	/**
	 * Highest poradi among the loaded lines. Each new line without a poradi takes ++maxPoradi, so
	 * it sorts after every line seen so far.
	 */
	private int maxPoradi = 0;
	/**
	 * Set when init loads a saved header or ActTrnHdr returns OK. onOK requires it for credit
	 * notes, invoices, deliveries and orders before saving.
	 */
	private boolean bHdrFilled = false;
	private TrnDocHdr hdrData = new TrnDocHdr();
	private TextView tvLineCnt = null;
	private TextView tvMJCnt = null;
	private TextView tvNetPrice = null;
	private TextView tvTotPrice = null;
	/**
	 * Created on the first edit and then reused. Its prod, trnDocLine, refMinPL and arrAvailPL
	 * objects are reset for each edit instead of being replaced.
	 */
	private DlgNumpad numPad = null;
	/**
	 * Keys have the form "stockId_prodId" and the values are always null. A non-empty map blocks
	 * saving in step 1, and onGetColor paints the listed rows red.
	 */
	private HashMap<String, Object> mapMinPriceWrong = new HashMap<String, Object>();

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilding only while the dialog is hidden avoids swapping out a dialog the user is
		// working in.
		if (numPad != null && !numPad.isShowing()) {
			DlgNumpad prevDlg = numPad;
			// Rebuilds the dialog for the new configuration. The new one takes over the same
			// product, line and price level objects; a dialog on screen is kept.
			numPad = new DlgNumpad(this, hdrData.type, null);
			numPad.prod = prevDlg.prod;
			numPad.trnDocLine = prevDlg.trnDocLine;
			numPad.refMinPL = prevDlg.refMinPL;
			numPad.arrAvailPL = prevDlg.arrAvailPL;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// *** INIT ***
		if(!DBase.isOpen()){
			// Nothing can be loaded without the database, so onCreate stops here.
			GM.ShowErrorAndFinish(ActTrnDoc.this, R.string.appFinished);
			return;
		}
		// The extras are tested in the order ID, DelivID, OrderID, TYPE, and the first one present
		// decides how the document starts. initOrder reads TYPE again to choose its target type.
		if(getIntent().hasExtra(Extras.ID) ){
			// A false result means the loader has already reported the error, so onCreate just
			// returns.
			if(!init(getIntent().getIntExtra(Extras.ID, hdrData.id)))
				return;
		}
		else if (getIntent().hasExtra(Extras.DelivID)) {
			if(!initDeliv(getIntent().getIntExtra(Extras.DelivID, DBase.INVALID_ID)))
				return;
		}
		else if (getIntent().hasExtra(Extras.OrderID)) {
			if(!initOrder(getIntent().getIntExtra(Extras.OrderID, DBase.INVALID_ID)))
				return;
		}
		else if (getIntent().hasExtra(Extras.TYPE)) {	//  type required
			// A blank document of the requested type. The customer is loaded from the CUST extra
			// only when that extra is present.
			hdrData.reset();
			hdrData.type = getIntent().getIntExtra(Extras.TYPE, hdrData.type);
			if(getIntent().hasExtra(Extras.CUST)){
				try{
					hdrData.customer.load(getIntent().getStringExtra(Extras.CUST));					
				} catch (Exception ex) {
					GM.ShowErrorAndFinish(ActTrnDoc.this,ex, R.string.errCustLoad);
					return;
				}
			}
		}
		else {
			GM.ShowErrorAndFinish(ActTrnDoc.this,"Internal ERROR: transaction document type not specified!");
			return;
		}
		// Editable documents other than orders cannot be opened while CoApp.isOpenedAudit() is
		// true. A failed check counts as a read error.
		if(!bReadOnly && hdrData.type != DocType.Order){
			try {
				if(CoApp.isOpenedAudit()){
					GM.ShowErrorAndFinish(ActTrnDoc.this, R.string.msgIsOpenAudit);
					return;
				}
			} catch (Exception ex) {
				GM.ShowErrorAndFinish(ActTrnDoc.this,ex, R.string.errDbRead);
				return;
			}
		}
		// The header is invalid and has no source only for a brand-new document, so only then are
		// the default payment and the SlevaSplatnost values applied. initOrder and initDeliv set
		// these themselves.
		if(!hdrData.isValid() && hdrData.srcDocId == DBase.INVALID_ID){	//new doc
			try {
				hdrData.setDefaultPaym();
				hdrData.updateSlevaSplatnost();
			} catch (Exception ex) {
				GM.ShowErrorAndFinish(ActTrnDoc.this,ex, R.string.errDbRead);
				return;
			}
		}
		int titleId = 0;
		// Each known type gets its title here. Any other type value stops onCreate.
		switch (hdrData.type) {
		case DocType.Invoice:	
			titleId = R.string.cmdTrnInvoice;
			break;
		case DocType.CashSale:
			titleId = R.string.cmdTrnCashSale;
			break;
		case DocType.CreditNote:	
			titleId = R.string.cmdTrnCreditNote;
			break;
		case DocType.StockIn:		
			titleId = R.string.cmdTrnStockIn;
			break;
		case DocType.StockOut:		
			titleId = R.string.cmdTrnStockOut;
			break;
		case DocType.Order:	
			titleId = R.string.cmdTrnOrder;
			break;
		case DocType.Delivery:
			titleId = R.string.cmdTrnDelivery;
			break;
		case DocType.DelivIn:
			titleId = R.string.cmdTrnDelivIn;
			break;
		default:
			GM.ShowErrorAndFinish(ActTrnDoc.this,"Internal ERROR: unknown transaction document required!");
			return;
		}
		// *** UI ***
		// set filter
		switch (hdrData.type) {
		case DocType.Order:
			mapFilters.put(FILTER_ALL, R.string.filterProdAll);
			strStockFilter = "CanOrder <> 0";
			break;
		case DocType.StockIn:
		case DocType.DelivIn:
			mapFilters.put(FILTER_ALL, R.string.filterProdAll);
			strStockFilter = "CanStockIn <> 0";
			break;
		case DocType.StockOut:
			if(!CoApp.checkStoreQty()){
				mapFilters.put(FILTER_ALL, R.string.filterProdAll);
			}
			strStockFilter = "UpdateStore <> 0 AND CanStockOut <> 0";
			break;
		case DocType.Invoice:
		case DocType.CashSale:
		case DocType.Delivery:
			if((CoApp.checkStoreQty() == false) || hdrData.isReturnEnabled()){
				mapFilters.put(FILTER_ALL, R.string.filterProdAll);
			}
			strStockFilter = "UpdateStore <> 0 AND CanSale <> 0";
			break;
		case DocType.CreditNote:
			mapFilters.put(FILTER_ALL, R.string.filterProdAll);
			strStockFilter = "CanSale <> 0";
			break;
		}
		mapFilters.put(FILTER_STORE, R.string.filterProdStore);
		mapFilters.put(FILTER_DOC, R.string.filterProdDoc);
		mapFilters.put(FILTER_LAST, R.string.filterProdLast);
		mapFilters.put(FILTER_FULLTEXT, R.string.labelFulltext);
		// The start filter is the document's own lines when any exist, all products for an empty
		// order, and the store filter otherwise.
		iniFilter = mapStocks.size() > 0
				? FILTER_DOC
						: hdrData.type == DocType.Order
						? FILTER_ALL
								: FILTER_STORE;
		// stocks used by the source delivery stay selectable
		if( (hdrData.srcDocId != DBase.INVALID_ID && hdrData.srcType == DocType.Delivery) ){
			StringBuilder sb = new StringBuilder();
			for (int stockId : mapStocks.keySet()) {
				if(sb.length() == 0)
					sb.append(" OR _id IN (");
				else
					sb.append(',');
				sb.append(stockId);
			}
			if (sb.length() > 0) {
				sb.append(')');
				strStockFilter += sb.toString();
			}
		}
		// The last argument is !bReadOnly, so a read-only document is set up without editing.
		setContent(R.layout.trndoc, titleId ,!bReadOnly);
		addHeaderButton(R.drawable.ic_dialog_doc, onHeaderClick);
		if(hdrData.uploaded)
			setTitle(String.format("%s - %s", getString(titleId), getString(R.string.labelExported)));
		if(bReadOnly)
			setTitleColor(Color.RED);
		tvLineCnt = (TextView) findViewById(R.id.tvLineCnt);
		tvMJCnt = (TextView) findViewById(R.id.tvMJcnt);
		tvNetPrice = (TextView) findViewById(R.id.tvNetPrice);
		tvTotPrice = (TextView) findViewById(R.id.tvTotPrice);
		// fill temporary table for sorting
		try {
			// TmpTrn is emptied and refilled inside one transaction. It gets a row for each line
			// with a positive quantity, or for every line when isExecDoc() holds, since lines
			// copied from a source start at qty 0. FILTER_DOC and the poradi column in getSql read
			// from this table.
			ContentValues cv = new ContentValues();
			DBase.db.beginTransaction();
			DBase.db.execSQL("DELETE FROM TmpTrn");
			for (int stockId : mapStocks.keySet()) {
				TrnDocStock stock = (TrnDocStock) mapStocks.get(stockId);
				for (int prodId : stock.mapProd.keySet()) {
					TrnDocLine ln = stock.mapProd.get(prodId);
					if( (ln.qty > 0) || hdrData.isExecDoc() ){
						cv.put("stockID", stockId);
						cv.put("prodID", prodId);
						cv.put("poradi", ln.poradi); 
						DBase.db.insertOrThrow("TmpTrn", null, cv);
					}
				}
			}
			DBase.db.setTransactionSuccessful();
		} catch (Exception ex) {
			GM.ShowErrorAndFinish(ActTrnDoc.this,ex, R.string.errDbSave);
			return;
		}
		finally {
			// endTransaction runs on success and on failure. Without setTransactionSuccessful, the
			// delete and inserts are rolled back.
			DBase.db.endTransaction();
		}
		// set columns
		ColumnMapping cmName = new ColumnMapping("name", ColumnMapping.TYPE_TEXT, R.string.labelName);
		ColumnMapping cmCatalog = new ColumnMapping("catalog", ColumnMapping.TYPE_TEXT, R.string.labelCatalog);
		ColumnMapping cmStockQty = new ColumnMapping("storeQty", ColumnMapping.TYPE_REAL, R.string.labelStockQty);
		// cmQty and cmPrice have no database name, so onGetValue supplies their text. getSql still
		// selects the store price as "price" when the price column is shown.
		ColumnMapping cmQty = new ColumnMapping("", ColumnMapping.TYPE_REAL, R.string.labelQty);
		ColumnMapping cmPrice = new ColumnMapping("", ColumnMapping.TYPE_REAL, R.string.labelUnitPrice);
		list.availColumns.add(cmName);
		list.availColumns.add(new ColumnMapping("short", ColumnMapping.TYPE_TEXT, R.string.labelShort));
		list.availColumns.add(cmCatalog);
		list.availColumns.add(new ColumnMapping("code", ColumnMapping.TYPE_TEXT, R.string.labelCode));
		list.availColumns.add(new ColumnMapping("barCode", ColumnMapping.TYPE_TEXT, R.string.labelBarCode));
		list.availColumns.add(cmQty);
		list.availColumns.add(cmStockQty);
		// The expected-quantity column is unbound as well and is filled from line.expQty.
		list.availColumns.add(new ColumnMapping("", ColumnMapping.TYPE_REAL, R.string.prnTblQtyExp));
		list.availColumns.add(new ColumnMapping("MJ", ColumnMapping.TYPE_TEXT, R.string.labelMJ));
		list.availColumns.add(cmPrice);
		list.availColumns.add(new ColumnMapping("weight", ColumnMapping.TYPE_REAL, R.string.labelWeight));
		list.availColumns.add(new ColumnMapping("poradi", ColumnMapping.TYPE_INT, R.string.labelPoradi));
		// The default layout shows the name with catalog and price in a second row, followed by
		// the quantity with the stock quantity beneath it.
		list.defaultColumns.add(new Column(cmName, -2, Gravity.LEFT, 20, 0, Color.rgb(255, 255, 192),
				new Row[]{new Row(new Column(cmCatalog, -2, Gravity.LEFT, 12, 0)
				,new Column(cmPrice, 105, Gravity.RIGHT, 12, 0)
				)
				}
		));
		list.defaultColumns.add(new Column(cmQty, 
				95, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 22, 0
				,new Row[]{new Row(new Column(cmStockQty, 95, Gravity.RIGHT, 12, 0))
				}
		));
		// updateStatus runs after the list exists, because it writes into the four total views
		// looked up above.
		list.init();
		// *** init ***
		updateStatus();
	}

	/**
	 * Reloads a saved document with its InvLine rows, grouped by stock into mapStocks. A
	 * TrnDocStock is created the first time its stock id appears.
	 */
	private boolean init(int hdrId){
		hdrData.reset();
		mapStocks.clear();
		Cursor set = null;
		Cursor setExecDoc = null;
		try {	// LOAD DATA HDR
			hdrData.load(hdrId);
			// A header that loaded counts as filled, so onOK will not ask for it again.
			bHdrFilled = true;
			// LOAD DATA LINES
			String s = String.format("SELECT InvLine.*, Product.vatRate AS prodVAT, Store.vatRate as storeVAT FROM InvLine " +
					"LEFT OUTER JOIN Product ON (InvLine.prodID = Product._id) " +
					"LEFT OUTER JOIN Store ON (InvLine.prodID = Store.prodID AND InvLine.stockID = Store.stockID) " +
					"WHERE invID = %d" ,hdrId);
			set = DBase.db.rawQuery(s,null);
			set.moveToFirst();
			while(!set.isAfterLast()){
				int prodId = DBase.getInt(set, "prodID");
				int stockId = DBase.getInt(set, "stockID");
				TrnDocStock stock;
				if(mapStocks.containsKey(stockId))
					stock = (TrnDocStock) mapStocks.get(stockId);
				else{
					stock = new TrnDocStock();
					stock.stockId = stockId;
					mapStocks.put(stockId, stock);
				}
				TrnDocLine line = new TrnDocLine();
				stock.mapProd.put(prodId, line);
				line.load(set, hdrData);
				// vat rate
				if(!set.isNull(set.getColumnIndex("storeVAT")))
					line.prodVatRate = DBase.getDouble(set, "storeVAT");
				else if(!set.isNull(set.getColumnIndex("prodVAT")))
					line.prodVatRate = DBase.getDouble(set, "prodVAT");
				// For a document executed from an order or a delivery, expQty starts at the line's
				// own qty. Unless CoApp.bExecDocExact is set, the source line's qty is added to
				// it. For example, qty 2 plus a source line with qty 3 gives expQty 5.
				if(hdrData.srcDocId != DBase.INVALID_ID && (hdrData.srcType == DocType.Order || hdrData.srcType == DocType.Delivery)){
					line.expQty = line.qty;	// need exp qty from src document
					if(!CoApp.bExecDocExact){
						if(hdrData.srcType == DocType.Order)
							s = String.format("SELECT qty FROM OrderLine WHERE orderID=%d AND stockID=%d AND prodID=%d",
									hdrData.srcDocId,stockId,prodId);
						else
							s = String.format("SELECT qty FROM DelivLine WHERE delivID=%d AND stockID=%d AND prodID=%d",
									hdrData.srcDocId,stockId,prodId);
						setExecDoc = DBase.db.rawQuery(s, null);
						if(setExecDoc.moveToFirst())
							line.expQty = GM.round(line.qty + DBase.getDouble(setExecDoc, 0), 4);
						setExecDoc.close();
					}
				}
				// Keeps maxPoradi at or above every loaded poradi so that later lines sort after
				// them.
				maxPoradi = Math.max(maxPoradi, line.poradi);
				set.moveToNext();
			}
			hdrData.recalculateStocks(mapStocks);
			// The document becomes read-only when CoApp.bNoEditDoc is set, when it has been
			// uploaded, or when its EETUctenkaID is a valid GUID.
			bReadOnly = CoApp.bNoEditDoc || hdrData.uploaded || GM.isGuidValid(hdrData.EETUctenkaID);
		} catch (Exception ex) {
			GM.ShowErrorAndFinish(ActTrnDoc.this, ex, R.string.errDocLoad);
			return false;
		}
		finally {
			// The cursors are closed on both the success and the failure path. Close errors are
			// ignored.
			try{if(set != null && !set.isClosed()) set.close();} catch(Exception ex1){}
			try{if(setExecDoc != null && !setExecDoc.isClosed()) setExecDoc.close();} catch(Exception ex1){}
		}
		return true;
	}

	/** From Order creates TrnDoc with new hdrID */
	private boolean initOrder(int orderId){
		// The new document starts empty. A new header id comes only when step 2 saves it.
		hdrData.reset();
		mapStocks.clear();
		Cursor set = null;
		Cursor setPL = null;
		try{
			set = DBase.db.rawQuery("SELECT * FROM OrderHdr WHERE _id=" + orderId ,null);
			if(!set.moveToFirst()){		//order not found
				GM.ShowErrorAndFinish(ActTrnDoc.this, "Internal ERROR: invalid order required!");
				return false;
			}
			// An order can become several document types, so the target type must come from the
			// intent.
			if(!getIntent().hasExtra(Extras.TYPE)){		//type required
				GM.ShowErrorAndFinish(ActTrnDoc.this, "Internal ERROR: target document for the delivery not specified!");
				return false;
			}
			// When keepPrice is set, each line takes its price and VAT from the order line instead
			// of from the store.
			boolean keepPrice = DBase.getBool(set, "keepPrice");
			hdrData.type = getIntent().getIntExtra(Extras.TYPE, hdrData.type);
			// srcType and srcDocId mark the document as a copy. onCreate then skips the default
			// payment, and init and getSql test these fields.
			hdrData.srcType = DocType.Order;	//must initialize
			hdrData.srcDocId = DBase.getInt(set, "_id");//must initialize
			hdrData.srcDocNo = DBase.getString(set, "docNo");
			hdrData.emplID = CoApp.empl.id;
			hdrData.customer.load(DBase.getString(set, "custGUID"));
			hdrData.note = DBase.getString(set, "descr");
			hdrData.zakID = DBase.getInt(set, "contractID");
			hdrData.strCinn = DBase.getString(set, "cinnost");
			hdrData.strStred = DBase.getString(set, "stred");
			String s = DBase.getString(set, "payMethod");
			// finish cursor
			set.close();
			// pay method by name
			set = DBase.db.rawQuery(String.format("SELECT _id FROM PayMethod WHERE name like '%s'",String.valueOf(s).replace("'", "''")), null);
			if(set.moveToFirst())
				hdrData.paymID = DBase.getInt(set, 0);
			else
				hdrData.setDefaultPaym();
			set.close();
			hdrData.updateSlevaSplatnost();
			// A null-VAT customer sets each line's vatRate to 0 but keeps prodVatRate.
			boolean nullVAT = CoApp.isVATnull(hdrData.customer.state2);
			ArrayList<String> arrCustPL = new ArrayList<String>();
			// The customer's price level short names, split on DBase.SEPARATOR_PDA, are tried in
			// the customer's own order.
			GM.splitToList(DBase.SEPARATOR_PDA, hdrData.customer.priceLevels, arrCustPL);
			PriceLevel basePL = new PriceLevel();
			List<PriceLevel> arrAvailPL = new ArrayList<PriceLevel>();
			boolean bNotEnoughQty = false;
			// get and init lines
			StringBuilder sb = new StringBuilder();
			// Only order lines with Qty > 0 take part. Credit notes, stock in and incoming
			// deliveries use a LEFT join on Store so products without a Store row still load.
			// Other types use an INNER join, which drops lines with no Store row in that stock.
			sb.append("SELECT OrderLine.*, Product.isService, Product.evSerialNo, Product.vatRate as prodVAT, Store.Qty as storeQty, Store.priceSell, Store.withVat, Store.vatRate as storeVAT, Store.priceBuy, Store.serials FROM OrderLine " +
					"INNER JOIN Product ON (OrderLine.prodID = Product._id AND OrderLine.Qty>0)");
			switch (hdrData.type) {
			case DocType.CreditNote:
			case DocType.StockIn:
			case DocType.DelivIn:
				sb.append(" LEFT OUTER JOIN Store ON (Product._id = Store.prodID AND Store.stockID = OrderLine.stockID)");
				break;
			default:
				sb.append(" INNER JOIN Store ON (Product._id = Store.prodID AND Store.stockID = OrderLine.stockID)");
				break;
			}
			sb.append(String.format("WHERE OrderID = %d",orderId));
			set = DBase.db.rawQuery(sb.toString(), null);
			set.moveToFirst();
			while(!set.isAfterLast()){
				int prodId = DBase.getInt(set, "prodID");
				int stockId = DBase.getInt(set, "stockID");
				TrnDocStock stock;
				if(mapStocks.containsKey(stockId))
					stock = (TrnDocStock) mapStocks.get(stockId);
				else{
					stock = new TrnDocStock();
					stock.stockId = stockId;
					mapStocks.put(stockId, stock);
				}
				TrnDocLine line = new TrnDocLine();
				line.keepPrice = keepPrice;
				stock.mapProd.put(prodId, line);
				// Copied lines start at qty 0, with the order quantity as the expected quantity.
				line.qty = 0.0;
				line.expQty = DBase.getDouble(set, "qty"); // expected qty
				line.discRate = hdrData.discRate;
				// With keepPrice, VAT comes from the order line. Otherwise it comes from the
				// store, or from the product when the store value is null.
				if(line.keepPrice)
					line.prodVatRate = DBase.getDouble(set, "vatRate");
				else if(!set.isNull(set.getColumnIndex("storeVAT")))
					line.prodVatRate = DBase.getDouble(set, "storeVAT");
				else
					line.prodVatRate = DBase.getDouble(set, "prodVAT");
				line.vatRate = nullVAT ? 0.0 : line.prodVatRate;
				// basePL is the fallback price. It is the order line price when keepPrice is set,
				// priceBuy without VAT for stock documents, and the store's priceSell with its VAT
				// flag otherwise.
				basePL.strShort = "";
				if(line.keepPrice){
					basePL.unitPrice = DBase.getDouble(set, "price");
					basePL.bWithVAT = DBase.getBool(set, "priceType");
				}
				else{
					if(hdrData.isStockDoc()){
						basePL.unitPrice = DBase.getDouble(set, "priceBuy");
						basePL.bWithVAT = false;
					}
					else{
						basePL.unitPrice = DBase.getDouble(set, "priceSell");
						basePL.bWithVAT = DBase.getBool(set, "withVat");
					}
				}
				line.plData.copyFrom(basePL);
				// Price levels are looked up only for sales-type documents without a kept price.
				if(!hdrData.isStockDoc() && !line.keepPrice){
						// get price levels to list
						arrAvailPL.clear();
						String s2 = String.format("SELECT * FROM StorePrice WHERE stockID=%d AND prodID=%d ORDER BY SeqNo", stockId, prodId);
						setPL = DBase.db.rawQuery(s2, null);
						setPL.moveToFirst();
						while(!setPL.isAfterLast()){
							PriceLevel hlpPL = new PriceLevel();
							hlpPL.strShort = DBase.getString(setPL, "short");
							hlpPL.unitPrice = DBase.getDouble(setPL, "priceSell");
							hlpPL.bWithVAT = DBase.getBool(setPL, "withVat");
							arrAvailPL.add(hlpPL);
							setPL.moveToNext();
						}
						setPL.close();
						boolean bFound = false;
						// The outer loop runs over the customer's levels, so the customer's
						// preference order decides. With customer levels B,A and store levels A,B,
						// level B is chosen.
						for(int i=0;i < arrCustPL.size() ; i++){
							for(int x=0 ; x < arrAvailPL.size() ; x++){
								PriceLevel hlpPL = arrAvailPL.get(x);
								if(hlpPL.strShort.equalsIgnoreCase(arrCustPL.get(i))){
									line.plData.copyFrom(hlpPL);
									bFound = true;
									break;
								}
							}
							if(bFound)
								break;
						}
						// set - or adjust - minimum price level
						if(!TextUtils.isEmpty(CoApp.strMinPricePL))
							for(int i=0;i < arrAvailPL.size() ; i++){
								PriceLevel hlpPL = arrAvailPL.get(i);
								if(hlpPL.strShort.equalsIgnoreCase(CoApp.strMinPricePL)){
									line.plData.ensureMinPrice(hlpPL, basePL, line.discRate, line.vatRate);
									break;
								}
							}
				}
				line.recalculate();
				// Marks the copy as modified, so onOK saves it even if no line is touched.
				bModified = true;
				set.moveToNext();
			}
			set.close();
			// An order with no loadable lines gives nothing to deliver, so loading fails.
			if(mapStocks.size() < 1){
				GM.ShowErrorAndFinish(ActTrnDoc.this, R.string.errNoDelivGoods);
				return false;
			}
			hdrData.recalculateStocks(mapStocks);
			if(bNotEnoughQty)
				GM.ShowInfo(ActTrnDoc.this, R.string.msgNotEnoughQty);
		}
		catch (Exception ex) {
			GM.ShowErrorAndFinish(ActTrnDoc.this, ex, R.string.errDocLoad);
			return false;
		}
		finally {
			// tries to close cursors
			try{if(set != null) set.close();} catch(Exception ex1){}
			try{if(setPL != null) setPL.close();} catch(Exception ex1){}
		}
		return true;
	}

	/** From DelivNote creates TrnDoc with new hdrID */
	private boolean initDeliv(int delivId){
		// A delivery always becomes an invoice. Prices and VAT come straight from the DelivLine
		// rows, without any price-level lookup.
		hdrData.reset();
		mapStocks.clear();
		Cursor set = null;
		try {
			set = DBase.db.rawQuery("SELECT * FROM DelivHdr WHERE _id=" + delivId ,null);
			if(!set.moveToFirst()){		//deliv not found
				GM.ShowErrorAndFinish(ActTrnDoc.this, "Internal ERROR: invalid delivery required!");
				return false;
			}
			hdrData.type = DocType.Invoice;
			hdrData.srcType = DocType.Delivery;
			hdrData.srcDocId = DBase.getInt(set, "_id");
			hdrData.srcDocNo = DBase.getString(set, "docNo");
			hdrData.emplID = CoApp.empl.id;
			hdrData.customer.load(DBase.getString(set, "custGUID"));
			hdrData.note = DBase.getString(set, "descr");
			hdrData.zakID = DBase.getInt(set, "contractID");
			hdrData.strCinn = DBase.getString(set, "cinnost");
			hdrData.strStred = DBase.getString(set, "stred");
			set.close();
			hdrData.setDefaultPaym();
			hdrData.updateSlevaSplatnost();
			boolean nullVAT = CoApp.isVATnull(hdrData.customer.state2);
			// Only delivery lines with qty > 0 are copied. Each starts at qty 0, with the
			// delivered qty as the expected quantity.
			set = DBase.db.rawQuery(String.format("SELECT * FROM DelivLine WHERE delivID = %d AND qty>0",delivId),null);
			set.moveToFirst();
			while(!set.isAfterLast()){
				int prodId = DBase.getInt(set, "prodID");
				int stockId = DBase.getInt(set, "stockID");
				TrnDocStock stock;
				if(mapStocks.containsKey(stockId))
					stock = (TrnDocStock) mapStocks.get(stockId);
				else{
					stock = new TrnDocStock();
					stock.stockId = stockId;
					mapStocks.put(stockId, stock);
				}
				TrnDocLine line = new TrnDocLine();
				stock.mapProd.put(prodId, line);
				line.qty = 0.0;
				line.expQty= DBase.getDouble(set, "qty");
				line.discRate = hdrData.discRate;
				line.prodVatRate = DBase.getDouble(set, "vatRate");
				line.vatRate = nullVAT ? 0.0 : line.prodVatRate;
				line.plData.strShort = "";
				line.plData.unitPrice = DBase.getDouble(set, "unitPrice");
				line.plData.bWithVAT = DBase.getBool(set, "withVat");
				line.recalculate();
				bModified = true;
				set.moveToNext();
			}
			set.close();
			hdrData.recalculateStocks(mapStocks);
		} catch (Exception ex) {
			GM.ShowErrorAndFinish(ActTrnDoc.this, ex, R.string.errDocLoad);
			return false;
		}
		finally{
			try{if(set != null) set.close();} catch(Exception ex1){}
		}
		return true;
	}

	/**
	 * Counts the lines with a nonzero qty and adds up their quantities, so negative quantities
	 * lower the total. The price totals are read from hdrData and are only current after
	 * recalculateStocks.
	 */
	private void updateStatus(){
		int lineCnt = 0;
		double totQty = 0.0;
		for (Object stock : mapStocks.values()) {
			for (TrnDocLine line : ((TrnDocStock) stock).mapProd.values()) {
				if(line.qty != 0){
					++lineCnt;
					totQty += line.qty;
				}
			}
		}
		tvLineCnt.setText(String.format("%d", lineCnt));
		tvMJCnt.setText(CoApp.formatDocQty(totQty));
		tvNetPrice.setText(GM.formatQty(hdrData.totNetPrice));
		tvTotPrice.setText(CoApp.formatDocTotprice(hdrData.totPrice));
	}

	@Override
	public void onBarCode(String bc) {
		if(numPad != null && numPad.editSerials && numPad.isShowing()){
			numPad.onBarCode(bc);
			if(dlgNOEDITSCANShowing == false)
				enableSCANNER(true);
		}
		else
			super.onBarCode(bc);
	}

	@Override
	protected String getSql(String param) {
		boolean getCount = !TextUtils.isEmpty(param) && param.equalsIgnoreCase("CNT");
		boolean forScanner = !getCount && !TextUtils.isEmpty(param);
		//
		int filterId = forScanner
				? FILTER_ALL  // for barCode scanner list contains all products
				: getSelFilterId();
		int stockId = getSelStockId();
		StringBuilder sb = new StringBuilder();
		StringBuilder sbWhere = new StringBuilder();
		boolean poradiShown = false;
		if(getCount)
			sb.append("SELECT COUNT(P._id)");
		else
		{
			sb.append("SELECT P._id AS _id");
			if(!forScanner){
				ArrayList<ColumnMapping> arrUsedCol = new ArrayList<ColumnMapping>();
				// Only shown columns that have a database name, plus the unbound unit price
				// column, are selected. For example, showing name, stock qty and unit price on an
				// invoice gives "SELECT P._id AS _id,P.name,S.qty AS storeQty,S.priceSell AS
				// price".
				list.shownColumns.toArray(arrUsedCol);	// only these colmns are added
				for (ColumnMapping col : arrUsedCol) {
					if(!TextUtils.isEmpty(col.dbName) || col.displayNameId == R.string.labelUnitPrice)	//R.string.labelUnitPrice is unbound
					{
						sb.append(',');
						switch (col.displayNameId) {
						case R.string.labelPoradi:
							sb.append("TmpTrn.");
							poradiShown = true;
							break;
						case R.string.labelStockQty:
							sb.append("S.qty AS ");
							break;
						case R.string.labelUnitPrice:
							sb.append(String.format("S.%s AS ", hdrData.isStockDoc() ? "priceBuy" : "priceSell"));
							break;
						default:
							sb.append("P.");
							break;
						}
						sb.append(col.displayNameId == R.string.labelUnitPrice ? "price" : col.dbName);
					}
				}
			}
		}
		// The document filter starts from the TmpTrn rows of the selected stock. Store is LEFT
		// joined, so lines whose product has no Store row still appear.
		if (filterId == FILTER_DOC)
		{
			sb.append(String.format(" FROM TmpTrn INNER JOIN Product AS P ON (TmpTrn.stockID = %d AND TmpTrn.prodID = P._id ) " +
					"LEFT OUTER JOIN Store AS S ON (S.prodID = TmpTrn.prodID AND S.stockID = %d)"
					,stockId,stockId
					));
		}
		else
		{
			sb.append(" FROM Product AS P");
			// A delivery being turned into an invoice only lists products that have a positive qty
			// on the source delivery line in this stock.
			if(hdrData.isDeliv2Inv())
				sb.append(String.format(" INNER JOIN DelivLine ON (DelivLine.delivID=%d AND DelivLine.stockID=%d AND DelivLine.prodID = P._id AND DelivLine.qty > 0)",hdrData.srcDocId,stockId));
			// Store is LEFT joined only when products missing from the store may be picked. That
			// needs the all, fulltext or last filter together with returns enabled or an incoming
			// type, and it never applies when invoicing a delivery. Otherwise the INNER join keeps
			// only products that have a Store row in this stock.
			boolean leftZasoby = !hdrData.isDeliv2Inv() && (filterId == FILTER_ALL || filterId == FILTER_FULLTEXT || filterId == FILTER_LAST)
					&& (hdrData.isReturnEnabled() || (hdrData.type==DocType.CreditNote || hdrData.type==DocType.StockIn || hdrData.type==DocType.DelivIn));
			sb.append(String.format(" %s JOIN Store AS S ON (S.stockID = %d AND S.prodID = P._id)"
					,leftZasoby ? "LEFT OUTER" : "INNER"
					,stockId
					));
			// The poradi column needs TmpTrn. The LEFT join keeps products that are not on the
			// document, and their poradi is null.
			if(poradiShown)
				sb.append(String.format(" LEFT OUTER JOIN TmpTrn ON (TmpTrn.stockID = %d AND TmpTrn.prodID = P._id)"
						,stockId
						));
			// Fulltext matches the search column with LIKE '%text%' and single quotes doubled.
			// Last selects lastProdId. Any other non-negative filter id is used as the product
			// group id.
			switch (filterId) {
			case FILTER_FULLTEXT:
				if(!TextUtils.isEmpty(filterFullText)){
					ColumnMapping col = list.getSearchColumn();
					if(col != null && !TextUtils.isEmpty(col.dbName)){
						if(sbWhere.length() > 0)
							sbWhere.append(" AND");
						sbWhere.append(String.format(" %s LIKE '%%%s%%'", col.dbName, filterFullText.replace("'", "''")));
					}
				}
				break;
			case FILTER_LAST:
				if(sbWhere.length() > 0)
					sbWhere.append(" AND");
				sbWhere.append(String.format(" P._id = %d",lastProdId));
				break;
			default:
				if(filterId >= 0){
					if(sbWhere.length() > 0)
						sbWhere.append(" AND");
					sbWhere.append(String.format(" S.prodGrpID = %d",filterId));
				}
				break;
			}
			// Type-specific stock rules are added after the filter condition and joined with AND.
			switch (hdrData.type) {
			case DocType.CreditNote:
				if(filterId == FILTER_STORE){
					if(sbWhere.length() > 0)
						sbWhere.append(" AND");
					sbWhere.append(" S.Qty > 0");
				}
				break;
			case DocType.Order:
				if(filterId == FILTER_STORE){
					if(sbWhere.length() > 0)
						sbWhere.append(" AND");
					sbWhere.append(" (P.IsService <> 0 OR S.Qty > 0)");
				}
				break;
			// Stock out always excludes services. It also requires positive stock under the store
			// filter or when store quantities are checked.
			case DocType.StockOut:
				{
					if(sbWhere.length() > 0)
						sbWhere.append(" AND");
					sbWhere.append(" P.IsService = 0");
					if(filterId == FILTER_STORE || CoApp.checkStoreQty()){
						sbWhere.append(" AND S.Qty > 0");
					}
				}
				break;
			case DocType.StockIn:
			case DocType.DelivIn:
				if(sbWhere.length() > 0)
					sbWhere.append(" AND");
				sbWhere.append(" P.IsService = 0");
				if(filterId == FILTER_STORE)
					sbWhere.append(" AND S.Qty > 0");
				break;
			default:
				// With returns enabled, a sales document requires positive stock only under the
				// store filter. Otherwise it lists services or positive stock under the store
				// filter or when quantities are checked.
				if(hdrData.isReturnEnabled()){
					if(filterId == FILTER_STORE){
						if(sbWhere.length() > 0)
							sbWhere.append(" AND");
						sbWhere.append(" S.Qty > 0");
					}
				}
				else
				if(filterId == FILTER_STORE || CoApp.checkStoreQty()){
					if(sbWhere.length() > 0)
						sbWhere.append(" AND");
					sbWhere.append(" (P.IsService <> 0 OR S.Qty > 0)");
				}
				break;
			}
			// The barcode is matched with LIKE, with single quotes doubled.
			if(forScanner){
				if(sbWhere.length() > 0)
					sbWhere.append(" AND");
				sbWhere.append(String.format(" P.barCode LIKE '%s'", param.replace("'", "''")));
			}
		}
		if (sbWhere.length() > 0){
			sb.append(" WHERE ");
			sb.append(sbWhere.toString());
		}
		if(forScanner)
			sb.append(" ORDER BY S.stockID DESC");
		else{
			// A count query gets no ORDER BY. The list query uses the list's own sort, when it has
			// one.
			if (!getCount){
				String strSort = list.getSqlSort();
				if(strSort!= null && strSort.length() > 0){
					sb.append(" ORDER BY ");
					sb.append(strSort);
				}
			}
		}
		return sb.toString();
	}

	@Override
	protected void onEdit(int prodId, final boolean fromScanner, double initQty) {
		if(bReadOnly)
			enableEDIT(true);
		else
			if (isEDITEnabled() && !(numPad != null && numPad.isShowing())){
				enableEDIT(false);
				final int stockId = getSelStockId();
				// Without a selected stock there is nothing to attach a line to.
				if (stockId == DBase.INVALID_ID) {
					enableEDIT(true);
					return;
				}
				final TrnDocStock stock = (TrnDocStock) mapStocks.get(stockId);
				Cursor set = null;
				// On reuse, the four objects are reset. Their references stay the same, which
				// onConfigurationChanged relies on when it moves them to a new dialog.
				if(numPad == null){
					numPad = new DlgNumpad(ActTrnDoc.this, hdrData.type, null);
					numPad.prod = new Product();
					numPad.trnDocLine = new TrnDocLine();
					numPad.refMinPL = new PriceLevel();
					numPad.arrAvailPL = new ArrayList<PriceLevel>();
				}
				else{
					numPad.prod.reset();
					numPad.trnDocLine.reset();
					numPad.refMinPL.reset();
					numPad.arrAvailPL.clear();
				}
				numPad.bReadOnly = bReadOnly;
				numPad.checkExpQty = hdrData.isExecDoc();
				// Credit notes and returned lines are stored with a negative unit price but edited
				// as positive. The flips here undo the flips made before the dialog opened. When
				// both conditions hold, the two flips cancel out.
				numPad.okListener = bReadOnly ? null : new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DlgNumpad dlg = (DlgNumpad) dialog;
						if(dlg.trnDocLine == null)
							return;
						if(hdrData.type == DocType.CreditNote)
							dlg.trnDocLine.plData.unitPrice *= -1.0; 
						if(hdrData.isReturnEnabled() && dlg.trnDocLine.bReturn)
							dlg.trnDocLine.plData.unitPrice *= -1.0; 
						boolean isNewLine = false;
						TrnDocLine line = null;
						// The stock is fetched again because an earlier OK may have created it
						// after this listener was built.
						TrnDocStock stock = (TrnDocStock) mapStocks.get(stockId);
						if(stock == null){
							// A zero quantity on a product that is not yet on the document is
							// ignored, so no empty stock or line is created.
							if(dlg.trnDocLine.qty == 0) // nothing to save!!!
								return;
							stock = new TrnDocStock();
							stock.stockId = stockId;
							mapStocks.put(stockId, stock);
						}
						else{
							line = stock.mapProd.get(dlg.prod.id);
						}
						if(line == null){
							if(dlg.trnDocLine.qty == 0) // nothing to save!!!
								return;
							isNewLine = true;
							line = new TrnDocLine();
							stock.mapProd.put(dlg.prod.id, line);
						}
						else{
							// A scan adds to the existing quantity. For example, 2 already on the
							// line plus 1 scanned gives 3. An unchanged line is left alone.
							if(fromScanner)
								dlg.trnDocLine.qty += line.qty;	//add qty here
							if(line.equalsContent(dlg.trnDocLine)) // nothing changed!!!
								return;
						}
						line.copyFrom(dlg.trnDocLine);
						// *** check qty
						if(CoApp.checkStoreQty() && !dlg.editSerials && hdrData.type != DocType.Order){	
							Cursor set = null;
							try {
								if(hdrData.isDeliv2Inv()){
									// When invoicing a delivery, the limit is savedQty plus the
									// delivery line's Qty. With 2 saved and 3 on the delivery, a
									// request for 7 is cut to 5 and reported with msgMaxQty.
									double maxQty = line.savedQty;
									String s = String.format("SELECT Qty FROM DelivLine WHERE (delivID=%d) AND (stockID=%d) AND (prodID=%d)",
											hdrData.srcDocId, stockId, dlg.prod.id);
									set = DBase.db.rawQuery(s, null);
									if(set.moveToFirst()) maxQty += DBase.getDouble(set, 0);
									set.close();
									if(line.qty > maxQty){
										line.qty = maxQty;
										s = String.format("%s %s", getResources().getString(R.string.msgMaxQty), GM.formatQty(line.qty));
										GM.ShowInfo(ActTrnDoc.this, s);
									}
								}
								else if(!dlg.prod.isService){
									// trnQty is the quantity at the last save and storeQty is the
									// current store quantity. For a normal sale, the maximum is
									// trnQty + storeQty: with 2 saved and 3 in store, up to 5. A
									// line last saved as a return counts as -2, so the maximum
									// becomes 1.
									double trnQty = line.savedQty;
									double storeQty = 0;
									String s = String.format("SELECT qty FROM Store WHERE (stockID=%d) AND (prodID=%d)",
											stockId, dlg.prod.id);
									set = DBase.db.rawQuery(s, null);
									if(set.moveToFirst()) storeQty = DBase.getDouble(set, 0);
									set.close();
									switch (hdrData.type) {
									case DocType.Invoice:
									case DocType.CashSale:
									case DocType.StockOut:
									case DocType.Delivery:
										if(line.bReturn){
											// A return on a line last saved as a return may not
											// drop below trnQty - storeQty. For example, with 5
											// saved and 2 in store, the minimum is 3.
											if(line.bPrevReturn && line.qty < trnQty - storeQty){	// return min value
												line.qty = trnQty - storeQty;
												s = String.format("%s %s", getResources().getString(R.string.msgMinQty), GM.formatQty(line.qty));
												GM.ShowInfo(ActTrnDoc.this, s);
											}
										}
										else{
											if(line.bPrevReturn)
												trnQty = -1 * trnQty; 
											if(line.qty > trnQty + storeQty){	// return max value
												line.qty = trnQty + storeQty;
												s = String.format("%s %s", getResources().getString(R.string.msgMaxQty), GM.formatQty(line.qty));
												GM.ShowInfo(ActTrnDoc.this, s);
											}
										}
										break;
									case DocType.CreditNote:
									case DocType.StockIn:
									case DocType.DelivIn:
										// For incoming documents the minimum is trnQty - storeQty.
										// With 5 saved and 2 in store, the quantity cannot go
										// below 3.
										if(line.qty < trnQty - storeQty){	// return min value
											line.qty = trnQty - storeQty;
											s = String.format("%s %s", getResources().getString(R.string.msgMinQty), GM.formatQty(line.qty));
											GM.ShowInfo(ActTrnDoc.this, s);
										}
										break;
									}
								}
							} catch (Exception ex) {
								GM.ShowError(ActTrnDoc.this, ex, R.string.errDbRead);
							}
							finally {
								try{if(set != null) set.close();} catch(Exception ex1){}
							}
						}
						// refresh totals
						bModified = true;
						// A line without a poradi gets the next number, so it sorts last.
						if(line.poradi <= 0)
							line.poradi = ++maxPoradi; // auto poradi during edit
						// A line whose qty, savedQty and expQty are all zero is dropped from the
						// map and, below, from TmpTrn. A line with a saved or expected quantity
						// stays in the map at zero.
						if(line.qty == 0 && line.savedQty == 0 && line.expQty == 0)
							stock.mapProd.remove(dlg.prod.id);
						else
							line.recalculate();
						try {
							hdrData.recalculateStocks(mapStocks);
						} catch (Exception ex) {
							GM.ShowError(ActTrnDoc.this, ex, "");
						}
						// The edited line loses its min-price mark. Only updateMapMinPrice adds
						// marks again.
						String strStockProd = String.format("%d_%d", stockId,dlg.prod.id);
						mapMinPriceWrong.remove(strStockProd);
						updateStatus();
						// update tmpTrn
						int filterId = getSelFilterId();
						try {
							if(line.qty == 0 && line.savedQty == 0 && line.expQty == 0){
								DBase.db.execSQL(String.format("DELETE FROM TmpTrn WHERE stockId=%d AND prodId=%d", stockId, dlg.prod.id));
							}
							else{
								if(isNewLine){
									// set temporary table for sorting
									ContentValues cv = new ContentValues();
									cv.put("stockId", stockId);
									cv.put("prodId", dlg.prod.id);
									cv.put("poradi", line.poradi); 
									DBase.db.insertOrThrow("TmpTrn", null, cv);
								}
							}
							// Manual edits, and scans under the document or last filter, refresh
							// the list. A scan under any other filter selects the FILTER_LAST
							// entry of the spinner instead.
							if(!fromScanner || filterId == FILTER_DOC || filterId == FILTER_LAST)
							{
								// Under the last filter, onUpdateData runs. When rows may appear
								// or disappear (a new line, or qty 0 under the document filter or
								// with poradi shown), the cursor is requeried. Otherwise redrawing
								// is enough, because the cells read the in-memory lines.
								if(filterId == FILTER_LAST)
									onUpdateData();
								else if(filterId == FILTER_DOC || list.shownColumns.contains(R.string.labelPoradi))
									if(isNewLine || line.qty == 0)
										list.getCursor().requery();
									else
										list.getListView().invalidateViews();
								else
									list.getListView().invalidateViews();
							}
							else{
								for (int i = 0; i < spFilter.getCount(); i++) {
									if(((SpinnerInt)spFilter.getItemAtPosition(i)).value == FILTER_LAST){
										spFilter.setSelection(i);
										break;
									}
								}
							}
						}
						catch (Exception ex) {
							GM.ShowError(ActTrnDoc.this, ex, R.string.errDbSave);
						}
					}
				};
				try{
					// Store is LEFT joined, so a product with no Store row in this stock still
					// opens with null store values.
					String s = String.format("SELECT P.*, S.qty AS storeQty, S.priceSell, S.withVat, S.vatRate as storeVAT, S.priceBuy, S.serials as storeSerials FROM Product AS P " +
							"LEFT OUTER JOIN Store AS S ON (P._id = S.prodID AND S.stockID = %d) WHERE P._id = %d", stockId, prodId);
					set = DBase.db.rawQuery(s,null);
					if(!set.moveToFirst()){
						GM.ShowError(ActTrnDoc.this, String.format("%s\n(%d)", getString(R.string.errProdNotFound), prodId));
						return;
					}
					numPad.prod.load(set);
					// For the outgoing types, a negative store quantity blocks editing of a
					// non-service product while quantities are checked.
					switch (hdrData.type) {
					case DocType.Invoice:
					case DocType.CashSale:
					case DocType.Delivery:
					case DocType.StockOut:
						if(!numPad.prod.isService && CoApp.checkStoreQty() && DBase.getDouble(set, "storeQty") < 0){
							GM.ShowError(ActTrnDoc.this, R.string.errStoreQtyNegative);
							return;
						}
					}
					// Price editing is off when CoApp.bNoEditPrice is set or when invoicing a
					// delivery. Price levels are offered only on top of that and only for
					// sales-type documents.
					numPad.inclPrice = !CoApp.bNoEditPrice && !hdrData.isDeliv2Inv();
					numPad.inclPL = numPad.inclPrice && !hdrData.isStockDoc();
					numPad.inclReturn = hdrData.isReturnEnabled();
					// An existing line is edited as a copy, with the same sign flips the OK
					// listener reverses. A new line takes the header discount and store or product
					// VAT, with VAT set to 0 for a null-VAT customer.
					boolean bNewLine = stock == null || !stock.mapProd.containsKey(numPad.prod.id);
					if(!bNewLine){
						// existing trndoc line
						numPad.trnDocLine.copyFrom(stock.mapProd.get(numPad.prod.id));
						if(hdrData.type == DocType.CreditNote)
							numPad.trnDocLine.plData.unitPrice *= -1.0; 
						if(hdrData.isReturnEnabled() && numPad.trnDocLine.bReturn)
							numPad.trnDocLine.plData.unitPrice *= -1.0; 
					}
					else{
						// new trndoc line
						numPad.trnDocLine.discRate = hdrData.discRate;
						if(!set.isNull(set.getColumnIndex("storeVAT")))
							numPad.trnDocLine.prodVatRate = DBase.getDouble(set, "storeVAT");
						else
							numPad.trnDocLine.prodVatRate = numPad.prod.vatRate;
						numPad.trnDocLine.vatRate = CoApp.isVATnull(hdrData.customer.state2) ? 0.0 : numPad.trnDocLine.prodVatRate;
					}
					// A new line or a scan starts at initQty, or at 1 when initQty is 0.
					if(bNewLine || fromScanner)
						numPad.trnDocLine.qty = (initQty == 0.0) ? 1.0 : initQty;
					numPad.editSerials = numPad.prod.evSerial && hdrData.type!=DocType.Order && !hdrData.isDeliv2Inv();
					numPad.storeSerials = DBase.getString(set, "storeSerials");
					// The first price level is the plain store price, and the StorePrice rows
					// follow in seqNo order. The level named CoApp.strMinPricePL is also copied
					// into refMinPL. A new line takes the customer's first matching level, and
					// then ensureMinPrice runs against refMinPL with the first level as the base.
					if(!hdrData.isDeliv2Inv()){
						// must be only 1 pricelevel for stock doc!!!
						PriceLevel pl = new PriceLevel();
						pl.strShort = "";
						if(hdrData.isStockDoc()){
							pl.unitPrice = DBase.getDouble(set, "priceBuy");
							pl.bWithVAT = false;
						}
						else{
							pl.unitPrice = DBase.getDouble(set, "priceSell");
							pl.bWithVAT = DBase.getBool(set, "withVat");
						}
						numPad.arrAvailPL.add(pl);
						if(bNewLine)
							numPad.trnDocLine.plData.copyFrom(pl);
						set.close();
						if(!hdrData.isStockDoc()){
							String s2 = String.format("SELECT * FROM StorePrice WHERE stockID=%d AND prodID=%d ORDER BY seqNo", stockId, numPad.prod.id);
							set = DBase.db.rawQuery(s2, null);
							set.moveToFirst();
							while(!set.isAfterLast()){
								PriceLevel hlpPL = new PriceLevel();
								hlpPL.strShort = DBase.getString(set, "short");
								hlpPL.unitPrice = DBase.getDouble(set, "priceSell");
								hlpPL.bWithVAT = DBase.getBool(set, "withVat");
								numPad.arrAvailPL.add(hlpPL);
								if(!TextUtils.isEmpty(CoApp.strMinPricePL) && hlpPL.strShort.equalsIgnoreCase(CoApp.strMinPricePL))
									numPad.refMinPL.copyFrom(hlpPL);
								set.moveToNext();
							}
							set.close();
							if(bNewLine){
								if(!TextUtils.isEmpty(hdrData.customer.priceLevels)){
									ArrayList<String> arrCustPL = new ArrayList<String>();
									GM.splitToList(DBase.SEPARATOR_PDA, hdrData.customer.priceLevels, arrCustPL);
									boolean bFound = false;
									for(int i=0;i < arrCustPL.size() ; i++){
										for(int x=0 ; x < numPad.arrAvailPL.size() ; x++){
											PriceLevel hlpPL = numPad.arrAvailPL.get(x);
											if(hlpPL.strShort.equalsIgnoreCase(arrCustPL.get(i))){
												numPad.trnDocLine.plData.copyFrom(hlpPL);
												bFound = true;
												break;
											}
										}
										if(bFound)
											break;
									}
								}
								// set - or adjust - minimum price level
								numPad.trnDocLine.plData.ensureMinPrice(numPad.refMinPL, numPad.arrAvailPL.get(0), numPad.trnDocLine.discRate, numPad.trnDocLine.vatRate );
							}
						}
					}
					// For a product that is not on an executed document, exact mode refuses it.
					// Confirm mode asks first and shows the numpad only on yes.
					if(bNewLine && hdrData.isExecDoc() && (CoApp.bExecDocExact || CoApp.bExecDocNoExactConfirm)){
						if(CoApp.bExecDocExact){
							GM.ShowError(ActTrnDoc.this, R.string.errExecDocExact);
							return;
						}
						else
							GM.ShowQuestion(ActTrnDoc.this, String.format("%s\n(%s)", getString(R.string.msgNotExpProd), numPad.prod.name), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											numPad.show();				
										}
									}
									, null);
					}
					else
						numPad.show();
				}catch (Exception ex) {
					GM.ShowError(ActTrnDoc.this, ex, R.string.errDbRead);
				}
				finally{
					// When the numpad is open for serials, the scanner is enabled so scans reach
					// onBarCode. When no dialog is showing, including while the question is
					// pending, editing is re-enabled.
					try{if(set != null) set.close();} catch(Exception ex1){}
					if(dlgNOEDITSCANShowing == false)
						if(numPad != null && numPad.isShowing()){
							if(numPad.editSerials)
								enableSCANNER(true);
						}
						else
							enableEDIT(true);
				}
			}
	}

	@Override
	public String onGetValue(TextView view, Object data, ColumnMapping col) {
		String s = "";
		try {
			Cursor c = (Cursor) data;
			TrnDocLine line = null;
			TrnDocStock stock = (TrnDocStock) mapStocks.get(getSelStockId());
			if(stock != null){
				int prodId = c.getInt(c.getColumnIndex("_id"));
				line = stock.mapProd.get(prodId);
			}
			switch (col.displayNameId) {
			case R.string.labelQty:
				if(line == null || line.qty == 0.0)
					s = "-";
				else
					s = CoApp.formatDocQty(line.qty);
				break;
			case R.string.labelUnitPrice:
				if(line == null)
					s = GM.formatQty(DBase.getDouble(c, "price"));
				else
					s = GM.formatQty(line.plData.unitPrice);
				break;
			case R.string.prnTblQtyExp:
				if(line == null || line.expQty == 0.0)
					s = "-";
				else
					s = CoApp.formatDocQty(line.expQty);
				break;
			}
		} catch (Exception ex) {
			GM.ShowError(ActTrnDoc.this, ex, R.string.errDataRead);
		}
		return s;
	}

	@Override
	public int onGetColor(Object data) {
		int color = 0;
		try {
			Cursor c = (Cursor) data;
			if(hdrData.isExecDoc())
			{
				TrnDocLine line = null;
				TrnDocStock stock = (TrnDocStock) mapStocks.get(getSelStockId());
				if(stock != null){
					int prodId = c.getInt(c.getColumnIndex("_id"));
					line = stock.mapProd.get(prodId);
				}
				if(line != null && line.qty != line.expQty)
					color = Color.rgb(196, 0, 0);
			}
			else{
				String s = String.format("%d_%d", getSelStockId(), DBase.getInt(c, "_id"));
				if(mapMinPriceWrong.containsKey(s))
					color = Color.rgb(196, 0, 0);
			}
		} catch (Exception ex) {
			GM.ShowError(ActTrnDoc.this, ex, R.string.errDbRead);
		}
		return color;
	}

	/**
	 * Rebuilds every min-price mark. The map stays empty when no minimum level is configured, when
	 * invoicing a delivery, and for stock documents, so step 1 never blocks those.
	 */
	private void updateMapMinPrice(){
		mapMinPriceWrong.clear();
		if(TextUtils.isEmpty(CoApp.strMinPricePL) || hdrData.isDeliv2Inv() || hdrData.isStockDoc())
			return;
		PriceLevel refMinPL;
		Cursor set = null;
		try {
			refMinPL = new PriceLevel();
			// document lines with their minimum price level
			String s = String.format("SELECT TmpTrn.stockID, TmpTrn.prodID, StorePrice.priceSell, StorePrice.withVat FROM TmpTrn " +
					"INNER JOIN StorePrice ON (TmpTrn.stockID=StorePrice.stockID AND TmpTrn.prodID=StorePrice.prodID AND StorePrice.short LIKE '%s')",
					CoApp.strMinPricePL.replace("'", "''"));
			set = DBase.db.rawQuery(s,null);
			set.moveToFirst();
			while(!set.isAfterLast()){
				int stockID = DBase.getInt(set, 0);
				int prodID = DBase.getInt(set, 1);
				refMinPL.unitPrice = DBase.getDouble(set, 2);
				refMinPL.bWithVAT = DBase.getBool(set, 3);
				TrnDocStock stock = (TrnDocStock) mapStocks.get(stockID);
				TrnDocLine line = stock.mapProd.get(prodID);
				if(!refMinPL.checkMinPrice(line.plData, line.discRate, line.vatRate))
					mapMinPriceWrong.put(String.format("%d_%d", stockID, prodID), null);
				set.moveToNext();
			}
		} catch (Exception ex) {
			GM.ShowErrorAndFinish(ActTrnDoc.this, ex, R.string.errDbRead);
		}
		finally {
			try{if(set != null) set.close();} catch(Exception ex1){}
		}
		try {
			// The adapter is notified so that onGetColor repaints the marked rows.
			ListAdapter la = list.getListView().getAdapter();
			if(la instanceof HeaderListCursorAdapter)
				((HeaderListCursorAdapter)la).notifyDataSetChanged();
			else if(la instanceof HeaderListArrayAdapter)
				((HeaderListArrayAdapter)la).notifyDataSetChanged();
		} 
		catch (Exception ex1) {
			GM.ShowErrorAndFinish(ActTrnDoc.this, ex1, R.string.errDataRead);
		}
	}

	//**** HEADER PROCESSING
	private View.OnClickListener onHeaderClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			fillHeaderData(false);
		}
	};

	/**
	 * The header travels to ActTrnHdr in the intent. fromOnOK chooses the request code, which
	 * decides whether saving resumes when it returns.
	 */
	private void fillHeaderData(boolean fromOnOK) {
		Intent i = new Intent(ActTrnDoc.this, ActTrnHdr.class);
		hdrData.toIntent(i);
		i.putExtra(Extras.ReadOnly, bReadOnly);
		startActivityForResult(i,fromOnOK ? REQ_HDRONOK : REQ_HDR);	//REQ_HDRONOK for onFinishAsynch after or REQ_HDR
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQ_HDRONOK:
		case REQ_HDR:
			// An OK result marks the header filled and the document modified. If the discount rate
			// or the null-VAT status changed, every line is recalculated, and the totals and
			// min-price marks are refreshed. A cancelled header in the OK flow ends the save
			// attempt.
			if(resultCode == RESULT_OK && data != null){
				bHdrFilled = true;
				bModified = true;
				double prevDiscRate = hdrData.discRate;
				boolean prevNullVAT = CoApp.isVATnull(hdrData.customer.state);
				hdrData.fromIntent(data);
				if(prevDiscRate != hdrData.discRate	|| prevNullVAT != CoApp.isVATnull(hdrData.customer.state)){
					try {
						hdrData.recalculateStocks(mapStocks, true);	// apply newly discount rate
					} catch (Exception ex) {
						GM.ShowError(ActTrnDoc.this, ex, "");
					}
					tvNetPrice.setText(GM.formatQty(hdrData.totNetPrice));
					tvTotPrice.setText(CoApp.formatDocTotprice(hdrData.totPrice));
					updateMapMinPrice();
				}
				if(requestCode == REQ_HDRONOK)
					onFinishAsynch(1);
			}
			break;
		case REQ_CASH:
			// Print ids returned by the cash document are stored as PrnID2 and TYPE2 next to the
			// document's own ids.
			if(resultCode == RESULT_OK && data != null && data.hasExtra(Extras.TYPE) && data.hasExtra(Extras.PrnID)){
				getIntent().putExtra(Extras.PrnID2, data.getIntExtra(Extras.PrnID, 0));
				getIntent().putExtra(Extras.TYPE2, data.getIntExtra(Extras.TYPE, 0));
			}
			onFinishAsynch(4);
			break;
		}
	}

	@Override
	protected void onOK() {
		// Closes without saving when the document is read-only, unmodified, or new with no stocks.
		// A new document whose lines all have qty 0 also closes this way.
		if( bReadOnly || !bModified || (!hdrData.isValid() && mapStocks.size()<1) ){
			setResult(RESULT_CANCELED);
			finish();
		}
		else{
			if(!hdrData.isValid()){
				boolean bFound = false;
				// check any trndocline
				for (Object stock : mapStocks.values()) {
					for (TrnDocLine line : ((TrnDocStock) stock).mapProd.values() ) {
						if(line.qty != 0){
							bFound = true;
							break;
						}
					}
				}
				if(!bFound){
					setResult(RESULT_CANCELED);
					finish();
					return;
				}
			}
			// These types require the header to have been filled in. Otherwise the header opens
			// first and saving continues from onActivityResult.
			switch (hdrData.type) {
			case DocType.CreditNote:
			case DocType.Invoice:
			case DocType.Delivery:
			case DocType.Order:
				if(!bHdrFilled){
					fillHeaderData(true);
					return;
				}
				break;
			}
			onFinishAsynch(1);
		}
	}

	/**
	 * Saving runs as steps chained by dialogs and callbacks. Step 1 checks and confirms, step 2
	 * writes and may send a receipt, step 3 may start a cash document, and step 4 finishes with
	 * the print ids.
	 */
	private void onFinishAsynch(int step) {
		switch (step) {
		case 1:
			// Any line below its minimum price level stops saving before the confirmation.
			if(mapMinPriceWrong.size() > 0){
				GM.ShowError(ActTrnDoc.this, R.string.msgMinPriceWrong);
				return;
			}
			int msgId = R.string.msgConfirm;
			boolean expMatch = true;
			// In exact mode any mismatch stops saving. In confirm mode only a shortfall (qty <
			// expQty) selects msgNotExpItems, so 6 delivered against 5 expected still gets the
			// normal prompt. Without either flag, any mismatch selects it.
			if(hdrData.isExecDoc())
				for (Object stock : mapStocks.values())
					for (TrnDocLine line : ((TrnDocStock) stock).mapProd.values() )
						if(line.qty != line.expQty){
							if(CoApp.bExecDocExact){
								GM.ShowError(ActTrnDoc.this, R.string.errExecDocExact);
								return;
							}
							else if( (CoApp.bExecDocNoExactConfirm && line.qty < line.expQty) || !CoApp.bExecDocNoExactConfirm){
								expMatch = false;
								break;
							}
						}
			if(!expMatch)
				msgId = R.string.msgNotExpItems;
			else
				switch (hdrData.type) {
				case DocType.CreditNote:
					msgId = R.string.msgConfirmCreditNote;
					break;
				case DocType.CashSale:
					msgId = R.string.msgConfirmCashSale;
					break;
				case DocType.Invoice:
					msgId = R.string.msgConfirmInvoice;
					break;
				case DocType.StockIn:
					msgId = R.string.msgConfirmStockIn;
					break;
				case DocType.StockOut:
					msgId = R.string.msgConfirmStockOut;
					break;
				case DocType.Order:
					msgId = R.string.msgConfirmOrder;
					break;
				case DocType.Delivery:
					msgId = R.string.msgConfirmDelivery;
					break;
				case DocType.DelivIn:
					msgId = R.string.msgConfirmDelivIn;
					break;
				}
			GM.ShowQuestion(ActTrnDoc.this, msgId, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) { onFinishAsynch(2); }
			}, null);
			return;
		case 2:
			EETUctenka u = null;
			String prevEETID = hdrData.EETUctenkaID;
			int prevHdrId = hdrData.id;
			Cursor set = null;
			try{
				// The header, the receipt, the lines and the Store rows are written in one
				// transaction. A new document gets its docNo first.
				DBase.db.beginTransaction();
				// save header
				if(hdrData.id == DBase.INVALID_ID)
					hdrData.docNo = CoApp.getNewDocNo(ActTrnDoc.this, hdrData.type);
				// A receipt is created only when CoApp.EETProdMisto is valid and the document has
				// none yet, for a cash sale or for an invoice or credit note whose payment method
				// has EETEvidovatTrzbu set.
				if(CoApp.EETProdMisto.isValid() && !GM.isGuidValid(hdrData.EETUctenkaID)
						&& (hdrData.type==DocType.CashSale || ((hdrData.type==DocType.CreditNote || hdrData.type==DocType.Invoice) && new PayMethod(hdrData.paymID).EETEvidovatTrzbu) ))
				{
					u = new EETUctenka();
					u.fillData(CoApp.EETProdMisto, hdrData);
					u.save();
					hdrData.EETUctenkaID = u.id;
				}
				hdrData.save(this);
				// For a new header, any InvLine rows already carrying its id are removed before
				// the lines are saved.
				if(prevHdrId == DBase.INVALID_ID)
					DBase.db.execSQL("DELETE From " + "InvLine" + " WHERE invID=" + hdrData.id);
				// PREPARE TO UPDATE STORE 
				ContentValues cv = new ContentValues();
				for (int stockId : mapStocks.keySet()) {
					TrnDocStock stock = (TrnDocStock) mapStocks.get(stockId);
					boolean bUpdateStore;
					// The store is updated only for non-order documents not made from a delivery,
					// and only in stocks whose updateStore flag is set.
					if(hdrData.type != DocType.Order && (hdrData.srcDocId == DBase.INVALID_ID || hdrData.srcType != DocType.Delivery)){
						set = DBase.db.rawQuery(String.format("SELECT _id FROM Stock WHERE _id=%d AND updateStore <> 0", stockId), null);
						bUpdateStore = set.moveToFirst();	// check updateStore
						set.close();
					}
					else
						bUpdateStore = false;
					for (int prodId : stock.mapProd.keySet()) {
						TrnDocLine line = stock.mapProd.get(prodId);
						// save line
						if(prevHdrId == DBase.INVALID_ID)
						{
							// For a new document nothing counts as saved before, so savedQty is 0
							// and prevSerials is empty.
							line.savedQty = 0;
							line.prevSerials = "";
						}
						String storeSerials = "";
						// update STORE first
						if(bUpdateStore){
							set = DBase.db.rawQuery(String.format("SELECT serials FROM Store WHERE prodID=%d AND stockID=%d", prodId, stockId), null);
							// When the product has no Store row and FILTER_ALL is offered, a
							// zero-quantity row is inserted first. Its sell price is the absolute
							// net unit price, so -12.5 becomes 12.5.
							if(set.moveToFirst())	// available prod in store
								storeSerials = DBase.getString(set, 0);
							else
								if(mapFilters.containsKey(FILTER_ALL)) {
									// insert
									cv.put("stockID",stockId);
									cv.put("prodID",prodId);
									cv.put("prodGrpID",0);
									cv.put("qty", 0);
									cv.put("priceBuy", 0);
									cv.put("priceSell", line.netUnitPrice < 0 ? -1 * line.netUnitPrice : line.netUnitPrice);
									cv.put("withVat", 0);
									cv.put("vatRate", line.prodVatRate);
									cv.put("isNew", 1);
									DBase.db.insertOrThrow("Store", null, cv);
								}
							set.close();
						}
						line.save(hdrData, stockId, prodId, bUpdateStore, storeSerials);
					}
				}
				// commit all updates
				DBase.db.setTransactionSuccessful();
			}
			catch (Exception ex) {
				// On failure the transaction is not marked successful and rolls back. The header
				// id and the receipt id are restored so that a retry starts from the same state.
				hdrData.id = prevHdrId;
				hdrData.EETUctenkaID = prevEETID;
				GM.ShowError(ActTrnDoc.this, ex, R.string.errDocSave);
				return;
			}
			finally {
				try { DBase.db.endTransaction(); } catch(Exception ex1){}
				try{if(set != null) set.close();} catch(Exception ex1){}
			}
			// After the commit, the saved quantity, return flag and serials become the baseline
			// that onEdit's limits compare against.
			for (int stockId : mapStocks.keySet()) {
				TrnDocStock stock = (TrnDocStock) mapStocks.get(stockId);
				for (int prodId : stock.mapProd.keySet()) {
					TrnDocLine line = stock.mapProd.get(prodId);
					line.savedQty = line.qty;
					line.bPrevReturn = line.bReturn;
					line.prevSerials = line.serials;
				}
			}
			// In online mode the receipt is sent, saved again with the result, and step 3 follows
			// from the callback. Otherwise control falls through into step 3 directly.
			if(u != null && CoApp.EETProdMisto.rezimTrzby == EETRezim.BeznyOnline){
				final EETUctenka u2 = u;
				CoCommunication.EETOdeslatTrzbu(ActTrnDoc.this, u, CoApp.EETProdMisto, false, CoApp.EETUrl, new CoCommunication.CommResultListener() {
					@Override
					public void onResult(boolean resultOk, Bundle data) {
						try {
							u2.save();
						} catch (Exception ignored) {}
						onFinishAsynch(3);
					}
				});
				return;
			}
		case 3:
			set = null;
			// An invoice or credit note whose payment method has CreateCashDoc set asks whether to
			// create the cash document, or to edit it when a Cash row already points to this
			// invoice. Yes opens ActCashDoc, and no goes to step 4.
			if(hdrData.type == DocType.Invoice || hdrData.type == DocType.CreditNote)
				// check if cash doc required
				try {
					set = DBase.db.rawQuery(String.format("SELECT CreateCashDoc FROM PayMethod WHERE _id = %d", hdrData.paymID), null);
					if(set.moveToFirst() && DBase.getBool(set, 0)){
						set.close();
						set = DBase.db.rawQuery(String.format("SELECT _id FROM Cash WHERE invID = %d", hdrData.id), null);
						int stringId = R.string.msgConfirmCashCreate;
						if(set.moveToFirst()){
							stringId = R.string.msgConfirmCashEdit;
						}
						set.close();
						GM.ShowQuestion(this, stringId,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent i = new Intent(getApplicationContext(), ActCashDoc.class);
										i.putExtra(Extras.InvID, hdrData.id);
										startActivityForResult(i, REQ_CASH);
									}
								},
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										onFinishAsynch(4);
									}
								});
					}
					else{
						// Without a cash document, the print id and type are placed in this
						// activity's intent before the inherited onOK runs.
						getIntent().putExtra(Extras.PrnID, hdrData.id);
						getIntent().putExtra(Extras.TYPE, hdrData.type);
						super.onOK();
					}
				} catch (Exception ex) {
					// A failed lookup still finishes through step 4 once the error dialog is
					// dismissed.
					GM.ShowError(this, ex, R.string.errDbRead, new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface arg0) {
							onFinishAsynch(4);
						}
					});
				}
				finally {
					try{if(set != null) set.close();} catch(Exception ex1){}
				}
			else{
				getIntent().putExtra(Extras.PrnID, hdrData.id);
				getIntent().putExtra(Extras.TYPE, hdrData.type);
				super.onOK();
			}
			return;
		case 4:
			// The final step for every path, including a declined or completed cash document.
			getIntent().putExtra(Extras.PrnID, hdrData.id);
			getIntent().putExtra(Extras.TYPE, hdrData.type);
			super.onOK();
			return;
		}
	}

}
