/*
 * Binds a database column name and a TYPE_ value to a string resource id that serves as display
 * name. Column uses that id to match saved layouts and as view id. isSortable requires a non-empty
 * name and a non-image type. toString returns the resource text, or an empty string after passing
 * the lookup error to GM.
 */
package cz.zenrario.mobiles3;

import android.text.TextUtils;

class ColumnMapping {
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_INT = 1;
	public static final int TYPE_REAL = 2;
	public static final int TYPE_DATE = 3;
	public static final int TYPE_BOOL = 4;
	public static final int TYPE_DATETIME = 5;
	public static final int TYPE_TIME = 6;
	public static final int TYPE_IMG = 7;
	public static final int TYPE_REALZERO = 8;

	public String dbName;
	public int type;
	public int displayNameId;

	public ColumnMapping(String dbName, int type, int displayNameId){
		this.dbName = dbName;
		this.type = type;
		this.displayNameId = displayNameId;
	}

	public void Reset() {
		this.dbName = "";
		this.type = ColumnMapping.TYPE_TEXT;
		this.displayNameId = -1;
	}

	public boolean isSortable() {
		return !TextUtils.isEmpty(dbName) && type != TYPE_IMG;
	}

	@Override
	public String toString(){
		String res = "";
		try {
			res = CoApp.instance.getString(displayNameId);
		}
		catch(Exception ex){
			GM.ShowError(CoApp.instance, ex, String.format("ColumnData:toString - getting string failed for id=%d",
					displayNameId));
		}
		return res;
	}
}
