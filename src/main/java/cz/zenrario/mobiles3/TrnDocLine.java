/*
 * Holds one document line's quantity, serials, return flag and price data, stored in the InvLine
 * table and recalculated into net, VAT and total amounts. load reads a row, copies quantity,
 * serials and return flag into the saved and previous fields, takes the discount rate from the
 * header and then calls recalculate. save writes or deletes the InvLine row. It then adds the
 * signed quantity difference between the loaded state and the current state to the source order or
 * delivery line and, if asked, to the Store row along with merged serial lists.
 */
package cz.zenrario.mobiles3;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

public class TrnDocLine {

	public int id;					// InvLine._id
	public double qty;				// actual qty
	public double savedQty;			// quantity saved during initialization or last save
	public double expQty;			// expected quantity
	public String serials;			// Serials of selected products
	public String prevSerials;		// serials used when last saved 
	public boolean bReturn;			// whether the line is a returned item  
	public boolean bPrevReturn; 	// previous bReturn value as loaded
	/**
	 * Price level short name, unit price and whether that price includes VAT; all three are
	 * written to InvLine.
	 */
	public PriceLevel plData = new PriceLevel();	
	
	public double netUnitPrice;		// unit price wo VAT before discount
	public double discRate;			// discount rate given on header 
	public double discUnitPrice;	// price after discount
	public double prodVatRate;		// VAT rate as loaded
	public double vatRate;			// Actual VAT rate
	public double vatAmnt;			// total VAT
	public double netPrice;			// total price wo VAT 
	public double totPrice;			// total price w VAT 
	public boolean keepPrice;		// don't apply pricelist price on line recalculation
	
	public int poradi;				// line position 
	
	public TrnDocLine() { reset(); }
	public TrnDocLine(Cursor aCsr, TrnDocHdr aHdr) { load(aCsr, aHdr); }
	public TrnDocLine(TrnDocLine aSrc) { copyFrom(aSrc); }
	
	public boolean isValid() { return id != DBase.INVALID_ID; }
	
	public void reset() {
		id = DBase.INVALID_ID; qty = 0; savedQty = 0; expQty = 0; serials = ""; prevSerials = "";
		bReturn = false; bPrevReturn = false;
		plData.reset();
		netUnitPrice = 0; discRate = 0; discUnitPrice = 0; prodVatRate = 0; vatRate = 0;
		vatAmnt = 0; netPrice = 0; totPrice = 0;
		keepPrice = false;
		poradi = 0;
	}
	
	public void copyFrom(TrnDocLine aSrc) {
		// A null source resets the line instead of copying.
		if (aSrc == null) reset();
		else {
			id = aSrc.id; qty = aSrc.qty; savedQty = aSrc.savedQty; expQty = aSrc.expQty; serials = aSrc.serials; prevSerials = aSrc.prevSerials;
			bReturn = aSrc.bReturn; bPrevReturn = aSrc.bPrevReturn;
			plData.copyFrom(aSrc.plData);
			netUnitPrice = aSrc.netUnitPrice; discRate = aSrc.discRate; discUnitPrice = aSrc.discUnitPrice; prodVatRate = aSrc.prodVatRate; vatRate = aSrc.vatRate;
			vatAmnt = aSrc.vatAmnt; netPrice = aSrc.netPrice; totPrice = aSrc.totPrice;
			keepPrice = aSrc.keepPrice;
			poradi = aSrc.poradi;
		}
	}
	
	/**
	 * Compares only the editable and stored values; saved and previous values and the computed
	 * amounts are ignored, and serials and price level names are compared without regard to case.
	 */
	public boolean equalsContent(TrnDocLine aSrc) {
	    return (aSrc != null) && 
	    	(id == aSrc.id) && (qty == aSrc.qty) && (bReturn == aSrc.bReturn) && (serials.equalsIgnoreCase(aSrc.serials)) &&
	    	(plData.strShort.equalsIgnoreCase(aSrc.plData.strShort)) && (plData.unitPrice == aSrc.plData.unitPrice) && (plData.bWithVAT == aSrc.plData.bWithVAT) &&
	    	(discRate == aSrc.discRate) && (vatRate == aSrc.vatRate) &&
	    	(keepPrice == aSrc.keepPrice) &&
	    	(poradi == aSrc.poradi);
	}
	
	public void load(int aID, TrnDocHdr aHdr) {
		// The reset comes first, so an ID with no row leaves the line invalid.
		reset(); Cursor csr = null;
		try {
			csr = DBase.db.rawQuery(String.format("SELECT * FROM InvLine WHERE _id = %d", aID), null);
			if (csr.moveToFirst()) {
				load(csr, aHdr);
			}
		} finally {
			if (csr != null) csr.close();
		}
	}

	public void load(Cursor aCsr, TrnDocHdr aHdr) {
		reset();
		// A cursor that is closed or not positioned on a row leaves the line in its reset state.
		if ((aCsr.isClosed()) || (aCsr.isBeforeFirst()) || (aCsr.isAfterLast())) return;
		
		id = DBase.getInt(aCsr, "_id");
		// Each chained assignment keeps the loaded value as the saved state, which save later
		// compares against to find what changed.
		qty = savedQty = DBase.getDouble(aCsr, "qty");
		serials = prevSerials = DBase.getString(aCsr, "serials");
		bReturn = bPrevReturn = DBase.getBool(aCsr, "returnItem");
		plData.strShort = DBase.getString(aCsr, "priceLevel");
		plData.bWithVAT = DBase.getBool(aCsr, "withVat");
		plData.unitPrice = DBase.getDouble(aCsr, "unitPrice");
		vatRate = prodVatRate = DBase.getDouble(aCsr, "vatRate");
		// The discount is not stored on the line; it always comes from the header.
		discRate = aHdr.discRate;
		keepPrice = DBase.getBool(aCsr, "keepPrice");
		poradi = DBase.getInt(aCsr, "poradi");
		recalculate();
	}
	
	public void save(TrnDocHdr aHdr, int aStockID, int aProdID, boolean aUpdateStore, String aCurSerials) throws Exception {

		// A line that was never stored and still has zero quantity needs no database work.
		if ((qty == 0) && (savedQty == 0) && (id == DBase.INVALID_ID)) return;
		
		if (qty == 0) {
			// The row is deleted by invoice, stock and product rather than by id.
			DBase.db.execSQL(String.format("DELETE From InvLine WHERE (invID=%d) AND (stockID=%d) AND (prodID=%d)", aHdr.id, aStockID, aProdID));
		} else {
			ContentValues cv = new ContentValues();
			
			cv.put("InvID", aHdr.id);
			cv.put("qty", qty);
			cv.put("stockID", aStockID);
			cv.put("prodID", aProdID);
			cv.put("priceLevel", plData.strShort);
			cv.put("withVat", plData.bWithVAT);
			cv.put("unitPrice", plData.unitPrice);
			cv.put("vatRate", vatRate);
			cv.put("returnItem", bReturn);
			cv.put("serials", serials);
			cv.put("keepPrice", keepPrice);
			cv.put("poradi", poradi);
			
			if (id == DBase.INVALID_ID) {
				DBase.db.insertOrThrow("InvLine", null, cv);
				id = DBase.lastInsertID();
			} else {
				// Updates also match on invoice, stock and product; if no row matches, an
				// exception is thrown.
				if (DBase.db.update("InvLine", cv, 
						"invId=? AND stockID=? AND prodID=?", new String[] { Long.toString(aHdr.id), Long.toString(aStockID), Long.toString(aProdID) }) < 1) {
					throw new Exception("Updating record in InvLine failed!");
				}	
			}
		}
		
		// Update respective line in OrderLine or DelivLine
		double hlpPrev = bPrevReturn ? (savedQty * -1) : savedQty;
		double hlpNew = bReturn ? (qty * -1) : qty;
		// Both quantities are signed negative for returns. For example, saved 5 normal and now 3
		// returned gives 5 - (-3) = 8, and that amount is added back to the source line.
		double change = GM.round(hlpPrev - hlpNew, 4);
		// Other source types, a missing source or a zero change leave source lines untouched.
		if ((aHdr.srcDocId != DBase.INVALID_ID) && (change != 0)) switch (aHdr.srcType) {
		case DocType.Order:
			DBase.db.execSQL(String.format("UPDATE OrderLine SET qty = qty + (%s) WHERE orderID=%d AND stockID=%d AND prodID=%d",
					       Double.toString(change), aHdr.srcDocId, aStockID, aProdID));
			break;
		case DocType.Delivery:
			DBase.db.execSQL(String.format("UPDATE DelivLine SET qty = qty + (%s) WHERE delivID=%d AND stockID=%d AND prodID=%d",
				       Double.toString(change), aHdr.srcDocId, aStockID, aProdID));
			break;
		}
		
		// Mod store
		if (aUpdateStore) {
			// The store changes only when quantity, return flag or serials differ from the loaded
			// state.
			if ((qty != savedQty) || (bReturn != bPrevReturn) || (!TextUtils.equals(serials, prevSerials))) {
				String serialAdd = "";
				String serialDel = "";
				// Prep serialAdd and serialDel
				if (!TextUtils.isEmpty(prevSerials)) if (bPrevReturn) serialDel = prevSerials; else serialAdd = prevSerials;
				// The previous serials are undone (non-returned go back as added, returned become
				// deleted), and the current ones are applied (returned added, sold deleted), each
				// list joined with SEPARATOR_PDA.
				if (!TextUtils.isEmpty(serials)) if (bReturn) {
					if (!TextUtils.isEmpty(serialAdd)) serialAdd += DBase.SEPARATOR_PDA;
					serialAdd += serials;
				} else {
					if (!TextUtils.isEmpty(serialDel)) serialDel += DBase.SEPARATOR_PDA;
					serialDel += serials;
				}	
				// Outgoing types add change to the stock and pass serialAdd before serialDel.
				// Incoming types subtract it and swap the lists. Any other type leaves Store
				// untouched.
				switch (aHdr.type) {
				case DocType.Invoice:
				case DocType.CashSale:
				case DocType.StockOut:
				case DocType.Delivery:
					DBase.db.execSQL(String.format("UPDATE Store SET serials = ?, qty = qty + (%s) WHERE stockID = %d AND prodID = %d", 
							Double.toString(change), aStockID, aProdID),
							new Object[] { GM.combineStringList(DBase.SEPARATOR_PDA, aCurSerials, serialAdd, serialDel) });
					break;
		
				case DocType.CreditNote:
				case DocType.StockIn:
				case DocType.DelivIn:
					DBase.db.execSQL(String.format("UPDATE Store SET serials = ?, qty = qty - (%s) WHERE stockID = %d AND prodID = %d", 
							Double.toString(change), aStockID, aProdID),
							new Object[] { GM.combineStringList(DBase.SEPARATOR_PDA, aCurSerials, serialDel, serialAdd) });
					break;
				}	
			}
		}
	}
	
	public void recalculate() {
		// For example, a unit price of 100 with a 10% discount gives 90.0000.
		discUnitPrice = GM.round(plData.unitPrice, 4);
		if (discRate != 0) {
			double ocHlp = plData.unitPrice * discRate / 100;
			discUnitPrice = GM.round(plData.unitPrice - ocHlp, 4);
		}
		
		if (vatRate == 0) {
			// Without VAT the net and total amounts are the same.
			netUnitPrice = plData.unitPrice;
			netPrice = GM.round(qty * discUnitPrice, CoApp.lnTotalDecPlaces, CoApp.lnTotalRoundType);
			vatAmnt = 0;
			totPrice = netPrice;
		} else if (plData.bWithVAT) {
			// For 21% VAT the coefficient is 21/121, which rounds to 0.1736. Net is taken as total
			// minus VAT, so the two always add up to the rounded total.
			double coef = GM.round(vatRate * 10000 / (vatRate + 100) / 10000, 4, GM.ROUND_MATH);	// VAT share of the total price 
			netUnitPrice = GM.round(plData.unitPrice - plData.unitPrice * coef, 4, GM.ROUND_DOWN);
			totPrice = GM.round(qty * discUnitPrice, CoApp.lnTotalDecPlaces, CoApp.lnTotalRoundType);
			vatAmnt  = GM.round(totPrice * coef, CoApp.lnVATDecPlaces, CoApp.lnVATRoundType);
			netPrice = totPrice - vatAmnt;
		} else {
			// Prices exclude VAT, so VAT is added on top: 2 units at 90 with 21% give net 180, VAT
			// 37.8 and total 217.8.
			netUnitPrice = plData.unitPrice;
			double ocHlp = discUnitPrice * vatRate / 100;
			netPrice = GM.round(qty * discUnitPrice, CoApp.lnTotalDecPlaces, CoApp.lnTotalRoundType);
			vatAmnt = GM.round(qty * ocHlp, CoApp.lnVATDecPlaces, CoApp.lnVATRoundType);
			totPrice = netPrice + vatAmnt;
		}
	}
	
}
