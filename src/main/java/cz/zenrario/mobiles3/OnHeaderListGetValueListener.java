/*
 * Callback supplying a column's text when the cursor lacks that column.
 */
package cz.zenrario.mobiles3;

import android.widget.TextView;

interface OnHeaderListGetValueListener {
    public String onGetValue(TextView col, Object dataObject, ColumnMapping colMap);
}
