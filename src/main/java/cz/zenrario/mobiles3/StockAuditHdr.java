/*
 * Holds one StockAudit row in memory and reads and writes it through DBase.db. reset fills the
 * defaults: an invalid id, the current employee and the current time. Both load overloads call
 * reset first, so a row that is missing or unreadable leaves an invalid header. save inserts the
 * row and keeps its new id when id is invalid, and otherwise updates the row by _id.
 * StockAuditLine.save reads this header's id, stockID, inCheck and finished flags.
 */
package cz.zenrario.mobiles3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.GregorianCalendar;

public class StockAuditHdr {
    /**
     * id stays DBase.INVALID_ID until a row is loaded or first inserted, and both isValid and save
     * depend on it.
     */
    public int id, stockID, emplID;
    public String docNo;
    public GregorianCalendar dtCreate = new GregorianCalendar();
    /**
     * Kept in the progGrp column and empty after reset.
     */
    public String onlyProdGrpID;
    public boolean onlyDocProd;
    /**
     * inCheck chooses which stored line quantity StockAuditLine edits, and finished makes line
     * saves also write the Store table.
     */
    public boolean inCheck;
    public boolean finished;
    public boolean uploaded;

    public StockAuditHdr() {
        reset();
    }

    /**
     * If no row has this id, the object keeps the reset values and isValid returns false.
     */
    public StockAuditHdr(int _id) {
        load(_id);
    }

    public boolean isValid() {
        return id != DBase.INVALID_ID;
    }

    public void reset() {
        id = DBase.INVALID_ID;
        docNo = "";
        stockID = DBase.INVALID_ID;
        // CoApp.empl must be set before any header is created or reset.
        emplID = CoApp.empl.id;
        // The same calendar object is reused, and only its time is changed.
        dtCreate.setTimeInMillis(System.currentTimeMillis());
        onlyProdGrpID = "";
        onlyDocProd = false;
        inCheck = false;
        finished = false;
        uploaded = false;
    }

    public void load(int _id) {
        reset();

        Cursor set = null;
        try {
            set = DBase.db.rawQuery(String.format("SELECT * FROM StockAudit WHERE _id = %d", _id), null);
            if (set.moveToFirst()) {
                load(set);
            }
        } finally {
            if (set != null) set.close();
        }
    }

    public void load(Cursor set) {
        reset();

        // The cursor must sit on a row, and a closed or off-row cursor leaves the reset values.
        if (set.isClosed() || set.isBeforeFirst() || set.isAfterLast()) {
            return;
        }

        id = DBase.getInt(set, "_id");
        docNo = DBase.getString(set, "docNo");
        stockID = DBase.getInt(set, "stockID");
        emplID = DBase.getInt(set, "emplID");
        dtCreate.setTimeInMillis(DBase.getTimeInMillis(set, "date"));
        onlyProdGrpID = DBase.getString(set, "progGrp");
        onlyDocProd = DBase.getBool(set, "onlyDocProd");
        inCheck = DBase.getBool(set, "inCheck");
        finished = DBase.getBool(set, "finished");
        uploaded = DBase.getBool(set, "uploaded");
    }

    public void save(Context ctx) throws Exception {
        // A number is drawn only once the audit is finished, so an unfinished audit keeps an empty
        // docNo, and a number already set is kept.
        if (finished && TextUtils.isEmpty(docNo)) {
            docNo = CoApp.getNewDocNo(ctx, DocType.StockAudit);
        }

        ContentValues cv = new ContentValues();
        cv.put("docNo", docNo);
        cv.put("stockID", stockID);
        cv.put("emplID", emplID);
        cv.put("date", DBase.dbTime(dtCreate));
        cv.put("progGrp", onlyProdGrpID);
        cv.put("onlyDocProd", onlyDocProd);
        cv.put("inCheck", inCheck);
        cv.put("finished", finished);
        cv.put("uploaded", uploaded);

        // The first save inserts the row and takes its id from DBase.lastInsertID, so later saves
        // update that same row.
        if (id == DBase.INVALID_ID) {
            DBase.db.insertOrThrow("StockAudit", null, cv);
            id = DBase.lastInsertID();
        } else if (DBase.db.update("StockAudit", cv, "_id=?", new String[]{Long.toString(id)}) < 1) {
            throw new Exception("Inserting new record do StockAudit failed!");
        }
    }
}
