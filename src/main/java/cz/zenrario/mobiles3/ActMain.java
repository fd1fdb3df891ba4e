/*
 * Runs the root screen of the app: it opens the shared SQLite database, logs an employee in, and
 * then shows a tree of navigation menus whose leaf commands start other activities, dialogs,
 * communication or printing. The login path reads employees from the Employee table, checks a
 * password typed into a dialog, and calls CoApp.init before prepareNavig builds the menu tree for
 * that employee. Menu state lives in mainItem and the list adapter, which changeCurNavig swaps for
 * each level and onBackPressed walks back up. Document flows are chained through onActivityResult:
 * a selection activity returns an Intent that is re-aimed at the document screen, and a finished
 * document may return print ids.
 */
package cz.zenrario.mobiles3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Main activity; the navigation list comes from NavigActivity, and this class supplies the menu
 * tree and what each leaf command does.
 */
public class ActMain extends NavigActivity {
  /**
   * Dialog id passed to showDialog and matched in onCreateDialog to build the About dialog.
   */
  static final int DLG_ABOUT = 1;

  /**
   * Request codes for startActivityForResult; the three selection codes share one branch in
   * onActivityResult, and ACT_DOCUMENT marks a finished document that may need printing.
   */
  static final int ACT_CUSTSEL = 1;
  static final int ACT_DELIVSEL = 2;
  static final int ACT_ORDERSEL = 3;
  static final int ACT_DOCUMENT = 4;

  /**
   * Time from SystemClock.elapsedRealtime of the last Back press on the main menu; 0 means no exit
   * countdown is running.
   */
  long lastBackPress = 0;

  TextView tvHeader = null;
  TextView tvBottom = null;

  /**
   * Cleared when a second, non-root instance finishes at once, so that its onDestroy leaves open
   * the database the root instance is still using.
   */
  private boolean closeDBonExit = true;

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // A non-root instance closes straight away and never touches the views or the database.
    if(!isTaskRoot()) { // nezacina jako root
      closeDBonExit = false;
      finish();

    } else { // jen v pripade, ze muze byt nektera aktivita root
      // nastaveni obrazovky bez titulku
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      // nastaveni layoutu
      setContentView(R.layout.main);

      // Both views must be found before onNavigSetupChanged, because that override sets their text
      // sizes.
      tvHeader = (TextView)findViewById(R.id.tvHeader);
      tvBottom = (TextView)findViewById(R.id.tvBottom);

      onNavigSetupChanged();

      // open the database SQLite
      try {
        // A failed open shows the error and finishes the activity, yet login still runs on the
        // next line and reports its own read error through its catch blocks.
        DBase.open();
      } catch(Exception ex) {
        GM.ShowErrorAndFinish(this, ex, R.string.errOpenDb);
      }

      login();
    } // else pokud je aktivita root
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Only the instance that opened the database closes it.
    if(closeDBonExit) // pouze pokud se jedna o rootovou aktivitu
      DBase.close();
  }

  /**
   * Chooses one of three paths: demo mode logs in the first employee with no dialog, an empty
   * Employee table starts offline with only the non-trade menus, and otherwise a password dialog
   * is shown. The menu tree is built by prepareNavig only after CoApp.init has set the employee.
   */
  public void login() {
    tvBottom.setText("");

    // nacteni uzivatelu
    try {
      // The name saved after the last successful login preselects that employee in the spinner.
      SharedPreferences setup  = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
      String iniEmplName = setup.getString(Setup.APP_LASTEMPL, "");

      // Stays -1 when no saved name matches. If several rows match case-insensitively, the last
      // match wins, because each match overwrites the position.
      int selEmplPos = -1;
      ArrayList<Employee> arrEmpl = new ArrayList<Employee>();

      Cursor set = null;
      try {
        set = DBase.db.rawQuery("SELECT * FROM Employee", null);

        for(set.moveToFirst(); !set.isAfterLast(); set.moveToNext()) {
          Employee empl = new Employee(set);
          arrEmpl.add(empl);
          if(iniEmplName.equalsIgnoreCase(empl.name))
            selEmplPos = arrEmpl.size()-1;
        }

      } catch (Exception ex) {
        GM.ShowError(this, ex, R.string.errDbRead);

      } finally {
        try {
          // Closing errors are swallowed so that they cannot hide the read error already shown or
          // stop the login.
          if(set != null) set.close();
        } catch (Exception ex2) {
        } // finally
      }

      // In demo mode the first employee is logged in at once, or null when the table is empty.
      if(CoApp.isDemoVersion()) {
        try {
          CoApp.init(arrEmpl.size() > 0 ? arrEmpl.get(0) : null); // v demo verzi pocitame s prvnim empl v seznamu
          if(arrEmpl.size() > 0)
            tvBottom.setText(arrEmpl.get(0).name);
          prepareNavig();
        } catch(Exception ex) {
          GM.ShowErrorAndFinish(this, ex, R.string.errInitApp);
        }
      } else

      if(arrEmpl.size() < 1) {
        try { // dohlasit offline, aby se dala navazat komunikace
          // Initialising with no employee still lets prepareNavig add the communication menu, so
          // data can be downloaded to fill the empty table; "- -" marks that nobody is logged in.
          CoApp.init(null);
          tvBottom.setText("- -");
          prepareNavig();
          GM.ShowInfo(this, R.string.errEmplNoExist);
        } catch(Exception ex) {
          GM.ShowErrorAndFinish(this, ex, R.string.errInitApp);
        }

      } else {
        // inflate a "Login" layout
        View vContent = getLayoutInflater().inflate(R.layout.login, null);
        final Spinner spEmpl = (Spinner)vContent.findViewById(R.id.spUser);
        final EditText etPwd = (EditText)vContent.findViewById(R.id.etPassword);

        ArrayAdapter<Employee> adapter = new ArrayAdapter<Employee>(this, R.layout.rowspinner, arrEmpl);
        adapter.setNotifyOnChange(false);
        adapter.setDropDownViewResource(R.layout.rowspinner);
        spEmpl.setAdapter(adapter);

        // The saved employee is preselected when found, otherwise the first row.
        if(selEmplPos >= 0  &&  selEmplPos < arrEmpl.size())
          spEmpl.setSelection(selEmplPos);
        else if(arrEmpl.size() > 0) 
          spEmpl.setSelection(0);

        // Not cancelable, so Back or a touch outside cannot close the dialog and leave the
        // activity with no menu; the button listeners are null here and replaced after show().
        final AlertDialog dlg = 
            new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_dialog_login)
                .setTitle(R.string.titleLogin)
                .setCancelable(false)
                .setView(vContent)
                .setPositiveButton(R.string.labelOk, null)
                .setNegativeButton(R.string.labelCancel, null)
                .create();
        dlg.getWindow().setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | 
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // getButton returns the buttons only after show(), so this call must come before the
        // listeners are set.
        dlg.show();

        // when you use setPositiveButton(), it automatically dismisses the dialog
        // which you do not always want. To prevent this, use show() method which 
        //  returns an AlertDialog. Then you can call getButton() which returns a 
        //  Button object and set its OnClickListener

        dlg.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            // Cancel asks for confirmation first; a yes closes the dialog and finishes the whole
            // activity, and a no leaves the dialog open.
            GM.ShowQuestion(ActMain.this, R.string.msgCancelLogin, new DialogInterface.OnClickListener() {    
              @Override
              public void onClick(DialogInterface q, int which) {
                dlg.dismiss();
                ActMain.this.finish();
              }
            }, null);
          }
        });

        dlg.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            Employee empl = (Employee)spEmpl.getSelectedItem(); // TODO overit jestli umi napr. byt i null

            if(empl != null) {
              StringBuilder sbHash = new StringBuilder();
              String s = etPwd.getText().toString();
              // Each character is XORed with its 1-based position plus 21, so the first is XORed
              // with 22, the second with 23, and so on. The result is compared with the stored
              // Employee.password, and an empty entry gives an empty string.
              for(int i = 0; i < s.length(); i++)
                sbHash.append((char)(s.charAt(i) ^ (i+1+21))); // TODO - resit sifrovani a generovani hesla
              // On a wrong password the dialog stays open with the text selected for retyping.
              if(!empl.password.equals(sbHash.toString())) {
                GM.ShowError(ActMain.this, R.string.errWrongPassword);
                etPwd.requestFocus();
                etPwd.selectAll();
                return;
              }
                
              // The name is saved before CoApp.init, so it is preselected next time even if init
              // then fails.
              setup.edit().putString(Setup.APP_LASTEMPL, empl.name).commit();

              try {
                CoApp.init(empl);
                ActMain.this.tvBottom.setText(empl.name);
                prepareNavig();
              } catch(Exception ex) {
                GM.ShowError(ActMain.this, ex, R.string.errInitApp);
                // When init fails, the employee state is reset and the menus are still built, so
                // that only the employee-independent parts are offered.
                CoApp.empl.reset(); // mozna tu jeste zustala polovicni hodnota
                ActMain.this.tvBottom.setText(empl.toString());
                prepareNavig();
              }
              
              // Dismissed only here, after a real login attempt, since the button no longer closes
              // the dialog by itself.
              dlg.dismiss();

            } else {
              GM.ShowError(ActMain.this, R.string.errSelUser);
              spEmpl.requestFocus();
            }
          }
        });

      } // else - pokud jsou uzivatele nacteni
            
    } catch(Exception ex) {
      GM.ShowErrorAndFinish(this, ex, R.string.errInitApp);
    }
  }

  @Override
  public void onBackPressed() {
    // Back first goes up one menu level; only on the top level does it count toward exit.
    NavigItemAdapter ma = (NavigItemAdapter)getListAdapter();
    if(ma != null) {
      NavigItem mi = ma.GetCurItem();
      if(mi != null) {
        if(mi.parentItem != null) {
          changeCurNavig(mi.parentItem);
          return;
        } else { // hlavni menu - ukonceni jen dvojitym Back do 2 s
          // A second Back within 2000 ms finishes the activity; otherwise the time is stored and a
          // hint is shown, so one stray press does not close the app.
          if(SystemClock.elapsedRealtime() - lastBackPress < 2000) {
            finish();
            return;
          } else {
            lastBackPress = SystemClock.elapsedRealtime();
            Toast.makeText(getApplicationContext(), R.string.msgExitInfo, Toast.LENGTH_SHORT).show();
            return;
          } // else
        } // else
      } // if mi != null
    } // if ma <> null

    // bez navigacniho ListAdapteru - default reakce
    super.onBackPressed();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.main, menu);

    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Ids handled here return true; any other id gets the superclass result.
    boolean retVal = true;

    switch(item.getItemId()) {
    case R.id.mnuAbout:
      showDialog(DLG_ABOUT);
      break;
    case R.id.mnuExit:
      finish();
      break;
    default:
      retVal = super.onOptionsItemSelected(item);
    } // switch

    return(retVal);
  }

  /**
   * Builds managed dialogs for showDialog; ids it does not know fall through to the superclass.
   */
  protected Dialog onCreateDialog(int id) {
    Dialog retVal = null;

    switch(id) {
    case DLG_ABOUT:
      retVal = new DlgAbout(this);
      break;
    }

    if(retVal == null)
      retVal = super.onCreateDialog(id);

    return(retVal);
  }

  /**
   * Rebuilds the whole menu tree and shows its top level; it is called after every login attempt,
   * so the same mainItem object is reused and its children are cleared first to avoid duplicates.
   */
  private void prepareNavig() {
    //--- Prepare main menu items ---
    if(mainItem == null)
      mainItem = new NavigItem(R.string.cmdMain, -1);
    else mainItem.arrSubItem.clear();

    // The trade, stock, cash and end-of-day menus are added only for a valid employee;
    // communication and system are added in all cases.
    NavigItem hlpItem, subItem;

    // show Trade items only for a valid employee
    if(CoApp.empl.isValid()) {

      hlpItem = mainItem.AddSubItem(new NavigItem(R.string.cmdCustView, R.drawable.ac_person));
      hlpItem.AddSubItem(new NavigItem(R.string.cmdCustList, R.drawable.ac_person));
      hlpItem.AddSubItem(new NavigItem(R.string.cmdRoutePlan, R.drawable.ac_list));
      hlpItem.AddSubItem(new NavigItem(R.string.cmdBack, R.drawable.ac_back));

      hlpItem = mainItem.AddSubItem(new NavigItem(R.string.cmdTrn, R.drawable.ac_folder));
      subItem = hlpItem.AddSubItem(new NavigItem(R.string.cmdTrnExec, R.drawable.ac_checklist));
      subItem.AddSubItem(new NavigItem(R.string.cmdTrnExecOrder, R.drawable.ac_doc));
      subItem.AddSubItem(new NavigItem(R.string.cmdTrnExecDeliv, R.drawable.ac_doc));
      subItem.AddSubItem(new NavigItem(R.string.cmdBack, R.drawable.ac_back));
      hlpItem.AddSubItem(new NavigItem(R.string.cmdTrnInvoice, R.drawable.ac_doc));
      hlpItem.AddSubItem(new NavigItem(R.string.cmdTrnCashSale, R.drawable.ac_doc));
      hlpItem.AddSubItem(new NavigItem(R.string.cmdTrnCreditNote, R.drawable.ac_doc));
      hlpItem.AddSubItem(new NavigItem(R.string.cmdTrnOrder, R.drawable.ac_doc));
      hlpItem.AddSubItem(new NavigItem(R.string.cmdTrnDelivery, R.drawable.ac_doc));
      hlpItem.AddSubItem(new NavigItem(R.string.cmdTrnDelivIn, R.drawable.ac_doc));
      hlpItem.AddSubItem(new NavigItem(R.string.cmdTrnDocList, R.drawable.ac_list));
      hlpItem.AddSubItem(new NavigItem(R.string.cmdBack, R.drawable.ac_back));

      hlpItem = mainItem.AddSubItem(new NavigItem(R.string.cmdStock, R.drawable.ac_stock));
      hlpItem.AddSubItem(new NavigItem(R.string.cmdTrnStockIn, R.drawable.ac_doc));
      hlpItem.AddSubItem(new NavigItem(R.string.cmdTrnStockOut, R.drawable.ac_doc));
      hlpItem.AddSubItem(new NavigItem(R.string.cmdStockMove, R.drawable.ac_doc));
      hlpItem.AddSubItem(new NavigItem(R.string.cmdStockAudit, R.drawable.ac_doc));
      hlpItem.AddSubItem(new NavigItem(R.string.cmdStockView, R.drawable.ac_list));
      hlpItem.AddSubItem(new NavigItem(R.string.cmdStockDocList, R.drawable.ac_list));
      hlpItem.AddSubItem(new NavigItem(R.string.cmdBack, R.drawable.ac_back));

      hlpItem = mainItem.AddSubItem(new NavigItem(R.string.cmdCash, R.drawable.ac_cashier));
      hlpItem.AddSubItem(new NavigItem(R.string.cmdCashIn, R.drawable.ac_doc));
      hlpItem.AddSubItem(new NavigItem(R.string.cmdCashOut, R.drawable.ac_doc));
      hlpItem.AddSubItem(new NavigItem(R.string.cmdCashDocList, R.drawable.ac_list));
      hlpItem.AddSubItem(new NavigItem(R.string.cmdBack, R.drawable.ac_back));

      mainItem.AddSubItem(new NavigItem(R.string.cmdEodReport, R.drawable.ac_list));
    }

    // Always present, so an offline start can still sync with the server.
    hlpItem = mainItem.AddSubItem(new NavigItem(R.string.cmdComm, R.drawable.ac_network));
    hlpItem.AddSubItem(new NavigItem(R.string.cmdCommDnl, R.drawable.ac_download));
    hlpItem.AddSubItem(new NavigItem(R.string.cmdCommUpl, R.drawable.ac_upload));
    hlpItem.AddSubItem(new NavigItem(R.string.cmdCommUpl_Dnl, R.drawable.ac_dnlupl));
    hlpItem.AddSubItem(new NavigItem(R.string.cmdBack, R.drawable.ac_back));

    hlpItem = mainItem.AddSubItem(new NavigItem(R.string.cmdSystem, R.drawable.ac_preferences));
    hlpItem.AddSubItem(new NavigItem(R.string.cmdAbout, R.drawable.ac_about));
    hlpItem.AddSubItem(new NavigItem(R.string.cmdDbInfo, R.drawable.ac_db));
    hlpItem.AddSubItem(new NavigItem(R.string.cmdSetupComm, R.drawable.ac_preferences_network));
    hlpItem.AddSubItem(new NavigItem(R.string.cmdSetupPrint, R.drawable.ac_preferences_printer));
    hlpItem.AddSubItem(new NavigItem(R.string.cmdBack, R.drawable.ac_back));

    // Resets the display to the top level after the rebuild.
    changeCurNavig(mainItem); // zobrazeni hlavniho menu
  }

  /**
   * Shows the children of selItem as the current list and puts its title, in upper case, in the
   * header; a null item changes nothing.
   */
  private void changeCurNavig(NavigItem selItem) {
    if(selItem != null) {
      setListAdapter(new NavigItemAdapter(this, selItem));
      tvHeader.setText(getString(selItem.id).toUpperCase());
    } // if selItem
  } // changeCurNavig

  @Override
  void onNavigSetupChanged() {
    super.onNavigSetupChanged();

    // The footer uses half the header size in SP, for example 10 SP when the header is 20.
    tvHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, getHeaderSizeSP());
    tvBottom.setTextSize(TypedValue.COMPLEX_UNIT_SP, getHeaderSizeSP()/2);
  }

  @Override
  void doNavigCommand(NavigItem selItem) {
    if(selItem != null) {
      // Any menu action cancels a pending double-Back exit, so a later Back on the main menu needs
      // two presses again.
      lastBackPress = 0; // zruseni odpoctu dvojiteho Back pro ukonceni
      // An item that has children opens as a submenu; only leaves run commands, chosen by their
      // string resource id.
      if(selItem.arrSubItem.size() > 0) {
        changeCurNavig(selItem);

      } else { // je to leaf array

        // For cmdBack, parentItem is the submenu that contains the Back row, so its own parent is
        // the level to show; Back inside the execution submenu, for example, returns to the
        // transactions menu.
        switch(selItem.id) {

        // System
        case R.string.cmdAbout:
          showDialog(DLG_ABOUT);
          break;

        //=== Main Actions ===========================================================

        case R.string.cmdBack:
          // navrat o uroven vyse
          if(selItem.parentItem != null)
            changeCurNavig(selItem.parentItem.parentItem);
          break;

        case R.string.cmdCustList:
          startActivity(new Intent(getApplicationContext(), ActCustList.class));
          break;

        case R.string.cmdTrnInvoice:
        case R.string.cmdTrnCreditNote:
        case R.string.cmdTrnOrder:
        case R.string.cmdTrnDelivery:
        case R.string.cmdTrnDelivIn:
        {
          // --- checkAudit ---
          if(selItem.id != R.string.cmdTrnOrder) try {
            if(CoApp.isOpenedAudit()) {
              GM.ShowInfo(this, R.string.msgIsOpenAudit); // INFO ONLY
              break;
            }
          } catch (Exception ex) {
            GM.ShowErrorAndFinish(this, ex, R.string.errDbRead);
            break;
          }
          // --- end checkAudit ---

          int type = 0;
          // Maps the menu id to a DocType; the type travels with the customer list and is returned
          // with its result to start the document.
          switch(selItem.id) {
          case R.string.cmdTrnInvoice:
            type = DocType.Invoice; break;
          case R.string.cmdTrnCreditNote:
            type = DocType.CreditNote; break;
          case R.string.cmdTrnOrder:
            type = DocType.Order; break;
          case R.string.cmdTrnDelivery:
            type = DocType.Delivery; break;
          case R.string.cmdTrnDelivIn:
            type = DocType.DelivIn; break;
          }
          // The customer list is the first step; its returned Intent is launched as ActTrnDoc in
          // onActivityResult.
          Intent i = new Intent(getApplicationContext(), ActCustList.class);
          i.putExtra(Extras.TYPE, type);
          startActivityForResult(i, ACT_CUSTSEL);
        }
          break;

        case R.string.cmdTrnCashSale:
        case R.string.cmdTrnStockIn:
        case R.string.cmdTrnStockOut:
        {
          // --- checkAudit ---
          try {
            // The same audit check as above; these types need no customer and open their document
            // screen directly.
            if(CoApp.isOpenedAudit()) {
              GM.ShowInfo(this, R.string.msgIsOpenAudit); // INFO ONLY
              break;
            }
          } catch (Exception ex) {
            GM.ShowErrorAndFinish(this, ex, R.string.errDbRead);
            break;
          }
          // --- end checkAudit ---

          int type = 0;
          switch(selItem.id) {
          case R.string.cmdTrnCashSale:
            type = DocType.CashSale; break;
          case R.string.cmdTrnStockIn:
            type = DocType.StockIn; break;
          case R.string.cmdTrnStockOut:
            type = DocType.StockOut; break;
          }
          Intent i = new Intent(getApplicationContext(), ActTrnDoc.class);
          i.putExtra(Extras.TYPE, type);
          startActivityForResult(i, ACT_DOCUMENT);
        }
        break;

        case R.string.cmdCashIn:
        case R.string.cmdCashOut:
        {
          // --- checkAudit ---
          try {
            if(CoApp.isOpenedAudit()) {
              GM.ShowInfo(this, R.string.msgIsOpenAudit); // INFO ONLY
              break;
            }
          } catch (Exception ex) {
            GM.ShowErrorAndFinish(this, ex, R.string.errDbRead);
            break;
          }
          // --- end checkAudit ---

          int type = 0;
          switch(selItem.id) {
          case R.string.cmdCashIn:
            type = DocType.CashIn; break;
          case R.string.cmdCashOut:
            type = DocType.CashOut; break;
          }
          // Cash documents open ActCashDoc directly and return under ACT_DOCUMENT so the result
          // can be printed.
          Intent i = new Intent(getApplicationContext(), ActCashDoc.class);
          i.putExtra(Extras.TYPE, type);
          startActivityForResult(i, ACT_DOCUMENT);
        }
        break;

        case R.string.cmdTrnExecOrder:
          startActivityForResult(new Intent(getApplicationContext(), ActOrderList.class), ACT_ORDERSEL);
          break;

        case R.string.cmdTrnExecDeliv:
          startActivityForResult(new Intent(getApplicationContext(), ActDelivList.class), ACT_DELIVSEL);
          break;

        case R.string.cmdTrnDocList:
        case R.string.cmdStockDocList:
        case R.string.cmdCashDocList:
        {
          Intent i = new Intent(getApplicationContext(), ActDocList.class);
          // Here TYPE carries the menu string id itself, not a DocType.
          i.putExtra(Extras.TYPE, selItem.id);
          startActivity(i);
        }
          break;

        case R.string.cmdStockView:
          startActivity(new Intent(getApplicationContext(), ActStockView.class));
          break;

        case R.string.cmdStockMove:
          // --- checkAudit ---
          try {
            // A stock move is refused during an open audit, like the other stock-changing
            // documents.
            if(CoApp.isOpenedAudit()) {
              GM.ShowInfo(this, R.string.msgIsOpenAudit); // INFO ONLY
              break;
            }
          } catch (Exception ex) {
            GM.ShowErrorAndFinish(this, ex, R.string.errDbRead);
            break;
          }
          // --- end checkAudit ---
          stockMove();
          break;

        case R.string.cmdStockAudit:
          startActivity(new Intent(getApplicationContext(), ActAuditList.class));
          break;

        case R.string.cmdCommDnl:
          // Download, upload, and upload with download afterwards are all passed on to
          // CoCommunication with this activity as context.
          CoCommunication.doDownload(this);
          break;

        case R.string.cmdCommUpl:
          CoCommunication.doUpload(this);
          break;

        case R.string.cmdCommUpl_Dnl:
          CoCommunication.doUpload(this, true); // s DNL
          break;

        //=== Tools ==================================================================

        case R.string.cmdSetupComm:
          new DlgSetupComm(this).show();
          break;

        case R.string.cmdSetupPrint:
          new DlgSetupPrint(this).show();
          break;

        case R.string.cmdDbInfo:
          new DlgDbInfo(this).show();
          break;

        case R.string.cmdRoutePlan:
          startActivity(new Intent(getApplicationContext(), ActRoutePlan.class));
          break;

        case R.string.cmdEodReport:
          CoPrint.printEOD(this);
          break;

        default:
          GM.ShowInfo(this, R.string.msgActionNotImplemented);
          break;
        }

      } // else leaf

    } // if selItem != null
  } // doNavigCommand    
  
  /**
   * Lets the user pick a stock that can be loaded, asks for confirmation, checks that some other
   * stock can be unloaded, and then opens a stock-move document for the chosen stock.
   */
  private void stockMove() {
    ArrayList<SpinnerInt> arrStock = new ArrayList<SpinnerInt>();

    Cursor set = null;
    try {
      // nacteni arrStock - Load Stocks
      set = DBase.db.rawQuery("SELECT _id, name FROM Stock WHERE canLoad <> 0", null);
      // Column 1 is the name shown, and column 0 is the id kept as the value.
      for(set.moveToFirst(); !set.isAfterLast(); set.moveToNext())
        arrStock.add(new SpinnerInt(DBase.getString(set, 1), DBase.getInt(set, 0)));
      set.close();

      // With no loadable stock there is nothing to move, so no dialog is opened.
      if(arrStock.size() < 1) {
        GM.ShowInfo(this, R.string.errNoLoadStock);
        return;
      }
    } catch (Exception ex) {
      GM.ShowError(this, ex, R.string.errDbRead);
      return;
    } finally {
      try {
        // Closes the cursor only if the explicit close above was skipped by an exception or an
        // early return.
        if(set != null  &&  !set.isClosed())
          set.close();
      } catch (Exception ex2) {
      } // finally
    }

    // The item index from the single-choice list is also the position in arrStock, since both are
    // filled in the same order.
    final DialogInterface.OnClickListener selTypeClick = new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int item) {
        // potvrzeni
        final SpinnerInt si = arrStock.get(item);
        final DialogInterface selDlg = dialog;
        String s = String.format("%s\n\n%s", getString(R.string.msgSelStock), si.name);
        GM.ShowQuestion(ActMain.this, s, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dlg, int which) {
            // The stock list closes only on a yes, so after a no the user can pick another stock.
            selDlg.dismiss(); 

            // --- checkExistsNotCurrentStock ---
            Cursor set = null;
            try {
              // Counts unloadable stocks other than the chosen one; a move needs at least one
              // target, so a count of 0, or no row, stops here.
              set = DBase.db.rawQuery(String.format("SELECT COUNT(*) FROM Stock WHERE _id <> %d AND canUnLoad <> 0", si.value), null);
              if(!set.moveToFirst() || DBase.getInt(set, 0) < 1) {
                GM.ShowInfo(ActMain.this, R.string.errNoFreeUnloadStock);
                return;
              }
            } catch (Exception ex) {
              GM.ShowError(ActMain.this, ex, R.string.errDbRead);
              return;
            } finally {
              try {
                if(set != null  &&  !set.isClosed())
                  set.close();
              } catch (Exception ex2) {
              } // finally
            } // finally
            // --- checkExistsNotCurrentStock ---

            Intent i = new Intent(getApplicationContext(), ActStockDoc.class);
            // The chosen stock id goes to ActStockDoc as the source of the move.
            i.putExtra(Extras.TYPE, DocType.StockMove);
            i.putExtra(Extras.StockID, si.value);
            startActivityForResult(i, ACT_DOCUMENT);
          } // onYesClick
        }, null); // ShowQuestion
      } // onClick
    }; // selTypeClick

    // --- vyber skladu ---
    CharSequence[] arrStockDesc = new CharSequence[arrStock.size()];
    // The dialog labels are built in list order, so each index maps back to its arrStock entry.
    for(int i = 0; i < arrStock.size(); i++)
      arrStockDesc[i] = arrStock.get(i).name;

    // A selection of -1 starts with no item checked, so the first click is always an active
    // choice.
    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this)
        .setTitle(R.string.labelSelTargetStock)
        .setIcon(R.drawable.ic_dialog_dialer)
        .setSingleChoiceItems(arrStockDesc, -1, selTypeClick);
    alertBuilder.create().show();
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Cancelled or empty results are ignored.
    if(resultCode == RESULT_OK  &&  data != null) {
      switch(requestCode) {
      case ACT_ORDERSEL:
      case ACT_DELIVSEL:
      case ACT_CUSTSEL:
        // The selection screens return a filled Intent; only its target is changed to ActTrnDoc,
        // so every extra it carries reaches the document screen.
        data.setClass(getApplicationContext(), ActTrnDoc.class);
        startActivityForResult(data, ACT_DOCUMENT);
        break;

      case ACT_DOCUMENT:
        // --- tisk ---
        if(data.hasExtra(Extras.TYPE) && data.hasExtra(Extras.PrnID)) {
          // Prints the saved document only when both its type and id are present, then prints a
          // second linked document if one is also returned.
          CoPrint.tryPrintDoc(this, data.getIntExtra(Extras.TYPE, -1), data.getIntExtra(Extras.PrnID, DBase.INVALID_ID));

          if(data.hasExtra(Extras.TYPE2) && data.hasExtra(Extras.PrnID2)) {
            CoPrint.tryPrintDoc(this, data.getIntExtra(Extras.TYPE2, -1), data.getIntExtra(Extras.PrnID2, DBase.INVALID_ID));
          }
        } // tisk
        // --- /tisk ---
        break;
      } // switch rc
    } // resultOK
  } // onActivityResult

}
