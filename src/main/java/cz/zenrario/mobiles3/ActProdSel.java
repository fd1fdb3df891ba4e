/*
 * Abstract base for product-picking screens built from a stock spinner, a filter spinner and a
 * header list whose query each subclass supplies through getSql. setContent loads stocks,
 * optionally restricted by strStockFilter, and preselects the stock stored in preferences. Each
 * stock selection rebuilds the filter spinner from mapFilters plus that stock's product groups,
 * and every new selection reloads the list through onUpdateData. Search intents fill
 * filterFullText and switch to the fulltext filter, while barcodes are looked up through getSql
 * with the EAN code. A tap or a matched barcode calls the subclass's onEdit, and a long tap opens
 * a product detail dialog.
 */
package cz.zenrario.mobiles3;

import android.app.Activity;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public abstract class ActProdSel extends HeaderActivity implements OnHeaderListUpdateDataListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {
	//Filtr
	protected final static int FILTER_ALL = -1;   //Vse
	protected final static int FILTER_DOC = -2;  //Aktuální doklad
	protected final static int FILTER_STORE = -3; //Zásoby vybraného skladu
	protected final static int FILTER_LAST = -4; //Nakoupeno vybranému odběrateli
	protected final static int FILTER_DIFF = -5;
	protected final static int FILTER_FULLTEXT = -6; 
	
	/**
	 * Static, so the value is shared by all instances and subclasses in the process; it is set on
	 * every row tap and on every barcode match.
	 */
	protected static int lastProdId = 0; //Posledni pouzite ID zbozi

	/**
	 * Keys are filter values and values are string resource ids for their labels; insertion order
	 * is kept and becomes the spinner order, except that the FILTER_FULLTEXT label is built
	 * instead of read from its resource.
	 */
	protected LinkedHashMap<Integer, Integer> mapFilters = new LinkedHashMap<Integer, Integer>(); //Mapping ID na string ID 
	protected HashMap<Integer, Object> mapStocks = new HashMap<Integer, Object>();
	/**
	 * Appended raw after WHERE in the stock query; empty means every stock is listed.
	 */
	protected String strStockFilter = ""; //WHERE klauzule pro Stock view
	/**
	 * Inserted as-is into an IN (...) clause of the product group query, e.g. "4,9"; empty means
	 * no group restriction.
	 */
	protected String allowedProdGrpID = ""; //IDS povolenych skupin zbozi, jinak je prazdne 
	/**
	 * Used only until a filter has been selected; read-only mode switches it to FILTER_DOC.
	 */
	protected int iniFilter = FILTER_ALL; //Pocatecni filtr
	/**
	 * Last search text; it is shown in the fulltext filter label and prefilled into the next
	 * search.
	 */
	protected String filterFullText = ""; 
	
	/** Seznam zbozi */
	protected HeaderList list = null; //Seznam

	private Spinner spStock = null; //Vyber skladu
	protected Spinner spFilter = null; //Vyber filtru skladu

	/** Nastavi obsah okna a naplni vyber skladu */
    @Override
    public void setContent(View contentView, int titleTextID, boolean showOK) {
    	super.setContent(contentView, titleTextID, showOK);
		enableKbScanner = true;
    	
		// Last used stock id from preferences, -1 when none is stored; an id that matches no stock
		// leaves the first stock selected.
		int iniStock = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(Setup.PROD_LASTSTOCK, -1);
		
	    //Pri rezimu RO filtruj defaultni filtr na aktualni doklad
		if (bReadOnly) iniFilter = FILTER_DOC;

		//Podpora voleni polozky tlacitkem
		setDefaultKeyMode(Activity.DEFAULT_KEYS_SEARCH_LOCAL); // search on hw button search

		//Podpora search tlacitka na obrazovce
		View v = findViewById(R.id.btnSearch);
		// The on-screen search button is optional in the layout and does the same as the hardware
		// search key.
		if (v != null) v.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {onSearchRequested();}});

        list = (HeaderList)findViewById(R.id.hdrList);

        spFilter = (Spinner)findViewById(R.id.spFilter);

        //Vycteni skladu 
        Cursor set = null;
        try {
	        ArrayList<SpinnerInt> arrStock = new ArrayList<SpinnerInt>();
	        int selPos = 0; //sklad 1

	        //Vytvor filter
	        StringBuilder sb = new StringBuilder();
	        sb.append(String.format("SELECT _id, name FROM Stock"));
	        if (!TextUtils.isEmpty(strStockFilter)) {sb.append(" WHERE ");sb.append(strStockFilter);}
	        sb.append(" ORDER BY name");
	        
	        //Nacti sklady
	        set = DBase.db.rawQuery(sb.toString(), null);
	        // On an empty result moveToFirst fails and isAfterLast is true, so the loop adds
	        // nothing.
	        set.moveToFirst();
	        while (!set.isAfterLast()) {
	    	    int stockID = DBase.getInt(set, 0);
	            arrStock.add(new SpinnerInt(set.getString(1), stockID));

	            // Example: stocks A(_id 5) and B(_id 7) with a stored id of 7 give selPos 1.
	            if (iniStock == stockID) selPos = arrStock.size() - 1; //sklad 
	        	set.moveToNext();
	        }
	        
	        // Closed here on success; the finally block covers the exception path.
	        set.close();
	        
	        //Nastavime adapter
	        ArrayAdapter<SpinnerInt> adapter = new ArrayAdapter<SpinnerInt>(this, R.layout.rowspinner, arrStock);
	        adapter.setNotifyOnChange(false);
	        adapter.setDropDownViewResource(R.layout.rowspinner);
	
	        spStock = (Spinner)findViewById(R.id.spStock);
	        spStock.setAdapter(adapter);
	        // With no stocks nothing is selected, so getSelStockId returns DBase.INVALID_ID.
	        if (selPos >= 0 && selPos < arrStock.size()) spStock.setSelection(selPos);
	        else if (arrStock.size() > 0) spStock.setSelection(0); //sklad 1
	        
	        // The listener is attached after setSelection, but a Spinner reports its selection
	        // during layout, so the initial stock still reaches onStockSel and fills the filters.
	        spStock.setOnItemSelectedListener(onStockSel); //Po volbe skladu se naplni filtry
		} catch (Exception ex) {
			 GM.ShowError(this, ex, R.string.errDbRead);
		} finally {
			if (set != null) try {set.close();} catch (Exception ex) {}
		}
    }
    
    //Po volbe skladu se naplni filtry
    private AdapterView.OnItemSelectedListener onStockSel = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        	final SpinnerInt selStock = (SpinnerInt)parent.getItemAtPosition(pos);
        	
        	if (selStock != null) {
	        	// On the first fill iniFilter is the target; on later fills the currently selected
	        	// filter is kept, so changing stock keeps the filter if it still exists.
	        	int prevFilter = iniFilter;

	        	ArrayAdapter<SpinnerInt> adapter;
	        	
	        	//Setup adapteru filtru
	        	adapter = (ArrayAdapter<SpinnerInt>)spFilter.getAdapter();
	        	// The adapter is null only on the first stock selection; afterwards it is reused
	        	// and refilled.
	        	if (adapter == null) {
	        		adapter = new ArrayAdapter<SpinnerInt>(ActProdSel.this, R.layout.rowspinner, new ArrayList<SpinnerInt>());
	        		adapter.setDropDownViewResource(R.layout.rowspinner);
	        		spFilter.setAdapter(adapter);
	        	} else {
	        		SpinnerInt item = (SpinnerInt)spFilter.getSelectedItem();
	        		if (item != null) prevFilter = item.value;
	        	}
	
	        	adapter.clear();
	        	Cursor set = null;
	        	try {
			        String s;
			        Integer filter;
			        
			        //Zakladni filtry
			        int selPos = -1;
			        
			        // The old position is kept to detect the case where the new selection lands on
			        // the same position, which the Spinner would not report.
			        int prevPos = spFilter.getSelectedItemPosition();
	
			    	for (Iterator<Integer> i = mapFilters.keySet().iterator(); i.hasNext(); ) {
			    		filter = i.next();
			
			    		if (filter == ActProdSel.FILTER_FULLTEXT) { 
			    			if (TextUtils.isEmpty(filterFullText)) s = String.format("- %s -", getString(R.string.labelFulltext));
			    			else s = String.format("- %s: %s -", getString(R.string.labelFulltext), filterFullText);
			    		} else {
				    		s = getString(mapFilters.get(filter));
			    		}
			    		
			    		adapter.add(new SpinnerInt(s, filter));
			    		// A match on prevFilter always wins, while iniFilter counts only while
			    		// nothing matched yet: with prevFilter FILTER_DOC and iniFilter FILTER_ALL
			    		// in that map order, selPos becomes 0 and then 1.
			    		if (filter == prevFilter || (selPos < 0 && filter == iniFilter)) selPos = adapter.getCount() - 1;
			    	}
	
			    	//skupiny zbozi vybraneho skladu
			        s = String.format("SELECT _id, name FROM ProdGrp WHERE StockID = %d %s ORDER BY name", 
			        	selStock.value,
			        	TextUtils.isEmpty(allowedProdGrpID) ? "" : String.format(" AND _id IN (%s)", allowedProdGrpID)
	        		);
			        
			        set = DBase.db.rawQuery(s, null);
			        set.moveToFirst();
			        
		            while (!set.isAfterLast()) {
		            	int grpID = set.getInt(0);
		                adapter.add(new SpinnerInt(set.getString(1), grpID));
		                
		                // A product group stays selected across a stock change only if the new
		                // stock lists a group with the same _id.
		                if (grpID == prevFilter) selPos = adapter.getCount() - 1;
		        		set.moveToNext();
		            }
		            set.close();
	
		            // Without a match the first filter is selected, and selPos is updated so the
		            // comparison below sees the real position.
		            if (selPos >= 0 && selPos < adapter.getCount()) spFilter.setSelection(selPos); //Puvodne vybrany
					else if (adapter.getCount() > 0) spFilter.setSelection(selPos = 0); //Prvni ve filtru
			        
			        spFilter.setOnItemSelectedListener(onFilterSel);
			        // An unchanged position fires no selection event, so the list is reloaded
			        // directly for the new stock's data.
			        if (prevPos == selPos) onUpdateData();
			    } catch (Exception ex) {
			        GM.ShowError(ActProdSel.this, ex, R.string.errDbRead);
			    } finally {
			    	if (set != null) try {set.close();} catch (Exception ex) {}
	    		}
        	}
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
    };
	
    /**
     * Po volbe filtru se aktualizuje seznam
     */
    private AdapterView.OnItemSelectedListener onFilterSel = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        	final SpinnerInt selItem = (SpinnerInt)parent.getItemAtPosition(pos);

        	if (selItem != null) onUpdateData();
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
    };

    /** 
     * Po zadani hledaneho zbozi
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

    	final String action = intent.getAction();
        
        // Only search intents are handled; their query becomes the fulltext filter text.
        if (!TextUtils.isEmpty(action) && action.equalsIgnoreCase(Intent.ACTION_SEARCH)) {

        	//Nastav filtr na fulltext a delej search
        	filterFullText = intent.getStringExtra(SearchManager.QUERY);
        	
        	if (!TextUtils.isEmpty(filterFullText)) {
        		for (int i=0; i<spFilter.getCount(); i++)
        		{
        			SpinnerInt si = (SpinnerInt)spFilter.getItemAtPosition(i);
        			
        			//Nastav string hledaneho filtru
        			if (si.value == FILTER_FULLTEXT) {
        				// The label is changed in place on the existing adapter item, so the
        				// spinner does not redraw it by itself.
        				si.name = String.format("- %s: %s -", getString(R.string.labelFulltext), filterFullText);
        				
        				// If fulltext is already selected, setSelection would not fire
        				// onFilterSel, so the label is refreshed and the list reloaded directly;
        				// otherwise selecting the item makes onFilterSel do the reload.
        				SpinnerInt si1 = (SpinnerInt)spFilter.getSelectedItem();
        				
        				//Refresh udaju
        				if (si1 != null && si1.value == FILTER_FULLTEXT) {
	        				((ArrayAdapter<SpinnerInt>)spFilter.getAdapter()).notifyDataSetChanged();
	
	        				onUpdateData();
	        			} else
	        				spFilter.setSelection(i);
        				
        				// Stops at the first fulltext item.
        				break;
        			}
        		}
        	}
        }
    }
    
    /**
     * Vyvola obrazovku pro vyhledavani
     */
    @Override
    public boolean onSearchRequested() {
    	boolean result = true;

    	//Vyhledavani samo o sobe je povoleno jen v pritomnosti hledaciho sloupce
        ColumnMapping col = list.getSearchColumn();
    	// Search needs a list column marked for search with a database name; otherwise an info
    	// error is shown and false is returned.
    	if (col == null || TextUtils.isEmpty(col.dbName)) {
    		GM.ShowError(this, R.string.msgSearchInfo);
    		result = false;
    	} else {
	    	Bundle appDataBundle = null;
	
	    	// The last search text is prefilled and selected, with no app data, as a local rather
	    	// than global search.
	    	startSearch(filterFullText, true, appDataBundle, false);
    	}
    	return result;
    }

    /** Setup header */
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater infl = getMenuInflater();
        infl.inflate(R.menu.listoption, menu);

        return true;
    }
	
	/** Nastavi polozku menu pro vyhledavani */
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result = true;
		
		// When the inflated menu has no search item, the default preparation decides the result.
		MenuItem mi = menu.findItem(R.id.mnuSearch);
		if (mi != null) {
			//zakaz jestlize neni nastaven sloupec pro vyhledavani
	        ColumnMapping col = list.getSearchColumn();
	    	// The item is disabled without a search column; with one, its title names the column,
	    	// e.g. "<labelSearch> '<column label>'".
	    	mi.setEnabled(!(col == null || TextUtils.isEmpty(col.dbName)));
	    	
	    	//zobraz nazev vyhledavaciho sloupce
	    	if (col == null || TextUtils.isEmpty(col.dbName)) 
	        	mi.setTitle(String.format("%s...", getString(R.string.labelSearch))); 
	    	else
	        	mi.setTitle(String.format("%s '%s'", getString(R.string.labelSearch), getString(col.displayNameId)));
		} else
			result = super.onPrepareOptionsMenu(menu);
		
		return result;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Both handled items return true; anything else goes to the parent.
			case R.id.mnuSetupHdr: list.setupHeader(); break;
			case R.id.mnuSearch:   onSearchRequested(); break;
			default: return super.onOptionsItemSelected(item);
		}

		return true;
   }

	/** Vrati vybrany sklad zbozi */
	protected final int getSelStockId() {
		// Stays INVALID_ID when there is no stock spinner or nothing is selected.
		int stockId = DBase.INVALID_ID;
		SpinnerInt selItem;
		
		if (spStock != null) { 
    		selItem = (SpinnerInt)spStock.getSelectedItem();
    		if (selItem != null) stockId = selItem.value;
		}

		return stockId;
	}

	/** Vrati ID vybraneho filtru */
	protected final int getSelFilterId() {
		// "No spinner" or "nothing selected" reads as the "all" filter.
		int filterID = FILTER_ALL;
		SpinnerInt selItem;
		
		if (spFilter != null) { 
    		selItem = (SpinnerInt)spFilter.getSelectedItem();
    		if (selItem != null) filterID = selItem.value;
		}

		return filterID;
	}

	/** Zavola specializovane editacni okno */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    	// The row id is used as the product id; a tap is not a barcode read, so it passes false
    	// and a weight of 1.0.
    	lastProdId = (int)id;
    	onEdit((int)id, false, 1.0);
	}

	/** Zobrazi informace o artiklu */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
		// Returning true consumes the long press so that the item click does not also fire.
		onDetail((int)id);
		return true;
	}

	/** Aktualizuje udaje v hlavnim Listu */
	@Override
	public void onUpdateData() {
    	// No query runs until columns are registered, which keeps getSql from being called before
    	// the subclass has set up the list.
    	if (list != null && list.availColumns.size() != 0) {
	        try {
				//zavri predchozi data
				Cursor set = list.getCursor();
				if (set != null) {
				    stopManagingCursor(set);
				    if (!set.isClosed()) set.close();
				}
				
				//Nacti aktualni sestavu
		        set = DBase.db.rawQuery(getSql(null), null);
		        startManagingCursor(set);
		        list.setCursor(set);
	        } catch (Exception ex) {
	            GM.ShowError(this, ex, R.string.errDbRead);
	        }
    	}
	}

	/** Ptej se pred opustenim okna */
	@Override
	protected void onCancel() {
		//Show confirmation box when exiting with a change
		if (!bReadOnly && bModified)
			GM.ShowQuestion(this, R.string.msgCancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The inherited cancel runs only from the confirmation callback; otherwise the
					// screen stays open.
					ActProdSel.super.onCancel();
				}}, null);
		else
			super.onCancel();
	}

	/** Vypise informace o artiklu */
	protected void onDetail(int prodId) {
		// Edit actions are disabled before the dialog opens, so repeated long taps cannot open it
		// again while this guard blocks them.
		if (!isEDITEnabled()) return;
		enableEDIT(false);

		//Otevri dialog
		try {
			Product prod = new Product(prodId);
	        // An id that maps to no valid product produces a fixed error text instead of the
	        // dialog.
	        if (!prod.isValid()) {
	        	GM.ShowError(ActProdSel.this, "Internal ERROR: detail required for unknown product!");
	        } else {
	    		(new DlgProdDetail(this, prod)).show();
	        }
		} catch (Exception ex) {
            GM.ShowError(this, ex, R.string.errDbRead);
		}
	}

	/** Render radky seznamu */
    public void redrawItem(View v, int cursorPosition) {
		// Rebinds one row view from the list's cursor, so a caller can refresh a single row
		// without requerying; the shared cursor is left positioned at cursorPosition.
		HeaderListCursorAdapter a = (HeaderListCursorAdapter)list.getListView().getAdapter();
		Cursor c = list.getCursor();

		c.moveToPosition(cursorPosition);
		a.bindView(v, this, c);
    }

	//==========================================================================
	// Interface onBarCode()
	
	/** Najdi zbozi podle EAN kodu */
	@Override
	public void onBarCode(String bc) {
        Cursor set = null;
        try {
	        //Rozbij kod
	    	CoApp.ean.update(bc);

	        set = DBase.db.rawQuery(getSql(CoApp.ean.eanCode), null);

	        // Only the first matching row is used; no match shows an error with the code and skips
	        // onEdit.
	        if (!set.moveToFirst()) {
	        	GM.ShowError(this, String.format("%s\n(%s)", getString(R.string.errProdNotFound), CoApp.ean.eanCode));
	        	return;
	        } else {
	        	lastProdId = DBase.getInt(set, BaseColumns._ID);
	        }
        } catch (Exception ex) {
            GM.ShowError(this, ex, R.string.errDbRead);
            return;
        } finally {
        	try {if (set != null && !set.isClosed()) set.close();} catch (Exception ex) {}
        }

        //Zobraz data
        onEdit(lastProdId, true, CoApp.ean.eanWeight);
	}

	//==========================================================================
	// interface
	
    protected abstract String getSql(String eanCode);
	
    /**
     * Uziv. vybral zbozi. Tato procedura zobrazi specializovany dialog. Pridruzeno onItemClick handleru.
     * 
     * @param prodID Vybrane zbozi.
     * @param bclnForce Vyvolano ctenim caroveho kodu.
     * @param bcWeight Hmotnost z caroveho kodu.
     */
    protected abstract void onEdit(int prodID, boolean bclnForce, double bcWeight);
}
