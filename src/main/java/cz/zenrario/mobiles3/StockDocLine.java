/*
 * Holds one product line of a stock document for one source stock. It keeps the loaded qty and
 * serials in prevQty and prevSerials so that save can work out what changed. save writes
 * StockMoveLine by moveID, stockID and prodID: it inserts when prevQty is zero, updates otherwise,
 * and deletes when qty drops to zero. It then moves the quantity change into the Store rows of the
 * source stock, the target stock or both. Serial lists for Store are built by GM.combineStringList
 * from serials the caller supplies plus the old and new line serials.
 */
package cz.zenrario.mobiles3;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

public class StockDocLine {
    public int id;
    /**
     * prevQty and prevSerials are the loaded values, or zero and empty for a new line, and save
     * treats them as what is already stored.
     */
    public double qty, prevQty;
    public String serials;
    public String prevSerials;
    public int poradi;

    public StockDocLine() {
        reset();
    }

    public StockDocLine(Cursor set) {
        load(set);
    }

    public boolean isValid() {
        return id != DBase.INVALID_ID;
    }

    public void reset() {
        id = DBase.INVALID_ID;
        qty = prevQty = 0;
        serials = prevSerials = "";
        poradi = 0;
    }

    public void copyFrom(StockDocLine rline) {
        if (rline == null) {
            reset();
            return;
        }

        id = rline.id;
        qty = rline.qty;
        prevQty = rline.prevQty;
        serials = rline.serials;
        prevSerials = rline.prevSerials;
        poradi = rline.poradi;
    }

    /**
     * prevQty and prevSerials are not compared.
     */
    public boolean equalsContent(StockDocLine line2) {
        return line2 != null && (id == line2.id &&
                qty == line2.qty &&
                serials.equalsIgnoreCase(line2.serials) &&
                poradi == line2.poradi);
    }

    public void load(int _id) {
        reset();

        Cursor set = null;
        try {
            set = DBase.db.rawQuery(String.format("SELECT * FROM StockMoveLine WHERE _id = %d", _id), null);
            if (set.moveToFirst()) {
                load(set);
            }
        } finally {
            if (set != null) set.close();
        }
    }

    public void load(Cursor set) {
        reset();

        if (set.isClosed() || set.isBeforeFirst() || set.isAfterLast()) {
            return;
        }

        id = DBase.getInt(set, "_id");
        // Both copies get the same value, so a freshly loaded line counts as unchanged.
        qty = prevQty = DBase.getDouble(set, "qty");
        serials = prevSerials = DBase.getString(set, "serials");
        poradi = DBase.getInt(set, "poradi");
    }

    public void save(StockDocHdr hdr, int stockId, int prodId, boolean updFromStore, String newFromSerials, boolean updToStore, String newToSerials) throws Exception {
        // With nothing stored and nothing to store, the database is not touched.
        if (qty == 0 && prevQty == 0) {
            return;
        }

        // Reaching here with qty zero means prevQty is nonzero, so the stored row is removed.
        if (qty == 0) {
            DBase.db.execSQL(String.format("DELETE From StockMoveLine WHERE (moveID=%d) AND (stockID=%d) AND (prodID=%d)", hdr.id, stockId, prodId));
        } else {
            ContentValues cv = new ContentValues();
            cv.put("moveID", hdr.id);
            cv.put("qty", qty);
            cv.put("stockID", stockId);
            cv.put("prodID", prodId);
            cv.put("serials", serials);
            cv.put("poradi", poradi);

            // A zero prevQty is taken to mean no row exists yet.
            if (prevQty == 0) {
                DBase.db.insertOrThrow("StockMoveLine", null, cv);
                id = DBase.lastInsertID();
            } else if (DBase.db.update("StockMoveLine", cv, "moveID=? AND stockID=? AND prodID=?",
                    new String[]{Long.toString(hdr.id), Long.toString(stockId), Long.toString(prodId)}) < 1) {
                throw new Exception("Updating record in StockMoveLine failed!");
            }
        }

        // This runs whenever the quantity or serials changed, including after a delete.
        if (qty != prevQty || !TextUtils.equals(serials, prevSerials)) {
            // For example, prevQty 2 and qty 5 give deltaQty -3. The source stock then loses 3 and
            // the target stock gains 3.
            double deltaQty = prevQty - qty;

            // The source row is matched by stockId, the target row by hdr.targetStockId, and an
            // update that matches no row raises no error.
            if (updFromStore) {
                String strSQL = String.format("UPDATE Store SET serials = ?, qty = qty + (%s) WHERE stockID = %d AND prodID = %d",
                        Double.toString(deltaQty), stockId, prodId);
                DBase.db.execSQL(strSQL, new Object[]{GM.combineStringList(DBase.SEPARATOR_PDA, newFromSerials, prevSerials, serials)});
            }

            if (updToStore) {
                String strSQL = String.format("UPDATE Store SET serials = ?, qty = qty - (%s) WHERE stockID = %d AND prodID = %d",
                        Double.toString(deltaQty), hdr.targetStockId, prodId);
                // The serial arguments come in the reverse order of the source update, old and new
                // serials swapped.
                DBase.db.execSQL(strSQL, new Object[]{GM.combineStringList(DBase.SEPARATOR_PDA, newToSerials, serials, prevSerials)});
            }
        }
    }
}
