/*
 * Lists customers from the Customer table in a configurable header list, filtered through a
 * spinner. The spinner offers all customers, routed customers, a full-text search on the list's
 * search column, and one entry per distinct city prefix. onCreate sets up the columns, restores
 * the last filter from default shared preferences and fills the spinner. Each spinner selection
 * runs onUpdateData, which builds the SQL and swaps the list cursor, and onPause writes the filter
 * back when it has changed. Row taps, context-menu actions and barcode scans lead to
 * onCustSelected, which either hands the customer guid back through the launching intent (SELECT
 * or TYPE extras) or opens the detail dialog.
 */
package cz.zenrario.mobiles3;

import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;

public class ActCustList extends HeaderActivity implements OnHeaderListUpdateDataListener, AdapterView.OnItemClickListener {

    /**
     * Filter codes are kept in SpinnerInt.value and persisted under cust_lastFilter; they are only
     * compared for identity with == and switch, and every city entry shares FILTER_CITY, told
     * apart by its name.
     */
    private static final int FILTER_ALL = -1;
    private static final int FILTER_CITY = -2;
    private static final int FILTER_FULLTEXT = -3;

    private static final int FILTER_ROUTE = -4;


    /**
     * The filter last read from or written to preferences; onPause compares against it to skip
     * needless writes. iniFilterValue holds the city prefix for FILTER_CITY, the search text for
     * FILTER_FULLTEXT, and "" otherwise.
     */
    private int iniFilterType = FILTER_ALL;
    private String iniFilterValue = "";
    /**
     * Current search text, taken from the restored preferences or a search intent; onUpdateData
     * uses it only while the full-text spinner item is selected.
     */
    private String filterFullText = "";

    private HeaderList list = null;
    private Spinner spFilter = null;
    /**
     * Any selection reaches onUpdateData, including the one made by setSelection in onCreate,
     * which is how the list gets its first data.
     */
    private AdapterView.OnItemSelectedListener onFilterSel = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            SpinnerInt selItem = (SpinnerInt) parent.getItemAtPosition(pos);
            if (selItem != null)
                onUpdateData();
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
            // nothing to do
        }
    };

    @Override
    protected void onPause() {
        super.onPause();
        // Save current filter settings
        if (spFilter != null) {
            SpinnerInt selItem = (SpinnerInt) spFilter.getSelectedItem();
            // Saves only on a real change: a different filter type, a different city name
            // (ignoring case), or different search text. For example, switching from city "Alpha"
            // to city "Beta" keeps the type FILTER_CITY but fails the name comparison, so the new
            // value is stored.
            if ((selItem != null)
                    && ((this.iniFilterType != selItem.value)
                            || ((selItem.value == FILTER_CITY) && (this.iniFilterValue.compareToIgnoreCase(selItem.name) != 0))
                    || ((selItem.value == FILTER_FULLTEXT) && (this.iniFilterValue.compareToIgnoreCase(this.filterFullText) != 0)))) {
                iniFilterType = selItem.value;

                switch (iniFilterType) {
                    case FILTER_FULLTEXT:
                        iniFilterValue = this.filterFullText;
                        break;
                    case FILTER_CITY:
                        iniFilterValue = selItem.name;
                        break;
                    default:
                        iniFilterValue = "";
                }

                // commit() writes synchronously, so the stored filter is in place before the
                // activity goes further into the background.
                SharedPreferences setup = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
                setup.edit().putString("cust_lastCity", iniFilterValue).putInt("cust_lastFilter", iniFilterType).commit();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Construct a layout
        super.onCreate(savedInstanceState);

        // Without an open database the activity reports and finishes at once, leaving list and
        // spFilter null.
        if (!DBase.isOpen()) {
            GM.ShowErrorAndFinish(this, R.string.appFinished);
            return;
        }

        // Prepare a default Activity title
        int titleId = R.string.cmdCustList;

        // Either extra puts the screen in picking mode; onCustSelected repeats the same test to
        // decide what a row tap does.
        if (getIntent().hasExtra(Extras.SELECT) || getIntent().hasExtra(Extras.TYPE))
            titleId = R.string.titleCustSel;

        // Setup layout
        setContent(R.layout.custlist, titleId);
        addHeaderButton(R.drawable.ic_dialog_add, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCustDetail("");
            }
        });

        // Typing on the keyboard starts a local search; the query comes back as an ACTION_SEARCH
        // intent handled in onNewIntent.
        this.setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);
        findViewById(R.id.btnSearch).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ActCustList.this.onSearchRequested();
            }
        });
        list = (HeaderList) findViewById(R.id.hdrList);

        // Setup list columns
        ColumnMapping cmName   = new ColumnMapping("name",   ColumnMapping.TYPE_TEXT, R.string.labelCustName);
        ColumnMapping cmStreet = new ColumnMapping("street", ColumnMapping.TYPE_TEXT, R.string.labelCustStreet);
        ColumnMapping cmCity   = new ColumnMapping("city",   ColumnMapping.TYPE_TEXT, R.string.labelCustCity);
        ColumnMapping cmICO    = new ColumnMapping("ICO",    ColumnMapping.TYPE_TEXT, R.string.labelICO);
        ColumnMapping cmPhone  = new ColumnMapping("phone",  ColumnMapping.TYPE_TEXT, R.string.labelTel);

        // availColumns is the set of columns the header can show; defaultColumns below arranges
        // name and city as main columns, each with a second row of smaller fields.
        list.availColumns.add(cmName);
        list.availColumns.add(cmCity);
        list.availColumns.add(cmStreet);
        list.availColumns.add(new ColumnMapping("zip",    ColumnMapping.TYPE_TEXT, R.string.labelCustZip));
        list.availColumns.add(new ColumnMapping("state",  ColumnMapping.TYPE_TEXT, R.string.labelCustState));
        list.availColumns.add(new ColumnMapping("name2",  ColumnMapping.TYPE_TEXT, R.string.labelCustName2));
        list.availColumns.add(new ColumnMapping("city2",  ColumnMapping.TYPE_TEXT, R.string.labelCustCity2));
        list.availColumns.add(new ColumnMapping("street2",ColumnMapping.TYPE_TEXT, R.string.labelCustStreet2));
        list.availColumns.add(new ColumnMapping("zip2",   ColumnMapping.TYPE_TEXT, R.string.labelCustZip2));
        list.availColumns.add(new ColumnMapping("state2", ColumnMapping.TYPE_TEXT, R.string.labelCustState2));
        list.availColumns.add(new ColumnMapping("code",   ColumnMapping.TYPE_TEXT, R.string.labelBarCode));
        list.availColumns.add(cmICO);
        list.availColumns.add(new ColumnMapping("DIC",       ColumnMapping.TYPE_TEXT, R.string.labelDIC));
        list.availColumns.add(cmPhone);
        list.availColumns.add(new ColumnMapping("discRate",  ColumnMapping.TYPE_REAL, R.string.labelDiscRate));
        list.availColumns.add(new ColumnMapping("dueDays",   ColumnMapping.TYPE_REAL, R.string.labelDueDays));

        // Setup list layout
        list.defaultColumns.add(new Column(cmName, -2, Gravity.LEFT, 20, 0, Color.rgb(0xff, 0xff, 0xc0), new Row[] { new Row(new Column(cmICO, -2, Gravity.LEFT, 12, 0), new Column(cmPhone, 80, Gravity.RIGHT, 12, 0))}));
        list.defaultColumns.add(new Column(cmCity, 110, Gravity.RIGHT, 20, 0, new Row[] { new Row(new Column(cmStreet, 110, Gravity.RIGHT, 12, 0)) }));


        // init() runs only after both column collections are filled.
        list.init();

        // Setup toolbar city filter
        try {
            // Retrieve last filter settings
            SharedPreferences setup = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            // The defaults are the field initial values, so a first run starts on FILTER_ALL with
            // an empty value.
            iniFilterValue = setup.getString("cust_lastCity", iniFilterValue);
            iniFilterType = setup.getInt("cust_lastFilter", iniFilterType);

            if (iniFilterType == FILTER_FULLTEXT) {
                filterFullText = iniFilterValue;
            }

            // Stays -1 until an item matches the restored filter; the selection code below then
            // falls back to position 0, the "all" item.
            int selFilterPos = -1;

            // SQL to retrieve unique prefixes of cities
            ArrayList<SpinnerInt> arrGrp = new ArrayList<SpinnerInt>();

            arrGrp.add(new SpinnerInt(getString(R.string.filterCustAll), FILTER_ALL));
            if (iniFilterType == FILTER_ALL)
                selFilterPos = arrGrp.size() - 1;

            arrGrp.add(new SpinnerInt(getString(R.string.filterCustRouted), FILTER_ROUTE));
            if (iniFilterType == FILTER_ROUTE)
                selFilterPos = arrGrp.size() - 1;

            // Add also fulltext filter item
            arrGrp.add(new SpinnerInt(String.format("- %s: %s -", getString(R.string.labelFulltext), filterFullText), FILTER_FULLTEXT));
            // The full-text item is preselected only when there is saved text; an empty saved
            // search falls back to "all".
            if ((iniFilterType == FILTER_FULLTEXT) && !TextUtils.isEmpty(filterFullText)) {
                selFilterPos = arrGrp.size() - 1;
            }

            Cursor set = null;
            try {
                String prevCity = "";
                // Cities are cut at the first digit after position 0 and trimmed, so "Alpha 4" and
                // "Alpha 10" both become "Alpha". ORDER BY keeps such names next to each other,
                // which lets the prevCity comparison drop the repeats. A name that starts with a
                // digit is kept whole.
                set = DBase.db.rawQuery("SELECT DISTINCT city FROM Customer WHERE LENGTH(city)>0 ORDER BY city", null);
                set.moveToFirst();
                while (!set.isAfterLast()) {

                    String s = set.getString(0);
                    for (int i = 0; i < s.length(); i++) {
                        if ((i > 0) && Character.isDigit(s.charAt(i))) {
                            s = s.substring(0, i).trim();
                            break;
                        }
                    }

                    // Only the previous entry is compared (ignoring case), so de-duplication
                    // relies on the sorted order.
                    if (s.equalsIgnoreCase(prevCity)) {
                        // Do nothing - not a new zone name
                    }
                    else {
                        prevCity = s;
                        SpinnerInt item = new SpinnerInt(s, FILTER_CITY);
                        arrGrp.add(item);

                        // Check also iniFilterType
                        if ((selFilterPos == -1) && (iniFilterType == FILTER_CITY) && (iniFilterValue.compareToIgnoreCase(item.name) == 0))
                            selFilterPos = arrGrp.size() - 1;
                    }
                    set.moveToNext();
                }
            }
            finally {
                if (set != null)
                    try { set.close(); } catch (Exception e) { }
            }

            ArrayAdapter<SpinnerInt> adapter = new ArrayAdapter<SpinnerInt>(this, R.layout.rowspinner, arrGrp);
            // Auto-notify is off; onNewIntent renames an item in place and calls
            // notifyDataSetChanged itself when the change must be shown.
            adapter.setNotifyOnChange(false);
            adapter.setDropDownViewResource(R.layout.rowspinner);

            spFilter = (Spinner) findViewById(R.id.spFilter);
            spFilter.setOnItemSelectedListener(onFilterSel);
            spFilter.setAdapter(adapter);

            // A position outside the list cannot be selected, so the first item is chosen instead.
            if ((selFilterPos >= 0) && (selFilterPos < arrGrp.size())) {
                spFilter.setSelection(selFilterPos);
            }
            else
                if (arrGrp.size() > 0)
                    spFilter.setSelection(0);
        }
        catch (Exception ex) {
            GM.ShowError(this, ex, R.string.errDbRead);
            // The listener may never fire after a failure, so data is loaded directly; with no
            // selected item onUpdateData applies no filter.
            onUpdateData();
        }
    }



    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // An empty query stores the empty text but changes neither the spinner nor the list.
            filterFullText = intent.getStringExtra(SearchManager.QUERY);

            if (!TextUtils.isEmpty(filterFullText)) {
                for (int i = 0; i < spFilter.getCount(); i++) {
                    SpinnerInt si = (SpinnerInt)spFilter.getItemAtPosition(i);

                    // The full-text item is relabelled in place. If it is already selected,
                    // setSelection on the same position would not reach the listener, so the
                    // adapter is notified and the data reloaded directly. Otherwise setSelection
                    // triggers the listener.
                    if (si.value == FILTER_FULLTEXT) {
                        si.name = String.format("- %s: %s -", getString(R.string.labelFulltext), filterFullText);

                        SpinnerInt si1 = (SpinnerInt)spFilter.getSelectedItem();
                        if ((si1 != null) && (si1.value == FILTER_FULLTEXT)) {
                            ((ArrayAdapter<SpinnerInt>)spFilter.getAdapter()).notifyDataSetChanged(); // Needed for redisplay
                            this.onUpdateData();
                        }
                        else {
                            spFilter.setSelection(i); // Call onUpdateData()
                        }
                        break;
                    }
                }
            }
        }
    }
    @Override
    public boolean onSearchRequested() {
        boolean result = true;

        // A search needs a search column with a database name from the list; without one the user
        // gets a hint and false is returned.
        ColumnMapping col = list.getSearchColumn();
        if ((col == null) || TextUtils.isEmpty(col.dbName)) {
            GM.ShowError(this, R.string.msgSearchInfo);
            result = false;
        }
        else {
            Bundle appDataBundle = null;
            // Opens the local search UI with the current text prefilled and selected; global
            // search is off.
            startSearch(filterFullText, true, appDataBundle, false);
        }

        return result;
    }

    //**********
    // Options Menu handling
    //**********

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
         this.getMenuInflater().inflate(R.menu.custlistoption, menu);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = true;

        // The search item's state and title follow the current search column; a menu without that
        // item is left to the superclass.
        MenuItem mi = menu.findItem(R.id.mnuSearch);
        if (mi != null) {
            ColumnMapping col = list.getSearchColumn();
            mi.setEnabled((col != null) && !TextUtils.isEmpty(col.dbName));

            if ((col == null) || TextUtils.isEmpty(col.dbName))
                mi.setTitle(String.format("%s...", getString(R.string.labelSearch)));
            else
                mi.setTitle(String.format("%s '%s'", getString(R.string.labelSearch), getString(col.displayNameId)));
        }
        else
            result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; any other id goes to the superclass.
        switch (item.getItemId()) {

            case R.id.mnuNew:
                showCustDetail("");
                break;

            case R.id.mnuSetupHdr:
                list.setupHeader();
                break;

            case R.id.mnuSearch:
                onSearchRequested();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inf = this.getMenuInflater();
        inf.inflate(R.menu.custlist, menu);

        // Loads the long-pressed row's customer so that the call, SMS and map items can be
        // disabled or labelled with the phone number. An out-of-range position leaves the customer
        // unloaded, isValid() fails, and the error is shown over the inflated menu.
        try {
            Customer cust = new Customer();
            AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
            if ((mi.position >= 0) && (mi.position < list.getListView().getCount())) {
                cust.load(DBase.getString((Cursor)list.getListView().getItemAtPosition(mi.position), "guid"));
            }

            if (!cust.isValid()) {
                GM.ShowError(this, "Internal ERROR: detail required for unknown customer!");
            }
            else {
                MenuItem itm = menu.findItem(R.id.mnuPhoneCall);

                if (TextUtils.isEmpty(cust.phone))
                    itm.setEnabled(false);
                else
                    itm.setTitle(String.format("%s: %s", getString(R.string.labelCall), cust.phone));

                itm = menu.findItem(R.id.mnuSendSMS);
                if (TextUtils.isEmpty(cust.phone))
                    itm.setEnabled(false);
                else
                    itm.setTitle(String.format("%s: %s", getString(R.string.labelSMS), cust.phone));

                if (TextUtils.isEmpty(cust.city))
                    menu.findItem(R.id.mnuShowInMap).setEnabled(false);
            }
        }
        catch (Exception ex) {
            GM.ShowError(this, ex, R.string.errCustLoad);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;

        try {
            AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // A position outside the list skips the switch and falls through to the superclass
            // handler.
            if ((mi.position >= 0) && (mi.position < list.getListView().getCount())) {
                Cursor c = (Cursor)list.getListView().getItemAtPosition(mi.position);
                // The guid from the row's cursor gives the Customer whose phone, street and city
                // feed the intents below.
                Customer cust = new Customer(DBase.getString(c, "guid"));

                switch (item.getItemId()) {

                    case R.id.mnuEdit:
                        showCustDetail(cust.guid);
                        break;

                    case R.id.mnuPhoneCall:
                        try {
                            // Any exception from starting the call is shown as an error instead of
                            // ending the handler.
                            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + cust.phone)));
                        }
                        catch (Exception ex) {
                            GM.ShowError(this, ex, R.string.errRunCommand);
                        }
                        break;

                    case R.id.mnuSendSMS:
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + cust.phone)));
                        }
                        catch (Exception ex) {
                            GM.ShowError(this, ex, R.string.errRunCommand);
                        }
                        break;

                    case R.id.mnuShowInMap:
                        try {
                            // A geo URI with a 0,0 location and a query of street and city, so the
                            // receiving app looks up the address.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("geo:0,0?q=%s,%s", cust.street, cust.city))));
                        }
                        catch (Exception ex) {
                            GM.ShowError(this, ex, R.string.errRunCommand);
                        }
                        break;

                    default:
                        GM.ShowInfo(this, R.string.msgActionNotImplemented);
                        break;
                }
                return result;
            }
        }
        catch (Exception ex) {
            GM.ShowError(this, ex, R.string.errDbRead);
            return false;
        }
        result = super.onContextItemSelected(item);
        return result;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        try {
            // The adapter item is the list cursor moved to the tapped row; its guid column
            // identifies the customer.
            Cursor c = (Cursor) list.getListView().getItemAtPosition(position);
            onCustSelected(DBase.getString(c,"guid"));
        }
        catch (Exception ex) {
            GM.ShowError(this, ex, R.string.errDbRead);
        }
    }

    private void onCustSelected(String custGuid) {
        // SELECT returns the guid at once, TYPE first asks for confirmation showing name and
        // address, and with neither extra a tap opens the detail dialog.
        if (getIntent().hasExtra(Extras.SELECT) || getIntent().hasExtra(Extras.TYPE)) {
            if (getIntent().hasExtra(Extras.SELECT)) {
                // The guid is stored in this activity's own intent before onOK is called.
                getIntent().putExtra(Extras.CUST, custGuid);
                onOK();
            }
            else {
                try {
                    final Customer cust = new Customer(custGuid);
                    String s = String.format("%s\n\n%s\n%s\n%s",
                            getString(R.string.msgStartDoc),
                            cust.name, cust.street, cust.city);

                    // No listener is given for the negative answer, so declining keeps the list
                    // open with nothing chosen.
                    GM.ShowQuestion(this, s,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    getIntent().putExtra(Extras.CUST, cust.guid);
                                    onOK();
                                }
                            }, null);
                } catch (Exception ex) {
                    GM.ShowError(this, R.string.errCustLoad);
                }
            }
        }
        else {
            // Simple customers browsing
            showCustDetail(custGuid);
        }
    }

    private void showCustDetail(String guid) {
        // After the dialog is confirmed, the list is re-queried and the new cursor is scanned for
        // the guid (ignoring case) so the row is scrolled into view. A customer the current filter
        // excludes is simply not found.
        DlgCustDetail.OKListener onOK = new DlgCustDetail.OKListener() {
            @Override
            public void onOK(String custGuid) {
               ActCustList.this.onUpdateData();

                // Locate/Show required
                try {
                    Cursor set = list.getCursor();
                    int guidIdx = set.getColumnIndex("guid");
                    for (set.moveToFirst(); !set.isAfterLast(); set.moveToNext()) {
                        if (custGuid.equalsIgnoreCase(set.getString(guidIdx))) {
                            list.getListView().setSelection(set.getPosition());
                            break;
                        }
                    }
                }
                catch (Exception ex) {
                    GM.ShowError(ActCustList.this, R.string.errDbRead);
                }

            }
        };

        // The add button and the New menu item pass an empty guid; edits pass the row's guid.
        new DlgCustDetail(this, guid, onOK).show();
    }

    @Override
    public void onUpdateData() {
        try {
            // The old cursor is released from activity management and closed before a new one
            // replaces it.
            Cursor set = this.list.getCursor();
            if (set != null) {
                stopManagingCursor(set);
                if (!set.isClosed())
                    set.close();
            }

            SpinnerInt selFilter = null;
            if (spFilter != null)
                selFilter = (SpinnerInt) spFilter.getSelectedItem();

            // Generate SQL
            StringBuilder sb = new StringBuilder();
            ArrayList<String> args = new ArrayList<String>();

            // Customer.guid is always selected because row taps, context actions and
            // showCustDetail read it; the remaining columns come from what the header currently
            // shows.
            sb.append(String.format("SELECT 0 as _id, Customer.guid, %s FROM Customer", list.shownColumns.getSqlColumns()));
            // In route mode the inner join keeps only customers that have a CustomerEx row, later
            // ordered by its seqNo.
            if ((selFilter != null) && (selFilter.value == FILTER_ROUTE))
                sb.append(" INNER JOIN CustomerEx ON (Customer.guid = CustomerEx.guid)");

            boolean isWhere = false;

            // IdNotIn is a comma-separated guid list whose items may be quoted. Each non-empty
            // item becomes a ? placeholder with its own argument; for example "'a', \"b\",,c"
            // gives "Customer.guid NOT IN (?,?,?)" with arguments a, b, c. After this clause, the
            // filters below join with AND.
            if (getIntent().hasExtra(Extras.IdNotIn)) {
                sb.append(isWhere ? " AND": " WHERE");
                isWhere = true;
                StringBuilder sbIn = new StringBuilder();
                String guidNotIn = getIntent().getStringExtra(Extras.IdNotIn);
                if (guidNotIn != null) {
                    for (String part : guidNotIn.split(",")) {
                        String guid = unquoteSqlValue(part);
                        if (guid.length() == 0)
                            continue;
                        if (sbIn.length() > 0)
                            sbIn.append(",");
                        sbIn.append("?");
                        args.add(guid);
                    }
                }
                sb.append(String.format(" Customer.guid NOT IN (%s)", sbIn.toString()));
            }

            // Add filter if required
            if (selFilter != null)
                switch (selFilter.value) {

                    case FILTER_ALL:
                        break;

                    case FILTER_ROUTE:
                        break;

                    // A prefix match, so the entry "Alpha" built in onCreate also matches "Alpha
                    // 4" and "Alpha 10".
                    case FILTER_CITY:
                        sb.append(isWhere ? " AND": " WHERE");
                        sb.append(" city LIKE ?");
                        args.add(selFilter.name + "%");
                        break;

                    // A contains-match on the list's search column, with the text passed as a
                    // bound argument. With no text or no column, nothing is added and all rows are
                    // shown.
                    case FILTER_FULLTEXT:
                        if (!TextUtils.isEmpty(filterFullText)) {
                            ColumnMapping col = list.getSearchColumn();
                            if ((col != null) && !TextUtils.isEmpty(col.dbName)) {
                                sb.append(isWhere ? " AND": " WHERE");
                                sb.append(String.format(" %s LIKE ?", col.dbName));
                                args.add("%" + filterFullText + "%");
                            }
                        }
                        break;
                }

            // The sort control is hidden in route mode because the order is fixed by seqNo.
            list.showSort((selFilter == null) || (selFilter.value != FILTER_ROUTE)); // Do not show sort in ROUTED mode

            if ((selFilter != null) && (selFilter.value == FILTER_ROUTE))
                sb.append(" ORDER BY CustomerEx.seqNo");
            else {
                String strSort = list.getSqlSort();
                if ((strSort != null) && (strSort.length() > 0))
                    sb.append(String.format(" ORDER BY %s", strSort));
            }

            // The cursor is managed by the activity and handed to the list, which is where the
            // next onUpdateData finds it to close.
            set = DBase.db.rawQuery(sb.toString(), args.toArray(new String[0]));
            startManagingCursor(set);
            list.setCursor(set);
        }
        catch (Exception ex) {
            GM.ShowError(this, ex, R.string.errDbRead);
        }
    }



    /**
     * Trims, removes one pair of matching single or double quotes, then trims again; for example "
     * ' x ' " gives "x". A lone quote or mismatched quotes are left as they are.
     */
    private static String unquoteSqlValue(String value) {
        String s = value.trim();
        if ((s.length() >= 2)
                && (((s.charAt(0) == '\'') && (s.charAt(s.length() - 1) == '\''))
                    || ((s.charAt(0) == '"') && (s.charAt(s.length() - 1) == '"'))))
            s = s.substring(1, s.length() - 1).trim();
        return s;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 0 events are told apart by hardware scan code; the scanner trigger keys start a
        // scan, and every code-0 event is consumed even when it is not a trigger.
        switch (keyCode) {
            case 0:
                // Barcode scanner trigger keys
                switch (event.getScanCode()) {
                    case ScannerHoneywell.LEFTSCANKEY:
                    case ScannerHoneywell.RIGHTSCANKEY:
                    case ScannerHoneywell.SCANKEY:
                        ScannerHoneywell.startScan(this);
                        break;
                    default:
                        //do nothing
                }
                return true;

            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
            // Result of a barcode scan
            if (resultCode == ScannerHoneywell.SCAN_RESULT_SUCCESSED) {
                Cursor set = null;
                try {
                    String barCode = ScannerHoneywell.endScan(intent);
                    // The barcode is bound as a LIKE argument with no added wildcards. The first
                    // matching customer goes through onCustSelected, just like a row tap.
                    set = DBase.db.rawQuery("SELECT guid FROM Customer WHERE code LIKE ?", new String[] { String.valueOf(barCode) });
                    if (set.moveToFirst())
                        onCustSelected(DBase.getString(set, 0));
                    else {
                        GM.ShowError(this, String.format("%s\n(%s)",  getString(R.string.errCustNotFound), barCode));
                    }
                }
                catch (Exception e) {
                    GM.ShowError(this, R.string.errBarcodeRead);
                }
                finally {
                    if (set != null)
                        try { set.close(); } catch (Exception e) { }
                }
            }
    }
}
