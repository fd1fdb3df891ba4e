/*
 * Lists orders that have at least one line with positive quantity and are not yet completed by a
 * non-uploaded invoice. The list is configurable and lets the user send a chosen order on to a
 * target document type. onCreate registers the available and default columns, calls list.init,
 * then onUpdateData, which queries with the list's current sort and swaps in the new cursor.
 * Tapping a row opens a dialog listing invoice, cash sale and delivery as targets. Confirming puts
 * the order id and chosen type on the activity's own intent and calls onOK. When the database is
 * closed, GM.ShowErrorAndFinish runs instead and the list field stays null.
 */
package cz.zenrario.mobiles3;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Seznam objednavek ke zpracovani
 */
public class ActOrderList extends HeaderActivity implements OnHeaderListUpdateDataListener, AdapterView.OnItemClickListener {

	/** Seznam */
	private HeaderList list = null;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an open database nothing below could query, so the list is never looked up and
        // onUpdateData is never called.
        if (!DBase.isOpen()) {
        	GM.ShowErrorAndFinish(this, R.string.appFinished);
        } else {
	        setContent(R.layout.delivlist, R.string.cmdTrnExecOrder);
	        list = (HeaderList)findViewById(R.id.hdrList);

	        //Pouzite sloupce
	        ColumnMapping cmDocNo = new ColumnMapping("docNo", ColumnMapping.TYPE_TEXT, R.string.labelDocNo);
	        ColumnMapping cmPaym = new ColumnMapping("payMethod", ColumnMapping.TYPE_TEXT, R.string.labelPayMethod);
	        ColumnMapping cmTotPrice = new ColumnMapping("totPrice", ColumnMapping.TYPE_REAL, R.string.labelTotPrice);
	        ColumnMapping cmDtCreate = new ColumnMapping("createDate", ColumnMapping.TYPE_DATE, R.string.labelDtCreate);
	        ColumnMapping cmDtExp = new ColumnMapping("expDate", ColumnMapping.TYPE_DATE, R.string.labelDtExp);
	        ColumnMapping cmCustName = new ColumnMapping("custName", ColumnMapping.TYPE_TEXT, R.string.labelCustomer);
	        ColumnMapping cmCustStreet = new ColumnMapping("custStreet", ColumnMapping.TYPE_TEXT, R.string.labelStreet);
	        ColumnMapping cmCustCity = new ColumnMapping("custCity", ColumnMapping.TYPE_TEXT, R.string.labelCity);
	        
	        //Dostupne sloupce do nastaveni hlavicky seznamu 
	        list.availColumns.add(cmDocNo);
	        list.availColumns.add(cmPaym);
	        list.availColumns.add(cmTotPrice);
	        list.availColumns.add(cmDtCreate);
	        list.availColumns.add(cmDtExp);
	        list.availColumns.add(cmCustName);
	        list.availColumns.add(cmCustStreet);
	        list.availColumns.add(cmCustCity);
	        // Columns added from here on are only offered in the header setup and appear in no
	        // default layout; "zakazka" comes from the Contract join alias in onUpdateData.
	        list.availColumns.add(new ColumnMapping("zakazka", ColumnMapping.TYPE_TEXT, R.string.labelZakazka));
	        list.availColumns.add(new ColumnMapping("cinnost", ColumnMapping.TYPE_TEXT, R.string.labelCinn));
	        list.availColumns.add(new ColumnMapping("stred", ColumnMapping.TYPE_TEXT, R.string.labelStred));
	        list.availColumns.add(new ColumnMapping("descr", ColumnMapping.TYPE_TEXT, R.string.labelNote));
	
	        //Vychozi sloupce
	        list.defaultColumns.add(
	        		new Column(cmDocNo, -2, Gravity.LEFT, 20, 0, 
	        				Color.rgb(255, 255, 192), 
	        				new Row[]{new Row(new Column(cmPaym, -2, Gravity.TOP | Gravity.LEFT, 12, 0),
	        								  new Column(cmTotPrice, 70, Gravity.TOP | Gravity.RIGHT, 12, 0))}
	        ));
	
	        // Each default column may stack sub-rows under its main value: the first one shows
	        // payment method and total price side by side under the document number, and this one
	        // shows the expiry date under the creation date.
	        list.defaultColumns.add(
	        		new Column(cmDtCreate, 95, Gravity.RIGHT, 20, 0, new Row[]{
	        				new Row(new Column(cmDtExp, 95, Gravity.RIGHT, 16, 0))
	        				}
	        ));
	        
	        list.defaultColumns.add(
	        		new Column(cmCustName, 100, Gravity.RIGHT, 16, 0, new Row[]{
	        				new Row(new Column(cmCustStreet, 100, Gravity.RIGHT, 12, 0)),
	        				new Row(new Column(cmCustCity, 100, Gravity.RIGHT, 12, 0))}
	        ));
	
	        //Inicializace  
	        list.init();
	        
	        // Must follow list.init, because the query reads list.getSqlSort and the result is
	        // handed to the list as its cursor.
	        onUpdateData(); //posledni nezbytna inicializace
        }
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //setup header
        MenuInflater infl = getMenuInflater();
        infl.inflate(R.menu.listoption, menu);
        
        //odstrani vsechno krome nastaveni hlavicky seznamu
        for (int i = menu.size() - 1; i >= 0; i--) {
    		MenuItem mi = menu.getItem(i);
    		if (mi.getItemId() == R.id.mnuSetupHdr) continue;
    		menu.removeItem(mi.getItemId());
    	}

        return true;
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean res;

		if (item.getItemId() == R.id.mnuSetupHdr) {
			list.setupHeader();
			res = true;
		} else {
			res = super.onOptionsItemSelected(item);
		}
		
		return res;
   }

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // The adapter row id is taken as the OrderHdr _id, so the cursor's _id column must be the
        // order key; the cast assumes the id fits in an int.
        final int orderId = (int)id; //implicitni PK!!!

        try {
        	View vContent = getLayoutInflater().inflate(R.layout.orderexec, null);
            final Spinner spType = (Spinner)vContent.findViewById(R.id.spType); //Cil zpracovani objednavky

            //Vybrana objednavka
            Cursor c = (Cursor)list.getListView().getItemAtPosition(position);

            // Title reads as the execute-order message followed by the document number and a
            // question mark, e.g. "<msgExecOrder> 1234?".
            final String strTitle = String.format("%s %s?", getString(R.string.msgExecOrder), DBase.getString(c, "docNo"));
            
            ((TextView)vContent.findViewById(R.id.tvCustomer)).setText(String.format("%s\n%s\n%s", 
            	DBase.getString(c, "custName"), 
            	DBase.getString(c, "custStreet"),
            	DBase.getString(c, "custCity")));
            
            //Naplneni pripustneho cile
	        ArrayList<SpinnerInt> arrItem = new ArrayList<SpinnerInt>();
	        // The three targets are listed in this fixed order, so position 0, the invoice, is the
	        // preselected default.
	        arrItem.add(new SpinnerInt(CoApp.getDocName(DocType.Invoice), DocType.Invoice));
	        arrItem.add(new SpinnerInt(CoApp.getDocName(DocType.CashSale), DocType.CashSale));
	        arrItem.add(new SpinnerInt(CoApp.getDocName(DocType.Delivery), DocType.Delivery));
    
	        ArrayAdapter<SpinnerInt> adapter = new ArrayAdapter<SpinnerInt>(this, R.layout.rowspinner, arrItem);
	        adapter.setNotifyOnChange(false);
	        adapter.setDropDownViewResource(R.layout.rowspinner);
	        spType.setAdapter(adapter);

	        //Predvybran prvni cil
	        spType.setSelection(0);
	        
	        // Both buttons get null listeners so the builder installs no dismiss-on-click handler;
	        // the real positive handler can only be attached after show(), because getButton
	        // returns the button once the dialog has been shown.
	        final AlertDialog dlg = new AlertDialog.Builder(this).setTitle(strTitle)
      		  .setIcon(R.drawable.ic_dialog_question).setCancelable(true).setView(vContent)
      		  .setPositiveButton(R.string.labelYes, null)
      		  .setNegativeButton(R.string.labelNo, null)
      		  .create();

	        
	        dlg.show();
	        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// With no selected target the dialog stays open and an error is shown.
					SpinnerInt si = (SpinnerInt)spType.getSelectedItem();
					if (si == null)
						GM.ShowError(ActOrderList.this, R.string.errSelOrderTarget);
					else {
						dlg.dismiss();
						//Predani parametru do predchoziho okna
				    	final Intent i = ActOrderList.this.getIntent();
				    	i.putExtra(Extras.OrderID, orderId);
				    	i.putExtra(Extras.TYPE, si.value);
				    	
				    	onOK();
					}
				}});
        } catch (Exception ex) {
        	// Any failure while reading the cursor or building the dialog is reported as a
        	// database read error.
        	GM.ShowError(this, ex, R.string.errDbRead);
        }
	}

	@Override
	public void onUpdateData() {
		try {
			//zavri predchozi data
			Cursor set = list.getCursor();
			// The old cursor is detached from activity management before closing, so the activity
			// no longer tracks a cursor that is already closed.
			if (set != null) {
			    stopManagingCursor(set);
			    if (!set.isClosed()) set.close();
			}
			
	        StringBuilder sb = new StringBuilder();
	        // Invoices are joined only if not uploaded and created from this order (srcType =
	        // Order); an order passes when no such invoice exists or its srcCompleted is 0, and it
	        // has an OrderLine with qty > 0.
	        sb.append(String.format(
	           "SELECT T.*, Z.short as zakazka, C.name as custName, C.street as custStreet, C.city as custCity  FROM OrderHdr AS T LEFT OUTER JOIN Customer AS C ON (T.custGUID = C.GUID) LEFT OUTER JOIN Contract AS Z ON (T.contractID = Z._id) LEFT OUTER JOIN Invoice AS I ON (I.uploaded=0 AND I.srcDocID=T._id AND I.srcType=%d) WHERE " +
	           " (I.srcCompleted IS NULL OR I.srcCompleted=0) AND T._id IN (SELECT DISTINCT orderID FROM OrderLine WHERE qty>0)",
	           DocType.Order
	        ));
	        String strSort = list.getSqlSort();
			// Sorting is added only when the list supplies one, with customer name as the
			// secondary key: a sort of "docNo" gives "ORDER BY docNo, C.name".
			if (strSort != null && strSort.length() > 0) sb.append(String.format(" ORDER BY %s, C.name", strSort));
	        
	        set = DBase.db.rawQuery(sb.toString(), null);
	        // The new cursor is handed to activity management so that the activity lifecycle
	        // handles it, then becomes the list's data.
	        startManagingCursor(set);
	        list.setCursor(set);
		} catch (Exception ex) {
			GM.ShowError(this, ex, R.string.errDbRead);
		}
	}
}
