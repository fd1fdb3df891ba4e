/*
 * Binds each cursor column to its TextView by column name. debt is formatted as a quantity and is
 * blank when NULL. date, dueDate and lastVisit go through DBase.timeToString, and every other
 * column is read as a string. Returning true tells SimpleCursorAdapter the view is done.
 */
package cz.zenrario.mobiles3;

import android.database.Cursor;
import android.view.View;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

/**
 * Formats the debt rows of the customer detail: amounts and dates as HeaderListCursorAdapter does.
 */
class DocDebtBinder implements SimpleCursorAdapter.ViewBinder {
	public boolean setViewValue(View view, Cursor cursor, int col)
	{
		String name = cursor.getColumnName(col);
		String s;
		if (name.equals("debt"))
			s = cursor.isNull(col) ? "" : GM.formatQty(cursor.getDouble(col));
		else if (name.equals("date") || name.equals("dueDate") || name.equals("lastVisit"))
			s = DBase.timeToString(cursor, col, true, false);
		else
			s = DBase.getString(cursor, col);
		((TextView) view).setText(s);
		return true;
	}
}
