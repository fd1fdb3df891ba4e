/*
 * An ArrayAdapter that renders each item as a row built from the owning HeaderList's shownColumns,
 * filling the columns through the list's value listener and colouring the text through its colour
 * listener. The row's column views are kept as the row's tag, so recycled rows are refilled
 * without being inflated again. Image columns turn the returned id into a bitmap read from the
 * ArtiklObrazek table.
 */
package cz.zenrario.mobiles3;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

class HeaderListArrayAdapter<T> extends ArrayAdapter<T> {
	private HeaderList mList = null;
	private View.OnClickListener mClickListener = null;
	private List<T> mData;
	
	public HeaderListArrayAdapter(Context context, List<T> data, HeaderList list, View.OnClickListener clickListener) {
		// Resource 0 is passed because getView builds rows itself and never uses the
		// ArrayAdapter's own inflation.
		super(context, 0, data);
		this.mList = list;
		this.mClickListener = clickListener;
		mData = data; 
	}
	
	public List<T> getArrayData() { return mData; }
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {	
		// Only new rows are inflated; a recycled convertView already carries its column views in
		// its tag.
		if (convertView == null) {
			ArrayList<View> arrColView = new ArrayList<View>();
			convertView = mList.shownColumns.inflate(getContext(), false, mClickListener, arrColView);
			if(convertView!=null)
				convertView.setTag(arrColView);
		}
		
		Object o = convertView.getTag();
		// Without a value listener, rows are returned unfilled.
		if(o instanceof ArrayList && mList.getColValueListener!=null) {
			T data = getItem(position);
			int color = -1;
			if(mList.getColorListener!=null)
				color = mList.getColorListener.onGetColor(data);
			ArrayList<View> arrColView = (ArrayList<View>)o;
			for(int i=0; i<arrColView.size(); i++) {
				View v = arrColView.get(i);
				// Only views tagged with a Column are filled; any other child of the row is
				// skipped.
				if(!(v.getTag() instanceof Column))
					continue;
				Column col = (Column)v.getTag();
				if(v instanceof ImageView) {
					String s = mList.getColValueListener.onGetValue(null, data, col.mapping);
					// Image columns yield an id. An empty id, a failed query or decode leaves the
					// image cleared (bmp stays null).
					if(!GM.isGuidValid(s))
						((ImageView)v).setImageBitmap(null);
					else {
						Bitmap bmp = null;
						Cursor cursor = null;
						try		{
							cursor = DBase.db.rawQuery("SELECT ImageData FROM ArtiklObrazek WHERE id = ?", new String[] { s });
							if(cursor.moveToFirst()) {
								byte[] imgData = cursor.getBlob(0);
								if(imgData!=null && imgData.length>0)
									bmp = BitmapFactory.decodeByteArray(imgData, 0, imgData.length);
							}
							// Closing here and setting cursor to null keeps the finally block from
							// closing it a second time.
							cursor.close();
							cursor = null;
						} catch(Exception ex) { 
						} finally {
							// Covers a query or decode that threw before the close above.
							try { if(cursor!=null && !cursor.isClosed()) cursor.close(); } catch(Exception ce) { }
							cursor = null;
							((ImageView)v).setImageBitmap(bmp);
						}
					}
				} else if (v instanceof TextView) {
					TextView tv = (TextView)v;
					// Text colour is touched only when a colour listener exists. A result of 0
					// restores the column's own textColor, and any other value, e.g. 0xFFFF0000,
					// is applied as is.
					if(mList.getColorListener!=null) {
						if(color != 0)
							tv.setTextColor(color);
						else
							tv.setTextColor(col.textColor);
					}
					
					String s = mList.getColValueListener.onGetValue(tv, data, col.mapping);
					tv.setText(s);
				}
			}
		}
		return convertView;
	}
}
