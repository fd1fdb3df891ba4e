/*
 * A vertical LinearLayout built from a 1 dip separator, a header row inflated from shownColumns,
 * and a ListView whose adapter fills rows from the same columns. Each ColumnMapping is identified
 * by its displayNameId, which also serves as the header view id, the sort key and the context-menu
 * item id. Callers fill availColumns and defaultColumns and then call init. init loads the sort
 * state and shown columns from default SharedPreferences, using keys suffixed with the parent's
 * simple class name, and takes whichever listener interfaces the parent implements. Header clicks
 * and the header context menu change the sort or the columns, ask the parent to reload through
 * onUpdateData (getSqlSort supplies the ORDER BY text), and write the new state back.
 * updateContent rebuilds every child view but carries the current Cursor or List over.
 */
package cz.zenrario.mobiles3;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class HeaderList extends LinearLayout implements 
			View.OnCreateContextMenuListener, 
			MenuItem.OnMenuItemClickListener {
	
	/**
	 * displayNameId of the sort column; 0 until init loads a stored value, and repaired in
	 * updateContent when no shown TextView has that id.
	 */
	public int sortColId = 0;
	public boolean sortAsc = true;
	/**
	 * When true, header clicks do nothing and no sort marker is drawn.
	 */
	public boolean noSort = false;
	
	public ArrayList<ColumnMapping> availColumns = new ArrayList<ColumnMapping>();
	public Row defaultColumns = new Row();
	public Row shownColumns = new Row();

	private View header = null;
	private ListView list = null;
	/**
	 * The object whose class name keys the preferences and whose implemented interfaces supply
	 * listeners; the Context when none is given.
	 */
	private Object parent = null;
	
	OnHeaderListUpdateDataListener updateDataListener = null;
	OnHeaderListGetValueListener getColValueListener = null;
	OnHeaderListGetColorListener getColorListener = null;
	
	public HeaderList(Context context) { super(context); setOrientation(VERTICAL); }
	public HeaderList(Context context, AttributeSet attr) { 
		super(context, attr);
		setOrientation(VERTICAL);
	}
	
	public void init() { init(null); }
	/**
	 * Call after availColumns and defaultColumns are filled, since the stored column string is
	 * parsed against availColumns and falls back to defaultColumns.
	 */
	public void init(Object parent) {
		// Set parent
		if(parent==null)
			parent = getContext();		
		this.parent = parent;
		
		// Load setup from preferences
		SharedPreferences setup = PreferenceManager.getDefaultSharedPreferences(CoApp.instance);
		// Keys are per parent class, e.g. a parent class named OrderList stores
		// "SortColOrderList", so two lists in the same class share one setup.
		String className = parent.getClass().getSimpleName();
		sortColId = setup.getInt("SortCol"+className, sortColId);
		sortAsc = setup.getBoolean("SortAsc"+className, sortAsc);
		String s = setup.getString("ShownCol"+className, "");
		// Falls back to the defaults when nothing is stored, when parsing fails, or when it yields
		// zero columns.
		if(TextUtils.isEmpty(s) || !shownColumns.parse(s, availColumns) || shownColumns.size()==0) {
			shownColumns.clear();
			shownColumns.addAll(defaultColumns);
		}
		
		// Set listeners
		if(parent instanceof OnHeaderListUpdateDataListener)
			updateDataListener = (OnHeaderListUpdateDataListener)parent;
		if(parent instanceof OnHeaderListGetValueListener)
			getColValueListener = (OnHeaderListGetValueListener)parent;
		if(parent instanceof OnHeaderListGetColorListener)
			getColorListener = (OnHeaderListGetColorListener)parent;
		
		// Update content
		updateContent();
	}
	
	private void savePreferences(boolean inclColumns) {
		if(parent==null) parent = getContext();
		String className = parent.getClass().getSimpleName();
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(CoApp.instance).edit();
		if(inclColumns)
			e.putString("ShownCol"+className, shownColumns.toString());
		// Sort keys are always written; the column layout only when inclColumns is set, which is
		// why a plain sort change passes false.
		e.putInt("SortCol"+className, sortColId)
		 .putBoolean("SortAsc"+className, sortAsc)
		 .commit();	
	}
	
	/**
	 * Rebuilds all children from scratch. The old ListView and its adapter are discarded, so the
	 * data is captured first and reattached to the new list.
	 */
	private void updateContent() {
		// Save list data
		Object prevData = getData();
		
		// Clear content
		removeAllViews();
		
		// Add separator
		View sep = new View(getContext());
		Resources res = getContext().getResources();
		sep.setBackgroundColor(res.getColor(R.color.separator));
		int pxHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, res.getDisplayMetrics());
		addView(sep, new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, pxHeight));

		// Inflate header
		ArrayList<View> arrColView = new ArrayList<View>();
		// Header clicks are wired only when sorting is enabled and not in a layout-editor preview.
		header = shownColumns.inflate(getContext(), 
									  true, 
									  !noSort && !isInEditMode() ? onHdrClick : null, 
									  arrColView);
		if(header!=null) {
			if(!noSort) {
				View v = header.findViewById(sortColId);
				// When the stored sort id has no TextView in the header (e.g. that column was
				// hidden), the first sortable shown column is chosen, ascending. If none is
				// sortable, v stays a non-TextView and updateHeaderView leaves it alone.
				if(!(v instanceof TextView) && shownColumns.size()>0) {
					for(int i=0; i<shownColumns.size(); i++) 
						if(shownColumns.get(i).mapping.isSortable()) {
							sortColId = shownColumns.get(i).mapping.displayNameId; 
							sortAsc = true;
							v = header.findViewById(sortColId);
							break;
						}
				}
				
				updateHeaderView(v);
			}
			
			if(!isInEditMode()) {
				// A long press on any header column opens this class's column menu;
				// onCreateContextMenu reads the pressed column from the view's tag.
				for(View v : arrColView) 
					v.setOnCreateContextMenuListener(this);
			}
			
			addView(header, new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}		
		
		// Prepare list
		list = new ListView(getContext());
		list.setFocusable(false);
		list.setFastScrollEnabled(true);
		// Re-resolved so a list built before init still gets the Context's listeners.
		if(parent==null) parent = getContext();
		if(parent instanceof AdapterView.OnItemClickListener)
			list.setOnItemClickListener((AdapterView.OnItemClickListener)parent);
		if(parent instanceof View.OnCreateContextMenuListener)
			list.setOnCreateContextMenuListener((View.OnCreateContextMenuListener)parent);
		if(parent instanceof AdapterView.OnItemLongClickListener)
			list.setOnItemLongClickListener((AdapterView.OnItemLongClickListener)parent);
		addView(list, new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		
		// Restore data
		setData(prevData);
		
		// Update data
		if(prevData!=null && updateDataListener!=null)
			updateDataListener.onUpdateData();
	}

	private void updateHeaderView(View v) {
		if(v instanceof TextView && v.getTag() instanceof ColumnMapping) {
			ColumnMapping mapping = (ColumnMapping)v.getTag();
			CharSequence s = getContext().getString(mapping.displayNameId);
			// The sort column's label gets one of two marker characters, chosen by sortAsc, then a
			// space; every other column shows the plain name.
			if(sortColId==mapping.displayNameId && mapping.isSortable())
				s = (sortAsc ? "\u25b2" : "\u25bc") + " " + s;
			((TextView)v).setText(s);
		}
	}
	
	public void showSort(boolean bShow) {
		// Calls header.findViewById directly, so it needs the header built by updateContent.
		View v = header.findViewById(sortColId);
		if(bShow)
			updateHeaderView(v);
		else if(v instanceof TextView && v.getTag() instanceof ColumnMapping) {
			ColumnMapping mapping = (ColumnMapping)v.getTag();
			((TextView)v).setText(getContext().getString(mapping.displayNameId));
		}
	}
	
	private View.OnClickListener onHdrClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(v.getTag() instanceof ColumnMapping) {
				ColumnMapping col = (ColumnMapping)v.getTag();
				if(col.isSortable()) {
					// Clicking the current sort column only flips the direction; clicking another
					// makes it the sort column, ascending.
					if(sortColId==col.displayNameId) {
						sortAsc = !sortAsc;
					} else {
						View vPrevSort = header.findViewById(sortColId);
						sortColId = col.displayNameId;
						sortAsc = true;
						// Called after sortColId has changed, so the old column no longer matches
						// and is redrawn without its marker.
						updateHeaderView(vPrevSort);
					}
					updateHeaderView(v);
					if(updateDataListener!=null)
						updateDataListener.onUpdateData();
					
					// Only the sort keys are saved; the shown columns did not change.
					savePreferences(false);
					
				}
			}
		}
	};
	
	public void setupHeader() {
		final DlgSetupHeader dlg = new DlgSetupHeader(getContext(), this);
		// HeaderDialog consults this only when the dialog reports modification; returning true
		// lets it dismiss.
		dlg.okListener = new HeaderDialog.OKListener() {
			@Override
			public boolean onOK() {
				shownColumns.clear();
				shownColumns.addAll(dlg.hdrColumns);
				// The rebuild happens before saving so the sort-column repair in updateContent is
				// stored with the new columns.
				updateContent();
				savePreferences(true);
				return true;
			}};
		dlg.show();
	}
	
	/**
	 * Remembers which header column opened the menu, since onMenuItemClick receives only the
	 * MenuItem.
	 */
	private int contextMenuColId = 0;
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		new MenuInflater(getContext()).inflate(R.menu.listhdr, menu);
		contextMenuColId = 0;
		if(v.getTag() instanceof ColumnMapping)
			contextMenuColId = ((ColumnMapping)v.getTag()).displayNameId;
		for(int i=0; i<menu.size(); i++) {
			MenuItem mi = menu.getItem(i);
			mi.setOnMenuItemClickListener(this);
		}
		// Each available column becomes a checkable item whose id is its displayNameId; the
		// pressed column is shown checked.
		for(ColumnMapping col : availColumns) {
			MenuItem mi = menu.add(R.id.mgrpCurColumn, col.displayNameId, menu.size(), col.displayNameId);
			mi.setCheckable(true);
			if(contextMenuColId==col.displayNameId)
				mi.setChecked(true);
			mi.setOnMenuItemClickListener(this);
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem mi) {
		switch(mi.getItemId()) {
			case R.id.mnuSetupHdr:
				setupHeader();
				break;
				
			default:
				ColumnMapping newMapping = null;
				ColumnMapping prevMapping = null;
				int newColId = mi.getItemId();
				// Finds the chosen mapping and the pressed column's mapping. Because of the
				// else-if, choosing the column already shown leaves prevMapping null, so nothing
				// changes.
				for(ColumnMapping c : availColumns) {
					if(c.displayNameId==newColId)
						newMapping = c;
					else if(c.displayNameId==contextMenuColId)
						prevMapping = c;
					if(newMapping!=null && prevMapping!=null)
						break;
				}
				
				if(newMapping!=prevMapping) {
					if(newMapping!=null && prevMapping!=null) {
						Column curCol = shownColumns.findColumnWithMapping(prevMapping);
						if(curCol!=null) {
							// If the chosen mapping is already shown in another column, that
							// column takes the pressed column's old mapping, so the two swap
							// places.
							Column prevCol = shownColumns.findColumnWithMapping(newMapping);
							if(prevCol!=null) {
								prevCol.mapping = prevMapping;
							}
						}
						curCol.mapping = newMapping;
						// The newly placed column becomes the sort column; its direction is left
						// as it was.
						sortColId = newMapping.displayNameId;
						
						updateContent();
						savePreferences(true);
					}
				}
				break;
				
		}
		return true;
	}

	public ListView getListView() { return list; }
	
	/**
	 * Returns the sort column only when its type is TYPE_TEXT or TYPE_INT, otherwise null.
	 */
	public ColumnMapping getSearchColumn() {
		for(ColumnMapping c : availColumns) {
			if(c.displayNameId==sortColId) {
				if(c.type==ColumnMapping.TYPE_TEXT || c.type==ColumnMapping.TYPE_INT)
					return c;
				// Stops at the first matching id, so a sort column of another type gives null.
				break;
			}
		}
		return null;
	}
	
	/**
	 * Builds the ORDER BY fragment, e.g. dbName "name" with sortAsc false gives "name DESC".
	 * Returns an empty string when the sort id matches no column, or the column has no dbName or
	 * is not sortable.
	 */
	public String getSqlSort() {
		String s = "";
		for(ColumnMapping col : availColumns) {
			if(col.displayNameId==sortColId) {
				if(!TextUtils.isEmpty(col.dbName) && col.isSortable()) {
					s = col.dbName;
					s += sortAsc ? " ASC" : " DESC";
				}
				break;
			}
		}
		return s;
	}

	/**
	 * Returns the Cursor or the List behind the current adapter, or null when the list is missing
	 * or uses another adapter; updateContent relies on this to carry data over.
	 */
	public Object getData() { 
		Object data = null;
		if(list!=null) {
			if(list.getAdapter() instanceof HeaderListCursorAdapter)
				data = ((HeaderListCursorAdapter)list.getAdapter()).getCursor();
			else if(list.getAdapter() instanceof HeaderListArrayAdapter)
				data = ((HeaderListArrayAdapter<?>)list.getAdapter()).getArrayData();
		}
		return data; 
	}

	public Object getData(int position) {
		Object data = null;
		// Positions outside 0 to count-1 return null instead of reaching the adapter.
		if(list!=null && position>=0 && position<list.getAdapter().getCount()) {
			if(list.getAdapter() instanceof HeaderListCursorAdapter)
				data = ((HeaderListCursorAdapter)list.getAdapter()).getItem(position);
			else if(list.getAdapter() instanceof HeaderListArrayAdapter<?>)
				data = ((HeaderListArrayAdapter<?>)list.getAdapter()).getItem(position);
		}
		return data; 
	}

	public void setData(Object data) {
		// Null is ignored, so the current adapter stays. A List always gets a new array adapter,
		// while a Cursor goes through setCursor.
		if(list!=null && data!=null) {
			try {
				if(data instanceof Cursor)
					setCursor((Cursor)data);			
				else if(data instanceof List<?>)
					list.setAdapter(new HeaderListArrayAdapter<Object>(getContext(), (List<Object>)data, this, null));
			} catch(Exception ex) {
				// Adapter creation failures are passed to GM.ShowError, with the list left
				// unchanged.
				GM.ShowError(getContext(), ex, "Setting list data failed!");
			}
		}
	}

	public Cursor getCursor() {
		Cursor c = null;
		if(list!=null && list.getAdapter() instanceof HeaderListCursorAdapter) 
			c = ((HeaderListCursorAdapter)list.getAdapter()).getCursor();
		return c;
	}

	public Cursor getCursor(int position) {
		Cursor c = null;
		if(list!=null && list.getAdapter() instanceof HeaderListCursorAdapter) 
			c = (Cursor) ((HeaderListCursorAdapter)list.getAdapter()).getItem(position);
		return c;
	}

	public void setCursor(Cursor c) {
		HeaderListCursorAdapter adapter = null;
		if(list!=null && c!=null) {
			try {
				// An existing cursor adapter is reused through changeCursor; a new one is created
				// only when the list holds none or holds an array adapter.
				if(list.getAdapter() instanceof HeaderListCursorAdapter) 
					adapter = (HeaderListCursorAdapter)list.getAdapter();
				if(adapter==null) {
					adapter = new HeaderListCursorAdapter(getContext(), c, this, null);
					list.setAdapter(adapter);				
				} else
					adapter.changeCursor(c);
			} catch(Exception ex) {
				GM.ShowError(getContext(), ex, "Setting cursor failed!");
			}
		}
	}

}
