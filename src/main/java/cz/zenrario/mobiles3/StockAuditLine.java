/*
 * Holds one product line of a stock audit. It keeps the actual, check and expected quantities as
 * last read from StockAuditLine, next to the qty being edited. The header's inCheck flag sets
 * whether qty comes from the check count or the actual count, and which column save writes it back
 * to. save chooses to delete, write or skip the row. Once the header is finished, it also copies
 * the counted qty and serials into the Store row of the audited stock. Rows are loaded by _id but
 * written by auditID and prodID.
 */
package cz.zenrario.mobiles3;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

public class StockAuditLine {
    public int id;
    /**
     * The prev values hold what was loaded, and save compares against them to detect changes,
     * while expQty is only read and written back.
     */
    public double qty, prevActQty, prevCheckQty, expQty;
    public String serials;
    public int poradi;

    public StockAuditLine() {
        reset();
    }

    public StockAuditLine(Cursor set, StockAuditHdr hdr) {
        load(set, hdr);
    }

    public boolean isValid() {
        return id != DBase.INVALID_ID;
    }

    public void reset() {
        id = DBase.INVALID_ID;
        qty = prevActQty = prevCheckQty = expQty = 0;
        serials = "";
        poradi = 0;
    }

    public void copyFrom(StockAuditLine rline) {
        if (rline == null) {
            reset();
            return;
        }

        id = rline.id;
        qty = rline.qty;
        prevActQty = rline.prevActQty;
        prevCheckQty = rline.prevCheckQty;
        expQty = rline.expQty;
        serials = rline.serials;
        poradi = rline.poradi;
    }

    /**
     * Every field is compared, doubles exactly and serials ignoring case, and serials on this
     * object must not be null.
     */
    public boolean equalsContent(StockAuditLine line2) {
        return line2 != null && (id == line2.id &&
                qty == line2.qty &&
                prevActQty == line2.prevActQty &&
                prevCheckQty == line2.prevCheckQty &&
                expQty == line2.expQty &&
                serials.equalsIgnoreCase(line2.serials) &&
                poradi == line2.poradi);
    }

    public void load(int _id, StockAuditHdr hdr) {
        reset();

        Cursor set = null;
        try {
            set = DBase.db.rawQuery(String.format("SELECT * FROM StockAuditLine WHERE _id = %d", _id), null);
            if (set.moveToFirst()) {
                load(set, hdr);
            }
        } finally {
            if (set != null) set.close();
        }
    }

    public void load(Cursor set, StockAuditHdr hdr) {
        reset();

        if (set.isClosed() || set.isBeforeFirst() || set.isAfterLast()) {
            return;
        }

        id = DBase.getInt(set, "_id");
        prevActQty = DBase.getDouble(set, "actQty");
        prevCheckQty = DBase.getDouble(set, "checkQty");
        expQty = DBase.getDouble(set, "expQty");
        // For example, with inCheck set, checkQty 3 and actQty 5, qty becomes 3.
        qty = (hdr.inCheck ? prevCheckQty : prevActQty);
        // Serials are read only for a nonzero quantity, and otherwise they stay as the empty
        // string set by reset.
        if (qty != 0) serials = DBase.getString(set, "serials");
        poradi = DBase.getInt(set, "poradi");
    }

    public void save(StockAuditHdr hdr, int prodId) throws Exception {
        boolean dbDelete, dbUpdateInsert = false;
        double new_actQty, new_checkQty;
        // In check mode the edited qty becomes the check count, and otherwise the stored check
        // count is kept.
        new_checkQty = hdr.inCheck ? qty : prevCheckQty;
        // While checking an unfinished audit the actual count is kept, and in every other case it
        // takes qty. For example, finishing a check with prevActQty 5 and qty 3 writes 3 into both
        // actQty and checkQty.
        new_actQty = (hdr.inCheck && !hdr.finished) ? prevActQty : qty;

        // For a finished audit, an existing line is deleted only when both qty and expQty are
        // zero, and any other existing line is always rewritten. A new line is written only if qty
        // or expQty is nonzero.
        if (hdr.finished) {
            dbDelete = id != DBase.INVALID_ID && qty == 0 && expQty == 0;
            dbUpdateInsert = (id == DBase.INVALID_ID && (qty != 0 || expQty != 0)) || (id != DBase.INVALID_ID);
        } else {
            // For an unfinished audit with both stored quantities unchanged, this returns without
            // touching the database, even if the serials were edited.
            if (new_actQty == prevActQty && new_checkQty == prevCheckQty) {
                return;
            }

            // An existing line whose two stored quantities would both become zero is removed.
            dbDelete = id != DBase.INVALID_ID && new_actQty == 0 && new_checkQty == 0;
            dbUpdateInsert = (id == DBase.INVALID_ID && qty != 0) || (id != DBase.INVALID_ID && (new_actQty != prevActQty ||
                    new_checkQty != prevCheckQty ||
                    !TextUtils.isEmpty(serials)));
        }

        if (dbDelete) {
            // The delete matches auditID and prodID, not _id, and leaves the id field unchanged.
            DBase.db.execSQL(String.format("DELETE FROM StockAuditLine WHERE auditID = %d AND prodID = %d", hdr.id, prodId));
        } else if (dbUpdateInsert) {
            ContentValues cv = new ContentValues();
            cv.put("auditID", hdr.id);
            cv.put("prodID", prodId);
            cv.put("expQty", expQty);
            cv.put("checkQty", new_checkQty);
            cv.put("actQty", new_actQty);
            cv.put("serials", serials);
            cv.put("poradi", poradi);

            if (id == DBase.INVALID_ID) {
                DBase.db.insertOrThrow("StockAuditLine", null, cv);
                id = DBase.lastInsertID();
            } else if (DBase.db.update("StockAuditLine", cv, "auditID=? AND prodID=?", new String[]{Long.toString(hdr.id), Long.toString(prodId)}) < 1) {
                throw new Exception("Updating record in StockAuditLine failed!");
            }
        }

        // For a finished audit, the Store row for the header's stockID and this product takes qty
        // and serials when the count differs from expected or serials were entered. For example,
        // qty 4 with expQty 4 and no serials leaves Store unchanged. If no Store row matches, this
        // throws.
        if (hdr.finished && (qty != expQty || !TextUtils.isEmpty(serials))) {
            ContentValues cv = new ContentValues();
            cv.put("qty", qty);
            cv.put("serials", serials);

            if (DBase.db.update("Store", cv, "stockID=? AND prodID=?", new String[]{Long.toString(hdr.stockID), Long.toString(prodId)}) < 1) {
                throw new Exception("Updating record in Store failed!");
            }
        }
    }
}
