/*
 * Edits a stock transfer or stock load document: products are picked per source stock from a list,
 * quantities are entered in a numpad dialog, and the document is saved together with Store
 * updates. onCreate either loads an existing document through init or takes the type and target
 * stock from the intent, then copies the lines into the TmpTrn table so that getSql can join them
 * into the list query. onGetValue shows quantities from memory, and the numpad's OK listener in
 * onEdit updates mapStocks, TmpTrn and the status counters. onOK asks for confirmation and
 * onSaveAndFinish writes header, lines and Store rows in one transaction. mapStocks (source stock
 * id to a StockDocStock holding lines by product id), hdrData and maxPoradi are shared by all of
 * these.
 */
package cz.zenrario.mobiles3;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

public class ActStockDoc extends ActProdSel implements OnHeaderListGetValueListener
{
	private int maxPoradi = 0;
	/**
	 * Header of the edited document; its id, type, targetStockId and the uploaded/checked flags
	 * drive loading, filtering, read-only mode and saving.
	 */
	private StockDocHdr hdrData = new StockDocHdr();
	private TextView tvLineCnt = null;
	private TextView tvMJCnt = null;
	/**
	 * Created on the first edit and reused afterwards; onEdit resets its prod object instead of
	 * replacing it.
	 */
	private DlgNumpad numPad = null;
	
	/**
	 * The dialog is rebuilt for the new configuration. Only its product object is carried over;
	 * onEdit sets the other fields again before each show. A dialog on screen is kept.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (numPad != null && !numPad.isShowing())
		{
			DlgNumpad prevDlg = numPad;
			numPad = new DlgNumpad(this, hdrData.type, null);
			numPad.prod = prevDlg.prod;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        
		// Without an open database nothing can be loaded, so the activity finishes at once.
		if (!DBase.isOpen())
		{
			GM.ShowErrorAndFinish(this, R.string.appFinished);
			return;
		}
        
		// An ID extra loads an existing document, and init then supplies type, target stock and
		// bReadOnly; init finishes the activity itself on failure. A new document needs both the
		// TYPE and StockID extras instead.
		if (getIntent().hasExtra(Extras.ID))
		{
			if (!init(getIntent().getIntExtra(Extras.ID, hdrData.id)))
				return;
		}
		else
		{
			if (!getIntent().hasExtra(Extras.TYPE))
			{
				GM.ShowErrorAndFinish(this, "Internal ERROR: transaction document type not specified!");
				return;
			}
			hdrData.type = getIntent().getIntExtra(Extras.TYPE, hdrData.type);
			if (!getIntent().hasExtra(Extras.StockID))
			{
				GM.ShowErrorAndFinish(this, "Internal ERROR: target stock not specified!");
				return;
			}
			hdrData.targetStockId = getIntent().getIntExtra(Extras.StockID, hdrData.targetStockId);
		}
		
		try
		{
			// While CoApp.isOpenedAudit() returns true, no document is opened; a read error also
			// finishes the activity.
			if (CoApp.isOpenedAudit())
			{
				GM.ShowErrorAndFinish(this, R.string.msgIsOpenAudit);
				return;
			}
		} 
		catch (Exception ex)
		{
			GM.ShowErrorAndFinish(this, ex, R.string.errDbRead);
			return;
		}
		int titleId;

		// Only StockMove and StockLoad are handled; any other type finishes the activity before
		// the layout is set.
		switch (hdrData.type)
		{
		case DocType.StockMove:
			titleId = R.string.cmdStockMove;
			break;
			
		case DocType.StockLoad:
			titleId = R.string.cmdStockLoad;
			break;
			
		default:
			GM.ShowErrorAndFinish(this, "Internal ERROR: unknown transaction document required!");
			return;
		}
        
		// Source stocks exclude the target stock and stocks whose canUnLoad is 0; a target id of 3
		// gives "_id <> 3 AND canUnLoad <> 0".
		strStockFilter = String.format("_id <> %d AND canUnLoad <> 0", hdrData.targetStockId);
        
		// "All products" is offered only when store quantity is not checked; in that case the
		// initial filter falls back to FILTER_STORE.
		if (!CoApp.checkStoreQty())
        	mapFilters.put(FILTER_ALL, R.string.filterProdAll);
		mapFilters.put(FILTER_STORE, R.string.filterProdStore);
		mapFilters.put(FILTER_DOC, R.string.filterProdDoc);
		mapFilters.put(FILTER_LAST, R.string.filterProdLast);
		mapFilters.put(FILTER_FULLTEXT, R.string.labelFulltext);
        
		// Set initial filter
		if (mapStocks.size() > 0)
        	iniFilter = FILTER_DOC;
        else
        	iniFilter = CoApp.checkStoreQty() ? FILTER_STORE : FILTER_ALL;
        
		// Runs after init, so bReadOnly already reflects the loaded document.
		setContent(R.layout.stockdoc, titleId, !bReadOnly);
		
		if (hdrData.uploaded)
			setTitle(String.format("%s - %s", getString(titleId), getString(R.string.labelExported)));

		if (bReadOnly)
			setTitleColor(getResources().getColor(R.color.readonly));

        Cursor set = null;
		try
		{
        	// When the target stock row is missing or the read fails, its row is hidden instead of
        	// showing an empty name.
        	set = DBase.db.rawQuery("SELECT name FROM Stock WHERE _id=" + hdrData.targetStockId, null);
			if (set.moveToFirst())
        		((TextView)findViewById(R.id.tvToStock)).setText(DBase.getString(set, 0));
			else
	        	findViewById(R.id.rowToStock).setVisibility(View.GONE);
		}
		catch (Exception ex)
		{
        	findViewById(R.id.rowToStock).setVisibility(View.GONE);
        	GM.ShowError(this, ex, R.string.errDbRead);
		}
		finally
		{
			try { if (set != null && !set.isClosed()) set.close(); } catch (Exception ignore) {}
		}
		
		tvLineCnt = (TextView)findViewById(R.id.tvLineCnt);
		tvMJCnt = (TextView)findViewById(R.id.tvMJcnt);

		// TmpTrn mirrors the document lines so getSql can join them. It is emptied first and only
		// lines with qty > 0 are inserted, all in one transaction; the finally block ends the
		// transaction even after the failing path finishes the activity.
		try
		{
			// Fill temp table with the document lines
			ContentValues cv = new ContentValues();
			DBase.db.beginTransaction();
			DBase.db.execSQL("DELETE FROM TmpTrn");
			for (Integer stockId : mapStocks.keySet())
			{
				StockDocStock stock = (StockDocStock)mapStocks.get(stockId);
				for (Integer prodId : stock.mapProd.keySet())
				{
					StockDocLine ln = stock.mapProd.get(prodId);
					if (ln.qty > 0)
					{
						cv.put("stockID", stockId);
						cv.put("prodID", prodId);
						cv.put("poradi", ln.poradi);
						DBase.db.insertOrThrow("TmpTrn", null, cv);
					}
				}
			}
			DBase.db.setTransactionSuccessful();
		}
		catch (Exception ex)
		{
			GM.ShowErrorAndFinish(this, ex, R.string.errDbSave);
			return;
		}
		finally
		{
			DBase.db.endTransaction();
		}
		
		ColumnMapping cmName = new ColumnMapping("name", ColumnMapping.TYPE_TEXT, R.string.labelName);
		ColumnMapping cmCatalog = new ColumnMapping("catalog", ColumnMapping.TYPE_TEXT, R.string.labelCatalog);
		ColumnMapping cmStockFromQty = new ColumnMapping("qtyFrom", ColumnMapping.TYPE_REAL, R.string.labelStockFromQty);
		ColumnMapping cmStockToQty = new ColumnMapping("qtyTo", ColumnMapping.TYPE_REAL, R.string.labelStockToQty);
		// The empty dbName keeps this column out of the SQL in getSql; its text comes from
		// onGetValue using the in-memory line quantity.
		ColumnMapping cmQty = new ColumnMapping("", ColumnMapping.TYPE_REAL, R.string.labelQty);
        
		list.availColumns.add(cmName);
        list.availColumns.add(new ColumnMapping("short", ColumnMapping.TYPE_TEXT, R.string.labelShort));
        list.availColumns.add(cmCatalog);
        list.availColumns.add(new ColumnMapping("code", ColumnMapping.TYPE_TEXT, R.string.labelCode));
        list.availColumns.add(new ColumnMapping("barCode", ColumnMapping.TYPE_TEXT, R.string.labelBarCode));
        list.availColumns.add(cmQty);
        list.availColumns.add(cmStockFromQty);
        list.availColumns.add(new ColumnMapping("MJ", ColumnMapping.TYPE_TEXT, R.string.labelMJ));
        list.availColumns.add(new ColumnMapping("priceBuy", ColumnMapping.TYPE_REAL, R.string.labelUnitPrice));
        list.availColumns.add(new ColumnMapping("weight", ColumnMapping.TYPE_REAL, R.string.labelWeight));
        list.availColumns.add(new ColumnMapping("poradi", ColumnMapping.TYPE_INT, R.string.labelPoradi));
        
        // Default layout: the name column carries catalog and target-store quantity beneath it,
        // the quantity column carries the source-store quantity beneath it.
        list.defaultColumns.add(new Column(cmName, -2, Gravity.LEFT, 20, 0, Color.rgb(255, 255, 192),
				new Row[] { 
					new Row(
						new Column(cmCatalog, -2, Gravity.LEFT, 12, 0),
						new Column(cmStockToQty, 105, Gravity.RIGHT, 12, 0)
					) 
				}));
        list.defaultColumns.add(new Column(cmQty, 95, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 22, 0, 
			new Row[] { 
				new Row(
					new Column(cmStockFromQty, 95, Gravity.RIGHT, 12, 0)
				) 
			}));
        
        // Called only after all available and default columns are added.
        list.init();
        
		// Fills the line count and total quantity for the loaded lines.
		updateStatus();
	}

	private boolean init(int hdrId)
	{
        Cursor set = null;
        
		// Both are cleared so a load never mixes with lines held earlier.
		hdrData.reset();
		mapStocks.clear();
        
        try
        {
        	hdrData.load(hdrId);
        	
        	// Rows are grouped by stockID into StockDocStock objects, each keyed by product id; a
        	// second row for the same product in the same stock replaces the first in the map.
        	String s = String.format("SELECT * FROM StockMoveLine WHERE moveID = %d", hdrId);
            set = DBase.db.rawQuery(s, null);
            // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
            // skipped and the document has no lines.
            set.moveToFirst();
            
            while (!set.isAfterLast())
            {
            	int prodId = DBase.getInt(set, "prodID");
            	int stockId = DBase.getInt(set, "stockID");

            	StockDocStock stock;
            	if (mapStocks.containsKey(stockId))
            		stock = (StockDocStock)mapStocks.get(stockId);
            	else
            	{
            		stock = new StockDocStock();
            		stock.stockId = stockId;
            		mapStocks.put(stockId, stock);
            	}
            	
            	StockDocLine line = new StockDocLine();
        		stock.mapProd.put(prodId, line);
           		line.load(set);
           		
           		// Tracks the highest poradi so new lines continue the sequence.
           		maxPoradi = Math.max(maxPoradi, line.poradi);
           		set.moveToNext();
            }
            
    		// A StockLoad document becomes read-only once it is checked. Any uploaded document is
    		// read-only too.
    		bReadOnly = CoApp.bNoEditDoc || hdrData.uploaded || (hdrData.type == DocType.StockLoad && hdrData.checked);
    		
            return true;
        }
        catch (Exception ex)
        {
        	GM.ShowErrorAndFinish(this, ex, R.string.errDocLoad);
        }
        finally
        {
            try { if (set != null && !set.isClosed()) set.close(); } catch (Exception ignore) {}
        }
        
        // Reached only after the activity has been told to finish; onCreate returns on false.
        return false;
	}

	/**
	 * Counts lines with non-zero qty across every source stock and sums their qty; lines of 2, 0
	 * and 3.5 give a count of 2 and a total of 5.5. Negative quantities are counted too.
	 */
	private void updateStatus()
	{
		int lineCnt = 0;
		double totQty = 0.0;
		
		for (Object stock : mapStocks.values())
			for (StockDocLine line : ((StockDocStock)stock).mapProd.values())
				if (line.qty != 0)
				{
					lineCnt++;
					totQty += line.qty;
				}
		
		this.tvLineCnt.setText(String.format("%d", lineCnt));
		this.tvMJCnt.setText(CoApp.formatDocQty(totQty));
	}
	
	@Override
	public void onBarCode(String bc)
	{
		// While the numpad is shown and editing serials, a scanned code goes to the dialog as
		// serial input and the scanner is switched back on unless dlgNOEDITSCANShowing is set;
		// otherwise the base class handles the code.
		if (numPad != null && numPad.editSerials && numPad.isShowing())
		{
			numPad.onBarCode(bc);
    		if (!dlgNOEDITSCANShowing)
    			enableSCANNER(true);
		}
		else
			super.onBarCode(bc);
	}
	
	/**
	 * A param of "CNT" in any case builds a count query, any other non-empty param is treated as a
	 * scanned barcode, and an empty or null param builds the normal list query.
	 */
	@Override
	protected String getSql(String param)
    {
		boolean getCount = !TextUtils.isEmpty(param) && param.equalsIgnoreCase("CNT");
		boolean forScanner = !getCount && !TextUtils.isEmpty(param);

		// Scanner search ignores the selected filter
		int filterId = forScanner ? FILTER_ALL : getSelFilterId();
		int stockId = getSelStockId();

		StringBuilder sb = new StringBuilder();
    	StringBuilder sbWhere = new StringBuilder();
    	// Set when the poradi column is shown; the non-document branch then joins TmpTrn, because
    	// only that column needs it.
    	boolean poradiShown = false;

		if (getCount)
	    	sb.append("SELECT COUNT(P._id)");
		else
		{
	    	// Processed columns
	    	sb.append("SELECT P._id AS _id");	// Primary key has to be first column
	    	
	    	// Scanner queries need only _id. For the list, each shown column with a dbName gets a
	    	// table prefix: unit price from StoreFrom, source and target quantities aliased to
	    	// their dbName, poradi from TmpTrn, the rest from P. Shown name and qtyFrom give
	    	// "SELECT P._id AS _id,P.name,StoreFrom.qty AS qtyFrom".
	    	if (!forScanner)
	    	{
	    		ArrayList<ColumnMapping> arrUsedCol = new ArrayList<ColumnMapping>();
	    		list.shownColumns.toArray(arrUsedCol);
		    	
	    		for (ColumnMapping col : arrUsedCol)
	        		if (!TextUtils.isEmpty(col.dbName))
	        		{
		        			sb.append(',');
		        			
		        			switch (col.displayNameId)
		        			{
		        			case R.string.labelUnitPrice:
		    		    		sb.append("StoreFrom.");
		        				break;
		        				
		        			case R.string.labelStockFromQty:
			    				sb.append("StoreFrom.qty AS ");
			        			break;
			        			
		        			case R.string.labelStockToQty:
		        				sb.append("StoreTo.qty AS ");
		        				break;
		        				
		        			case R.string.labelPoradi:
		        				sb.append("TmpTrn.");
		        				poradiShown = true;
		        				break;
		        				
		        			default:
		        				sb.append("P.");
		        				break;
		        			}
		        			
		        			sb.append(col.dbName);
	        		}
	    	}
		}
		
    	// The document's products for the selected stock are an inner join. No WHERE filter from
    	// the other branch applies here, and scanner queries never reach this branch because they
    	// force FILTER_ALL.
    	if (filterId == FILTER_DOC)	// Doc assortment
    	{
    		// The TmpTrn inner join limits the rows to the document's products for the selected
    		// source stock. The Store join keeps only those that have a store row there.
    		sb.append(String.format(" FROM TmpTrn INNER JOIN Product AS P ON (TmpTrn.stockID = %d AND TmpTrn.prodID = P._id) INNER JOIN Store AS StoreFrom ON (StoreFrom.stockID = %d AND P._id = StoreFrom.prodID)", 
    				stockId, stockId));
    	}
    	else
    	{
    		// The inner join to Store lists only products that have a Store row in the selected
    		// source stock.
    		sb.append(String.format(" FROM Product AS P INNER JOIN Store AS StoreFrom ON (StoreFrom.stockID = %d AND P._id = StoreFrom.prodID)", stockId));
    		if (poradiShown)
    			sb.append(String.format(" LEFT OUTER JOIN TmpTrn ON (TmpTrn.stockID = %d AND TmpTrn.prodID = P._id)", stockId));
    		
    		switch (filterId)
    		{
    		case FILTER_FULLTEXT: // Fulltext
    			if (!TextUtils.isEmpty(filterFullText))
    				{
    					ColumnMapping col = list.getSearchColumn();
    					if (col != null && !TextUtils.isEmpty(col.dbName))
    					{
    						if (sbWhere.length() > 0)
    							sbWhere.append(" AND");
    						// Single quotes are doubled before the text goes into the LIKE
    						// pattern, so O'Neil becomes '%O''Neil%'.
    						sbWhere.append(String.format(" %s LIKE '%%%s%%'", col.dbName, filterFullText.replace("'", "''")));
    					}
    				}
    			break;
    			
    		case FILTER_LAST: // Last product
    			if (sbWhere.length() > 0)
					sbWhere.append(" AND");
  				// Restricts the list to lastProdId, the product edited last.
  				sbWhere.append(String.format(" P._id = %d", lastProdId));
  				break;

    		default:
    	        // A non-negative filter id not handled above is matched against
    	        // StoreFrom.prodGrpID; a negative one adds no condition.
    	        if (filterId >= 0)
    	        {
					if (sbWhere.length() > 0)
						sbWhere.append(" AND");
	    		    sbWhere.append(String.format(" StoreFrom.prodGrpID = %d", filterId));
    	        }
    	        break;
    		}
    		
    		// When store quantity is checked, this restriction applies under every filter, not
    		// just FILTER_STORE.
    		if (filterId == FILTER_STORE || CoApp.checkStoreQty())
			{
				if (sbWhere.length() > 0)
					sbWhere.append(" AND");
				sbWhere.append(" (P.IsService <> 0 OR StoreFrom.qty > 0)");	// Show services always!
			}
    		
    		if (forScanner) // Scanner
				{
					if (sbWhere.length() > 0)
						sbWhere.append(" AND");
					// The barcode is matched as a LIKE pattern without added wildcards, with
					// single quotes doubled.
					sbWhere.append(String.format(" P.barCode LIKE '%s'", param.replace("'", "''")));
				}
    	}
    	
		// Appended after either branch, so products without a Store row in the target stock still
		// appear, with a null target quantity.
		sb.append(String.format(" LEFT OUTER JOIN Store AS StoreTo ON (StoreTo.stockID = %d AND P._id = StoreTo.prodID)", hdrData.targetStockId));

		// Prepare WHERE
    	if (sbWhere.length() > 0)
    	{
    		sb.append(" WHERE ");
    		sb.append(sbWhere.toString());
    	}

    	// Sort
    	if (!forScanner && !getCount)
    	{
		    String strSort = list.getSqlSort();
		    if (strSort != null && strSort.length() > 0)
		    {
		    	sb.append(" ORDER BY ");
		    	sb.append(strSort);
		    }
    	}
    	
    	return sb.toString();
    }

	/**
	 * Only the quantity column is handled: the cursor's _id is looked up among the selected
	 * stock's lines, and a missing line or zero quantity shows "-". Other columns return an empty
	 * string.
	 */
	@Override
	public String onGetValue(TextView view, Object data, ColumnMapping column)
	{
		String value = "";
		try
		{
			Cursor c = (Cursor)data;
			StockDocLine line = null;
			
			StockDocStock stock = (StockDocStock)mapStocks.get(getSelStockId());
			if (stock != null)
			{
    			int prodId = c.getInt(c.getColumnIndex("_id")); 
    			line = stock.mapProd.get(prodId);
			}
			
			switch(column.displayNameId)
			{
			case R.string.labelQty:
				if (line == null || line.qty == 0)
					value = "-";
				else
					value = CoApp.formatDocQty(line.qty);
				break;
			}
		}
		catch (Exception ex)
		{
			GM.ShowError(this, ex, R.string.errDataRead);
		}
		return value;
	}

	@Override
	protected void onEdit(final int prodId, final boolean fromScanner, double initQty)
	{
		// Read-only documents open no dialog; editing is switched back on so the list stays
		// usable.
		if (bReadOnly)
		{
			enableEDIT(true);
			return;
		}
        
    	// Editing is disabled while the dialog is prepared, which blocks re-entry; the early
    	// return below and the finally block switch it back on.
    	if (!isEDITEnabled())
    		return;
        
    	if (numPad != null && numPad.isShowing())
    		return;
    	
    	enableEDIT(false);
        
		// Captured as final so the OK listener applies to the stock selected when the dialog
		// opened, even if the selection changes later.
		final int stockId = getSelStockId();
		if (stockId == DBase.INVALID_ID)
		{
			enableEDIT(true);
			return;
		}

		StockDocStock stock = (StockDocStock)mapStocks.get(stockId);
        
		if (numPad == null)
		{
			numPad = new DlgNumpad(this, hdrData.type, null);
			numPad.prod = new Product();
		}
		else
			numPad.prod.reset();
        
		numPad.bReadOnly = bReadOnly;
		numPad.okListener = bReadOnly ? null : new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				DlgNumpad dlg = (DlgNumpad)dialog;

				StockDocLine line = null;
				boolean isNewLine = false;
				
				// The map is read again because a stock entry may have been created since the
				// dialog opened. A zero quantity for a stock or line that does not exist yet
				// creates nothing.
				StockDocStock stock = (StockDocStock)mapStocks.get(stockId);
				if (stock == null)
				{
					if (dlg.qty == 0)
						return;

					stock = new StockDocStock();
					stock.stockId = stockId;
					mapStocks.put(stockId, stock);
				}
				else
					line = stock.mapProd.get(dlg.prod.id);
				
				if (line == null)
				{
					if (dlg.qty == 0)
						return;
					
					// Add product to document
					isNewLine = true;
					line = new StockDocLine();
					stock.mapProd.put(dlg.prod.id, line);
				}
				
				double prevQty = line.qty;
				String prevSerials = line.serials;
            	
            	// Serial editing and manual entry replace the quantity, while a scan adds to it; a
            	// line at 2 scanned with a dialog quantity of 1 becomes 3.
            	if (dlg.editSerials) // Serial numbers edited in the dialog
            	{
            		line.serials = dlg.serials;
            		line.qty = dlg.qty;
            	}
            	else if (fromScanner)
            		line.qty += dlg.qty;
            	else
	            	line.qty = dlg.qty;
            	
				// Required quantity available?
            	if (CoApp.checkStoreQty() && !dlg.editSerials && !dlg.prod.isService)
            	{
            		Cursor set = null;
            		try
            		{
            			// Check from qty
            			double storeFromQty = 0.0;
            			set = DBase.db.rawQuery(String.format("SELECT qty FROM Store WHERE (stockID=%d) AND (prodID=%d)", stockId, dlg.prod.id), null);
            			if (set.moveToFirst())
            				storeFromQty = DBase.getDouble(set, 0);
            			set.close();
            			
            			// Check to qty
            			double storeToQty = 0.0;
            			set = DBase.db.rawQuery(String.format("SELECT qty FROM Store WHERE (stockID=%d) AND (prodID=%d)", hdrData.targetStockId, dlg.prod.id), null);
            			if (set.moveToFirst())
            				storeToQty = DBase.getDouble(set, 0);
            			set.close();

            			// Apply limits
            			if (line.qty > line.prevQty + storeFromQty)
            			{
                			line.qty = line.prevQty + storeFromQty;
            				String s = String.format("%s %s", getResources().getString(R.string.msgMaxQty), GM.formatQty(line.qty));
            				GM.ShowInfo(ActStockDoc.this, s);
            			}
            			if (line.qty < line.prevQty - storeToQty)
            			{
                			line.qty = line.prevQty - storeToQty;
            				String s = String.format("%s %s", getResources().getString(R.string.msgMinQty), GM.formatQty(line.qty));
            				GM.ShowInfo(ActStockDoc.this, s);
            			}
            		}
            		catch (Exception ex)
            		{
            			GM.ShowError(ActStockDoc.this, ex, R.string.errDbRead);
            		}
            		finally
            		{
            			try { if (set != null && !set.isClosed()) set.close(); } catch (Exception ignore) {}
            		}
            	}

            	// Modified?
            	if (line.qty != prevQty || (dlg.editSerials && !TextUtils.equals(line.serials, prevSerials)))
				{
					bModified = true;
					// poradi is assigned once, on a line's first change, and kept afterwards.
					if (line.poradi <= 0)
					{
						maxPoradi++;
						line.poradi = maxPoradi;
					}
					
					updateStatus();
					
					int filterId = getSelFilterId();
					try
					{
						// Remove empty line
						if (line.qty == 0 && line.prevQty == 0)
						{
							stock.mapProd.remove(dlg.prod.id);
							DBase.db.execSQL(String.format("DELETE FROM TmpTrn WHERE stockId=%d AND prodId=%d", stockId, dlg.prod.id));
						}
						else
						{
							// Only new lines go into TmpTrn; lines already in the map keep their
							// existing row.
							if (isNewLine)
							{
								ContentValues cv = new ContentValues();
								cv.put("stockId", stockId);
								cv.put("prodId", dlg.prod.id);
								cv.put("poradi", line.poradi);
								DBase.db.insertOrThrow("TmpTrn", null, cv);
							}
						}
					
						// After a scan under any filter other than the document or last-product
						// filter, the spinner is switched to the last-product filter and the
						// method returns right after selecting it.
						if (fromScanner && filterId != FILTER_DOC && filterId != FILTER_LAST)
						{
							// Select the "last product" filter
							for (int i = 0; i < spFilter.getCount(); i++)
								if (((SpinnerInt)spFilter.getItemAtPosition(i)).value == FILTER_LAST)
								{
									spFilter.setSelection(i);
									return;
								}
						}
						else if (filterId == FILTER_LAST) // Last product
							onUpdateData();
						else if (filterId != FILTER_DOC && !list.shownColumns.contains(R.string.labelPoradi) || (!isNewLine && line.qty != 0))
							list.getListView().invalidateViews();
						else
							list.getCursor().requery();
					}
					catch (Exception ex)
					{
						GM.ShowError(ActStockDoc.this, ex, R.string.errDbSave);
					}
				}
			}
		};
        
		Cursor set = null;
		try
		{
			// Both joins are restricted to prodId. When no row comes back, the product has no
			// Store row in the source stock and an error is shown instead of the dialog.
			String s = String.format("SELECT Product.*, StoreFrom.qty AS fromQty, StoreFrom.serials AS fromSerials, StoreTo.serials AS toSerials " +
					"FROM Product INNER JOIN Store AS StoreFrom ON (StoreFrom.stockID = %d AND Product._id = StoreFrom.prodID AND Product._id = %d)" +
					" LEFT OUTER JOIN Store AS StoreTo ON (StoreTo.stockID = %d AND Product._id = StoreTo.prodID AND Product._id = %d)", 
					stockId, prodId, hdrData.targetStockId, prodId);
			set = DBase.db.rawQuery(s, null);
			if (!set.moveToFirst())
			{
				GM.ShowError(this, String.format("%s\n(%d)", getString(R.string.errProdNotFound), prodId));
				return;
			}
				
			numPad.prod.load(set);
			
			// A non-service product with a negative source quantity cannot be edited while store
			// quantities are checked.
			if (!numPad.prod.isService && DBase.getDouble(set, "fromQty") < 0 && CoApp.checkStoreQty())
			{
				GM.ShowError(this, R.string.errStoreQtyNegative);
				return;
			}
			
			numPad.storeSerials = DBase.getString(set, "fromSerials");
    		numPad.storeToSerials = DBase.getString(set, "toSerials");

			// A manual edit of an existing line starts from its quantity; a scan or a new line
			// starts from initQty, or from 1 when initQty is 0.
			StockDocLine ln = (stock == null) ? null : stock.mapProd.get(prodId);
			if (ln != null && !fromScanner)
				numPad.qty = ln.qty;
			else
				numPad.qty = initQty == 0 ? 1.0 : initQty;
			numPad.serials = ln == null ? "" : ln.serials;
			// Serial editing follows the product's evSerial flag, which also routes scanned codes
			// to the dialog in onBarCode.
			numPad.editSerials = numPad.prod.evSerial;

			numPad.show();
		}
		catch (Exception ex)
		{
			GM.ShowError(this, ex, R.string.errDbRead);
		}
		finally
		{
			try { if (set != null && !set.isClosed()) set.close(); } catch (Exception ignore) {}
			// Unless dlgNOEDITSCANShowing is set, editing is switched back on when the dialog did
			// not open (error paths), and the scanner is enabled when it opened for serials.
			if (!dlgNOEDITSCANShowing)
			{
				if (numPad == null || !numPad.isShowing())
					enableEDIT(true);
				else if (numPad.editSerials)
					enableSCANNER(true);
			}
		}
	}
	
	@Override
	protected void onOK()
	{
		// Has to be saved?
		if (bReadOnly || !bModified || (!hdrData.isValid() && mapStocks.size() < 1))
		{
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		
		// With an invalid header, saving goes ahead only if at least one line has a non-zero
		// quantity.
		if (!hdrData.isValid())
		{
			boolean bFound = false;
	        for (Object stock : mapStocks.values())
				for (StockDocLine line : ((StockDocStock)stock).mapProd.values())
					if (line.qty != 0)
					{
						bFound = true;
						break;
					}
	        
	        if (!bFound)
	        {
				setResult(RESULT_CANCELED);
				finish();
				return;
	        }
		}
		        
        // The confirmation text depends on the document type; saving starts only from the dialog's
        // positive button.
        int msgId = R.string.msgConfirm;
        switch (hdrData.type)
        {
        case DocType.StockMove:
            msgId = R.string.msgConfirmStockMove;
            break;
            
        case DocType.StockLoad:
            msgId = R.string.msgConfirmStockLoad;
            break;
        }
        
	   	GM.ShowQuestion(this, msgId,
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						onSaveAndFinish();
					}
				}
				, null);
	}
	
	private void onSaveAndFinish()
	{
		// Kept so the catch block can restore the id if saving fails, which leaves a new document
		// on the new-document path for a later save.
		int prevHdrId = hdrData.id;
    	Cursor set = null;
		    	
    	try
    	{
    		// Header, lines and Store rows are written in one transaction; any exception leaves it
    		// unsuccessful and shows the error without finishing.
    		DBase.db.beginTransaction();
	    	
	    	hdrData.save(ActStockDoc.this);

    		// For a new document, any StockMoveLine rows already under the newly assigned id are
    		// deleted before the lines are written.
    		if (prevHdrId == DBase.INVALID_ID)
    			DBase.db.execSQL("DELETE From StockMoveLine WHERE moveID=" + hdrData.id);
	    	
			ContentValues cv = new ContentValues();
			
			// Store rows of a stock are updated only when its updateStore is non-zero; the target
			// stock is checked once, each source stock inside the loop.
			set = DBase.db.rawQuery(String.format("SELECT _id FROM Stock WHERE _id=%d AND updateStore <> 0", hdrData.targetStockId), null);
			boolean bUpdateToStore = set.moveToFirst();
			set.close();
			
			for (Integer stockId : mapStocks.keySet())
			{
				StockDocStock stock = (StockDocStock)mapStocks.get(stockId);
			
				set = DBase.db.rawQuery(String.format("SELECT _id FROM Stock WHERE _id=%d AND updateStore <> 0", stockId), null);
				boolean bUpdateFromStore = set.moveToFirst();
				set.close();
				
				for (Integer prodId : stock.mapProd.keySet())
				{
					StockDocLine line = stock.mapProd.get(prodId);
					// A new document has no earlier saved state, so prevQty and prevSerials are
					// zeroed before each line is saved.
					if (prevHdrId == DBase.INVALID_ID)
					{
						line.prevQty = 0.0;
						line.prevSerials = "";
					}
					
					String storeFromSerials = "";
					String storeToSerials = "";
    				
    				// A missing target Store row is created with qty 0 and isNew 1, taking prices
    				// and VAT from the source Store row, or zeros when that row is missing too.
    				if (bUpdateToStore)
    				{
						set = DBase.db.rawQuery(String.format("SELECT serials FROM Store WHERE prodID=%d AND stockID=%d", prodId, hdrData.targetStockId), null);
						if (set.moveToFirst())
	        				storeToSerials = DBase.getString(set, 0);
						else
						{
							set.close();
							
							// Insert new store record
							cv.put("stockID", hdrData.targetStockId);
							cv.put("prodID", prodId);
							cv.put("prodGrpID", 0);
							cv.put("qty", 0);
							cv.put("isNew", 1);
							
							// Prices from source store
							set = DBase.db.rawQuery(String.format("SELECT * FROM Store WHERE prodID=%d AND stockID=%d", prodId, stockId), null);
							if (set.moveToFirst())
							{
								cv.put("priceBuy", DBase.getDouble(set, "priceBuy"));
								cv.put("priceSell", DBase.getDouble(set, "priceSell"));
								cv.put("withVat", DBase.getBool(set, "withVat") ? 1 : 0);
								cv.put("vatRate", DBase.getDouble(set, "vatRate"));
							}
							else
							{
								cv.put("priceBuy", 0);
								cv.put("priceSell", 0);
								cv.put("withVat", 0);
								cv.put("vatRate", 0);
							}
			                 
	            			DBase.db.insertOrThrow("Store", null, cv);
						}
						set.close();
    				}

    				if (bUpdateFromStore)
    				{
						set = DBase.db.rawQuery(String.format("SELECT serials FROM Store WHERE prodID=%d AND stockID=%d", prodId, stockId), null);
						if (set.moveToFirst())
	        				storeFromSerials = DBase.getString(set, 0);
						set.close();
    				}
    				
					// Each line is saved with both update flags and the current serial strings of
					// the source and target Store rows.
					line.save(hdrData, stockId, prodId, bUpdateFromStore, storeFromSerials, bUpdateToStore, storeToSerials);
				}
			}
	        
            DBase.db.setTransactionSuccessful();
    	}
    	catch (Exception ex)
    	{
    		hdrData.id = prevHdrId;
			GM.ShowError(ActStockDoc.this, ex, R.string.errDocSave);
			return;
    	}
    	finally
    	{
    		try { if (set != null && !set.isClosed()) set.close(); } catch (Exception ignore) {}
            try { DBase.db.endTransaction(); } catch (Exception ignore) {}
    	}
    	
    	// The saved document id and type are put on the activity's intent before super.onOK()
    	// runs.
    	getIntent().putExtra(Extras.PrnID, hdrData.id);
        getIntent().putExtra(Extras.TYPE, hdrData.type);
    	
    	super.onOK();
	}	
}
