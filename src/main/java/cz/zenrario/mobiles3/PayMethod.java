/*
 * Holds one row of the PayMethod table. load(int) queries by _id and passes the first row to
 * load(Cursor), which reads named columns from the cursor's current row. Each loader starts from
 * reset, so a missing row leaves id at DBase.INVALID_ID and isValid returns false.
 */
package cz.zenrario.mobiles3;

import android.database.Cursor;

public class PayMethod {
    public int id;
    public String name;
    public double discRate;
    public boolean noDueDays;
    public boolean createCashDoc;
    public boolean EETEvidovatTrzbu;

    public PayMethod() {
        reset();
    }

    public PayMethod(int id) {
        load(id);
    }

    public PayMethod(Cursor set) {
        load(set);
    }

    public boolean isValid() {
        return id != DBase.INVALID_ID;
    }

    public void reset() {
        id = DBase.INVALID_ID;
        name = "";
        discRate = 0;
        noDueDays = false;
        createCashDoc = false;
        EETEvidovatTrzbu = false;
    }

    public void load(int id) {
        reset();
        Cursor set = null;
        try {
            String strSql = String.format("SELECT * FROM PayMethod WHERE _id = %d", id);
            set = DBase.db.rawQuery(strSql, null);
            // Only the first matching row is read, and the finally block closes the cursor even
            // when the query throws.
            if (set.moveToFirst()) load(set);
        } finally {
            if (set != null) set.close();
        }
    }

    public void load(Cursor set) {
        reset();
        // The cursor must be positioned on a row; a closed cursor, or one before the first row or
        // after the last, leaves all fields at their defaults.
        if (!set.isClosed() && !set.isBeforeFirst() && !set.isAfterLast()) {
            id = DBase.getInt(set, "_id");
            name = DBase.getString(set, "name");
            discRate = DBase.getDouble(set, "discRate");
            noDueDays = DBase.getBool(set, "noDueDays");
            createCashDoc = DBase.getBool(set, "createCashDoc");
            EETEvidovatTrzbu = DBase.getBool(set, "eetEvidovatTrzbu");
        }
    }

    public void copyFrom(PayMethod src) {
        if (src == null)
            reset();
        else {
            this.id = src.id;
            this.name = src.name;
            this.discRate = src.discRate;
            this.noDueDays = src.noDueDays;
            this.createCashDoc = src.createCashDoc;
            this.EETEvidovatTrzbu = src.EETEvidovatTrzbu;
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
