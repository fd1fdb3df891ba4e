/*
 * Shows the products held in the selected stock as a browsable list, building on ActProdSel.
 * onCreate registers the filter choices and the list columns. getSql builds the query from the
 * selected stock, filter, search text and sort. Editing a row only opens its detail, and the menu
 * adds printing for the selected stock and group.
 */
package cz.zenrario.mobiles3;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;

public class ActStockView extends ActProdSel
{
  // Vyvolani metod v predkovi

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without an open database the activity ends with an error, and the return skips all list
		// setup.
		if (!DBase.isOpen())
		{
			GM.ShowErrorAndFinish(this, R.string.appFinished);
			return;
		}

		// Each filter id is paired with the string resource used as its label in the filter
		// spinner.
		mapFilters.put( FILTER_ALL,	R.string.filterProdAll );
		mapFilters.put( FILTER_STORE,	R.string.filterProdStore );
		mapFilters.put( FILTER_LAST,	R.string.filterProdLast );
		mapFilters.put( FILTER_FULLTEXT,	R.string.labelFulltext );

		setContent( R.layout.prodlist, R.string.cmdStockView );

		// Sloupce v seznamu

		ColumnMapping cmName	  = new ColumnMapping( "name", ColumnMapping.TYPE_TEXT, R.string.labelName );
		ColumnMapping cmCatalog	= new ColumnMapping( "catalog", ColumnMapping.TYPE_TEXT, R.string.labelCatalog );
		ColumnMapping cmStockQty= new ColumnMapping( "qty", ColumnMapping.TYPE_REAL, R.string.labelStockQty );

		list.availColumns.add( cmName );
		list.availColumns.add( new ColumnMapping( "short", 	ColumnMapping.TYPE_TEXT, R.string.labelShort ) );
		list.availColumns.add( cmCatalog );
		list.availColumns.add( new ColumnMapping( "code", 	ColumnMapping.TYPE_TEXT, R.string.labelCode ) );
		list.availColumns.add( new ColumnMapping( "barCode", ColumnMapping.TYPE_TEXT, R.string.labelBarCode ) );
		list.availColumns.add( cmStockQty );
		list.availColumns.add( new ColumnMapping( "MJ",			ColumnMapping.TYPE_TEXT, R.string.labelMJ ) );
		list.availColumns.add( new ColumnMapping( "weight", ColumnMapping.TYPE_REAL, R.string.labelWeight ) );

		// The default layout has two columns: the name on a light background with the catalog
		// number in a nested row below it, and the stock quantity right-aligned at width 95.
		list.defaultColumns.add( new Column( cmName,				-2, Gravity.LEFT, 20, 0, Color.rgb(0xFF,0xFF,0xC0), new Row[] {
				new Row( new Column( cmCatalog, -2, Gravity.LEFT, 12, 0 ) )
				} )	);
		list.defaultColumns.add( new Column( cmStockQty, 95,	Gravity.RIGHT,	20, 0 ) );
		// Runs only after availColumns and defaultColumns are filled.
		list.init();
	}

	@Override
	protected void onEdit(int prodId, boolean fromScanner, double initQty) {
		// The scanner flag and initial quantity are ignored, because this view only opens the
		// product detail.
		onDetail(prodId);
	}


	// Metody ovlivnujici seznam artiklu

	@Override
  protected String getSql( String search )
  {
		// A search text of "CNT", in any letter case, switches to a count query, e.g. "SELECT
		// COUNT(P._id) FROM Product AS P INNER JOIN Store AS S ON (...)" with the filter's WHERE
		// but no ORDER BY.
		boolean bSQLCount = ( !TextUtils.isEmpty( search ) && search.equalsIgnoreCase( "CNT" ) );
		// Any other non-empty search is treated as a scanned barcode.
		boolean bScanner = ( !bSQLCount && !TextUtils.isEmpty( search ) );
		// A scan ignores the spinner filter (FILTER_ALL adds no condition), so the code is found in the
		// whole stock.
		int filter = bScanner ? FILTER_ALL : getSelFilterId();
		int stockID = getSelStockId();

		StringBuilder sbCols = new StringBuilder();
		StringBuilder sbWhere = new StringBuilder();

		// Rezim COUNT nebo rezim SELECT vcetne sloupcu

		if ( bSQLCount )
		{
			sbCols.append( "SELECT COUNT(P._id)" );
		}
		else
		{
			sbCols.append( "SELECT P._id AS _id");
			// A scan selects only _id, while a normal listing adds the SQL columns currently shown
			// in the list.
			if ( !bScanner )
			{
				String shownCol = list.shownColumns.getSqlColumns();
				if ( !TextUtils.isEmpty( shownCol ) )
					sbCols.append( "," + shownCol );
			}
		}
		
		// Z jakeho zdroje nacitat (sklad z cehoz cerpat polozky)

		sbCols.append( String.format(" FROM Product AS P INNER JOIN Store AS S ON (S.stockID = %d AND P._id = S.prodID)", stockID) );

		// Filtr zjistime ze spinneru

		switch (filter)
		{
	    case FILTER_FULLTEXT:
	    	// Full-text search adds a condition only when there is text and a search column with a
	    	// database name. Apostrophes are doubled, so O'Neil becomes " name LIKE '%O''Neil%'".
	    	if (!TextUtils.isEmpty(filterFullText))
	    	{
	    		ColumnMapping col = list.getSearchColumn();
	        if (col != null && !TextUtils.isEmpty(col.dbName)) {
	        	if (sbWhere.length() > 0)	sbWhere.append(" AND");
	        	sbWhere.append(String.format(" %s LIKE '%%%s%%'", col.dbName, filterFullText.replace("'", "''")));
	        }
	    	}
	      break;
	    case FILTER_LAST:
	    	if (sbWhere.length() > 0)	sbWhere.append(" AND");
	    	// Restricts the list to the single product stored in lastProdId.
	    	sbWhere.append(String.format(" P._id = %d", lastProdId));
	      break;
	    case FILTER_STORE:
	    	if (sbWhere.length() > 0)	sbWhere.append(" AND");
	    	// Services always pass; other products pass only with a positive quantity in the
	    	// selected stock.
	    	sbWhere.append(" (P.isService <> 0 OR S.qty > 0)");
	      break;
			default:
				if (filter >= 0)	// jakakoli jina nezaporna hodnota = required prodGrpID
				{
	    		if (sbWhere.length() > 0)	sbWhere.append(" AND");
	    		// A group filter of 7, for example, adds " S.ProdGrpID = 7".
	    		sbWhere.append(String.format(" S.ProdGrpID = %d", filter));
				}
		}
		
		// Neco naskenoval uzivatel ?
		
		if (bScanner) {
  		if (sbWhere.length() > 0)	sbWhere.append(" AND");
  		// No % is added around the scanned text, so it matches the whole barcode unless the text
  		// itself holds % or _.
  		sbWhere.append(String.format(" P.barCode LIKE '%s'", search.replace("'", "''")));
		}
		
		if (sbWhere.length() > 0) {
			sbCols.append( " WHERE " );
			sbCols.append(sbWhere.toString());
		}
  	
		// Pridat razeni

		if ( !bScanner && !bSQLCount )
		{
			// Scans and counts get no ORDER BY; a listing uses the list's sort only when it is
			// non-empty.
			String strSort = list.getSqlSort();
			if ( strSort != null && strSort.length() > 0 )
				sbCols.append( " ORDER BY " + strSort );
		}

		return sbCols.toString();

  } // getSql
	
	/* Menu */

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		MenuItem mi = menu.add(Menu.CATEGORY_CONTAINER, R.id.mnuPrint, 1, R.string.mnuPrint);
		mi.setIcon(R.drawable.ic_tab_printer);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
    if (item.getItemId() == R.id.mnuPrint) {
      // Any negative filter id becomes -1, so printing gets either a product group id or -1.
      int grpId = getSelFilterId();
      int selStockId = getSelStockId();
      if (grpId < 0) grpId = -1;
      CoPrint.printStockView(this, selStockId, grpId);
      return true;
    }
		return super.onOptionsItemSelected(item);
	}

}
