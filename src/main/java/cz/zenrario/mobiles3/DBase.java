/*
 * Keeps the app's one SQLiteDatabase handle in a static field, opened when needed through
 * DBEngine, and offers static helpers for record classes such as Customer. Column readers take a
 * cursor plus a column name or index and turn SQL NULL or a null cursor into "", 0, false or 0.0.
 * Times are stored as seconds since the epoch and turned into milliseconds, calendars or formatted
 * text. The time helpers share one static GregorianCalendar, so each call overwrites what the
 * previous one left there. open must run before any helper that queries db.
 */
package cz.zenrario.mobiles3;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

public class DBase {	
	public static final String NULL_GUID = "{00000000-0000-0000-0000-000000000000}";
	public static final String SEPARATOR_PDA = "^";
	
	public static final int ALL_ID = -2;
	public static final int INVALID_ID = -1;
	
	/**
	 * Null until open runs and set back to null by close, which isOpen checks.
	 */
	public static SQLiteDatabase db = null;

	public static boolean isOpen() {
		return db != null ? db.isOpen() : false;
	}

	public static void open() throws PackageManager.NameNotFoundException {
		if (!isOpen()) {
			final Context appC = CoApp.instance;
			PackageManager pm = CoApp.instance.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(appC.getPackageName(), 0);
			// The database version passed in is the installed package's versionCode.
			final DBEngine engine = new DBEngine(appC, appC.getString(R.string.app_name), pi.versionCode);
			db = engine.getWritableDatabase();
		}
	}
	
	/**
	 * Returns false only when closing throws, and then db keeps its old reference.
	 */
	public static boolean close() {
		try {
			if (db != null) {
				if (db.isOpen())
					db.close();
				db = null;
			}
		} catch (Exception E) {
			return false;
		}
		
		return true;
	}

	public static String getString(Cursor set, String columnName) {
		// Name-based overloads throw IllegalArgumentException when the column does not exist.
		return getString(set, set.getColumnIndexOrThrow(columnName));
	}

	public static String getString(Cursor set, int columnIndex) {
		if (set == null || set.isNull(columnIndex))
			return "";
		else
			return set.getString(columnIndex);
	}

	public static int getInt(Cursor set, String columnName) {
		return getInt(set, set.getColumnIndexOrThrow(columnName));
	}

	public static int getInt(Cursor set, int columnIndex) {
    	if (set == null || set.isNull(columnIndex))
    		return 0;
    	else
    		return set.getInt(columnIndex);
	}

	public static boolean getBool(Cursor set, String columnName) {
		return getBool(set, set.getColumnIndexOrThrow(columnName));
	}

	public static boolean getBool(Cursor set, int columnIndex) {
    	return getInt(set, columnIndex) != 0;
	}

	public static long getLong(Cursor set, String columnName) {
		return getLong(set, set.getColumnIndexOrThrow(columnName));
	}

	public static long getLong(Cursor set, int columnIndex) {
    	if (set == null || set.isNull(columnIndex))
    		return 0;
    	else
    		return set.getLong(columnIndex);
	}

	public static double getDouble(Cursor set, String columnName) {
		return getDouble(set, set.getColumnIndexOrThrow(columnName));
	}

	public static double getDouble(Cursor set, int columnIndex) {
    	if (set == null || set.isNull(columnIndex))
    		return 0.0;
    	else
    		return GM.round(set.getDouble(columnIndex), 4);
	}

	public static String timeToString(Cursor set, String columnName) {
		return timeToString(set, set.getColumnIndexOrThrow(columnName));
	}

	public static String timeToString(Cursor set, int columnIndex) {
		return timeToString(set, columnIndex, true, false);
	}

	private static final GregorianCalendar dtHlp = new GregorianCalendar();
	/**
	 * Both flags true gives date and time, time alone gives time only, and every other case,
	 * including both false, gives the date; the shorter overload asks for the date only.
	 */
	public static String timeToString(Cursor set, int columnIndex, boolean date, boolean time) {
		String s;
    	if (set == null || set.isNull(columnIndex))
    		s = "";
    	else {
    		dtHlp.setTimeInMillis(getTimeInMillis(set, columnIndex));
    		if (date && time)
    			s = GM.formatDateTime(dtHlp);
    		else if (time)
    			s = GM.formatTime(dtHlp);
    		else
    			s = GM.formatDate(dtHlp);
    	}
    	
    	return s;
	}

	public static long getTimeInMillis(Cursor set, String columnName) {
		return getTimeInMillis(set, set.getColumnIndexOrThrow(columnName));
	}

	public static long getTimeInMillis(Cursor set, int columnIndex) {
		// There is no NULL check here: NULL reads as 0, which is the epoch.
		return set.getLong(columnIndex) * 1000L;
	}

	public static GregorianCalendar getTime(Cursor set, String columnName) {
		return getTime(set, set.getColumnIndexOrThrow(columnName));
	}

	public static GregorianCalendar getTime(Cursor set, int columnIndex) {
		if (set == null || set.isNull(columnIndex))
    		dtHlp.setTimeInMillis(0);
		else
			dtHlp.setTimeInMillis(getTimeInMillis(set, columnIndex));
		// A clone is returned so callers do not share the helper calendar; NULL yields the epoch.
		return (GregorianCalendar)dtHlp.clone();
	}

	public static long dbTime(GregorianCalendar dt) {
		return dt.getTimeInMillis() / 1000;
	}
	
	// Parses a "dd.MM.yyyy" style string into the seconds of that day's midnight.
	public static long dbTime(String s) {
    	if (s == null || s.length() <= 6)
    		return 0;
		// The text is read as day, month and year from positions 0-2, 3-5 and 6 onward; the month
		// gets minus 1 because Calendar months start at 0. set leaves the millisecond field
		// untouched, and the division by 1000 drops it.
		dtHlp.set(Integer.parseInt(s.substring(6)), Integer.parseInt(s.substring(3, 5))-1, Integer.parseInt(s.substring(0, 2)), 0, 0, 0);
		return dtHlp.getTimeInMillis() / 1000;
	}

	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static long ensureDbTimeInMillis(String value) {
		// The range test compares strings in lexicographic order. Replacing 'T' lets ISO text such
		// as "yyyy-MM-ddTHH:mm:ss" parse. The result is in milliseconds, unlike dbTime, and empty,
		// out-of-range or unparsable values return 0.
		if (!TextUtils.isEmpty(value) && value.compareTo("1900-01-01") > 0 && value.compareTo("2900-12-31") < 0) {
			try {
				dtHlp.setTime(sdf.parse(value.replace('T', ' ')));
				return dtHlp.getTimeInMillis();
			} catch (Exception e) {}
		}
		return 0;
	}
	
	public static String dbGuid(String guid) {
		// An invalid guid becomes null, so the value written to the column is SQL NULL.
		return !GM.isGuidValid(guid) ? null : guid; 
	}
	
	
	
	public static int lastInsertID() {
		Cursor set = null;
		try {
			// last_insert_rowid is kept per database connection; -1 is returned if the query
			// yields no row.
			set = DBase.db.rawQuery("SELECT last_insert_rowid()", null);
			if (!set.moveToFirst())
				return -1;
			else
				return set.getInt(0);
		} finally {
			if (set != null)
				set.close();
		}
	}

	/**
	 * Returns the first column of the first row, or 0 when the query returns no rows; errors while
	 * closing are ignored.
	 */
	public static int getSqlCount(String sql) {
		int ret = 0;
		Cursor set = null;
		try {
			set = DBase.db.rawQuery(sql, null);
			if (set.moveToFirst())
				ret = set.getInt(0);
		} finally {
			try {
				if (set != null && !set.isClosed())
					set.close();
			} catch (Exception e) {}
		}
		return ret;
	}
}
