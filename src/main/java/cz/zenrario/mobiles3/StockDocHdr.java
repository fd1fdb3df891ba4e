/*
 * Holds one StockMove row, a stock document header with its type, target stock, employee, creation
 * time and checked and uploaded flags. It follows the same reset, load and save pattern as the
 * audit header. The first save draws a document number for the type, inserts the row and keeps the
 * new id, and later saves update the row by _id. StockDocLine.save uses this header's id and
 * targetStockId.
 */
package cz.zenrario.mobiles3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.GregorianCalendar;

public class StockDocHdr {
    /**
     * type is -1 after reset and must be set before the first save, because the document number is
     * drawn for it.
     */
    public int id, type, targetStockId, emplID;
    public String docNo;
    public GregorianCalendar dtCreate = new GregorianCalendar();
    public boolean checked;
    public boolean uploaded;

    public StockDocHdr() {
        reset();
    }

    public StockDocHdr(int _id) {
        // If no row has this id, the object keeps the reset values and isValid returns false.
        load(_id);
    }

    public boolean isValid() {
        return id != DBase.INVALID_ID;
    }

    public void reset() {
        id = DBase.INVALID_ID;
        type = -1;
        docNo = "";
        targetStockId = DBase.INVALID_ID;
        // CoApp.empl must be set before any header is created or reset.
        emplID = CoApp.empl.id;
        dtCreate.setTimeInMillis(System.currentTimeMillis());
        checked = false;
        uploaded = false;
    }

    public void load(int _id) {
        reset();

        Cursor set = null;
        try {
            set = DBase.db.rawQuery(String.format("SELECT * FROM StockMove WHERE _id = %d", _id), null);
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
        type = DBase.getInt(set, "type");
        docNo = DBase.getString(set, "docNo");
        targetStockId = DBase.getInt(set, "targetStockID");
        emplID = DBase.getInt(set, "emplID");
        dtCreate.setTimeInMillis(DBase.getTimeInMillis(set, "date"));
        checked = DBase.getBool(set, "checked");
        uploaded = DBase.getBool(set, "uploaded");
    }

    public void save(Context ctx) throws Exception {
        // A number is drawn only on the first save, so a saved document keeps its number even if
        // type changes later.
        if (id == DBase.INVALID_ID) {
            docNo = CoApp.getNewDocNo(ctx, type);
        }

        ContentValues cv = new ContentValues();
        cv.put("type", type);
        cv.put("docNo", docNo);
        cv.put("targetStockID", targetStockId);
        cv.put("emplID", emplID);
        cv.put("date", DBase.dbTime(dtCreate));
        cv.put("checked", checked);
        cv.put("uploaded", uploaded);

        // The first save inserts the row and takes its id from DBase.lastInsertID, so later saves
        // update that same row.
        if (id == DBase.INVALID_ID) {
            DBase.db.insertOrThrow("StockMove", null, cv);
            id = DBase.lastInsertID();
        } else if (DBase.db.update("StockMove", cv, "_id=?", new String[]{Long.toString(id)}) < 1) {
            throw new Exception("Inserting new record do StockMove failed!");
        }
    }
}
