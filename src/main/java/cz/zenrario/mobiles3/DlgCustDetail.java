/*
 * Shows one customer record in a dialog with tabs for delivery address and invoice address.
 * Existing customers also get a third tab listing debts, read from CustomerDebt and CustomerEx
 * into two cursors that the dialog closes in onStop. Tapping a value row opens editValue, and
 * accepted input goes through setValue. setValue writes into the shared Customer model, refreshes
 * the row and sets bModified. OK validates the data and then walks onFinishAsynch from step 1
 * (duplicate ICO check) to step 3 (save), after which the dialog closes and OKListener receives
 * the guid. For a new customer, switching tabs or pressing OK copies address fields from a
 * filled-in side into an empty one.
 */
package cz.zenrario.mobiles3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TextView;

public class DlgCustDetail extends Dialog
{
	/**
	 * Static, so it is shared by every instance: reopening the dialog returns to the tab last
	 * shown. It is reset to 0 for a new customer or when the index no longer fits the tab count.
	 */
	private	static  int lastTab = 0;

	// controller
	private OKListener okListener = null;
	/**
	 * Called only after a successful save in step 3 of onFinishAsynch, after the dialog has been
	 * dismissed, with the saved customer's guid.
	 */
	public interface OKListener
	{
		public void onOK(String guid);
	}

    private LayoutInflater mInflater = null;

    // View
	private TabHost tabHost = null;
	private FrameLayout tabContent = null;

    // model
    private String custGuid = "";
    private Customer data = new Customer();
    /**
     * Rows of CustomerDebt and CustomerEx for this guid, queried only for existing customers. The
     * dialog owns them: they feed the debt-tab adapters and are closed in onStop.
     */
    private Cursor setDebtDoc = null;
    private Cursor setDebtTot = null;
    /**
     * Largest tab-content height and width seen so far. They are applied as minimum sizes so the
     * dialog keeps its size when a smaller tab is selected.
     */
    private int prevHeight = 0;
    private int prevWidth = 0;
    /**
     * Set only by setValue, and only when a value really changes. OK and back use it to decide
     * whether to save or ask before closing.
     */
    private boolean bModified = false;
    /**
     * True when the guid is empty or DBase.NULL_GUID. It hides the debt tab, forces tab 0 and
     * enables copying address fields between the two tables.
     */
    private boolean bNewCust = false;

    /**
     * The guid may be empty or DBase.NULL_GUID to create a new customer. No data is loaded here;
     * loading waits for onCreate.
     */
    public DlgCustDetail(Context context, String guid, OKListener okListner)
    {
        super(context);
        this.mInflater = getLayoutInflater();
        this.custGuid = guid;
        this.okListener = okListner;
    }

    /**
     * The window's own title bar is removed in onCreate, so the text is also copied into the
     * layout's tvTitle when that view exists.
     */
    @Override
    public void setTitle(CharSequence title)
    {
    	super.setTitle(title);
		// set window title
		TextView tvTitle = (TextView) this.findViewById(R.id.tvTitle);
		if (tvTitle != null) tvTitle.setText(title);
    }

    /**
     * Closes the debt cursors once the dialog is no longer visible; errors while closing are
     * ignored.
     */
    @Override
    protected void onStop()
    {
      super.onStop();
      try
      {
		if (setDebtDoc != null) setDebtDoc.close();
  	    if (setDebtTot != null) setDebtTot.close();
      }
      catch (Exception ignore) {}
    }

	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);

		// remove title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.custdetail);
		findViewById(R.id.btnOK).setOnClickListener(onOK);

		bNewCust = (TextUtils.isEmpty(this.custGuid) || DBase.NULL_GUID.equals(this.custGuid));
		if (bNewCust)
		{
			setTitle(getContext().getString(R.string.titleNewCust));
		}
		else
		{
			try
			{
	    		// An unknown guid leaves the model invalid. The dialog is then cancelled before
	    		// any tab is built, so the return is required.
	    		this.data.load(this.custGuid);
	    		if (!this.data.isValid())
	    		{
	        		GM.ShowError(getContext(), "Internal ERROR: detail required for unknown customer!");
	    			this.cancel();
	    			return;
	    		}
	
	    		// SimpleCursorAdapter needs an _id column, so a constant 0 is added to every row.
	    		// Rows are sorted by document date, then due date.
	    		String s = "SELECT 0 as _id, * FROM CustomerDebt WHERE guid = ? ORDER BY date, dueDate";
				this.setDebtDoc = DBase.db.rawQuery(s, new String[] { this.custGuid });
	
	    		s = "SELECT 0 as _id, * FROM CustomerEx WHERE guid = ? ORDER BY seqNo";
				this.setDebtTot = DBase.db.rawQuery(s, new String[] { this.custGuid });
			}
	    	catch (Exception e)
	    	{
	    		GM.ShowError(getContext(), e, R.string.errCustLoad);
	    		this.cancel();
	    		return;
			}

    		// Two-line title: delivery name over invoice name. setValue rebuilds it the same way
    		// whenever either name changes.
    		setTitle(String.format("%s\n%s", this.data.name, this.data.name2));
		}

		// tab control
		this.tabHost = (TabHost) findViewById(android.R.id.tabhost);
		this.tabContent = (FrameLayout) findViewById(android.R.id.tabcontent);

		// tab1
		this.tabHost.setup();
		// Every tab gets the same empty tag, so tabs are addressed by index (getCurrentTab /
		// setCurrentTab) rather than by tag.
		this.tabHost.addTab(this.tabHost.newTabSpec("")
			.setContent(R.id.tabDeliv)
			.setIndicator(getContext().getString(R.string.labelAddrDeliv)));

		// tab2
		this.tabHost.addTab(this.tabHost.newTabSpec("")
			.setContent(R.id.tabInv)
			.setIndicator(getContext().getString(R.string.labelAddrInv)));

		// The debt content stays in the layout but has no tab for a new customer, so it is hidden
		// explicitly.
		if (bNewCust)
			findViewById(R.id.tabDebt).setVisibility(View.GONE);
		else
		{
			// tab3
			this.tabHost.addTab(this.tabHost.newTabSpec("")
				.setContent(R.id.tabDebt)
				.setIndicator(getContext().getString(R.string.labelDebtDoc)));
		}

		this.tabHost.setOnTabChangedListener(onTabChanged);

		// Example: the debt tab (index 2) was last shown and a new customer opens with only two
		// tabs, so lastTab falls back to 0.
		if (bNewCust || (lastTab < 0) || (lastTab >= this.tabHost.getTabWidget().getTabCount())) lastTab = 0;
		this.tabHost.setCurrentTab(lastTab);

		// Row order here is the display order. Each value view gets its label id as view id, and
		// setValue finds it later by table id plus that label id. Rows with label 0 are blank
		// spacers.
		TableLayout table = (TableLayout) findViewById(R.id.tabDelivTable);
		table.addView(createTableRow(R.string.labelName, this.data.name));
		table.addView(createTableRow(R.string.labelStreet, this.data.street));
		table.addView(createTableRow(R.string.labelCity, this.data.city));
		table.addView(createTableRow(R.string.labelZip, this.data.ZIP));
		table.addView(createTableRow(R.string.labelStateCode, this.data.state));
		table.addView(createTableRow(0,""));
		table.addView(createTableRow(R.string.labelTel, this.data.phone));
		table.addView(createTableRow(R.string.labelFax, this.data.fax));
		table.addView(createTableRow(0,""));
		table.addView(createTableRow(R.string.labelICO, this.data.ICO));
		table.addView(createTableRow(R.string.labelDIC, this.data.DIC));
		table.addView(createTableRow(0,""));
		table.addView(createTableRow(R.string.labelBankAccnt, this.data.bank));

		table = (TableLayout) findViewById(R.id.tabInvTable);
		table.addView(createTableRow(R.string.labelName, this.data.name2));
		table.addView(createTableRow(R.string.labelStreet, this.data.street2));
		table.addView(createTableRow(R.string.labelCity, this.data.city2));
		table.addView(createTableRow(R.string.labelZip, this.data.ZIP2));
		table.addView(createTableRow(R.string.labelStateCode, this.data.state2));

    	// tab3
    	if (!bNewCust)
		{
			// The header row of the totals list is styled like table rows, with black text.
			findViewById(R.id.listTotHeader).setBackgroundResource(R.color.tablerow);
			((TextView) findViewById(R.id.colDebtTot)).setTextColor(Color.BLACK);
			((TextView) findViewById(R.id.colDtLastVisit)).setTextColor(Color.BLACK);
			ListView lvDebtTot = (android.widget.ListView) findViewById(R.id.tab3listTot);
			String[] totColumns = new String[] { "debt", "lastVisit" };
			// Binds the debt and lastVisit columns of CustomerEx to the row layout. DocDebtBinder
			// formats the values.
			SimpleCursorAdapter totAdapter = new SimpleCursorAdapter(
				this.getContext(),
				R.layout.rowdebttot,
				this.setDebtTot,
				totColumns,
				new int[] { R.id.colDebtTot, R.id.colDtLastVisit });
			totAdapter.setViewBinder(new DocDebtBinder());
			lvDebtTot.setAdapter(totAdapter);

			// 0. Tabulka obsahujici dokumenty
			findViewById(R.id.listHeader).setBackgroundResource(R.color.tablerow);
			((TextView) findViewById(R.id.colDocNo)).setTextColor(Color.BLACK);
			((TextView) findViewById(R.id.colDtCreate)).setTextColor(Color.BLACK);
			((TextView) findViewById(R.id.colToPay)).setTextColor(Color.BLACK);
			((TextView) findViewById(R.id.colDtDue)).setTextColor(Color.BLACK);
			ListView lvDebtDoc = (android.widget.ListView) findViewById(R.id.tab3list);
			String[] docColumns = new String[] { "docNo", "date", "debt", "dueDate" };
			// Each debt document row shows document number, date, amount and due date from
			// CustomerDebt.
			SimpleCursorAdapter docAdapter = new SimpleCursorAdapter(
				this.getContext(),
				R.layout.rowdebtdoc,
				this.setDebtDoc,
				docColumns,
				new int[] { R.id.colDocNo, R.id.colDtCreate, R.id.colToPay, R.id.colDtDue });
			docAdapter.setViewBinder(new DocDebtBinder());
			lvDebtDoc.setAdapter(docAdapter);
		}
    }

    /**
     * Inflates one label/value row. A label id of 0 yields an empty, non-clickable spacer. An
     * empty value is shown as a single space.
     */
    protected View createTableRow(int labelId, String value)
	{
		View v = this.mInflater.inflate(R.layout.rowtable, null);

		String s = (labelId == 0 ? "" : getContext().getString(labelId));
		((TextView) v.findViewById(R.id.tvLabel)).setText(s);
		TextView tv = (TextView) v.findViewById(R.id.tvValue);
		tv.setText(TextUtils.isEmpty(value) ? " " : value);
		// The label resource id becomes the view id, which lets getValue/setValue and onDataClick
		// identify the field.
		tv.setId(labelId);
		if (labelId != 0) tv.setOnClickListener(this.onDataClick);

		return v;
	}

	/**
	 * Save sequence driven by confirmation dialogs. Step 1 checks whether another customer already
	 * has this ICO. If one is found and the user confirms, it jumps straight to step 3; if none is
	 * found, it goes to step 2. Step 2 asks a general confirmation. Step 3 saves. A negative
	 * answer has no listener, so the dialog simply stays open for more editing.
	 */
	private void onFinishAsynch(int step)
	{
		switch (step)
		{
			case 1:
				Cursor set = null;
				try
				{
					String s;
					// A loaded (valid) record excludes itself by GUID. Otherwise every customer
					// with the same ICO counts as a duplicate.
					if (this.data.isValid())
						set = DBase.db.rawQuery("SELECT * FROM Customer WHERE ICO=? AND GUID <> ?", new String[] { String.valueOf(this.data.ICO), String.valueOf(this.data.guid) });
					else
						set = DBase.db.rawQuery("SELECT * FROM Customer WHERE ICO=?", new String[] { String.valueOf(this.data.ICO) });
					if (set.moveToFirst())
					{
						Customer cust = new Customer(set);
						// The warning names the first matching customer with street, ZIP and city,
						// so the user can judge whether it is the same company.
						s = String.format("%s\n%s\n\n%s\n%s\n%s %s",
							getContext().getString(R.string.msgICOexist),
							getContext().getString(R.string.confirmContinueAnyway),
							cust.name,
							cust.street,
							cust.ZIP,
							cust.city);

						GM.ShowQuestion(getContext(), s,
									new DialogInterface.OnClickListener() {
					               	public void onClick(DialogInterface dialog, int whichButton) {
					               		onFinishAsynch(3);
					               	}
							   }, null);
        			}
					else onFinishAsynch(2);
				}
				catch (Exception e) { GM.ShowError(getContext(), R.string.errDbRead); }
				finally { try { if (set != null) set.close(); } catch (Exception ignore) {} }
				break;

   			case 2:
				GM.ShowQuestion(getContext(), R.string.msgConfirm,
					new DialogInterface.OnClickListener() {
		               	public void onClick(DialogInterface dialog, int whichButton) {
		               		onFinishAsynch(3);
		               	}
			   }, null);
				break;

			// A failed save shows an error and leaves the dialog open with the edits intact. Only
			// a successful save dismisses it and notifies the listener.
			case 3:
				try		{ this.data.save(); }
				catch (Exception e)	{ GM.ShowError(getContext(), R.string.errDbSave); break; }

				this.dismiss();
				if (this.okListener != null) this.okListener.onOK(this.data.guid);
				break;
		}
	}

    /**
     * Unchanged data closes the dialog without saving. Otherwise a new customer first gets its
     * empty side filled, then name and ICO are required before step 1 of onFinishAsynch runs.
     */
    private View.OnClickListener onOK = new View.OnClickListener()
    {
        public void onClick(View v)
        {
        	if (!bModified)
        	{
        		dismiss(); // bez zmeny
        		return;
        	}

        	// pro novy zaznam naplnit vsechna pole
            if (bNewCust)
            {
            	// Example: only the invoice table was filled (name2="A", street2="B"). Delivery
            	// name, street, city and ZIP are all empty, so they are copied from the invoice
            	// side. Otherwise the invoice name is filled only if empty, and the invoice
            	// address only if all three invoice parts are empty.
            	if (TextUtils.isEmpty(data.name) && TextUtils.isEmpty(data.street) && TextUtils.isEmpty(data.city) && TextUtils.isEmpty(data.ZIP))
            	{
            		setValue(R.id.tabDelivTable, R.string.labelName, data.name2);
            		setValue(R.id.tabDelivTable, R.string.labelStreet, data.street2);
            		setValue(R.id.tabDelivTable, R.string.labelCity, data.city2);
            		setValue(R.id.tabDelivTable, R.string.labelZip, data.ZIP2);
            	}
            	else
            	{
            		if (TextUtils.isEmpty(data.name2)) setValue(R.id.tabInvTable, R.string.labelName, data.name);
            		if (TextUtils.isEmpty(data.street2) && TextUtils.isEmpty(data.city2) && TextUtils.isEmpty(data.ZIP2))
            		{
            			setValue(R.id.tabInvTable, R.string.labelStreet, data.street);
                		setValue(R.id.tabInvTable, R.string.labelCity, data.city);
                		setValue(R.id.tabInvTable, R.string.labelZip, data.ZIP);
            		}
            	}
            }

        	// check already set
    		if (TextUtils.isEmpty(data.name)) 	{ lastTab = 0; tabHost.setCurrentTab(lastTab); GM.ShowError(getContext(), R.string.errEnterName); }
    		else if (TextUtils.isEmpty(data.ICO))	{ lastTab = 0; tabHost.setCurrentTab(lastTab); GM.ShowError(getContext(), R.string.errEnterICO); }
    		else onFinishAsynch(1);
        }
    };

    /**
     * Remembers the tab, grows the minimum size of the tab content, and for a new customer
     * pre-fills the tab being opened from the other tab. Both filling rules are the same ones OK
     * uses.
     */
    private TabHost.OnTabChangeListener onTabChanged = new TabHost.OnTabChangeListener()
    {
		public void onTabChanged(String tabId)
		{
			lastTab = tabHost.getCurrentTab();

			// Width and height only ever grow, so switching between tabs of different sizes does
			// not make the dialog jump.
			int size = tabContent.getHeight();
			if (size > prevHeight) { prevHeight = size; tabContent.setMinimumHeight(prevHeight); }
			size = tabContent.getWidth();
			if (size > prevWidth) { prevWidth = size; tabContent.setMinimumWidth(prevWidth); }

        	// pro novy zaznam naplnit vypln chybejici udaje
            if (bNewCust)
            {
            	switch (lastTab)
            	{
	            	case 0:
	            		// The name is copied on its own, but street, city and ZIP are copied only
	            		// as a group, when all three are empty, so a partly typed address is never
	            		// mixed with the other one.
	            		if (TextUtils.isEmpty(data.name)) setValue(R.id.tabDelivTable, R.string.labelName, data.name2);
	            		if (TextUtils.isEmpty(data.street) && TextUtils.isEmpty(data.city) && TextUtils.isEmpty(data.ZIP))
	            		{
	                		setValue(R.id.tabDelivTable, R.string.labelStreet, data.street2);
	                		setValue(R.id.tabDelivTable, R.string.labelCity, data.city2);
	                		setValue(R.id.tabDelivTable, R.string.labelZip, data.ZIP2);
	            		}
	            		break;

	            	case 1:
	            		if (TextUtils.isEmpty(data.name2)) setValue(R.id.tabInvTable, R.string.labelName, data.name);
	            		if (TextUtils.isEmpty(data.street2) && TextUtils.isEmpty(data.city2) && TextUtils.isEmpty(data.ZIP2))
	            		{
	            			setValue(R.id.tabInvTable, R.string.labelStreet, data.street);
	                		setValue(R.id.tabInvTable, R.string.labelCity, data.city);
	                		setValue(R.id.tabInvTable, R.string.labelZip, data.ZIP);
	            		}
	            		break;
            	}
            }
		}
    };

    /**
     * Closes at once when nothing changed; otherwise the user must confirm that the edits are
     * discarded.
     */
    @Override
    public void onBackPressed()
    {
	    if (!bModified) this.cancel();
	    else GM.ShowQuestion(this.getContext(), R.string.msgCancel,
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { DlgCustDetail.this.cancel(); }
		}, null);
    }

	/**
	 * Value views sit in a row whose parent is the table, so the grandparent's id names the table
	 * and the view's own id names the field.
	 */
	private View.OnClickListener onDataClick = new View.OnClickListener()
    {
		public void onClick(View v)
		{
			editValue(((View) v.getParent().getParent()).getId(), v.getId());
		}
    };

    /**
     * The ICO is stored first, so it is kept even when the network check fails and no lookup is
     * started.
     */
    private void onAresClick(String ico)
    {
    	this.setValue(R.id.tabDelivTable, R.string.labelICO, ico);

		try
		{
  			ConnectivityManager cm = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
  			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
  			if (networkInfo == null || !networkInfo.isConnected())
  			{
  				GM.ShowError(getContext(), R.string.errNetworkNotAvailable);
  				return;
  			}
		}
		catch (Exception ex)
		{
			GM.ShowError(getContext(), ex, R.string.errCheckNetAvail);
			return;
		}

		// The lookup runs as a task; its result arrives in onAresResult.
		TaskAres comm = new TaskAres(getContext(), ico, onAresResult);
		comm.execute();
    }

    /**
     * Fills name, address, ICO and DIC of the delivery table, and name and address of the invoice
     * table, from the returned customer. setValue skips unchanged fields and marks the record
     * modified otherwise.
     */
    private AresResultListener onAresResult = new AresResultListener()
    {
    	public void onResult(boolean resultOk, Customer cust)
    	{
    		setValue(R.id.tabDelivTable, R.string.labelName, cust.name);
    		setValue(R.id.tabDelivTable, R.string.labelStreet, cust.street);
    		setValue(R.id.tabDelivTable, R.string.labelCity, cust.city);
    		setValue(R.id.tabDelivTable, R.string.labelZip, cust.ZIP);
    		setValue(R.id.tabDelivTable, R.string.labelICO, cust.ICO);
    		setValue(R.id.tabDelivTable, R.string.labelDIC, cust.DIC);

    		setValue(R.id.tabInvTable, R.string.labelName, cust.name);
    		setValue(R.id.tabInvTable, R.string.labelStreet, cust.street);
    		setValue(R.id.tabInvTable, R.string.labelCity, cust.city);
    		setValue(R.id.tabInvTable, R.string.labelZip, cust.ZIP);
    	}
    };

    /**
     * Opens a one-line edit box for the field identified by table and label id. The builder gets
     * null button listeners and the real ones are attached after show(). That way OK does not
     * close the box on its own, and an invalid ICO can ask a question while the box stays open.
     */
    private void editValue(final int tableId, final int labelId)
    {
    	// modalni okno pro editaci hodnoty
    	// dvam na vyber, kdy budu volat - ulozeni hodnoty rovnou, nebo v handleru pri kliku na button
		final EditText etNewValue = new EditText(getContext());
		etNewValue.setText(getValue(tableId, labelId));
		etNewValue.setSelectAllOnFocus(true);
		etNewValue.setMaxLines(1);

		// max length
		int maxLen = 50;
		switch (labelId)
		{
			case R.string.labelZip:			maxLen = 10; break;
			case R.string.labelTel:
			case R.string.labelFax:			maxLen = 20; break;
			case R.string.labelDIC:			maxLen = 20; break;
			case R.string.labelCity:		maxLen = 40; break;
			case R.string.labelStreet:		maxLen = 30; break;
			case R.string.labelStateCode:	maxLen = 2; break;
			case R.string.labelICO:			maxLen = 8; break;
			case R.string.labelBankAccnt:	maxLen = 64; break;
		}
		etNewValue.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLen) });

		// input type
		switch (labelId)
		{
			case R.string.labelTel:
			case R.string.labelFax:
			// Phone, fax and ICO use the phone keypad; all other fields use plain text input.
			case R.string.labelICO:		etNewValue.setInputType(InputType.TYPE_CLASS_PHONE); break;
			default:					etNewValue.setInputType(InputType.TYPE_CLASS_TEXT); break;
		}

	    // modal dialog
	    AlertDialog.Builder ab = new AlertDialog.Builder(this.getContext());
        ab.setTitle(getContext().getString(labelId)).setIcon(R.drawable.ic_dialog_edit).setCancelable(true)
	      .setView(etNewValue)
	      .setPositiveButton(R.string.labelOk, null)
	      .setNegativeButton(R.string.labelCancel, null);

        // The neutral button is a lookup ("ARES...") for ICO unless the device language is "sk",
        // and a call button for the phone field.
        if (labelId == R.string.labelICO && !"sk".equalsIgnoreCase(getContext().getResources().getConfiguration().locale.getLanguage()))
        	ab.setNeutralButton("ARES...", null);
        else if (labelId == R.string.labelTel)
        	ab.setNeutralButton(R.string.labelCall, null);

		final AlertDialog dlg = ab.create();
		// Keeps the soft keyboard open as soon as the box appears.
		dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		dlg.show();

		// getButton only works after show(), which is why this listener is attached here.
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)
			{
		    	// An ICO failing Customer.checkICO is stored only if the user confirms; declining
		    	// leaves the edit box open.
		    	if (labelId == R.string.labelICO && !Customer.checkICO(etNewValue.getText().toString()))
		    	{
		    		String s = String.format("%s\n%s", DlgCustDetail.this.getContext().getString(R.string.errICO), DlgCustDetail.this.getContext().getString(R.string.confirmContinueAnyway));
					GM.ShowQuestion(DlgCustDetail.this.getContext(), s, new DialogInterface.OnClickListener() {
		               	public void onClick(DialogInterface dialog, int whichButton) {
		               		setValue(tableId, labelId, etNewValue.getText().toString());
			        		dlg.dismiss();
		               	}
				   }, null);
		    	}
		    	else
		    	{
		    		setValue(tableId, labelId, etNewValue.getText().toString());
        			dlg.dismiss();
		    	}
			}
		});

		// Neutral-button actions: empty input only shows a hint, otherwise the keyboard is hidden
		// before calling or starting the lookup.
		switch (labelId)
		{
			case R.string.labelTel:
			case R.string.labelICO:
				dlg.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						String s = etNewValue.getText().toString();
						if (TextUtils.isEmpty(s))
						{
							GM.ShowInfo(getContext(), String.format("%s %s!", getContext().getString(R.string.errEnter), getContext().getString(labelId)));
							return;
						}

			    		InputMethodManager imm = ((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
	    			    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

						switch (labelId)
						{
							case R.string.labelTel:
								try
								{
									// ACTION_CALL dials the number directly; any failure to start
									// it is shown as an error.
									getContext().startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + s)));
								}
								catch (Exception ex) { GM.ShowError(getContext(), ex, R.string.errRunCommand); }
								break;

							case R.string.labelICO:
						    	// A valid ICO closes the edit box and starts the lookup at once.
						    	// An invalid one starts it only after confirmation, using the text
						    	// as it is then.
						    	if (Customer.checkICO(s))
					        	{
						    		dlg.dismiss();
					        		onAresClick(s);
					        		return;
					        	}

					    		s = String.format("%s\n%s", DlgCustDetail.this.getContext().getString(R.string.errICO), DlgCustDetail.this.getContext().getString(R.string.confirmContinueAnyway));
								GM.ShowQuestion(DlgCustDetail.this.getContext(), s, new DialogInterface.OnClickListener() {
					               	public void onClick(DialogInterface dialog, int whichButton) {
					               		dlg.dismiss();
					               		onAresClick(etNewValue.getText().toString());
					               	}
							   }, null);
								break;
						}
					}
				});
				break;
		}
    }

    /**
     * Maps a (table, field) pair to the model field. Pairs not listed, such as phone in the
     * invoice table, return "".
     */
    private String getValue(int tabId, int labelId)
    {
    	String s = "";
		switch (tabId)
		{
			case R.id.tabDelivTable:
				switch (labelId)
				{
					case R.string.labelName:  			s = data.name; break;
					case R.string.labelStreet:  		s = data.street; break;
					case R.string.labelCity:  			s = data.city; break;
					case R.string.labelZip:  			s = data.ZIP; break;
					case R.string.labelTel:  			s = data.phone; break;
					case R.string.labelFax:  			s = data.fax; break;
					case R.string.labelBankAccnt: 		s = data.bank; break;
					case R.string.labelStateCode: 		s = data.state; break;
					case R.string.labelICO:  			s = data.ICO; break;
					case R.string.labelDIC:  			s = data.DIC; break;
				}
				break;

			case R.id.tabInvTable:
				switch (labelId)
				{
					case R.string.labelName:			s = data.name2; break;
					case R.string.labelStreet:  		s = data.street2; break;
					case R.string.labelCity:  			s = data.city2; break;
					case R.string.labelZip:  			s = data.ZIP2; break;
					case R.string.labelStateCode: 		s = data.state2; break;
				}
				break;
		}

		return s;
    }

    /**
     * Central write path: only this method changes the model and bModified, and it also refreshes
     * the visible row and, for names, the title.
     */
    private void setValue(int tableId, int labelId, String newValue)
    {
    	// Example: entering "11000" over an existing ZIP of "11000" returns here, so bModified
    	// stays false and OK just closes.
    	if (TextUtils.equals(newValue, getValue(tableId, labelId))) return;		// same value => skip

		switch (tableId)
		{
			case R.id.tabDelivTable:
				switch (labelId)
				{
					case R.string.labelName:  			data.name = newValue; setTitle(String.format("%s\n%s", data.name, data.name2)); break;
					case R.string.labelStreet:  		data.street = newValue; break;
					case R.string.labelCity:  			data.city = newValue; break;
					case R.string.labelZip:  			data.ZIP = newValue; break;
					case R.string.labelTel:  			data.phone = newValue; break;
					case R.string.labelFax:  			data.fax = newValue; break;
					case R.string.labelBankAccnt: 		data.bank = newValue; break;
					case R.string.labelStateCode: 		data.state = newValue; break;
					case R.string.labelICO:  			data.ICO = newValue; break;
					case R.string.labelDIC:  			data.DIC = newValue; break;
					// Unknown fields return before bModified is set, so they never count as a
					// change.
					default: return;
				}
				break;

			case R.id.tabInvTable:
				switch (labelId)
				{
					case R.string.labelName:			data.name2 = newValue; setTitle(String.format("%s\n%s", data.name, data.name2)); break;
					case R.string.labelStreet:  		data.street2 = newValue; break;
					case R.string.labelCity:  			data.city2 = newValue; break;
					case R.string.labelZip:  			data.ZIP2 = newValue; break;
					case R.string.labelStateCode: 		data.state2 = newValue; break;
					default: return;
				}
				break;

			default: return;
		}

		bModified = true;
		// The row is found by table first, because the same label id (for example name) appears in
		// both tables.
		TextView tv = (TextView) findViewById(tableId).findViewById(labelId);
		if (tv != null)	tv.setText(TextUtils.isEmpty(newValue) ? " " : newValue);
    }
}
