/*
 * Lets the user count products in one stock and record the counts as a stock audit, which can
 * later be finished into stock correction documents. Audit lines live in memory in mapProd, keyed
 * by product id, and are mirrored into the TmpTrn table so that the SQL built by getSql can filter
 * and sort by them. onEdit opens a numpad for one product, and its OK handler updates both mapProd
 * and TmpTrn and then refreshes the list. onOK confirms, then onFinishAsynch runs steps 1 to 3 in
 * order: ask whether to finish, save inside one transaction, then hand over to the base class.
 */
package cz.zenrario.mobiles3;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Product picker specialised for audits. It supplies the list SQL through getSql and the computed
 * quantity column through onGetValue.
 */
public class ActStockAudit extends ActProdSel implements OnHeaderListGetValueListener
{
	/**
	 * Highest line order number seen so far. Each line that gets its first change, and each stock
	 * row added on finish, takes the next value.
	 */
	private int maxPoradi = 0;
	private StockAuditHdr hdrData = new StockAuditHdr();  
	/**
	 * Audit lines by product id. Rows in TmpTrn must be kept in step with this map, or the list
	 * filters show stale data.
	 */
	private HashMap<Integer, StockAuditLine> mapProd = new HashMap<Integer, StockAuditLine>();
	private TextView tvLineCnt = null, tvMJCnt = null;
	/**
	 * Created lazily on the first edit and then reused, so its product object is reset rather than
	 * reallocated.
	 */
	private DlgNumpad numPad = null;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (numPad!=null && !numPad.isShowing())
		{
			DlgNumpad prevDlg = numPad;
			// Recreates the dialog for the new configuration, carrying over only the product. The
			// other fields are set again in onEdit before show(). A dialog on screen is kept.
			numPad = new DlgNumpad(this, DocType.StockAudit, null); 
			numPad.prod = prevDlg.prod;
		}
		
	}//onConfigurationChanged
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Without an open database nothing can load, so the activity only shows the error and
		// finishes.
		if (!DBase.isOpen())
			GM.ShowErrorAndFinish(this, R.string.appFinished);
		else
		{
			if (getIntent().hasExtra(Extras.ID))
			{
				// An ID extra reopens a stored audit; on a load failure init has already shown the
				// error and finished the activity.
				if (!init(getIntent().getIntExtra(Extras.ID, hdrData.id)))
					return;
			}
			else
			{
				Intent i = getIntent();
				
				// A new audit needs a stock, because every query joins Store on hdrData.stockID.
				if (!i.hasExtra(Extras.StockID))
				{
					GM.ShowErrorAndFinish(this, "Internal ERROR: stock not specified!");
					return;
				}
				
				hdrData.stockID = i.getIntExtra(Extras.StockID, hdrData.stockID);
				if (i.hasExtra(Extras.ProdOnly))
					hdrData.onlyDocProd = true;
				if (i.hasExtra(Extras.GrpOnly))
					hdrData.onlyProdGrpID = i.getStringExtra(Extras.GrpOnly);
			}
			
			//filter
			strStockFilter = String.format("_id = %d", hdrData.stockID);
			mapFilters.put(FILTER_STORE, R.string.filterProdStore);
			mapFilters.put(FILTER_DOC, R.string.filterProdDoc);
			mapFilters.put(FILTER_DIFF, R.string.filterProdDiff);
			mapFilters.put(FILTER_LAST, R.string.filterProdLast);
			mapFilters.put(FILTER_FULLTEXT, R.string.labelFulltext);

			// A loaded audit with lines opens on its own products, unless it is being checked and
			// is not finished. A new or empty audit opens on the whole store.
			iniFilter = mapProd.size() > 0 && (!hdrData.inCheck || hdrData.finished) ? FILTER_DOC : FILTER_STORE;
			
			allowedProdGrpID = hdrData.onlyProdGrpID;
			
			//header list
			int resID = R.string.cmdStockAudit;   
			setContent(R.layout.stockdoc, resID, !bReadOnly);
			
			//stock row
			findViewById(R.id.rowToStock).setVisibility(View.GONE); //hide to stock, not used
			((TextView)findViewById(R.id.tvStock)).setText(getString(R.string.labelStock));
			
			//colors
			if (hdrData.uploaded)
				setTitle(String.format("%s - %s", getString(resID), getString(R.string.labelExported)));
			else if (hdrData.finished)
				setTitle(String.format("%s - %s", getString(resID), getString(R.string.labelFinished)));
			else if (hdrData.inCheck)
				setTitle(String.format("%s - %s", getString(resID), getString(R.string.labelCheck)));
			
			// The finished colour is only used while the audit is not exported; exported and other
			// read-only audits get the read-only colour.
			if (hdrData.finished && !hdrData.uploaded)
				setTitleColor(getResources().getColor(R.color.finished));
			else if (bReadOnly)
				setTitleColor(getResources().getColor(R.color.readonly));

			tvLineCnt = (TextView)findViewById(R.id.tvLineCnt);
			tvMJCnt = (TextView)findViewById(R.id.tvMJcnt);
			
			//temp. trans. table
		    try
		    {
		    	ContentValues cv = new ContentValues();
		    	DBase.db.beginTransaction();
		    	// TmpTrn is rebuilt from scratch on each start, so rows from a previous audit
		    	// never leak into this one's filters.
		    	DBase.db.execSQL("DELETE FROM TmpTrn");
		    	
		    	StockAuditLine ln;
		    	for (int prodId: mapProd.keySet())
		    	{
		    		ln = mapProd.get(prodId);
					
					cv.put("prodID", prodId);
					cv.put("qty", ln.qty);
					cv.put("poradi", ln.poradi);
					
					DBase.db.insertOrThrow("TmpTrn", null, cv);
		    	}

				// All rows commit together; on an exception endTransaction rolls back and the
				// activity finishes.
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
		    
			//column mapping
			ColumnMapping cmName = new ColumnMapping("name", ColumnMapping.TYPE_TEXT, R.string.labelName);
			ColumnMapping cmCatalog = new ColumnMapping("catalog", ColumnMapping.TYPE_TEXT, R.string.labelCatalog);
			ColumnMapping cmStockQty = new ColumnMapping("storeQty", ColumnMapping.TYPE_REAL, R.string.labelStockQty); 
			// The empty column name makes getSql skip this column; its text comes from onGetValue,
			// which reads mapProd instead.
			ColumnMapping cmQty = new ColumnMapping("", ColumnMapping.TYPE_REAL, R.string.labelQty);
			
			list.availColumns.add(cmName);
			list.availColumns.add(new ColumnMapping("short", ColumnMapping.TYPE_TEXT, R.string.labelShort));
			list.availColumns.add(cmCatalog);
			list.availColumns.add(new ColumnMapping("code", ColumnMapping.TYPE_TEXT, R.string.labelCode));
			list.availColumns.add(new ColumnMapping("barCode", ColumnMapping.TYPE_TEXT, R.string.labelBarCode));
			list.availColumns.add(cmQty);
			list.availColumns.add(cmStockQty);
			list.availColumns.add(new ColumnMapping("MJ", ColumnMapping.TYPE_TEXT, R.string.labelMJ));
			list.availColumns.add(new ColumnMapping("priceBuy", ColumnMapping.TYPE_REAL, R.string.labelUnitPrice));
			list.availColumns.add(new ColumnMapping("weight", ColumnMapping.TYPE_REAL, R.string.labelWeight));
			// Read from TmpTrn rather than Product, so only products already in the audit show an
			// order number.
			list.availColumns.add(new ColumnMapping("poradi", ColumnMapping.TYPE_INT, R.string.labelPoradi));
			
			// Default layout: the name with the catalog number below it, and the audited quantity
			// with the stock quantity below it.
			list.defaultColumns.add(new Column(cmName, -2, Gravity.LEFT, 20, 0, Color.rgb(255, 255, 192), new Row[] { new Row(new Column(cmCatalog, -2, Gravity.LEFT, 12, 0)) }));
			list.defaultColumns.add(new Column(cmQty, 95, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 22, 0, new Row[] { new Row(new Column(cmStockQty, 95, Gravity.RIGHT, 12, 0)) }));
			
			list.init();

			// Needs the counter views found above, so it must run after setContent.
			updateStatus();
		}
	}//onCreate
	
	private boolean init(int hdrID)
	{
		Cursor set = null;
		
		// The header and lines are cleared first, so a failed load leaves no partial data behind.
		hdrData.reset();
		mapProd.clear();
		
		try
		{
			hdrData.load(hdrID);
			
			boolean prevInCheck = hdrData.inCheck; 
			// Finished or exported audits are read-only and can never be in check mode; otherwise
			// the CHECK extra switches check mode on.
			bReadOnly = hdrData.finished || hdrData.uploaded; 
			if (bReadOnly)
				hdrData.inCheck = false;
			else if (getIntent().hasExtra(Extras.CHECK))
				hdrData.inCheck = true;
			
			String s = String.format("SELECT * FROM StockAuditLine WHERE auditID = %d", hdrID);
			set = DBase.db.rawQuery(s, null);
			set.moveToFirst();
			StockAuditLine line;
			int prodId;
			while (!set.isAfterLast())  
			{
				prodId = DBase.getInt(set, "prodID");
				
				// The header is passed along so that each line can be built in the context of this
				// audit.
				line = new StockAuditLine(set, hdrData);
				
				//no zero qty in read-only, need as placeholder in editable
				if (!bReadOnly || line.qty != 0)
				{
					mapProd.put(prodId, line);
					// Tracks the largest stored order number, so that new lines continue after it.
					maxPoradi = Math.max(maxPoradi, line.poradi);
				}
				
				set.moveToNext();
			}
			
			// The notice appears only when this opening turned check mode on, not when the header
			// was already in check mode.
			if (!bReadOnly && hdrData.inCheck && !prevInCheck)
				GM.ShowInfo(this, R.string.msgAuditCheck);
		}
		catch (Exception ex)
		{
			GM.ShowErrorAndFinish(this, ex, R.string.errDocLoad);
			return false; 
		}
		finally
		{
			try 
			{
				if (set != null && !set.isClosed())
					set.close(); 
			}
			catch (Exception ex) { }
		}

		// Returns true only when the header and all lines loaded; the caller stops setting up on
		// false.
		return true;
	}//init
	
	private void updateStatus()
	{
		int lineCnt = 0;
		double totQty = 0;
  		for (StockAuditLine line : mapProd.values())
  		{
  			// Zero-quantity placeholder lines are left out of both totals. Example: quantities 3,
  			// 0 and 2.5 give 2 lines and a total of 5.5.
  			if (line.qty != 0)
  			{
  				++lineCnt;
  				totQty += line.qty;
  			}
  		}
  		
  		
  		tvLineCnt.setText(String.format("%d", lineCnt));
  		tvMJCnt.setText(CoApp.formatDocQty(totQty));
	}//updateStatus
	
	@Override
	public void onBarCode(String barCode)
	{
		//different handling when numpad is editing serial numbers
		if (numPad != null && numPad.editSerials && numPad.isShowing())
		{
			numPad.onBarCode(barCode);
			if (!dlgNOEDITSCANShowing)
				enableSCANNER(true);
		}
		else
			super.onBarCode(barCode);
	}
	
	@Override
	protected String getSql(String constraint)
	{
		// "CNT" asks for a row count. Any other non-empty constraint is a scanned barcode: filter
		// FILTER_ALL, only _id selected, no ORDER BY.
		boolean getCount = !TextUtils.isEmpty(constraint) && constraint.equalsIgnoreCase("CNT"); 
		boolean forScanner = !getCount && !TextUtils.isEmpty(constraint);
		// Example: getSql("CNT") yields SELECT COUNT(P._id) with the same FROM and WHERE and no
		// ORDER BY.
		int filterID = forScanner ? FILTER_ALL : getSelFilterId();
		
	    StringBuilder sb = new StringBuilder();
	    StringBuilder sbWhere = new StringBuilder();
	    boolean poradiShown = false;
	    
	    //columns
	    if (getCount)
	    	sb.append("SELECT COUNT(P._id)");
	    else  
	    {
	    	sb.append("SELECT P._id AS _id"); 
	    	
	    	if (!forScanner)
	    	{
	    		ArrayList<ColumnMapping> arrUsedCol = new ArrayList<ColumnMapping>();
	    		list.shownColumns.toArray(arrUsedCol);
	    	    for (ColumnMapping col : arrUsedCol)
	    	    {
	    	    	if (!TextUtils.isEmpty(col.dbName))
	    	    	{
	    	    		sb.append(',');
	    	    		
	    	    		// Each shown column is taken from the table that holds it: stock quantity
	    	    		// from Store aliased as storeQty, purchase price from Store, order number
	    	    		// from TmpTrn, and everything else from Product.
	    	    		switch (col.displayNameId)
	    	    		{
	    	    		case R.string.labelStockQty: sb.append("S.qty AS "); break;
	    	    		case R.string.labelUnitPrice: sb.append("S."); break;
	    	    		case R.string.labelPoradi: sb.append("TmpTrn."); poradiShown = true; break;
	    	    		default: sb.append("P."); break;
	    	    		}
	    	    		sb.append(col.dbName);
	    	    	}
	    	    }
	    	}
	    }

	    //FROM + JOIN
	    if (filterID == FILTER_DOC)  //filter doc prod
	    	sb.append(String.format(" FROM TmpTrn INNER JOIN Product AS P ON (TmpTrn.prodID = P._id) INNER JOIN Store AS S ON (S.prodID = TmpTrn.prodID AND S.stockID = %d)", hdrData.stockID));
	    else
	    {
	    	sb.append(String.format(" FROM Product AS P INNER JOIN Store AS S ON (S.prodID = P._id AND S.stockID = %d)", hdrData.stockID));
	    	// FILTER_DIFF adds its own LEFT OUTER JOIN on TmpTrn in the WHERE switch. Joining it
	    	// here as well would join the same table twice.
	    	if (poradiShown && filterID != FILTER_DIFF)  //filter difference needs TmpTrn.qty = NULL
	    		sb.append(" LEFT OUTER JOIN TmpTrn ON (TmpTrn.prodID = P._id)");
	    }
	    
	    //WHERE
	    if (filterID != FILTER_DOC)  //filter doc prod
	    {
		    if (sbWhere.length() > 0)
		    	sbWhere.append(" AND");
			// Only the other filters exclude services; the audit-products filter relies on TmpTrn
			// instead.
			sbWhere.append("P.isService = 0");  //no services in store
			
			//filter group && fulltext
			if (filterID >= 0)  //prod groups
			{
				if (sbWhere.length() > 0)
					sbWhere.append(" AND");
				sbWhere.append(String.format(" S.prodGrpID = %d", filterID));
			}
			else  //filter related
			{
				if (!TextUtils.isEmpty(hdrData.onlyProdGrpID))
				{
					if (sbWhere.length() > 0)
						sbWhere.append(" AND");
					sbWhere.append(String.format(" S.prodGrpID IN (%s)", hdrData.onlyProdGrpID));
				}
					
				switch (filterID)
				{
				case FILTER_FULLTEXT:  //fulltext
					if (!TextUtils.isEmpty(filterFullText))
					{
						ColumnMapping col = list.getSearchColumn();
						if (col != null && !TextUtils.isEmpty(col.dbName))
						{
							if (sbWhere.length() > 0)
								sbWhere.append(" AND");
							// The search text is matched anywhere in the search column, with
							// single quotes doubled to keep the SQL literal intact.
							sbWhere.append(String.format(" %s LIKE '%%%s%%'", col.dbName, filterFullText.replace("'", "''")));
						}
					}
					break;
					
				case FILTER_DIFF:  //difference
					sb.append(" LEFT OUTER JOIN TmpTrn ON (TmpTrn.prodID = P._id)");
					if (sbWhere.length() > 0)
						sbWhere.append(" AND");
					// Lists products with no audit line at all, or whose audited quantity differs
					// from the store quantity.
					sbWhere.append(" (TmpTrn.qty IS NULL OR TmpTrn.qty <> S.qty)");
			   		break;
			   		
				case FILTER_LAST:  //last
					if (sbWhere.length() > 0)
						sbWhere.append(" AND");
					sbWhere.append(String.format(" P._id = %d", lastProdId));
			   		break;
				}//switch
			}
		   
		    //barcode
		    if (forScanner)
		    {
		    	if (sbWhere.length() > 0)
		    		sbWhere.append(" AND");
	    		// No wildcards are added, so the barcode must match the whole stored value.
	    		sbWhere.append(String.format(" P.barCode LIKE '%s'", constraint.replace("'", "''")));
		    }
	    }
	    
	    if (sbWhere.length() > 0)
	    	sb.append(" WHERE ").append(sbWhere.toString());
	    
	    //ORDER BY
	    if (!forScanner && !getCount)
	    {
	    	String strSort = list.getSqlSort();
	    	if (strSort != null && strSort.length() > 0)
	    		sb.append(" ORDER BY ").append(strSort);
	    }
	    
	    return sb.toString();
	}//getSql
	
	public String onGetValue(TextView tv, Object data, ColumnMapping cm)
	{
		String strVal = ""; 
		
		try 
		{
			Cursor c = (Cursor)data;
			// Every query selects the product id as _id, so the audit line can be found for any
			// row.
			int prodID = c.getInt(c.getColumnIndex("_id"));
			StockAuditLine ln = mapProd.get(prodID);
			
			switch (cm.displayNameId)
			{
			case R.string.labelQty: 
				// Only the audited quantity is computed here. A missing line or a zero placeholder
				// shows "-", and other columns get an empty string.
				strVal =  ln == null || ln.qty == 0 ? "-" : CoApp.formatDocQty(ln.qty); 
				break;
			}//switch 
		} 
		catch (Exception ex) 
		{
			GM.ShowError(this, ex, R.string.errDataRead);
		}
		
		return strVal;
	}//onGetValue
	
	@Override
	protected void onEdit(final int prodID, boolean bFromScanner, double qty)
	{
		// Read-only audits open no numpad, but editing must be re-enabled, or the list would stay
		// locked.
		if (bReadOnly)
		{
			enableEDIT(true);
			return;
		}
		
		// Blocks re-entry while an earlier edit is still loading or the numpad is open; editing
		// stays disabled until the finally block decides.
		if (!isEDITEnabled() || numPad != null && numPad.isShowing())
			return;
		enableEDIT(false);
		
		if (numPad == null)
		{
			numPad = new DlgNumpad(ActStockAudit.this, DocType.StockAudit, null);
			numPad.prod = new Product();
		}
		else
			numPad.prod.reset();
		numPad.bReadOnly = bReadOnly; 
		numPad.okListener = null;
		
		Cursor set = null;
		
		try
		{
			// Loads the product together with its quantity in this stock; a product without a
			// Store row counts as not found.
			String stSQL = String.format("SELECT P.*, S.qty as storeQty FROM Product AS P INNER JOIN Store AS S ON (P._id = %d AND P._id = S.ProdID AND S.stockID = %d)", prodID, hdrData.stockID);
			set = DBase.db.rawQuery(stSQL, null);
			if (!set.moveToFirst())
			{
				GM.ShowError(this, String.format("%s\n(%d)", getString(R.string.errProdNotFound), prodID));
				return;
			}
			
			numPad.prod.load(set);
			// Captured as final so the OK handler can store it as the expected quantity of a new
			// line.
			final double storeQty = DBase.getDouble(set, "storeQty");

			set.close();

			if (!bReadOnly)
			{
				numPad.okListener = new DialogInterface.OnClickListener() 
				{
						public void onClick(DialogInterface _dialog, int whichButton)
						{
							DlgNumpad dlg = (DlgNumpad)_dialog;
							
							boolean isNewLine = false;
							StockAuditLine line = mapProd.get(dlg.prod.id);
							if (line == null)
							{
								// A zero entry for a product with no line creates nothing, so
								// empty lines are never added from the numpad.
								if (dlg.qty == 0)
									return;
								
								isNewLine = true;
								line = new StockAuditLine();
								// The store quantity at the time of the edit becomes the expected
								// quantity of the new line.
								line.expQty = storeQty;
								mapProd.put(dlg.prod.id, line);
							}
							
							double prevQty = line.qty;
							String prevSerials = line.serials; 
							if (dlg.editSerials)
							{
								line.serials = dlg.serials;
								line.qty = dlg.qty;
							}
							else if (bFromScanner)
								line.qty = line.qty + dlg.qty;
							else
								line.qty = dlg.qty;

							// Unchanged input returns before the list refresh and the TmpTrn
							// write, and does not mark the audit modified.
							if (line.qty != prevQty || dlg.editSerials && !TextUtils.equals(line.serials, prevSerials))
							{
								bModified = true;
								
								// The order number is given on the first real change only, so
								// later edits keep the line's place.
								if (line.poradi <= 0)
									line.poradi = ++maxPoradi;
							}
							else
								return; //no change
							
							updateStatus();
							
							int filterId = getSelFilterId();
							
							try
							{
								// A line zeroed before it was ever saved is dropped. Saved lines
								// stay at zero as placeholders, matching what init keeps for
								// editable audits.
								if (line.qty == 0 && line.id == DBase.INVALID_ID)
								{
									mapProd.remove(dlg.prod.id);
									// TmpTrn mirrors mapProd so the SQL filters (FILTER_DOC, FILTER_DIFF) and the
									// poradi column see each edit. A change made only in mapProd
									// would not show in those.
									DBase.db.execSQL(String.format("DELETE FROM TmpTrn WHERE prodId=%d", dlg.prod.id));
								}	
								else
								{
									ContentValues cv = new ContentValues();
									cv.put("prodId", dlg.prod.id);
									cv.put("qty", line.qty);
									cv.put("poradi", line.poradi);
									// Only a line created in this handler needs an insert; every
									// other line already has a TmpTrn row from onCreate or an
									// earlier edit.
									if (isNewLine)
										DBase.db.insertOrThrow("TmpTrn", null, cv);
									else
										DBase.db.update("TmpTrn", cv, "prodID=?", new String[] { Long.toString(dlg.prod.id) });
								}
								
								//invalidate row (better requery list to be sured)
								if (bFromScanner && filterId != FILTER_DOC && filterId != FILTER_LAST)
								{
									//move to last product
									for (int i = 0; i < spFilter.getCount(); i++)
									{
										if (((SpinnerInt)spFilter.getItemAtPosition(i)).value == FILTER_LAST)
										{
											spFilter.setSelection(i);
											break;
										}	
									}//for
								}
								else if (filterId == FILTER_LAST)
									onUpdateData();  //reload list (last view)
								else if (filterId != FILTER_DIFF && (filterId != FILTER_DOC && !list.shownColumns.contains(R.string.labelPoradi) || !isNewLine && line.qty != 0))
									list.getListView().invalidateViews(); //just redraw list
								else
									list.getCursor().requery(); //requery list
							}
							catch (Exception ex)
							{
								GM.ShowError(ActStockAudit.this, ex, R.string.errDbSave);
							} 
						}
					};
			}
				
			//show only numpad, not current values screen
			StockAuditLine ln = mapProd.get(prodID);
			// A manual edit starts from the current count. A scan starts from the given quantity,
			// or 1 when it is 0, which the handler then adds to the line.
			if (ln != null && !bFromScanner)
				numPad.qty = ln.qty;
			else
			{
				//qty parameter thanks to rebounced barcode (keys pressed even qty <> 1)
				numPad.qty = qty != 0 ? qty : 1;
			}
			numPad.serials = ln == null ? "" : ln.serials;
			// Products that track serial numbers open the numpad in serial mode, which routes
			// scans to it through onBarCode.
			numPad.editSerials = numPad.prod.evSerial;
			numPad.show();
		}
		catch (Exception ex)
		{
			GM.ShowError(this, ex, R.string.errDbRead);
		}
		finally
		{
			try 
			{ 
				if (set != null && !set.isClosed())
					set.close(); 
			}
			catch (Exception ex) { }

		    if (!dlgNOEDITSCANShowing)
		    {
				// With the numpad open, editing stays disabled; only the scanner is re-enabled,
				// and only when serial numbers are being collected. On any early return the numpad
				// is not showing, so editing is re-enabled.
				if (numPad != null && numPad.isShowing())
				{
					if (numPad.editSerials)
						enableSCANNER(true);
				}
				else
					enableEDIT(true);
		    }
		}
	}//onEdit
	
	@Override
	protected void onOK()
	{
		// Read-only audits, and new ones with no valid header and no lines, close without saving.
		if (bReadOnly || !hdrData.isValid() && mapProd.size() < 1)
		{
			setResult(RESULT_CANCELED);
			finish();
			
			return;
		}
		
		int msgId = hdrData.inCheck ? R.string.msgConfirmStockAuditCheck : R.string.msgConfirmStockAudit;   
        GM.ShowQuestion(this, msgId,
            new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface _dialog, int whichButton)
                {
        			onFinishAsynch(1);
                }
            }
            , null);
	}//onOK
	
	private void onFinishAsynch(int step)
	{
		switch (step) 
		{
		case 1:  //save
			// "Yes" only sets the finished flag. The dismiss listener fires after either answer,
			// so step 2 always saves, either as finished or as still open.
			GM.ShowQuestion(ActStockAudit.this, getString(R.string.msgConfirmAuditFinish), 
				new DialogInterface.OnClickListener() 
				{
				    public void onClick(DialogInterface _dialog, int whichButton)
				    {
				    	hdrData.finished = true;
				    }
				}
				, null
				,  new DialogInterface.OnDismissListener()
				{
					public void onDismiss(DialogInterface arg0)
			  		{
						onFinishAsynch(2);
			  		}
				});
			break;
				
		case 2:  
			int prevHdrId = hdrData.id;
			
			Cursor set = null;
		    try
		    {
		    	DBase.db.beginTransaction();
		    	
		    	hdrData.save(this);
		    	// For a header that just got its id, any lines already stored under that id are
		    	// deleted before new lines are written.
		    	if (prevHdrId == DBase.INVALID_ID)
		    		DBase.db.execSQL("DELETE From StockAuditLine WHERE auditID=" + hdrData.id);
		    	
		    	if (!hdrData.finished)
		    	{
		    		//save lines
		    		StockAuditLine ln;
		    		// An unfinished audit saves just its own lines, with no store comparison.
		    		for (Integer prodId: mapProd.keySet())
		    		{
		    			ln = mapProd.get(prodId);
						
		    			ln.save(hdrData, prodId);
		    		}
		    	}
		    	else  //finish audit
		    	{
		    		HashMap<Integer, TrnDocLine> mapIn = new HashMap<Integer, TrnDocLine>();
		    		HashMap<Integer, TrnDocLine> mapOut = new HashMap<Integer, TrnDocLine>();
		    		StockAuditLine auditLn, hlpAuditLn = new StockAuditLine(); 
		    		TrnDocLine trnLn;
		    		SpinnerInt cnt = new SpinnerInt("", 0);
		    		
		    		//closed.. find current storeqty and diff to audit
		    		String s;
		    		// The products compared are the audited products only, or every Store row of
		    		// this stock, limited to the header's groups when those are set.
		    		if (hdrData.onlyDocProd)
		    			s = String.format("SELECT Store.* FROM TmpTrn INNER JOIN Store ON (Store.prodID = TmpTrn.prodID AND Store.stockID = %d)", hdrData.stockID);
		    		else  
		    		{
		    			s = String.format("SELECT Store.*, Product.isService as prodService FROM Store LEFT OUTER JOIN Product ON (Store.prodID = Product._id) WHERE stockID = %d", hdrData.stockID);
	    				if (!TextUtils.isEmpty(hdrData.onlyProdGrpID))
	    					s = s + String.format(" AND prodGrpID IN (%s)", hdrData.onlyProdGrpID);
		    		}
		    		
		    		set = DBase.db.rawQuery(s, null);
					set.moveToFirst();
					int prodId;
					while (!set.isAfterLast())  
					{
						prodId = DBase.getInt(set, "prodID");
						
						auditLn = mapProd.get(prodId);
						if (auditLn == null) 
						{
							// Services without an audit line are skipped. Any other product
							// without a line is audited as a fresh helper line, so missing counts
							// are compared against the store too.
							if (DBase.getBool(set, "prodService"))
							{
								set.moveToNext();
								continue; //not expected in store anyway
							}
							
							//new line (save)				    				
							auditLn = hlpAuditLn;
							auditLn.reset();
							auditLn.poradi = ++maxPoradi;
						}
						
						auditLn.expQty = DBase.getDouble(set, "qty");
						// The store quantity at the moment of finishing overwrites the expected
						// quantity saved with the line.
						auditLn.save(hdrData, prodId);

						//add to diff, if audit qty not match store qty
						String expSerials = DBase.getString(set, "serials");
			    		// A difference arises when the quantities differ, or when the audit
			    		// recorded serials that do not equal the stored ones.
			    		if (auditLn.expQty != auditLn.qty || (!TextUtils.isEmpty(auditLn.serials) && !auditLn.serials.equals(expSerials)))
			    		{
			    			trnLn = new TrnDocLine();
							trnLn.plData.strShort = "";
							// Corrections are valued at the purchase price without VAT and without
							// discount.
							trnLn.plData.unitPrice = DBase.getDouble(set, "priceBuy");
							trnLn.plData.bWithVAT = false;
							trnLn.vatRate = DBase.getDouble(set, "vatRate");
							trnLn.discRate = 0;
			    			trnLn.poradi = auditLn.poradi;
			    			
							if (TextUtils.isEmpty(auditLn.serials) && auditLn.serials.equals(expSerials))
							{
				    			// The difference is kept positive and its direction picks the map.
				    			// Example: expected 10 and counted 7 give 3 outgoing; counted 12
				    			// gives 2 incoming.
				    			trnLn.qty = auditLn.expQty > auditLn.qty ? auditLn.expQty - auditLn.qty : auditLn.qty - auditLn.expQty;
				    			trnLn.recalculate();

				    			if (auditLn.expQty > auditLn.qty)  //audit is less, gather outcoming
				    				mapOut.put(prodId, trnLn);
				    			else
				    				mapIn.put(prodId, trnLn);

			    			}
			    			else  //serial numbers are different
			    			{
			    				// The audited serials are combined with the expected ones; a
			    				// non-zero count in cnt yields an incoming line with that quantity
			    				// and serial list.
			    				s = GM.combineStringList(DBase.SEPARATOR_PDA, "", auditLn.serials, expSerials, cnt);

			    				if (cnt.value > 0)
			    				{
			    					trnLn.qty = cnt.value;
				    				trnLn.serials = s;
									trnLn.recalculate();
								
		    	    				mapIn.put(prodId, trnLn);
			    				}
			    				
			    				// The same call with the lists swapped yields the outgoing line,
			    				// copied from the incoming one so it keeps the price and VAT.
			    				s = GM.combineStringList(DBase.SEPARATOR_PDA, "", expSerials, auditLn.serials, cnt);

			    				if (cnt.value > 0)
			    				{
					    			TrnDocLine trnLn1 = new TrnDocLine(trnLn);
					    			trnLn1.qty = cnt.value;
				    				trnLn1.serials = s;
									trnLn1.recalculate();

			    					mapOut.put(prodId, trnLn1);
			    				}
			    			}
			    		}
						
						set.moveToNext();
					}//while
					
					if (mapIn.size() > 0 || mapOut.size() > 0)
					{
						// One header object is reused. It is reset before each document: StockIn
						// for incoming differences, StockOut for outgoing.
						TrnDocHdr trnHdr = new TrnDocHdr();
		    			
			    		// Each direction gets its own document, saved before its lines so that the
			    		// lines can reference the saved header.
			    		if (mapIn.size() > 0)
			    		{
			    			trnHdr.reset();
			    			trnHdr.note = getString(R.string.labelAuditDiff);
			    			trnHdr.type = DocType.StockIn;
			    			trnHdr.recalculateLines(mapIn);
							trnHdr.save(ActStockAudit.this);
							for (Integer p: mapIn.keySet())
								mapIn.get(p).save(trnHdr, hdrData.stockID, p, false, "");  //save lines
			    		}
			    		
			    		if (mapOut.size() > 0)
			    		{
			    			trnHdr.reset();
			    			trnHdr.note = getString(R.string.labelAuditDiff);
			    			trnHdr.type = DocType.StockOut;
			    			trnHdr.recalculateLines(mapOut);
							trnHdr.save(ActStockAudit.this);
							for (Integer p: mapOut.keySet())
								mapOut.get(p).save(trnHdr, hdrData.stockID, p, false, ""); //save lines
			    		}
					}
		    	}
		    	
				DBase.db.setTransactionSuccessful();
		    }
		    catch (Exception ex)
		    {
		    	// The transaction is rolled back, so the header id is restored to its value before
		    	// the save, keeping a new header new for the next attempt.
		    	hdrData.id = prevHdrId;
		    	GM.ShowError(this, ex, R.string.errDocSave);
		    	return;
		    }
		    finally
		    {
		    	try { DBase.db.endTransaction(); } catch (Exception ex) { }
		    	try 
		    	{
		    		if (set != null && !set.isClosed())
		    			set.close(); 
		    	}
		    	catch (Exception ex) { }
		    }
		    
			// The saved audit id travels in the intent for the base class step that follows.
			getIntent().putExtra(Extras.PrnID, hdrData.id);
			onFinishAsynch(3);
			break;
			
		case 3:
			// Runs only after a successful save, because a failed step 2 returns early.
			super.onOK();
			break;
		
		}//switch
	}//onFinishAsynch

}
