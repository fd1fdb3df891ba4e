/*
 * Lets the user edit the route plan, an ordered list of customers held in arrCust. onCreate loads
 * customers joined with their RoutePlan rows in seqNo order and shows them in a HeaderList whose
 * cell text comes from onGetValue. The user adds customers through ActCustList, which is started
 * for a result, and reorders or removes them from a row's context menu; each change sets
 * bModified. On a confirmed OK, onFinishAsynch replaces every RoutePlan row in one transaction,
 * numbering customers from 1 in list order, and only then calls super.onOK.
 */
package cz.zenrario.mobiles3;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;

public class ActRoutePlan extends HeaderActivity implements OnHeaderListGetValueListener, AdapterView.OnItemClickListener {

	private HeaderList list = null;
	private TextView tvCustCnt = null;
	/**
	 * Holds the customers in route order; the code reads and edits it as the list the adapter
	 * shows, and its indexes give the sequence numbers that are displayed and saved.
	 */
	private ArrayList<Customer> arrCust = new ArrayList<Customer>();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	// Without an open database the activity closes before any layout is set.
    	if (!DBase.isOpen()) { 
    		finish(); 
    		return; 
    	}
    	
    	// Load from DB
    	Cursor rs = null;
    	try {
        	rs = DBase.db.rawQuery(_sqlGetCust, null);
        	// Each cursor row becomes one Customer, so arrCust starts out in seqNo order.
        	for (rs.moveToFirst(); !rs.isAfterLast(); rs.moveToNext()) {
        		arrCust.add( new Customer(rs) );
        	}
        } catch (Exception ex) {
        	GM.ShowErrorAndFinish(this, ex, R.string.errDbRead);
        }finally {
        	if (rs != null) try { rs.close(); } catch (Exception e2) {}
        }

		setContent(R.layout.routeplan, R.string.cmdRoutePlan, true);
		addHeaderButton(R.drawable.ic_dialog_add, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addCustomer(-1);
			}});
		
    	// set controls
   		list = (HeaderList)findViewById(R.id.hdrList); 
   		// All mappings have an empty field name, so cell text comes only from onGetValue, which
   		// switches on the label resource id; a new column needs a matching case there.
   		ColumnMapping cmSeqNo = new ColumnMapping("", ColumnMapping.TYPE_TEXT, R.string.labelSeqNo); 
		ColumnMapping cmName = new ColumnMapping("", ColumnMapping.TYPE_TEXT, R.string.labelCustName);
		ColumnMapping cmCity = new ColumnMapping("", ColumnMapping.TYPE_TEXT, R.string.labelCustCity);
		ColumnMapping cmStreet = new ColumnMapping("", ColumnMapping.TYPE_TEXT, R.string.labelCustStreet);
		ColumnMapping cmZip = new ColumnMapping("", ColumnMapping.TYPE_TEXT, R.string.labelCustZip);
   		list.availColumns.add(cmSeqNo);
   		list.availColumns.add(cmName);
   		list.availColumns.add(cmCity);
   		list.availColumns.add(cmStreet);
   		list.availColumns.add(cmZip);
   		list.availColumns.add( new ColumnMapping("", ColumnMapping.TYPE_TEXT, R.string.labelICO) );
   		list.availColumns.add( new ColumnMapping("", ColumnMapping.TYPE_TEXT, R.string.labelDIC) );
   		list.availColumns.add( new ColumnMapping("", ColumnMapping.TYPE_TEXT, R.string.labelCustName2) );
   		list.availColumns.add( new ColumnMapping("", ColumnMapping.TYPE_TEXT, R.string.labelCustCity2) );
   		list.availColumns.add( new ColumnMapping("", ColumnMapping.TYPE_TEXT, R.string.labelCustStreet2) );
   		list.availColumns.add( new ColumnMapping("", ColumnMapping.TYPE_TEXT, R.string.labelCustZip2) );

   		// The default layout shows three columns: sequence number, then name with the street in a
   		// smaller row below it, then city with the zip in a smaller row below it.
   		list.defaultColumns.add( new Column( cmSeqNo, 40, Gravity.CENTER_VERTICAL|Gravity.LEFT, 20, 0 ) );
   		list.defaultColumns.add( new Column( cmName, -2, Gravity.LEFT, 20, 0, new Row[] { 
   				new Row( new Column(cmStreet, -2, Gravity.TOP|Gravity.LEFT, 12, 0) )
   				} ) );
   		list.defaultColumns.add( new Column( cmCity, 110, Gravity.RIGHT, 20, 0, new Row[] { 
   				new Row( new Column(cmZip, 110, Gravity.RIGHT, 12, 0) )
   				} ) );

   		list.init();
   		list.setData( arrCust );
   		tvCustCnt = (TextView)findViewById(R.id.tvCustCnt);
   		updateStatus();
    }

    private void updateStatus() {
    	tvCustCnt.setText( String.format("%d", arrCust.size()) );
    }

    /**
     * Pass -1, or any index outside the list, to append at the end.
     */
    private void addCustomer(int toPosition) {
		Intent i = new Intent( ActRoutePlan.this, ActCustList.class);
		i.putExtra( Extras.SELECT, 0 );
		if (toPosition >= 0 && toPosition < arrCust.size())
			i.putExtra( Extras.POSITION, toPosition );
		// Already planned customers are passed as a quoted, comma-separated list so the picker can
		// leave them out; for guids g1 and g2 the extra is 'g1','g2'.
		if (arrCust.size()>0) {
			StringBuilder sb = new StringBuilder();
			for (int x=0; x<arrCust.size(); x++) {
				if (sb.length() > 0) sb.append(',');
				sb.append( String.format("'%s'", arrCust.get(x).guid) );
			}
			i.putExtra(Extras.IdNotIn, sb.toString());
		}
		startActivityForResult(i, 0);
    }
    
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
    	// Inserts the picked customer at the returned position when that position is inside the
    	// list, and appends it otherwise.
    	if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(Extras.CUST)) {
	    	try {
	    		HeaderListArrayAdapter la = (HeaderListArrayAdapter)list.getListView().getAdapter();
	    		// Appending is the default when no POSITION extra comes back; a POSITION of -1 or
	    		// one past the end also falls through to la.add.
	    		int position = arrCust.size();
	    		if (data.hasExtra(Extras.POSITION)) position = data.getIntExtra(Extras.POSITION, -1);
	    		
	    		Customer c = new Customer( data.getStringExtra(Extras.CUST) );
	    		if (position >= 0 && position < arrCust.size()) 
	    			 la.insert(c, position);
	    		else la.add(c);
				updateStatus();
				bModified = true;
			} catch (Exception ex) {
				GM.ShowError(this, ex, R.string.errDbRead);
			}
    	}
    }
    
    @Override
    public void onItemClick( AdapterView<?> parent, View v, int position, long id) {
    	// A plain tap opens the same context menu as a long press.
    	list.getListView().showContextMenuForChild(v);
    }
    
    // Context menu
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
        getMenuInflater().inflate(R.menu.routeplan, menu);
    }

    @Override
	public boolean onContextItemSelected(MenuItem item) {
		try {
			AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			
			// Only item ids handled by the switch reach bModified = true and return true. Viewing
			// details and the not-implemented branch also set bModified.
			if (mi.position >= 0 && mi.position < list.getListView().getCount()) {
				Customer c = (Customer)list.getListView().getItemAtPosition(mi.position);
				switch (item.getItemId()) {
					case R.id.mnuViewDetail: 
						new DlgCustDetail(this, c.guid, null).show();
						break;
					case R.id.mnuMoveFirst:
					case R.id.mnuMoveUp: {
						
						// The first row cannot move up, so nothing changes there. Move first
						// removes the row and reinserts it at index 0.
						if (mi.position > 0) {
							Customer c1 = arrCust.remove(mi.position);
							if (item.getItemId() == R.id.mnuMoveUp)
								 arrCust.add(mi.position - 1, c1);
							else arrCust.add(0, c1);
							((HeaderListArrayAdapter)list.getListView().getAdapter()).notifyDataSetChanged();
						}}
						break;
					case R.id.mnuMoveDown:
					case R.id.mnuMoveLast: {
						
						// The last row cannot move down. Move last removes the row and appends it;
						// for example, row 1 of 4 ends up at index 3.
						if (mi.position < arrCust.size()-1) {
							Customer c1 = arrCust.remove(mi.position);
							if (item.getItemId() == R.id.mnuMoveDown)
								 arrCust.add(mi.position + 1, c1);
							else arrCust.add( c1 );
							((HeaderListArrayAdapter)list.getListView().getAdapter()).notifyDataSetChanged();
						}}
						break;
					case R.id.mnuAddBefore: 
					case R.id.mnuAddAfter: {
						// Add after on row 2 asks for position 3. In a three-row list that index
						// is out of range, so addCustomer sends no POSITION extra and the customer
						// is appended.
						addCustomer( item.getItemId() == R.id.mnuAddAfter ? mi.position+1 :  mi.position );
						break;}
					case R.id.mnuRemove: 
			    		arrCust.remove(mi.position);
						((HeaderListArrayAdapter)list.getListView().getAdapter()).notifyDataSetChanged();
			    		updateStatus();
						break;
					default: 
						GM.ShowInfo(this, R.string.msgActionNotImplemented);
						break;
				}
				bModified = true;
				return true;
			}
		} catch (Exception ex) {
			GM.ShowError(this, ex, R.string.errDbRead);
			return false;
		}
        return super.onContextItemSelected(item);
    }

    // Options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.routeplanoption, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case R.id.mnuSetupHdr:
	        	list.setupHeader();
	        	break;
            case R.id.mnuAdd:
            	addCustomer(-1);
                break;
            default: return super.onOptionsItemSelected(item); 
        }
        return true;
    }
    

	// OnHeaderListGetValueListener
	@Override
	public String onGetValue(TextView view, Object data, ColumnMapping col) {
		String s = "";
		Customer c = (Customer) data;
		switch (col.displayNameId) {
			case R.string.labelICO: s = c.ICO; break;
			case R.string.labelDIC: s = c.DIC; break;
			case R.string.labelCustName: s = c.name; break;
			case R.string.labelCustName2: s = c.name2; break;
			case R.string.labelCustStreet: s = c.street; break;
			case R.string.labelCustStreet2: s = c.street2; break;
			case R.string.labelCustCity: s = c.city; break;
			case R.string.labelCustCity2: s = c.city2; break;
			case R.string.labelCustZip: s = c.ZIP; break;
			case R.string.labelCustZip2: s = c.ZIP2; break;
			// The sequence number is the 1-based index in arrCust, so the third customer shows
			// "3." and every row renumbers after a move.
			case R.string.labelSeqNo: s = String.format("%d.", arrCust.indexOf(data)+1); break;
		}
		return s;
	}
	
	
	@Override
	protected void onCancel() {
		// Unsaved changes require confirmation before leaving. A null listener on the other button
		// leaves the activity open.
		if (!bReadOnly && bModified) {
			GM.ShowQuestion(this, R.string.msgCancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ActRoutePlan.super.onCancel();
						}}, 
					null);
			
		} else {
			super.onCancel();
		}
	}

	@Override
	protected void onOK() {
		// if user made modification 
		if (!bReadOnly && bModified) {
			GM.ShowQuestion(this, R.string.msgConfirmRoutePlan, 
					// on Yes
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							onFinishAsynch();
						}},
					null);
		}
		// or end this activity
		else {
			super.onCancel();
		}
	}

	private void onFinishAsynch() {
		try {
			// The delete and all inserts share one transaction. endTransaction in the finally
			// block commits only if setTransactionSuccessful was reached, so a failed insert
			// leaves the old plan in place.
			DBase.db.beginTransaction();
			DBase.db.execSQL("DELETE From RoutePlan");

            // One ContentValues is reused; each put overwrites the same three keys, so every
            // insert carries only the current customer's values.
            ContentValues cv = new ContentValues();
			for (int i=0; i<arrCust.size(); i++) {
				cv.put("custGUID", arrCust.get(i).guid);
				cv.put("seqNo", i+1);
				cv.put("isNew", true);
	            DBase.db.insertOrThrow("RoutePlan", null, cv);
			}
	
			DBase.db.setTransactionSuccessful();
			
	     } catch (Exception ex) {
	    	 GM.ShowError(ActRoutePlan.this, ex, R.string.errDbSave);
	    	 // On failure the activity stays open with the list unchanged, and super.onOK is
	    	 // skipped.
	    	 return;
	     } finally {
	    	 try { DBase.db.endTransaction(); } catch (Exception ign) {};
	     }
		    
		super.onOK();
	}

//////////////////////////////////////////////

	private static final String _sqlGetCust =
		"SELECT * FROM Customer " + 
		"INNER JOIN RoutePlan ON (Customer.guid = RoutePlan.custGUID) " +
		"ORDER BY RoutePlan.seqNo";    
}
