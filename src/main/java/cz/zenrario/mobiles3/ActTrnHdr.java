/*
 * Edits the header of a trade document passed in the intent and returns the changed header in the
 * same intent. onCreate loads TrnDocHdr from the intent, hides the rows that do not apply to the
 * document type, and fills spinners from the PayMethod, Contract and SzStred tables with the
 * stored values preselected. A change of payment method or customer goes through
 * onPaymCustChanged, which recalculates discount and due date. onOK validates the controls, copies
 * them back into data and writes data to the intent. In read-only mode every control is disabled,
 * the title is red, and OK behaves as cancel.
 */
package cz.zenrario.mobiles3;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ActTrnHdr extends HeaderActivity
{
	// Data
	private TrnDocHdr data = new TrnDocHdr();
	
	// Controls
	private TextView tvCustomer = null;
	private EditText etNote = null;
	private EditText etSrcDocNo = null;
	private CheckBox chbSrcCompleted = null;
	/**
	 * spPaym and the other optional controls stay null when their row is hidden for the document
	 * type, so onPaymCustChanged and onOK check for null before use.
	 */
	private Spinner spPaym = null;
	private EditText etDisc = null;
	private TextView tvDiscInfo = null;
	private TextView tvDtAccnt = null;
	private TextView tvDtDueDeliv = null;
	private Spinner spZakazka = null;
	private Spinner spStredisko = null;

  // Vyvolani metod v predkovi

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (!DBase.isOpen())
		{
			GM.ShowErrorAndFinish(this, R.string.appFinished);
			return;
		}

		// Data to control

		data.fromIntent(getIntent());
		// Without the ReadOnly extra, the inherited value of bReadOnly is kept.
		bReadOnly = getIntent().getBooleanExtra(Extras.ReadOnly, bReadOnly);
		
    setContent(R.layout.trndochdr, R.string.app_name, true);
		setTitle(CoApp.getDocName(data.type));
		if (bReadOnly) setTitleColor(Color.RED);

		// An editable header counts as modified from the start; a read-only one does not.
		bModified = !bReadOnly;
		
    // Render: Customer
		
		tvCustomer = (TextView)findViewById(R.id.tvCustomer);
		tvCustomer.setEnabled(!bReadOnly);
		tvCustomer.setText(String.format("%s\n%s\n%s", data.customer.name, data.customer.street, data.customer.city));
		// The customer can be changed only when editable; clicking opens the customer list.
		if (tvCustomer.isEnabled()) tvCustomer.setOnClickListener(onSelCustomer);
		
    // Render: Note
		
		etNote = (EditText)findViewById(R.id.etNote);
		etNote.setEnabled(!bReadOnly);
		etNote.setText(data.note);

    // Render: Src Doc No
		
		if (data.type == DocType.Invoice || data.type == DocType.CashSale ||
				data.type == DocType.StockOut || data.type == DocType.Delivery || data.type == DocType.Order)
		{
	    // Promenovat popisek, pokud se obchod z vydejky
	    
	    if (data.srcDocId != DBase.INVALID_ID && data.srcType == DocType.Delivery)
	    	((TextView)findViewById(R.id.tvSrcDocNo)).setText(R.string.labelDelivNo);
	    
	    // Pole
	    
			etSrcDocNo = (EditText)findViewById(R.id.etSrcDocNo);
			// The source document number can be typed only when no source document is linked; a
			// linked number stays as loaded.
			etSrcDocNo.setEnabled(!bReadOnly && data.srcDocId == DBase.INVALID_ID); // nemodifikuje se nacten
			etSrcDocNo.setText(data.srcDocNo);
			
	    // CheckBox
	    
			if (data.type == DocType.Order || data.srcDocId == DBase.INVALID_ID || data.srcType != DocType.Order)
		    findViewById(R.id.chbSrcCompleted).setVisibility(View.GONE);
			else {
		    // The completed checkbox appears only on a non-order document created from an order.
		    // Otherwise it is hidden, chbSrcCompleted stays null, and onOK leaves
		    // data.srcCompleted alone.
		    chbSrcCompleted = (CheckBox)findViewById(R.id.chbSrcCompleted);
		    chbSrcCompleted.setChecked(data.srcCompleted);
		    chbSrcCompleted.setEnabled(!bReadOnly);
			}
		}
		else
		  findViewById(R.id.rowSrcDocNo).setVisibility(View.GONE);
		
    // Render: Payment Method

		if (data.type == DocType.DelivIn || data.type == DocType.StockIn || data.type == DocType.StockOut)
	    findViewById(R.id.rowPaym).setVisibility(View.GONE);
		else {
			int selItem = -1;
			ArrayList<PayMethod> arrItem = new ArrayList<PayMethod>();
			Cursor set = null;
			try {
				set = DBase.db.rawQuery("SELECT * FROM PayMethod ORDER BY name", null);
				for (set.moveToFirst(); !set.isAfterLast(); set.moveToNext()) {
					PayMethod pm = new PayMethod(set);
					arrItem.add(pm);
					// selItem records the index of the method whose id equals data.paymID and
					// stays -1 when none matches.
					if (pm.id == data.paymID) selItem = arrItem.size() - 1;
				}
			} catch (Exception ex) {
				// On a read error the message is shown and the spinner gets only the rows read
				// before the failure.
				GM.ShowError(this, R.string.errDbRead);
			} finally {
				if (set != null) try {set.close();} catch (Exception ex) {};
			}
			
	    ArrayAdapter<PayMethod> adapter = new ArrayAdapter<PayMethod>(this, R.layout.rowspinner, arrItem);
	    adapter.setNotifyOnChange(false);
	    adapter.setDropDownViewResource(R.layout.rowspinner);
			spPaym = (Spinner)findViewById(R.id.spPaym);
			spPaym.setEnabled(!bReadOnly);
	    spPaym.setAdapter(adapter);
	    // The listener is attached before preselection. If the spinner reports the preselected
	    // item, onPaymSel ignores it because its id already equals data.paymID.
	    spPaym.setOnItemSelectedListener(onPaymSel);
	    if (selItem >= 0 && selItem < arrItem.size()) spPaym.setSelection(selItem);
		}
		
// Render: Discount required
		
		etDisc = (EditText)findViewById(R.id.etDisc);
		etDisc.setEnabled(!bReadOnly);
		
// Render: Discount info
		
		tvDiscInfo = (TextView)findViewById(R.id.tvDiscInfo);
		
		// Render: Accounting date
		
		if (data.type == DocType.Order)
			findViewById(R.id.rowDtAccnt).setVisibility(View.GONE);
		else {
			tvDtAccnt = (TextView)findViewById(R.id.tvDtAccnt);
			tvDtAccnt.setText(GM.formatDate(data.dtAccnt));
			if (!bReadOnly) {
				tvDtAccnt.setBackgroundResource(R.drawable.roundedcorner);
				tvDtAccnt.setTextColor(Color.BLACK);
				tvDtAccnt.setOnClickListener(onDateClick);
			}
		}
		
		// Render: Delivery date
		
		if (data.type == DocType.CashSale || data.type == DocType.DelivIn || data.type == DocType.StockIn || data.type == DocType.StockOut) {
			findViewById(R.id.rowDtDueDeliv).setVisibility(View.GONE);
		} else {
			if (data.type == DocType.Order) ((TextView)findViewById(R.id.tvLabelDueDeliv)).setText(R.string.labelDtDeliv);
			tvDtDueDeliv = (TextView)findViewById(R.id.tvDtDueDeliv);
			tvDtDueDeliv.setText(GM.formatDate(data.dtDueDeliv));
			if (!bReadOnly) {
				tvDtDueDeliv.setBackgroundResource(R.drawable.roundedcorner);
				tvDtDueDeliv.setTextColor(Color.BLACK);
				tvDtDueDeliv.setOnClickListener(onDateClick);
			}
		}
		
    // Render: Order
		
		int selItem = -1;
		ArrayList<SpinnerInt> arrItem = new ArrayList<SpinnerInt>();
		// The " - - " entry with value -1 comes first and is preselected when no contract is set.
		arrItem.add(new SpinnerInt(" - - ", -1));
		if (data.zakID == DBase.INVALID_ID) selItem = arrItem.size() - 1;
		Cursor set = null;
		try {
			set = DBase.db.rawQuery("SELECT * FROM Contract ORDER BY name", null);
			for (set.moveToFirst(); !set.isAfterLast(); set.moveToNext()) {
				// Each contract is labelled "short / name" and carries its _id as value.
				SpinnerInt si = new SpinnerInt(String.format("%s / %s", DBase.getString(set, "short"), DBase.getString(set, "name")),
						DBase.getInt(set, "_id"));
				arrItem.add(si);
				if (data.zakID == si.value) selItem = arrItem.size() - 1;
			}
		} catch (Exception ex) {
			GM.ShowError(this, R.string.errDbRead);
		} finally {
			if (set != null) try {set.close();} catch (Exception ex) {};
		}
		
    ArrayAdapter<SpinnerInt> adapter = new ArrayAdapter<SpinnerInt>(this, R.layout.rowspinner, arrItem);
    adapter.setNotifyOnChange(false);
    adapter.setDropDownViewResource(R.layout.rowspinner);
		spZakazka = (Spinner)findViewById(R.id.spZakazka);
		spZakazka.setEnabled(!bReadOnly);
    spZakazka.setAdapter(adapter);
    if (selItem >= 0 && selItem < arrItem.size()) spZakazka.setSelection(selItem);
		
    // Render: Stredisko
		
		if (data.type != DocType.CashSale && data.type != DocType.Delivery) {
	    // The cost-centre row is shown only for cash sales and deliveries.
	    findViewById(R.id.rowStredisko).setVisibility(View.GONE);
		} else {
			selItem = -1;
			ArrayList<SpinnerString> arrItem1 = new ArrayList<SpinnerString>();
			// The empty placeholder is preselected when no cost centre is stored; other rows match
			// the stored value by their short code, ignoring case.
			arrItem1.add(new SpinnerString(" - - ", ""));
			if (TextUtils.isEmpty(data.strStred)) selItem = arrItem1.size() - 1;
			set = null;
			try {
				set = DBase.db.rawQuery("SELECT * FROM SzStred ORDER BY name", null);
				for (set.moveToFirst(); !set.isAfterLast(); set.moveToNext()) {
					SpinnerString ss = new SpinnerString(String.format("%s / %s", DBase.getString(set, "short"), DBase.getString(set, "name")),
							DBase.getString(set, "short"));
					arrItem1.add(ss);
					if (ss.value.equalsIgnoreCase(data.strStred)) selItem = arrItem1.size() - 1;
				}
			} catch (Exception ex) {
				GM.ShowError(this, R.string.errDbRead);
			} finally {
				if (set != null) try {set.close();} catch (Exception ex) {};
			}
			
	    ArrayAdapter<SpinnerString> adapter1 = new ArrayAdapter<SpinnerString>(this, R.layout.rowspinner, arrItem1);
	    adapter1.setNotifyOnChange(false);
	    adapter1.setDropDownViewResource(R.layout.rowspinner);
			spStredisko = (Spinner)findViewById(R.id.spStredisko);
			spStredisko.setEnabled(!bReadOnly);
	    spStredisko.setAdapter(adapter1);
	    if (selItem >= 0 && selItem < arrItem1.size()) spStredisko.setSelection(selItem);
		}
		
    // Fill discount info
		
		onPaymCustChanged(true);
	}

	
	// Pomocne metody: events
	
	private void onPaymCustChanged(boolean fromInit)
	{
		// Recalculate discount
		
		if (!fromInit) {
			// On a real change, updateSlevaSplatnost recalculates the discount and due date in
			// data, and the due-date text is refreshed. At init the stored values are shown
			// unchanged.
			try { data.updateSlevaSplatnost(); } catch (Exception ex) { GM.ShowError(this, R.string.errDataRead); }
			if (tvDtDueDeliv != null) tvDtDueDeliv.setText(GM.formatDate(data.dtDueDeliv));
		}
		
		// Render
		
		if (etDisc != null) etDisc.setText(String.format("%.2f", data.discRate));
		// etDisc is always overwritten with data.discRate here, so a discount typed by hand is
		// replaced whenever customer or payment changes.
		if (tvDiscInfo != null) {
			PayMethod selPaym = null;
			if (spPaym != null && spPaym.getSelectedItem() != null) selPaym = (PayMethod)spPaym.getSelectedItem();
			// The info shows two label:value lines: the customer discount, shown as 0 when the
			// document comes from a delivery, and the selected payment method's discount, or 0
			// when nothing is selected.
			String s = String.format("%s:%s\n%s:%s",
					getString(R.string.labelCustomer),
					GM.formatQty((data.srcDocId != DBase.INVALID_ID && data.srcType == DocType.Delivery) ? 0.0 : data.customer.discRate),
					getString(R.string.labelPayMethod),
					GM.formatQty(selPaym != null ? selPaym.discRate : 0.0)
				);
			tvDiscInfo.setText(s);
		}
	}

	
	// Pomocne metody: vybery z comboboxu
  
  private AdapterView.OnItemSelectedListener onPaymSel = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
      PayMethod selPaym = (PayMethod)parent.getItemAtPosition(pos);
      // Only a real change in an editable header updates data and triggers the recalculation.
      if (!bReadOnly && selPaym != null && selPaym.id != data.paymID) {
      	data.paymName = selPaym.name;
      	data.paymID = selPaym.id;
      	onPaymCustChanged(false);
      }
		}

		@Override public void onNothingSelected(AdapterView<?> arg0) {}
  };

	
	// Select customer
  
  private View.OnClickListener onSelCustomer = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			Intent i = new Intent(getApplicationContext(), ActCustList.class);
			// Opens the customer list in selection mode; the chosen customer comes back through
			// onActivityResult under Extras.CUST.
			i.putExtra(Extras.SELECT, 0);
			startActivityForResult(i, 0);
		}
	};

	
	// Set date
  
  private View.OnClickListener onDateClick = new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			
			// Vse se deje z tlacitka tohoto view
			
			final int viewId = view.getId();
			// The clicked view decides which date is edited; clicks from any other view do
			// nothing.
			GregorianCalendar dtEdit;
			switch (viewId) {
			case R.id.tvDtAccnt:		dtEdit = data.dtAccnt; break;
			case R.id.tvDtDueDeliv:	dtEdit = data.dtDueDeliv; break;
			default: return;
			}
      
			// Define the Date Dialog Listener
			
      android.app.DatePickerDialog.OnDateSetListener dateSetListener = new android.app.DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					switch (viewId) {
					case R.id.tvDtAccnt:
						// The accounting date is set to the start of the picked day. Month values
						// are zero-based in both DatePicker and Calendar, so they pass through
						// unchanged.
						data.dtAccnt.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
						tvDtAccnt.setText(GM.formatDate(data.dtAccnt));
						break;
					case R.id.tvDtDueDeliv:
						// The due date is set to the last second of the picked day.
						data.dtDueDeliv.set(year, monthOfYear, dayOfMonth, 23, 59, 59);
						tvDtDueDeliv.setText(GM.formatDate(data.dtDueDeliv));
						break;
					}
				}
			};
			
			// Open the dialog with the right date
			
      DatePickerDialog dlg = new DatePickerDialog(ActTrnHdr.this, dateSetListener, dtEdit.get(Calendar.YEAR),
      		      																												 dtEdit.get(Calendar.MONTH), dtEdit.get(Calendar.DAY_OF_MONTH));
      dlg.show();
		}
	};

	
	// Vyvolani metod v predkovi
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// Cancelled picks and results without an intent leave the header unchanged.
		if (resultCode != RESULT_OK || intent == null) return;
		
		// Pick customer (from ActCustList)
		
		if (intent.hasExtra(Extras.CUST)) {
			try {
      	// If the customer cannot be loaded, the activity ends with an error. Otherwise the
      	// customer text and the discount are refreshed.
      	data.customer.load(intent.getStringExtra(Extras.CUST));
      	tvCustomer.setText(String.format("%s\n%s\n%s", data.customer.name, data.customer.street, data.customer.city));
      	onPaymCustChanged(false);
			} catch (Exception ex) {
      	GM.ShowErrorAndFinish(this, ex, R.string.errDbRead);
			}
      return;
		}
	}
	

	// Ovladaci tlacitka Back / Esc
	
	@Override protected void onCancel() {
		// In edit mode Back is ignored, so the header can only be left through OK.
		if (bReadOnly) super.onCancel();
	}
	
	// Ovladaci tlacitka OK
	
	@Override
	public void onOK()
	{
		// A read-only header just closes, with nothing written to the intent.
		if (bReadOnly) {super.onCancel(); return;}

		// Validate
		
		if (data.type == DocType.Order) { // zkontrovat zda Dtdue >= data.dtCreate
			GM.setTimePart(data.dtDueDeliv, false);
			// For an order the delivery row is always shown, so tvDtDueDeliv exists. A negative
			// span, such as a due date on the 9th for an order created on the 10th, blocks saving.
			int spanDays = GM.getSpanDays(data.dtCreate, data.dtDueDeliv);
			if (spanDays < 0) {
				GM.ShowError(ActTrnHdr.this, R.string.errDtDeliv);
				tvDtDueDeliv.requestFocus();
				return;
			}
		}
		
		// Transfer
		
		if (spPaym != null && spPaym.isEnabled()) {
			// With no selection but items present, saving is refused; an empty spinner leaves
			// data.paymID unchanged.
			PayMethod pm = (PayMethod)spPaym.getSelectedItem();
			if (pm != null) data.paymID = pm.id;
			else if (spPaym.getCount() > 0) {
				GM.ShowError(ActTrnHdr.this, R.string.errSelPaym);
				spPaym.requestFocus();
				return;
			}
		}

		if (etDisc != null && etDisc.isEnabled()) {
			// Empty text gives a discount of 0. Text that fails to parse is retried with the
			// locale decimal separator replaced by '.', so "2,5" becomes 2.5 when the separator is
			// a comma.
			data.discRate = 0.0;
			String s = etDisc.getText().toString();
			if (!TextUtils.isEmpty(s)) {
				try {
					data.discRate = Double.parseDouble(s);
				} catch (Exception ex) {
					try {
						data.discRate = Double.parseDouble(s.replace(GM.getDecimalSeparator(), '.'));
					} catch (Exception ex2) {
						// Fields already copied stay changed in data, but nothing reaches the
						// intent and the activity stays open.
						GM.ShowError(ActTrnHdr.this, ex2, R.string.errEnterNumber);
						return;
					}
				}
			}
		}
		
		if (etNote != null && etNote.isEnabled()) data.note = etNote.getText().toString();
		// The source document number is saved trimmed.
		if (etSrcDocNo != null && etSrcDocNo.isEnabled()) data.srcDocNo = etSrcDocNo.getText().toString().trim();
		if (chbSrcCompleted != null && chbSrcCompleted.isEnabled()) data.srcCompleted = chbSrcCompleted.isChecked();
		
		if (spZakazka != null && spZakazka.isEnabled()) {
			SpinnerInt si = (SpinnerInt)spZakazka.getSelectedItem();
			// Choosing the " - - " entry stores -1 as the contract id.
			if (si != null) data.zakID = si.value;
			else if (spZakazka.getCount() > 0) {
				GM.ShowError(ActTrnHdr.this, R.string.errSelZak);
				spZakazka.requestFocus();
				return;
			}
		}
		
		if (spStredisko != null && spStredisko.isEnabled()) {
			SpinnerString ss = (SpinnerString)spStredisko.getSelectedItem();
			// The placeholder stores an empty cost-centre code. A missing selection among present
			// items stops saving, as for the other spinners.
			if (ss != null) data.strStred = ss.value;
			else if (spStredisko.getCount() > 0) {
				GM.ShowError(ActTrnHdr.this, R.string.errSelStred);
				spStredisko.requestFocus();
				return;
			}
		}

		// Return data
		
		data.toIntent(getIntent());
		
		// Exit activity
		
		super.onOK();
	}
}
