/*
 * Lists stock audit documents from StockAudit joined with their stock names, and lets the user
 * start a new audit, open, check or print an existing one, and delete old uploaded audits.
 * onUpdateData rebuilds the list cursor and runs after creation, after each successful child
 * activity and after a delete. The HeaderList draws rows from that cursor and calls back
 * onGetValue and onGetColor for each row. Item clicks open the context menu, and its choices
 * launch ActStockAudit or printing.
 */
package cz.zenrario.mobiles3;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * Serves as the list's data, value and color provider and its item-click listener, so HeaderList
 * drives rendering through these callbacks.
 */
public class ActAuditList extends HeaderActivity implements OnHeaderListUpdateDataListener, OnHeaderListGetValueListener, OnHeaderListGetColorListener, AdapterView.OnItemClickListener
{
	/**
	 * Header-configurable list bound to the StockAudit cursor; stays null if the database was
	 * closed at creation.
	 */
	private HeaderList list = null;
	/**
	 * Shows the row count of the current cursor.
	 */
	private TextView tvDocCnt = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // With no open database the activity finishes, and none of the list setup below runs.
        if (!DBase.isOpen())
        	GM.ShowErrorAndFinish(this, R.string.appFinished);
        else
        {
	        setContent(R.layout.auditlist, R.string.titleAuditDocList);

	        addHeaderButton(R.drawable.ic_dialog_add, new View.OnClickListener() { public void onClick(View v) { addAudit(); }});

	        list = (HeaderList)findViewById(R.id.hdrList);
	        ColumnMapping cmDocNo = new ColumnMapping("docNo", ColumnMapping.TYPE_TEXT, R.string.labelDocNo);
	        ColumnMapping cmStock = new ColumnMapping("stockName", ColumnMapping.TYPE_TEXT, R.string.labelStock);
	        ColumnMapping cmDtCreate = new ColumnMapping("date", ColumnMapping.TYPE_DATE, R.string.labelDtCreate);
        	ColumnMapping cmInCheck = new ColumnMapping("inCheck", ColumnMapping.TYPE_BOOL, R.string.labelInCheck);
	        ColumnMapping cmOnlyDocProd = new ColumnMapping("onlyDocProd", ColumnMapping.TYPE_BOOL, R.string.labelOnlyProd);
	        // Has no database field, so its text comes from onGetValue, matched by the
	        // labelOnlyGrp display name id.
	        ColumnMapping cmOnlyProdGrp = new ColumnMapping("", ColumnMapping.TYPE_BOOL, R.string.labelOnlyGrp);
	        list.availColumns.add(cmDocNo);
	        list.availColumns.add(cmDtCreate);
	        list.availColumns.add(cmStock);
	        list.availColumns.add(cmInCheck);
	        list.availColumns.add(cmOnlyDocProd);
	        list.availColumns.add(cmOnlyProdGrp);
	        // Default layout puts the document number with the creation date beneath it, then the
	        // stock name with the three flag columns beneath it.
	        list.defaultColumns.add(new Column(cmDocNo, 110, Gravity.LEFT, 20, 0, new Row[] { new Row(new Column(cmDtCreate, -2, Gravity.TOP | Gravity.LEFT, 14, 0)) }));
	        list.defaultColumns.add
	        ( 
	        	new Column
	        	(
	        		cmStock, -2, Gravity.LEFT, 20, 0, new Row[] { new Row
	        		(
	        			new Column(cmInCheck, 70, Gravity.RIGHT, 14, 0),
	        			new Column(cmOnlyDocProd, 70, Gravity.RIGHT, 14, 0),
	        			new Column(cmOnlyProdGrp, 70, Gravity.RIGHT, 14, 0)
	        		)}
	        	)
	        );
	        // Must run after every available and default column has been added.
	        list.init();

    		tvDocCnt = (TextView)findViewById(R.id.tvDocCnt);
		    
		    // Loads the first cursor; later loads come from onActivityResult and the delete
		    // dialog.
		    onUpdateData();
        }
    }
    
    /**
     * Builds the new-audit dialog: a stock spinner, a multi-choice product-group list that follows
     * the chosen stock, and two options. On confirm it starts ActStockAudit with the chosen
     * settings.
     */
    private void addAudit()
    {
    	try
    	{
    		final View vContent = getLayoutInflater().inflate(R.layout.audit, null);
        	final Spinner spStock = (Spinner)vContent.findViewById(R.id.spStock);
        	final ListView lvGrp = (ListView)vContent.findViewById(R.id.lvGrp);
        
            lvGrp.setItemsCanFocus(false);
    		lvGrp.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            lvGrp.setDrawSelectorOnTop(true); 
    	    
            ArrayList<SpinnerInt> arrItem = new ArrayList<SpinnerInt>();
		    // Offers only stocks with UpdateStore set, leaving out any stock that already has an
		    // unfinished audit with neither the document-products flag nor a group list. A stock
		    // with only limited audits open can still be picked.
		    Cursor set = DBase.db.rawQuery
		    (
		    	"SELECT _id, name FROM Stock WHERE UpdateStore <> 0 AND _id NOT IN " +
		    	"(SELECT stockID FROM StockAudit WHERE finished = 0 AND onlyDocProd = 0 AND LENGTH(progGrp)=0) ORDER BY name", null
		    );
		    for (set.moveToFirst(); !set.isAfterLast(); set.moveToNext()) arrItem.add(new SpinnerInt(DBase.getString(set, 1), DBase.getInt(set, 0)));
		    set.close();
	    	// The dialog is still built with an empty spinner, so confirming it later reports
	    	// errSelStock.
	    	if (arrItem.size() == 0) GM.ShowError(this, R.string.errNoUpdateStock);	
	
			ArrayAdapter<SpinnerInt> adapter = new ArrayAdapter<SpinnerInt>(this, R.layout.rowspinner, arrItem);
			adapter.setNotifyOnChange(false);
			adapter.setDropDownViewResource(R.layout.rowspinner);
			spStock.setAdapter(adapter);
			spStock.setSelection(0);
			// Each stock selection, including the first, refills the group list with that stock's
			// product groups by name.
			spStock.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
			{
				public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
				{
					SpinnerInt selStock = (SpinnerInt) parent.getItemAtPosition(pos);
					if (selStock != null)
					{
						@SuppressWarnings("unchecked")
						ArrayAdapter<SpinnerInt> adapter = (ArrayAdapter<SpinnerInt>)lvGrp.getAdapter();
						// The group adapter is created on first use and reused afterwards; clear()
						// also drops the old groups before the new ones load.
						if (adapter == null)
						{
							adapter = new ArrayAdapter<SpinnerInt>(ActAuditList.this, android.R.layout.simple_list_item_multiple_choice, new ArrayList<SpinnerInt>());
							lvGrp.setAdapter(adapter);
						}
			        	adapter.clear();

			        	Cursor set = null;
						try
						{	
							// The stock id is formatted into the SQL as a decimal integer.
							set = DBase.db.rawQuery(String.format("SELECT _id, name FROM ProdGrp WHERE StockID = %d ORDER BY name", selStock.value), null);
							for (set.moveToFirst(); !set.isAfterLast(); set.moveToNext()) adapter.add(new SpinnerInt(set.getString(1), set.getInt(0)));
						}
						catch (Exception ex) { GM.ShowError(ActAuditList.this, ex, R.string.errDbRead); }
						finally
						{
				    		// A failure while closing is ignored so it does not hide an earlier
				    		// read error.
				    		try { if (set != null) set.close(); } catch (Exception ex) { }
						}
					}
				}
		
				public void onNothingSelected(AdapterView<?> parent)
				{
				}
			});
	
			// The positive button gets no listener here; its own listener is set after show() so
			// that failed checks can keep the dialog open.
			final AlertDialog dlg = (new AlertDialog.Builder(this))
			    .setTitle(getString(R.string.titleNewAudit))
			    .setIcon(R.drawable.ic_dialog_question)
			    .setCancelable(true)
			    .setView(vContent)
			    .setPositiveButton(R.string.labelYes, null)
			    .setNegativeButton(R.string.labelNo, null)
			    .create();
			dlg.show();
			dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					SpinnerInt si = (SpinnerInt)spStock.getSelectedItem();
					if (si == null)
						GM.ShowError(ActAuditList.this, R.string.errSelStock);
					else
					{
						Intent i = new Intent(ActAuditList.this, ActStockAudit.class);
						i.putExtra(Extras.StockID, si.value);

						CheckBox chb = (CheckBox)vContent.findViewById(R.id.chbOnlyProd);
						if (chb.isChecked())
							i.putExtra(Extras.ProdOnly, true);

						chb = (CheckBox)vContent.findViewById(R.id.chbOnlyGrp);
						if (chb.isChecked())
						{
				        	StringBuilder sb = new StringBuilder();
				        	@SuppressWarnings("unchecked")
							ArrayAdapter<SpinnerInt> adapter = (ArrayAdapter<SpinnerInt>)lvGrp.getAdapter();
				        	// Joins the ids of the checked groups with commas; for example,
				        	// checked groups with ids 4 and 9 give "4,9".
				        	for (int x = 0; x < adapter.getCount(); x++)
								if (lvGrp.isItemChecked(x))
								{
					        		if (sb.length() > 0) sb.append(',');
					        		sb.append(String.format("%d", adapter.getItem(x).value));
								}

							// With the group option on but nothing checked, the dialog stays open
							// and no activity starts.
							if (sb.length() == 0)
							{
								GM.ShowError(ActAuditList.this, R.string.msgNoSelGroup);
								return;
							}
							i.putExtra(Extras.GrpOnly, sb.toString());
						}
						
						dlg.dismiss();
						// Request code 0; onActivityResult refreshes the list for any request code
						// when the result is RESULT_OK.
						startActivityForResult(i, 0);
					}
				}
			});
    	}
		catch (Exception ex) { GM.ShowError(this, ex, R.string.errDbRead); }
    }

    /** Called on item click. */
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		// A plain tap shows the same context menu as a long press.
		list.getListView().showContextMenuForChild(v);
	}

	/** Called on load context menu. */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		getMenuInflater().inflate(R.menu.auditlist, menu);

		try
		{
			AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo)menuInfo;
			// Guards against a position outside the current cursor, e.g. after a refresh.
			if (mi.position >= 0 && mi.position < list.getListView().getCount())
			{
				Cursor c = list.getCursor(mi.position);
				// Uploaded or finished audits cannot be checked and open read-only, shown as View.
				// An open audit already in checking loses Edit and keeps only Check.
				if (DBase.getBool(c, "uploaded") || DBase.getBool(c, "finished"))
				{
					menu.removeItem(R.id.mnuCheck);
					menu.findItem(R.id.mnuEdit).setTitle(R.string.mnuView);
				} else
					if (DBase.getBool(c, "inCheck")) menu.removeItem(R.id.mnuEdit);
			}
		}
		catch (Exception ex) { GM.ShowError(this, ex, R.string.errDbRead); }
	}

	/** Called on select context menu item. */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		try
		{
			boolean result = true;
	    	AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
			if (mi.position >= 0 && mi.position < list.getListView().getCount())
			{
				Cursor c = list.getCursor(mi.position);
				int menuID = item.getItemId();
				switch (menuID)
				{
					case R.id.mnuEdit:
					case R.id.mnuCheck:
				        Intent i = new Intent(getApplicationContext(), ActStockAudit.class);
				        i.putExtra(Extras.ID, DBase.getInt(c, "_id"));
				        if (menuID == R.id.mnuCheck) i.putExtra(Extras.CHECK, true);
				        // Both menu ids reuse the same activity, and only Check adds the CHECK
				        // extra. The menu id becomes the request code.
				        startActivityForResult(i, menuID);
						break;
					case R.id.mnuPrint:
						CoPrint.printStockAudit(this, DBase.getInt(c, "_id"));
						break;
					default:
						GM.ShowInfo(this, R.string.msgActionNotImplemented);
						break;
				}
			} else result = super.onContextItemSelected(item);
			
			return result;
		}
		catch (Exception ex)
		{
			GM.ShowError(this, ex, R.string.errDbRead);
			// On any error the event is reported as unhandled.
			return false;
		}
  	}
	
	/** Called on create options menu. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.auditlistoption, menu);
		return true;
	}
	
	/** Called on select options menu item. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;
		switch (item.getItemId())
		{
			case R.id.mnuNew:
                addAudit();
   			break;
			case R.id.mnuDelete:
			{
				// The delete cutoff starts at today; the picker and label are seeded from it.
				final GregorianCalendar dtHlp = new GregorianCalendar();
				final DateFormat dateFormater = DateFormat.getDateInstance(DateFormat.FULL);

        		final View vContent = getLayoutInflater().inflate(R.layout.docdelete, null);
        		final TextView tvDate = (TextView)vContent.findViewById(R.id.tvDate);
        		tvDate.setText(dateFormater.format(dtHlp.getTime()));
        		final DatePicker dp = (DatePicker)vContent.findViewById(R.id.datePicker);
        		dp.init(dtHlp.get(GregorianCalendar.YEAR), dtHlp.get(GregorianCalendar.MONTH), dtHlp.get(GregorianCalendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener()
	        	{
	                // Keeps the full-date label in step with the picker while the user scrolls.
	                public void onDateChanged(DatePicker view, int year, int month, int day)
	                {
	                	dtHlp.set(GregorianCalendar.YEAR, year);
	                	dtHlp.set(GregorianCalendar.MONTH, month);
	                	dtHlp.set(GregorianCalendar.DAY_OF_MONTH, day);
		                tvDate.setText(dateFormater.format(dtHlp.getTime()));
	                }
	            });

        		final AlertDialog dlg = (new AlertDialog.Builder(this))
				    .setIcon(android.R.drawable.ic_delete)
				    .setTitle(R.string.titleDocListDelete)
				    .setCancelable(false)
				    .setView(vContent)
				    .setPositiveButton(R.string.labelOk, null)
				    .setNegativeButton(R.string.labelCancel, null)
				    .create();
        		dlg.show();
        		dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
            	{
					public void onClick(View v)
					{
	                	// Reads the picker directly, so the cutoff matches what is shown even if
	                	// no change event fired.
	                	dtHlp.set(GregorianCalendar.YEAR, dp.getYear());
	                	dtHlp.set(GregorianCalendar.MONTH, dp.getMonth());
	                	dtHlp.set(GregorianCalendar.DAY_OF_MONTH, dp.getDayOfMonth());
                		GM.setTimePart(dtHlp, false);
		                dlg.dismiss();
		                
		                try
		                {
		                    // Deletes only uploaded audits dated on or before the cutoff, using
		                    // DBase.dbTime for the comparison. The next statement then removes
		                    // lines whose header no longer exists, so it must run second.
		                    DBase.db.execSQL(String.format("DELETE FROM StockAudit WHERE uploaded <> 0 AND date<=%d", DBase.dbTime(dtHlp)));
		        			DBase.db.execSQL("DELETE FROM StockAuditLine WHERE auditID NOT IN (SELECT _id FROM StockAudit)");
		                }
		                catch (Exception ex) { GM.ShowError(ActAuditList.this, R.string.errDelUplData); }
		                
					    // Refreshes even when the delete failed, so the list shows whatever is now
					    // stored.
					    onUpdateData();
					}
            	});
			}
			break;
			case R.id.mnuSetupHdr:
				list.setupHeader();
				break;
			default: result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/** Called as an answer to called activity. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled child activities leave the list unchanged.
		if (resultCode == RESULT_OK)
		{	
			onUpdateData();
			
			// A returned PrnID extra asks for that document to be printed once the list is
			// reloaded.
			if (data != null && data.hasExtra(Extras.PrnID)) CoPrint.tryPrintDoc(this, DocType.StockAudit, data.getIntExtra(Extras.PrnID, DBase.INVALID_ID));
		}
	}

	/** Called on update data in the list. */
	public void onUpdateData()
	{
		try
		{
	        // The old cursor is released from activity management and closed before it is
	        // replaced, so cursors do not pile up.
	        Cursor set = list.getCursor();
	        if (set != null)
	        {
	        	stopManagingCursor(set);
	        	if (!set.isClosed()) set.close();	
	        }
	        
	        String s = "SELECT StockAudit.*, Stock.name as stockName FROM StockAudit LEFT OUTER JOIN Stock ON (StockAudit.stockID = Stock._id)";
		    String strSort = list.getSqlSort();
		    // The sort comes from the header setup; with no sort the query returns rows in
		    // database order.
		    if (strSort != null && strSort.length() > 0) s += String.format(" ORDER BY %s", strSort);
			set = DBase.db.rawQuery(s, null);
	
			try
			{
				// The count is shown before the cursor is handed to the list; a failure here is
				// reported but does not stop the list update.
				tvDocCnt.setText(String.format("%d", set.getCount()));	
			}
			catch (Exception ex) { GM.ShowError(this, ex, R.string.errDbRead); }
	
			// Managed cursors follow the activity lifecycle until the next refresh releases them.
			startManagingCursor(set);
		    list.setCursor(set);
		}
		catch (Exception ex) { GM.ShowError(this, ex, R.string.errDbRead); }
	}
	
	/** Called for a line row get a text color. */
	public int onGetColor(Object data)
	{
		try
		{
	   		// Uploaded is checked first, so a row that is both uploaded and finished gets the
	   		// readonly color.
	   		if (DBase.getBool((Cursor)data, "uploaded")) return getResources().getColor(R.color.readonly);
	   		if (DBase.getBool((Cursor)data, "finished")) return getResources().getColor(R.color.finished);
		}
		catch (Exception ex) { GM.ShowError(this, ex, R.string.errDbRead); }
	   	
	   	// Open audits and rows that fail to read return transparent.
	   	return Color.TRANSPARENT;
	}
	   	
	/** Called for a line row get a value. */
	public String onGetValue(TextView view, Object data, ColumnMapping col)
	{
		String s = "";
		try
		{
			Cursor c = (Cursor)data;
			// Only the group-limit column is computed here; every other column gets an empty
			// string from this method.
			switch (col.displayNameId)
    	   	{
    	   		case R.string.labelOnlyGrp:
    	   			// Shows "X" when the audit has a non-empty progGrp list and "-" when the list
    	   			// is null or empty.
    	   			s = TextUtils.isEmpty(DBase.getString(c, "progGrp")) ? "-" : "X";
    	   			break;
    	   	}
		}
   		catch (Exception ex) { GM.ShowError(this, ex, R.string.errDbRead); }
		
		return s;
	}
}
