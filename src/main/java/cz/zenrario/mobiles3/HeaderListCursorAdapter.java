/*
 * Binds each cursor row to the per-column views that a HeaderList describes. newView inflates the
 * list's shown columns and stores their views as the row's tag, and bindView walks those views,
 * using each view's Column mapping to find a cursor column and a formatting rule. An image column
 * takes the cell value as an id into the ArtiklObrazek table and decodes its ImageData blob. A
 * text column is formatted by its mapping type, and the HeaderList's color and value listeners can
 * change the color or supply text for a column the cursor lacks.
 */
package cz.zenrario.mobiles3;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

class HeaderListCursorAdapter extends CursorAdapter {

    private Context mContext;
    /**
     * Supplies shownColumns and the optional getColorListener and getColValueListener; newView and
     * bindView both dereference it, so it must be set before they run.
     */
    private HeaderList mList = null;
    private View.OnClickListener mClickListener = null;

    public HeaderListCursorAdapter(Context context, Cursor c, HeaderList list, View.OnClickListener clickListener) {
        super(context, c);
        mContext = context;
        mList = list;
        mClickListener = clickListener;
    }

    @Override
    public void changeCursor(Cursor cursor) {
        // A failure while swapping cursors is reported through GM.ShowError instead of being
        // thrown to the caller.
        try {
            super.changeCursor(cursor);
        } catch (Exception ex) {
            GM.ShowError(mContext, ex, "Changing cursor failed!");
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // inflate fills this list with one view per column; storing it as the tag lets bindView
        // reach the column views without searching the view tree.
        ArrayList arrColView = new ArrayList();
        View v = mList.shownColumns.inflate(context, false, mClickListener, arrColView);
        // If inflate returns null, no tag is set and null is returned.
        if (v != null) v.setTag(arrColView);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Object o = view.getTag();
        ArrayList arrColView;

        // A row view tagged directly with a Column is a single-column row, so it is wrapped in a
        // one-element list; any other tag, including null, leaves the row unbound.
        if (o instanceof Column) {
            arrColView = new ArrayList();
            arrColView.add(view);
        } else if (o instanceof ArrayList) {
            arrColView = (ArrayList) o;
        } else return;

        // The color is asked for once per row and shared by all its text columns; -1 stays when
        // there is no color listener or no cursor.
        int color = -1;
        if (mList.getColorListener != null && cursor != null)
            color = mList.getColorListener.onGetColor(cursor);

        for (int i = 0; i < arrColView.size(); i++) {
            View v = (View) (arrColView.get(i));
            // Only views tagged with their Column carry a mapping, so other views in the list are
            // skipped.
            if (v == null || !(v.getTag() instanceof Column)) continue;
            ColumnMapping mapping = ((Column) v.getTag()).mapping;

            // iCol is -1 when there is no cursor or it has no column named mapping.dbName; image
            // columns are then left as they are, and text columns fall back to the value listener.
            int iCol = (cursor == null) ? -1 : cursor.getColumnIndex(mapping.dbName);

            if (v instanceof ImageView) {
                if (iCol >= 0) {
                    Bitmap bmp = null;
                    Cursor set = null;
                    try {
                        // The cell's string value is used as the id of the image row.
                        set = DBase.db.rawQuery("SELECT ImageData FROM ArtiklObrazek WHERE id = ?", new String[]{cursor.getString(iCol)});
                        if (set.moveToFirst()) {

                            byte[] imgData = set.getBlob(0);
                            if (imgData != null && imgData.length > 0) {
                                bmp = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
                            }
                        }
                        set.close();
                    } catch (Exception ex) {
                        try {
                            if (set != null && !set.isClosed()) set.close();
                        } catch (Exception ex2) {
                        }
                    } finally {
                        // The bitmap is set in finally, so when the query finds no row, the blob
                        // is empty or the query fails, bmp stays null and the view is cleared
                        // instead of keeping a recycled row's image.
                        try {
                            if (set != null && !set.isClosed()) set.close();
                        } catch (Exception ex2) {
                        }
                        ((ImageView) v).setImageBitmap(bmp);
                    }
                }
            } else if (v instanceof TextView) {
                TextView tv = (TextView) v;
                if (mList.getColorListener != null) {
                    // A listener color of 0 restores the column's own textColor, and any other
                    // value, for example 0xFFFF0000, is applied as is; without a listener the text
                    // color is not touched.
                    if (color != 0)
                        tv.setTextColor(color);
                    else
                        tv.setTextColor(((Column) tv.getTag()).textColor);
                }
                String strCol;
                if (iCol < 0) {
                    // With no value listener, a column missing from the cursor shows an empty
                    // string.
                    strCol = (mList.getColValueListener == null) ? "" :
                            mList.getColValueListener.onGetValue(tv, cursor, mapping);
                } else {
                    switch (mapping.type) {
                        case ColumnMapping.TYPE_REAL:
                            // TYPE_REAL shows SQL NULL as an empty cell; TYPE_REALZERO below does
                            // not test for NULL and always passes the value through
                            // DBase.getDouble.
                            if (cursor.isNull(iCol)) strCol = "";
                            else
                                strCol = GM.formatQty(cursor.getDouble(iCol), 2, 4);
                            break;
                        case ColumnMapping.TYPE_DATE:
                            strCol = DBase.timeToString(cursor, iCol, true, false);
                            break;
                        case ColumnMapping.TYPE_DATETIME:
                            strCol = DBase.timeToString(cursor, iCol, true, true);
                            break;
                        case ColumnMapping.TYPE_TIME:
                            strCol = DBase.timeToString(cursor, iCol, false, true);
                            break;
                        case ColumnMapping.TYPE_BOOL:
                            // Booleans are shown as "X" for true and "-" for false.
                            if (DBase.getBool(cursor, iCol))
                                strCol = "X";
                            else
                                strCol = "-";
                            break;
                        case ColumnMapping.TYPE_REALZERO:
                            strCol = GM.formatQty(DBase.getDouble(cursor, iCol), 2, 4);
                            break;
                        default:
                            // Any other mapping type shows the raw string value of the column.
                            strCol = cursor.getString(iCol);
                            break;
                    }
                }
                tv.setText(strCol);
            }
        }
    }
}
