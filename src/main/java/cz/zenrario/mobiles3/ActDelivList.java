/*
 * Lists delivery headers that have at least one line with a positive quantity, in a configurable
 * header list, and returns the chosen delivery to the caller. onCreate first checks that the
 * database is open, then declares the available and default columns, calls list.init, and loads
 * data through onUpdateData. onUpdateData replaces the list's cursor with a fresh query. A tap
 * asks for confirmation; on confirmation the delivery id is put into this activity's intent before
 * onOK is called. The options menu keeps only the header setup item.
 */
package cz.zenrario.mobiles3;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

/** Seznam rozdelanych dodacek. */
public class ActDelivList extends HeaderActivity implements OnHeaderListUpdateDataListener, AdapterView.OnItemClickListener
{
	/** Hlavickovy seznam. */
	private HeaderList	list	= null;

	// ///////////////////////////////////////////////////////////////////
	// Lifecycle
	// ///////////////////////////////////////////////////////////////////
	/** Vola se pri vytvareni. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without an open database the activity shows an error and finishes, leaving list null and
		// loading no data.
		if (!DBase.isOpen())
		{
			// --- Databaze nepripojena, koncim ---
			GM.ShowErrorAndFinish(this, R.string.appFinished);
		}
		else
		{
			// --- Standardni inicializace ---
			this.setContent(R.layout.delivlist, R.string.cmdTrnExecDeliv);

			// --- Inicializace listu ---
			list = (HeaderList) findViewById(R.id.hdrList);

			// --- Zakladni nastaveni listu ---
			ColumnMapping cmDocNo    = new ColumnMapping("docNo",                 ColumnMapping.TYPE_TEXT, R.string.labelDocNo);
			ColumnMapping cmDtCreate = new ColumnMapping("createDate",            ColumnMapping.TYPE_DATE, R.string.labelDtCreate);
			ColumnMapping cmCustName   = new ColumnMapping("custName",    ColumnMapping.TYPE_TEXT, R.string.labelCustomer);
			ColumnMapping cmCustStreet = new ColumnMapping("custStreet",  ColumnMapping.TYPE_TEXT, R.string.labelStreet);
			ColumnMapping cmCustCity   = new ColumnMapping("custCity",    ColumnMapping.TYPE_TEXT, R.string.labelCity);
			list.availColumns.add(cmDocNo);
			list.availColumns.add(cmDtCreate);
			list.availColumns.add(cmCustName);
			list.availColumns.add(cmCustStreet);
			list.availColumns.add(cmCustCity);
			// These columns can be chosen in header setup but are not in the default layout;
			// "zakazka" matches the Z.short alias in the query.
			list.availColumns.add(new ColumnMapping("zakazka" ,         ColumnMapping.TYPE_TEXT, R.string.labelZakazka));
			list.availColumns.add(new ColumnMapping("cinnost" ,         ColumnMapping.TYPE_TEXT, R.string.labelCinn));
			list.availColumns.add(new ColumnMapping("stred"   ,         ColumnMapping.TYPE_TEXT, R.string.labelStred));
			list.availColumns.add(new ColumnMapping("descr"   ,         ColumnMapping.TYPE_TEXT, R.string.labelNote));
			list.defaultColumns.add(new Column(cmDocNo,     -2, Gravity.LEFT, 20, 0));
			list.defaultColumns.add(new Column(cmDtCreate, 100, Gravity.RIGHT, 20, 0));
			// The customer name column carries two sub-rows, street and city, so the address is
			// shown under the name.
			list.defaultColumns.add(new Column(cmCustName, 100, Gravity.RIGHT, 16, 0,
				new Row[] {
				new Row(new Column(cmCustStreet, 100, Gravity.RIGHT, 12, 0)),
				new Row(new Column(cmCustCity,   100, Gravity.RIGHT, 12, 0)) })
			);

			// --- Dokoncime nastaveni ---
			list.init();

			// --- Hlavni data ---
			onUpdateData();
		}
	}

	// ///////////////////////////////////////////////////////////////////
	// Options menu
	// ///////////////////////////////////////////////////////////////////
	/** Sestavime opcni menu. */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// --- Inflate styl a odstranime vsechno krome setupu list ---
		getMenuInflater().inflate(R.menu.listoption, menu);
		// Walks from the last item down so that removing an item does not shift the items still to
		// be visited; counting up from 0 over three items would skip the item that moves into
		// index 0.
		for(int i = menu.size() - 1; i >= 0; i--)
		{
			MenuItem mi = menu.getItem(i);
			if (mi.getItemId() != R.id.mnuSetupHdr) menu.removeItem(mi.getItemId());
		}
		return true;
	}

	/** Zpracovani volby v options menu. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Header setup is handled here and returns true; any other item goes to the base class.
		if (item.getItemId() == R.id.mnuSetupHdr) list.setupHeader();
		else return super.onOptionsItemSelected(item);
		return true;
	}

	// ///////////////////////////////////////////////////////////////////
	// Interactivity
	// ///////////////////////////////////////////////////////////////////
	/** Volame, pri volbe dodaci z listu. */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		try
		{
			// The clicked row's cursor supplies the document number and customer GUID; the row id
			// is narrowed to int and held final for the dialog listener.
			Cursor c = (Cursor) list.getListView().getItemAtPosition(position);
			final int delivId = (int) id;
			// Customer loading errors, like any other exception in this method, are reported as a
			// customer load error.
			Customer cust = new Customer(DBase.getString(c, "custGUID"));
			String s = String.format("%s\n%s\n%s\n%s\n%s",
				getString(R.string.msgExecDeliv), DBase.getString(c, "docNo"), cust.name, cust.street, cust.city);
			GM.ShowQuestion(this, s, 
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The id is stored in this activity's own intent before onOK runs.
						getIntent().putExtra(Extras.DelivID, delivId);
						onOK();
					}
				}, null
			);
		}
		catch(Exception ex)
		{
			GM.ShowError(this, ex, R.string.errCustLoad);
		}
	}

	// ///////////////////////////////////////////////////////////////////
	// Database
	// ///////////////////////////////////////////////////////////////////
	/** Load DB dat. */
	@Override
	public void onUpdateData()
	{
		try
		{
			// --- Cursor ---
			Cursor set = list.getCursor();
			// The previous cursor is unmanaged and closed before a new one replaces it, so the
			// activity does not keep managing a closed cursor.
			if (set != null)
			{
				this.stopManagingCursor(set);
				if (!set.isClosed()) set.close();
			}
			StringBuilder sb = new StringBuilder();
			sb.append("SELECT T.*, Z.short as zakazka, C.name as custName, C.street as custStreet, C.city as custCity ");
			sb.append(" FROM DelivHdr AS T LEFT OUTER JOIN Customer AS C ON (T.custGUID = C.GUID) LEFT OUTER JOIN Contract AS Z ON (T.contractID = Z._id)");
			// Only headers with at least one line of qty>0 are listed; DISTINCT yields one id per
			// header.
			sb.append(" WHERE T._id IN (SELECT DISTINCT delivID FROM DelivLine WHERE qty>0)");
			String strSort = list.getSqlSort();
			// The user's sort comes first and the customer name breaks ties; with an empty or null
			// sort, no ORDER BY is added.
			if (strSort != null && strSort.length() > 0) sb.append(String.format(" ORDER BY %s, C.name", strSort));
			set = DBase.db.rawQuery(sb.toString(), null);
			this.startManagingCursor(set);
			list.setCursor(set);
		}
		catch(Exception ex)
		{
			GM.ShowError(this, ex, R.string.errDbRead);
		}
	}
}
