/*
 * Shows one kind of document list (transaction, stock or cash documents) from the local SQLite
 * database, with an optional inclusive date filter and a summary of row count and total price.
 * onCreate reads the list kind from the launching intent, sets up the HeaderList columns and the
 * filter controls, then calls onUpdateData. onUpdateData builds a per-kind SQL query, fills the
 * summary, and hands the cursor to the list. A row's Edit and Print actions dispatch on its type
 * column to editor activities or CoPrint. The options menu deletes uploaded documents up to a
 * chosen date. The date range and filter flag are static, so they carry over to the next instance
 * of this screen in the same process.
 */
package cz.zenrario.mobiles3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The list calls back through the implemented interfaces: onUpdateData reloads the rows,
 * onGetValue fills calculated cells, and onGetColor marks read-only rows.
 */
public class ActDocList extends HeaderActivity implements OnHeaderListUpdateDataListener, OnHeaderListGetValueListener, OnHeaderListGetColorListener, AdapterView.OnItemClickListener
{
  // UI controls
  private static GregorianCalendar dtFrom = new GregorianCalendar(); // From date
  private static GregorianCalendar dtTo = new GregorianCalendar();   // To date
  /**
   * The flag is static so the checkbox state is restored when the screen is reopened; onDateClick
   * keeps it in sync.
   */
  private static boolean bFilterDate = true; // Is date filter applied
  private HeaderList list = null; // The list
  private CheckBox chbDateFilter = null; // Use date filter?
  private TextView tvDateFrom = null; // From date
  private TextView tvDateSep = null; // Sep
  private TextView tvDateTo = null; // To date
  private TextView tvDocCnt = null; // # of docs. in list
  private TextView tvTotPrice = null; // Total price of all docs.
  /**
   * Holds a string resource id (cmdTrnDocList, cmdStockDocList or cmdCashDocList), not an index;
   * with no extra it stays 0, which matches no case, so the default title is used and onUpdateData
   * builds no SQL and leaves the summary at "--".
   */
  private int listType = 0;
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    if (!DBase.isOpen())
    { // If the database is not opened
      GM.ShowErrorAndFinish(this, R.string.appFinished); // Error and finish
    } else
    {
      // The current value is passed as the default, so an extra that is present but not an int
      // also leaves 0.
      if (getIntent().hasExtra(Extras.TYPE))
        listType = getIntent().getIntExtra(Extras.TYPE, listType);
      int titleId = R.string.titleDocList;
      switch (listType)
      {
        case R.string.cmdTrnDocList:
          titleId = R.string.titleTrnDocList;
          break;
        case R.string.cmdStockDocList:
          titleId = R.string.titleStockDocList;
          break;
        case R.string.cmdCashDocList:
          titleId = R.string.titleCashDocList;
          break;
      }
      setContent(R.layout.doclist, titleId);
      list = (HeaderList) findViewById(R.id.hdrList);
      // Form list columns
      ColumnMapping cmDocNo = new ColumnMapping("docNo", ColumnMapping.TYPE_TEXT, R.string.labelDocNo);
      // The empty field name means no query column backs this cell; onGetValue matches its
      // labelType id and turns the row's type column into a document name.
      ColumnMapping cmType = new ColumnMapping("", ColumnMapping.TYPE_INT, R.string.labelType); // Calculated
      ColumnMapping cmDtCreate = new ColumnMapping("createDT", ColumnMapping.TYPE_DATE, R.string.labelDtCreate);
      ColumnMapping cmDtDeliv = new ColumnMapping("delivDT", ColumnMapping.TYPE_DATE, R.string.labelDtDeliv);
      ColumnMapping cmTotPrice = new ColumnMapping("totPrice", ColumnMapping.TYPE_REAL, R.string.labelTotPrice);
      ColumnMapping cmCustName = new ColumnMapping("custName", ColumnMapping.TYPE_TEXT, R.string.labelCustName);
      ColumnMapping cmCustStreet = new ColumnMapping("custStreet", ColumnMapping.TYPE_TEXT, R.string.labelCustStreet);
      ColumnMapping cmCustCity = new ColumnMapping("custCity", ColumnMapping.TYPE_TEXT, R.string.labelCustCity);
      // Add available columns
      list.availColumns.add(cmDocNo);
      list.availColumns.add(cmType);
      list.availColumns.add(cmDtCreate);
      list.availColumns.add(cmDtDeliv);
      list.availColumns.add(new ColumnMapping("zakazka", ColumnMapping.TYPE_TEXT, R.string.labelZakazka));
      list.availColumns.add(new ColumnMapping("cinnost", ColumnMapping.TYPE_TEXT, R.string.labelCinn));
      list.availColumns.add(new ColumnMapping("stred", ColumnMapping.TYPE_TEXT, R.string.labelStred));
      list.availColumns.add(cmCustName);
      list.availColumns.add(cmCustStreet);
      list.availColumns.add(cmCustCity);
      list.availColumns.add(cmTotPrice);
      // Add default columns
      list.defaultColumns.add(new Column(cmDocNo, -2, Gravity.LEFT, 20, 0, new Row[]
                                         {
        new Row(    // First row
                    new Column(cmType, -2, Gravity.TOP | Gravity.LEFT, 12, 0),
                                                                                               new Column(cmTotPrice, -2, Gravity.TOP | Gravity.RIGHT, 12, 0))
      }));
      list.defaultColumns.add(new Column(cmDtCreate, 95, Gravity.RIGHT, 20, 0, new Row[]
                                         {
        new Row(    // First row
                    new Column(cmDtDeliv, 95, Gravity.RIGHT, 20, 0))
      }));
      list.defaultColumns.add(new Column(cmCustName, 100, Gravity.RIGHT, 16, 0, new Row[]
                                         {
                                           new Row(new Column(cmCustStreet, 100, Gravity.RIGHT, 12, 0)),
                                           new Row(new Column(cmCustCity, 100, Gravity.RIGHT, 12, 0)) }));
      // Called only after both column collections are filled, so init sees the complete set.
      list.init(); // Init list
      // UI controls
      chbDateFilter = (CheckBox) findViewById(R.id.chbDateFilter);
      // The checkbox starts from the static flag, so the first onUpdateData below filters only if
      // the user left the filter on last time.
      chbDateFilter.setChecked(bFilterDate);
      chbDateFilter.setOnClickListener(onDateClick);
      tvDateFrom = (TextView) findViewById(R.id.tvDateFrom);
      tvDateFrom.setText(GM.formatDate(dtFrom));
      tvDateFrom.setOnClickListener(onDateClick);
      tvDateSep = (TextView) findViewById(R.id.tvDateSep);
      tvDateTo = (TextView) findViewById(R.id.tvDateTo);
      tvDateTo.setText(GM.formatDate(dtTo));
      tvDateTo.setOnClickListener(onDateClick);
      // Summary info
      tvDocCnt = (TextView) findViewById(R.id.tvDocCnt);
      tvTotPrice = (TextView) findViewById(R.id.tvTotPrice);
      // Must run after every view above is found, because onUpdateData reads chbDateFilter and
      // writes tvDocCnt and tvTotPrice.
      onUpdateData(); // Update data
    }
  }

  // @override onItemClick
  public void onItemClick(AdapterView<?> parent, View v, int position, long id)
  {
    // A plain tap opens the same context menu as a long press, so Edit and Print are reachable
    // with one tap.
    list.getListView().showContextMenuForChild(v);
  }

  // @override onCreateContextMenu
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
  {
    super.onCreateContextMenu(menu, v, menuInfo);
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.doclist, menu);
    try
    {
      AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
      if ((mi.position >= 0) && (mi.position < list.getListView().getCount()))
      {
        Cursor c = (Cursor) list.getListView().getItemAtPosition(mi.position);
        // Only the title changes; the item keeps the id mnuEdit, so onContextItemSelected still
        // opens the same editor, which is expected to act as a viewer here.
        if (CoApp.bNoEditDoc || DBase.getBool(c, "uploaded"))
          menu.findItem(R.id.mnuEdit).setTitle(R.string.mnuView);
      }
    } catch (Exception ex)
    {
      // The menu is still inflated before this point, so a read failure leaves the default Edit
      // title.
      GM.ShowError(this, ex, R.string.errDbRead);
    }
  }

  // @override onContextItemSelected
  public boolean onContextItemSelected(MenuItem item)
  {
    try
    {
      AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
      // If the position is out of range, nothing is handled here and the call falls through to the
      // superclass at the end.
      if ((mi.position >= 0) && (mi.position < list.getListView().getCount()))
      {
        Cursor c = (Cursor) list.getListView().getItemAtPosition(mi.position);
        // The type column drives routing. Stock audit rows get a constant type from the stock
        // query so they reach ActStockAudit. Any type not listed, such as invoices and orders,
        // goes to ActTrnDoc.
        int docType = DBase.getInt(c, "type");
        int menuID = item.getItemId();
        switch (menuID)
        {
          case R.id.mnuEdit: // Edit data
            switch (docType)
            {
              case DocType.StockAudit: // Stock audit
              {
                Intent i = new Intent(getApplicationContext(), ActStockAudit.class);
                i.putExtra(Extras.ID, DBase.getInt(c, "_id"));
                // The menu id is used as the request code, but onActivityResult checks only
                // resultCode, so any editor closed with RESULT_OK triggers a reload.
                startActivityForResult(i, menuID);
              }
              break;
              case DocType.StockMove: // Stock documents
              case DocType.StockLoad:
              {
                Intent i = new Intent(getApplicationContext(), ActStockDoc.class);
                i.putExtra(Extras.ID, DBase.getInt(c, "_id"));
                startActivityForResult(i, menuID);
              }
              break;
              case DocType.CashIn: // Cash documents
              case DocType.CashOut:
              {
                Intent i = new Intent(getApplicationContext(), ActCashDoc.class);
                i.putExtra(Extras.ID, DBase.getInt(c, "_id"));
                startActivityForResult(i, menuID);
              }
              break;
              default:
              {
                Intent i = new Intent(getApplicationContext(), ActTrnDoc.class);
                i.putExtra(Extras.ID, DBase.getInt(c, "_id"));
                startActivityForResult(i, menuID);
              }
            }
            break;
          case R.id.mnuPrint: // Print data
            switch (docType)
            {
              case DocType.StockAudit: // Stock audit
                CoPrint.printStockAudit(this, DBase.getInt(c, "_id"));
                break;
              case DocType.StockMove: // Stock documents
              case DocType.StockLoad:
                CoPrint.printStockDoc(this, DBase.getInt(c, "_id"));
                break;
              case DocType.CashIn: // Cash documents
              case DocType.CashOut:
                CoPrint.printCashDoc(this, DBase.getInt(c, "_id"));
                break;
              default:
                // Only the transaction printer also receives docType, because the default branch
                // covers several document types.
                CoPrint.printTrnDoc(this, docType, DBase.getInt(c, "_id"));
                break;
            }
            break;
          default:
            GM.ShowInfo(this, R.string.msgActionNotImplemented);
            break;
        }
        // Returning true marks the item as consumed, including the not-implemented case.
        return true;
      }
    } catch (Exception ex)
    {
      GM.ShowError(this, ex, R.string.errDbRead);
      return false;
    }
    return super.onContextItemSelected(item);
  }

  // @override onCreateOptionsMenu
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.doclistoption, menu);
    return true;
  }

  // @override onOptionsItemSelected
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean res = true;
    switch (item.getItemId())
    {
      case R.id.mnuDelete: // Delete data
      {
        // The cutoff starts at today; the picker and the full-format label are initialised from
        // it.
        final GregorianCalendar dtHlp = new GregorianCalendar();
        final DateFormat dateFormater = DateFormat.getDateInstance(DateFormat.FULL);
        View vContent = getLayoutInflater().inflate(R.layout.docdelete, null);
        final TextView tvDate = (TextView) vContent.findViewById(R.id.tvDate);
        tvDate.setText(dateFormater.format(dtHlp.getTime()));
        final DatePicker dp = (DatePicker) vContent.findViewById(R.id.datePicker);
        dp.init(dtHlp.get(Calendar.YEAR), dtHlp.get(Calendar.MONTH), dtHlp.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener()
        {
          public void onDateChanged(DatePicker view, int year, int month, int day)
          {
            dtHlp.set(Calendar.YEAR, year);
            dtHlp.set(Calendar.MONTH, month);
            dtHlp.set(Calendar.DAY_OF_MONTH, day);
            tvDate.setText(dateFormater.format(dtHlp.getTime()));
          }
        });
        // The positive button gets a null listener here and a real one after show(), because
        // getButton returns the button only once the dialog exists.
        final AlertDialog dlg = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_delete).setTitle(R.string.titleDocListDelete).setCancelable(false).setView(vContent).setPositiveButton(R.string.labelOk, null).setNegativeButton(R.string.labelCancel, null).create();
        dlg.show(); // Show dialog
        dlg.getButton(DialogInterface.BUTTON1).setOnClickListener(new View.OnClickListener()
        {
          public void onClick(View v)
          {
            // The cutoff is read back from the picker on confirm, rather than relying only on the
            // change callback.
            dtHlp.set(Calendar.YEAR, dp.getYear());
            dtHlp.set(Calendar.MONTH, dp.getMonth());
            dtHlp.set(Calendar.DAY_OF_MONTH, dp.getDayOfMonth());
            GM.setTimePart(dtHlp, false);
            dlg.dismiss();
            try
            {
              // Each list kind deletes only rows flagged uploaded with date on or before the
              // cutoff. Header tables are cleared first, then line tables lose rows whose parent
              // id no longer exists. That order is needed because the NOT IN subqueries can find
              // orphans only after the headers are gone.
              switch (listType)
              {
                case R.string.cmdTrnDocList:
                  // This removes every uploaded Invoice type except StockIn and StockOut, which
                  // belong to the stock list.
                  DBase.db.execSQL(String.format("DELETE FROM Invoice " + "WHERE uploaded <> 0 AND type NOT IN (%d, %d) AND date<=%d", DocType.StockIn, DocType.StockOut, DBase.dbTime(dtHlp)));
                  DBase.db.execSQL("DELETE FROM InvLine WHERE invID NOT IN (SELECT _id FROM Invoice)");
                  break;
                case R.string.cmdStockDocList:
                  DBase.db.execSQL(String.format("DELETE FROM Invoice " + "WHERE uploaded <> 0 AND type IN (%d, %d) AND date<=%d", DocType.StockIn, DocType.StockOut, DBase.dbTime(dtHlp)));
                  DBase.db.execSQL("DELETE FROM InvLine WHERE invID NOT IN (SELECT _id FROM Invoice)");
                  DBase.db.execSQL(String.format("DELETE FROM StockMove " + "WHERE uploaded <> 0 AND date<=%d", DBase.dbTime(dtHlp)));
                  DBase.db.execSQL("DELETE From StockMoveLine WHERE moveID NOT IN (SELECT _id FROM StockMove)");
                  DBase.db.execSQL(String.format("DELETE FROM StockAudit " + "WHERE uploaded <> 0 AND date<=%d", DBase.dbTime(dtHlp)));
                  DBase.db.execSQL("DELETE FROM StockAuditLine WHERE auditID NOT IN (SELECT _id FROM StockAudit)");
                  break;
                case R.string.cmdCashDocList:
                  // Cash documents have no line table, so one statement is enough.
                  DBase.db.execSQL(String.format("DELETE FROM Cash " + "WHERE uploaded <> 0 AND date<=%d", DBase.dbTime(dtHlp)));
                  break;
              }
            } catch (Exception e)
            {
              // After an error the list is still reloaded below, so partially applied deletes
              // become visible.
              GM.ShowError(ActDocList.this, R.string.errDelUplData);
            }
            onUpdateData();
          }
        });
      }
      break;
      case R.id.mnuSetupHdr: // Setup header
        list.setupHeader(); // Open header setup form
        break;
      default:
        res = super.onOptionsItemSelected(item);
    }
    return res;
  }

  // @override onActivityResult
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Cancelled editors change nothing here. Only RESULT_OK reloads the list and may start
    // printing.
    if (resultCode == Activity.RESULT_OK)
    {
      onUpdateData(); // Update data
      if (data != null)
      {
        // Printing needs both the id and type extras. The second document prints only when the
        // first one's extras are present too, and the -1 and INVALID_ID defaults cannot normally
        // be reached because presence is checked first.
        if (data.hasExtra(Extras.PrnID) && data.hasExtra(Extras.TYPE))
        {
          CoPrint.tryPrintDoc(this, data.getIntExtra(Extras.TYPE, -1), data.getIntExtra(Extras.PrnID, DBase.INVALID_ID));
          if (data.hasExtra(Extras.TYPE2) && data.hasExtra(Extras.PrnID2))
            CoPrint.tryPrintDoc(this, data.getIntExtra(Extras.TYPE2, -1), data.getIntExtra(Extras.PrnID2, DBase.INVALID_ID));
        }
      }
    }
  }

  // @override onUpdateData
  public void onUpdateData()
  {
    try
    {
      Cursor set = list.getCursor();
      if (set != null)
      {
        // The old cursor is released from activity management and closed before a new query
        // replaces it, so the activity does not later requery or close a cursor the list no longer
        // uses.
        stopManagingCursor(set); // Stop to manage an old cursor
        if (!set.isClosed())
          set.close(); // Close Cursor if it still not closed
      }
      String strSort = null; // The sort order
      boolean forUpload = false; // Show data to upload
      boolean hasWhere = false;
      GM.ensureDtFromTo(dtFrom, dtTo); // Ensure dates in correct order
      // Form an SQL string
      StringBuilder sb = new StringBuilder();
      switch (listType)
      {
        // Only these six Invoice types belong to the transaction list; the aliases must match the
        // ColumnMapping field names set up in onCreate.
        case R.string.cmdTrnDocList:
          //@formatter:off
          sb.append(String.format("SELECT T._id as _id, T.uploaded AS uploaded, T.docNo AS docNo, T.type AS type" +
                                  ", T.date AS createDT, T.dueDate AS delivDT" +
                                  ", T.totPrice AS totPrice, T.stred, T.cinnost" +
                                  ", Z.short as zakazka, C.name as custName, C.street as custStreet, C.city as custCity" +
                                  " FROM Invoice AS T" +
                                  " LEFT OUTER JOIN Customer AS C ON (T.custGUID = C.guid)" +
                                  " LEFT OUTER JOIN Contract AS Z ON (T.contractID = Z._id)" +
                                  " WHERE T.type IN (%d, %d, %d, %d, %d, %d)", 
                                  DocType.Invoice, DocType.CashSale, DocType.Order, DocType.CreditNote,
                                  DocType.Delivery, DocType.DelivIn));
          //@formatter:on
          hasWhere = true;
          // Both bounds are inclusive. SQLite accepts the createDT result alias inside WHERE, so
          // the same fragment serves every branch.
          if (chbDateFilter.isChecked())
          { // Apply the date filter
            sb.append(hasWhere ? " AND" : " WHERE");
            hasWhere = true;
            sb.append(String.format(" createDT >= %d AND createDT <= %d", DBase.dbTime(dtFrom), DBase.dbTime(dtTo)));
          }
          if (forUpload)
          { // Show the data for upload
            sb.append(hasWhere ? " AND" : " WHERE");
            sb.append(" T.uploaded = 0");
          }
          break;
        // The stock list is a UNION ALL of stock Invoice rows, StockMove and StockAudit. Result
        // column names come from the first SELECT, so every later branch must return the same 13
        // columns, padding with NULL where a table lacks a value.
        case R.string.cmdStockDocList:
          //@formatter:off
          sb.append(String.format("SELECT T._id as _id, T.uploaded AS uploaded, T.docNo AS docNo, T.type AS type" +
                                  ", T.date AS createDT, T.dueDate AS delivDT" +
                                  ", T.totPrice AS totPrice, T.stred, T.cinnost" +
                                  ", C.name as custName, C.street as custStreet, C.city as custCity" +
                                  ", Z.short as zakazka" +
                                  " FROM Invoice AS T" +
                                  " LEFT OUTER JOIN Customer AS C ON (T.custGUID = C.guid)" +
                                  " LEFT OUTER JOIN Contract AS Z ON (T.contractID = Z._id)" +
                                  " WHERE T.type IN (%d, %d)", DocType.StockIn, DocType.StockOut));
          // @formatter:on
          hasWhere = true;
          if (chbDateFilter.isChecked())
          { // Apply the date filter
            sb.append(hasWhere ? " AND" : " WHERE");
            hasWhere = true;
            sb.append(String.format(" createDT >= %d AND createDT <= %d", DBase.dbTime(dtFrom), DBase.dbTime(dtTo)));
          }
          if (forUpload)
          { // Show the data for upload
            sb.append(hasWhere ? " AND" : " WHERE");
            sb.append(" T.uploaded = 0");
          }
          // StockMove rows keep their own type column; the StockAudit branch below injects
          // DocType.StockAudit as a constant.
          sb.append(" UNION ALL");
          // @formatter:off
          sb.append(" SELECT _id, uploaded, docNo, type, date AS createDT, NULL AS delivDT" +
                    ", NULL AS totPrice, NULL AS stred, NULL AS cinnost, NULL AS custName, NULL AS custStreet, NULL AS custCity, NULL AS zakazka" +
                    " FROM StockMove");
          // @formatter:on
          hasWhere = false;
          if (chbDateFilter.isChecked())
          { // Apply the date filter
            sb.append(hasWhere ? " AND" : " WHERE");
            hasWhere = true;
            sb.append(String.format(" createDT >= %d AND createDT <= %d", DBase.dbTime(dtFrom), DBase.dbTime(dtTo)));
          }
          if (forUpload)
          { // Show the data for upload
            sb.append(hasWhere ? " AND" : " WHERE");
            sb.append(" uploaded = 0");
          }
          sb.append(" UNION ALL");
          // @formatter:off
          sb.append(String.format(" SELECT _id, uploaded, docNo, %d AS type, date AS createDT, NULL AS delivDT" +
                                  ", NULL AS totPrice, NULL AS stred, NULL AS cinnost, NULL AS zakazka, NULL AS custName, NULL AS custStreet, NULL AS custCity" +
                                  " FROM StockAudit",
                                  DocType.StockAudit));
          // @formatter:on
          hasWhere = false;
          if (chbDateFilter.isChecked())
          { // Apply the date filter
            sb.append(hasWhere ? " AND" : " WHERE");
            hasWhere = true;
            sb.append(String.format(" createDT >= %d AND createDT <= %d", DBase.dbTime(dtFrom), DBase.dbTime(dtTo)));
          }
          if (forUpload)
          { // Show the data for upload
            sb.append(hasWhere ? " AND" : " WHERE");
            sb.append(" uploaded = 0");
          }
          break;
        // The cash query starts without WHERE, so the date filter opens one. Cash price is aliased
        // to totPrice so the summary sum and the price column work unchanged.
        case R.string.cmdCashDocList:
          // @formatter:off
          sb.append("SELECT T._id as _id, T.uploaded AS uploaded, T.docNo AS docNo, T.type AS type" +
                    ", T.date AS createDT, NULL AS delivDT" +
                    ", T.price AS totPrice, NULL AS stred, NULL AS cinnost, NULL AS zakazka" +
                    ", C.name as custName, C.street as custStreet, C.city as custCity" +
                    " FROM Cash AS T" +
                    " LEFT OUTER JOIN Customer AS C ON (T.custGUID = C.guid)");
          // @formatter:on
          if (chbDateFilter.isChecked())
          { // Apply the date filter
            sb.append(hasWhere ? " AND" : " WHERE");
            hasWhere = true;
            sb.append(String.format(" createDT >= %d AND createDT <= %d", DBase.dbTime(dtFrom), DBase.dbTime(dtTo)));
          }
          if (forUpload)
          { // Show the data for upload
            sb.append(hasWhere ? " AND" : " WHERE");
            sb.append(" uploaded = 0");
          }
          break;
      }
      // Clear summary info
      tvDocCnt.setText("--");
      tvTotPrice.setText("--");
      if (sb.length() != 0)
      {
        String strSQL2 = sb.toString();
        // Added sorting
        strSort = list.getSqlSort();
        if ((strSort != null) && (strSort.length() > 0))
          strSQL2 += String.format(" ORDER BY %s", strSort);
        // No selection arguments are needed, because the only values formatted into the SQL are
        // integers from DocType and DBase.dbTime.
        set = DBase.db.rawQuery(strSQL2, null);
        try
        {
          tvDocCnt.setText(String.format("%d", set.getCount())); // Update # of
          // docs.
          double totPrice = 0.0;
          // On an empty cursor, moveToFirst leaves isAfterLast true, so the loop is skipped and
          // the total shows 0. For example, rows priced 100 and 250.5 show 350.5.
          set.moveToFirst();
          while (!set.isAfterLast())
          {
            totPrice += DBase.getDouble(set, "totPrice"); // Sum price
            set.moveToNext(); // Move to next record
          }
          tvTotPrice.setText(GM.formatQty(totPrice));
        } catch (Exception ex)
        {
          GM.ShowError(this, ex, R.string.errDbRead);
        }
        // The cursor is managed and handed to the list even if counting or summing failed.
        startManagingCursor(set); // Manage the cursor
        list.setCursor(set); // Set the cursor to list
      }
    } catch (Exception ex)
    {
      GM.ShowError(this, ex, R.string.errDbRead);
    }
  }

  // @override onGetColor
  public int onGetColor(Object data)
  {
    try
    {
      // A row is shown in the read-only colour when editing is disabled app-wide or the row is
      // uploaded, the same test that relabels Edit as View. Otherwise 0 is returned, and also when
      // reading fails.
      if (CoApp.bNoEditDoc || DBase.getBool((Cursor) data, "uploaded"))
        return getResources().getColor(R.color.readonly);
    } catch (Exception ex)
    {
      GM.ShowError(this, ex, R.string.errDbRead);
    }
    return 0;
  }

  // @override onGetValue
  public String onGetValue(TextView view, Object data, ColumnMapping col)
  {
    String s = "";
    try
    {
      Cursor c = (Cursor) data; // Get the cursor
      // Only the calculated type column is produced here; every other column gets an empty string
      // from this method.
      switch (col.displayNameId)
      {
        case R.string.labelType:
          s = CoApp.getDocName(c.getInt(c.getColumnIndexOrThrow("type")));
          break;
      }
    } catch (Exception ex)
    {
      GM.ShowError(this, ex, R.string.errDbRead);
    }
    return s;
  }

  // Fields
  private View.OnClickListener onDateClick = new View.OnClickListener()
  {
    //@formatter:off
		public void onClick(View v)
		{
			// One listener serves the checkbox and both date labels, dispatching on the view id.
			switch (v.getId())
			{
				case R.id.chbDateFilter:
					// Apply date filter
					bFilterDate = chbDateFilter.isChecked();
					tvDateFrom.setEnabled(bFilterDate);
					tvDateSep.setEnabled(bFilterDate);
					tvDateTo.setEnabled(bFilterDate);
					onUpdateData();
					break;
				case R.id.tvDateFrom:
				case R.id.tvDateTo:
					// The labels stay clickable when disabled, so this check is what stops a
					// picker opening while the filter is off.
					if (chbDateFilter.isChecked())
					{ // Show the date picker only when enabled
						final int viewId = v.getId();
						// dtHlp refers to the static calendar itself, not a copy, so setting it
						// changes dtFrom or dtTo directly.
						final GregorianCalendar dtHlp = (viewId == R.id.tvDateFrom) ? dtFrom : dtTo;
						// 1 Get previous value
						final int prevYear = dtHlp.get(Calendar.YEAR);
						final int prevMonth = dtHlp.get(Calendar.MONTH);
						final int prevDay = dtHlp.get(Calendar.DAY_OF_MONTH);
						// 2 Create date set listener
						android.app.DatePickerDialog.OnDateSetListener dateSetListener = new android.app.DatePickerDialog.OnDateSetListener()
						{
							public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
							{
								// Confirming the same date skips the reload.
								if ((year != prevYear) || (monthOfYear != prevMonth) || (dayOfMonth != prevDay))
								{
									// set(year, month, day) changes only the date fields and keeps
									// the calendar's time of day.
									dtHlp.set(year, monthOfYear, dayOfMonth);
									GM.ensureDtFromTo(dtFrom, dtTo);
									// If From still lies after To after ensureDtFromTo, the bound
									// just edited is moved onto the other one. For example,
									// picking To = 5th while From is the 10th shows errDtFromTo
									// and sets To back to the 10th.
									if (dtFrom.getTimeInMillis() > dtTo.getTimeInMillis())
									{
										GM.ShowInfo(ActDocList.this, R.string.errDtFromTo);
										if (viewId == R.id.tvDateFrom)
											dtFrom.setTimeInMillis(dtTo.getTimeInMillis());
										else
											dtTo.setTimeInMillis(dtFrom.getTimeInMillis());
									}
									// Only the edited bound is redrawn, which is also the one this
									// correction may have moved.
									if (viewId == R.id.tvDateFrom)
										tvDateFrom.setText(GM.formatDate(dtFrom));
									else
										tvDateTo.setText(GM.formatDate(dtTo));
									onUpdateData(); // Update data
								}
							}
						};
						// 3. Create dialog
						DatePickerDialog dlg = new DatePickerDialog(ActDocList.this, dateSetListener, prevYear, prevMonth, prevDay);
						dlg.show();
					}
					break;
			}
		}
		//@formatter:on
  };
}
