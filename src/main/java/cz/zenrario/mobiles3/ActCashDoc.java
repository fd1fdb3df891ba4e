/*
 * Android screen for creating, editing or viewing one cash-in or cash-out document. The intent
 * extras decide the source of the data: an existing document id, an invoice id, or a bare type
 * with an optional customer. The screen closes when an audit is open. Attaching a paid document
 * through hrazenyDokladChanged rewrites the note, variable symbol and price and locks some fields.
 * onOK checks the input and asks for confirmation, then onFinishAsynch saves in one transaction,
 * possibly creating and sending an EET receipt, before returning the document id and type.
 */
package cz.zenrario.mobiles3;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class ActCashDoc extends HeaderActivity {

	/**
	 * The single document shown here. It is filled by init, initFromInv or the intent extras, and
	 * onOK copies the edited fields back into it before saving.
	 */
	private CashDoc data = new CashDoc();

	private TextView tvCustomer = null;
	private EditText etNote = null;
	private String prKontNote = ""; // the note the selected account filled in
	private EditText etVarSym = null;
	private Button btnSelDoc = null;
	private EditText etPrice = null;
	private Spinner spPrkont = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every load path below reads DBase.db, so nothing is attempted on a closed database.
		if (!DBase.isOpen()) {
			GM.ShowErrorAndFinish(this, R.string.appFinished);
			return;
		}

		// The first extra present wins, in this order: existing document id, then invoice id, then
		// a bare type for a new document.
		if (getIntent().hasExtra(Extras.ID)) {
			if (!init(getIntent().getIntExtra(Extras.ID, this.data.id))) {
				return;
			}
		} else if (getIntent().hasExtra(Extras.InvID)) {
			if (!initFromInv(getIntent().getIntExtra(Extras.InvID, DBase.INVALID_ID))) {
				return;
			}
		} else if (getIntent().hasExtra(Extras.TYPE)) {
			// A new document takes only its type and customer from the caller, and the remaining
			// fields keep their reset defaults.
			this.data.type = getIntent().getIntExtra(Extras.TYPE, this.data.type);
			if (getIntent().hasExtra(Extras.CUST)) {
				try {
					this.data.customer.load(getIntent().getStringExtra(Extras.CUST));
				} catch (Exception ex) {
					GM.ShowErrorAndFinish(this, ex, R.string.errCustLoad);
					return;
				}
			}
		} else {
			GM.ShowErrorAndFinish(this, "Internal ERROR: cash document type not specified!");
			return;
		}

		try {
			// This check runs after loading, so even an existing document cannot be opened while
			// an audit is open.
			if (CoApp.isOpenedAudit()) {
				GM.ShowErrorAndFinish(this, R.string.msgIsOpenAudit);
				return;
			}
		} catch (Exception ex) {
			GM.ShowErrorAndFinish(this, ex, R.string.errDbRead);
			return;
		}

		int titleId;
		// Only the two cash types are accepted, so a loaded document of any other type closes the
		// screen here.
		switch (this.data.type) {
		case DocType.CashOut:
			titleId = R.string.cmdCashOut;
			break;
		case DocType.CashIn:
			titleId = R.string.cmdCashIn;
			break;
		default:
			GM.ShowErrorAndFinish(this, "Internal ERROR: unknown cash document required!");
			return;
		}
		// An editable screen starts as modified, so cancelling it always asks for confirmation,
		// while a read-only screen never does.
		this.bModified = !this.bReadOnly;
		setContent(R.layout.cashdoc, titleId, !this.bReadOnly);

		if (this.data.uploaded) {
			setTitle(String.format("%s - %s", getString(titleId),
					getString(R.string.labelExported)));
		}

		if (this.bReadOnly) {
			setTitleColor(getResources().getColor(R.color.readonly));
		}

		((TextView) findViewById(R.id.tvDtCreate)).setText(GM.formatDate(this.data.dtCreate));
		this.tvCustomer = (TextView) findViewById(R.id.tvCustomer);
		// The customer can be changed unless the screen is read-only or a valid paid document and
		// a valid customer are both set; hrazenyDokladChanged applies the same rule again later.
		this.tvCustomer.setEnabled(!this.bReadOnly
				&& (!this.data.hrazenyDoklad.isValid() || !this.data.customer.isValid()));
		this.tvCustomer.setText(String.format("%s\n%s\n%s", this.data.customer.name,
				this.data.customer.street, this.data.customer.city));
		if (this.tvCustomer.isEnabled()) {
			this.tvCustomer.setOnClickListener(this.onSelCustomer);
		}

		this.etNote = (EditText) findViewById(R.id.etNote);
		this.etNote.setEnabled(!this.bReadOnly);
		this.etNote.setText(this.data.note);

		this.etVarSym = (EditText) findViewById(R.id.etVarSym);
		this.etVarSym.setEnabled(!this.bReadOnly && !this.data.hrazenyDoklad.isValid());
		this.etVarSym.setText(this.data.varSym);

		this.btnSelDoc = (Button) findViewById(R.id.btnSelDoc);
		// A paid document can only be picked while none is attached yet.
		if (this.bReadOnly || this.data.hrazenyDoklad.isValid()) {
			this.btnSelDoc.setVisibility(View.GONE);
		} else {
			this.btnSelDoc.setOnClickListener(this.onSelDoc);
		}

		this.etPrice = (EditText) findViewById(R.id.etPrice);
		this.etPrice.setEnabled(!this.bReadOnly);
		// The default locale formats the price, so it may show a comma, which onOK accepts when
		// parsing.
		this.etPrice.setText(String.format("%.2f", this.data.price));

		final ArrayList<SpinnerString> arrItem = new ArrayList<SpinnerString>();
		int selItem = -1;
		Cursor set = null;
		try {
			String sql = "SELECT * FROM PrKont";
			// The account list is filtered by the document type. Other types never reach this
			// point because of the switch above.
			if (this.data.type == DocType.CashIn) {
				sql += " WHERE type='PP'";
			} else if (this.data.type == DocType.CashOut) {
				sql += " WHERE type='VP'";
			}
			set = DBase.db.rawQuery(sql, null);
			for (set.moveToFirst(); !set.isAfterLast(); set.moveToNext()) {
				final SpinnerString ss = new SpinnerString(
						String.format(
								"%s / %s",
								DBase.getString(set, "short"),
								DBase.getString(set, "name")),
						DBase.getString(set, "short"));
				arrItem.add(ss);
				// The stored account is matched case-insensitively. With no match, selItem stays
				// -1 and the spinner keeps its default first item.
				if (ss.value.equalsIgnoreCase(this.data.strPrKont)) {
					selItem = arrItem.size() - 1;
				}
			}
		} catch (Exception ex) {
			// On a read error the list may be partial or empty and the screen stays open; onOK
			// then refuses to save if no account is selected.
			GM.ShowError(this, R.string.errDbRead);
		} finally {
			if (set != null) {
				try {
					set.close();
				} catch (Exception ex) {
					// nothing to do
				}
			}
		}
		final ArrayAdapter<SpinnerString> adapter = new ArrayAdapter<SpinnerString>(this,
				R.layout.rowspinner, arrItem);
		adapter.setNotifyOnChange(false);
		adapter.setDropDownViewResource(R.layout.rowspinner);
		this.spPrkont = (Spinner) findViewById(R.id.spPrKont);
		this.spPrkont.setEnabled(!this.bReadOnly);
		this.spPrkont.setAdapter(adapter);
		this.spPrkont.setOnItemSelectedListener(onPrKontSel);
		// The bounds check keeps setSelection from being called with -1 when nothing matched.
		if (selItem >= 0 && selItem < arrItem.size()) {
			this.spPrkont.setSelection(selItem);
		}
	}

	/**
	 * Resets and loads the stored document, then makes it read-only when it was exported, when
	 * document editing is switched off app-wide, or when it already has a valid EET receipt GUID.
	 */
	private boolean init(int id) {
		this.data.reset();
		try {
			this.data.load(id);

			this.bReadOnly = (this.data.uploaded || CoApp.bNoEditDoc || GM
					.isGuidValid(this.data.EETUctenkaID));
		} catch (Exception ex) {
			GM.ShowErrorAndFinish(this, ex, R.string.errDocLoad);
			return false;
		}
		return true;
	}

	/**
	 * Builds the cash document that pays an invoice. An existing Cash row for the invoice is
	 * loaded; otherwise a new one is made, typed CashOut for a credit note and CashIn for anything
	 * else.
	 */
	private boolean initFromInv(int invId) {
		this.data.reset();
		this.bModified = false;
		Cursor set = null;
		try {
			TrnDocHdr inv = new TrnDocHdr();
			set = DBase.db
					.rawQuery(String.format("SELECT * FROM Invoice WHERE _id = %d", invId), null);
			if (!set.moveToFirst()) {
				GM.ShowErrorAndFinish(this, "Internal ERROR: unknown transaction document required!");
				return false;
			}
			inv.load(set);
			// The first cursor is closed here because set is reused for the second query, and the
			// finally block closes only the last one.
			set.close();

			set = DBase.db.rawQuery(String.format("SELECT * FROM Cash WHERE invID = %d", invId),
					null);
			if (set.moveToFirst()) {
				this.data.load(set);
				this.bReadOnly = (this.data.uploaded || CoApp.bNoEditDoc || GM
						.isGuidValid(this.data.EETUctenkaID));
			} else {
				if (inv.type == DocType.CreditNote) {
					this.data.type = DocType.CashOut;
				} else {
					this.data.type = DocType.CashIn;
				}
				this.data.dtCreate.setTimeInMillis(inv.dtCreate.getTimeInMillis());
				this.data.hrazenyDoklad.init(inv);
				// The views do not exist yet at this point, so this only updates data, and the
				// price it sets is overwritten just below.
				hrazenyDokladChanged();
			}
			this.data.customer.copyFrom(inv.customer);
			// In both branches the customer and price come from the invoice. A credit note with
			// totPrice 120.50 gives a price of -120.50.
			this.data.price = inv.totPrice;
			if (inv.type == DocType.CreditNote) {
				this.data.price *= (-1);
			}
		} catch (Exception ex) {
			GM.ShowErrorAndFinish(this, ex, R.string.errDocLoad);
			return false;
		} finally {
			if (set != null) {
				try {
					set.close();
				} catch (Exception ex) {
					// nothing to do
				}
			}
		}
		return true;
	}

	/**
	 * Fills the document from the attached paid document: its number plus a label for invoices and
	 * credit notes (other types get no label), its variable symbol and the amount to pay.
	 * Detaching clears the note and symbol but keeps the price. The view null checks allow calls
	 * before setContent.
	 */
	private void hrazenyDokladChanged() {
		if (this.data.hrazenyDoklad.isValid()) {
			this.data.note = this.data.hrazenyDoklad.docNo;
			switch (this.data.hrazenyDoklad.typDokladu) {
			case DocType.Invoice:
				this.data.note += " - " + getString(R.string.labelPayInv);
				break;
			case DocType.CreditNote:
				this.data.note += " - " + getString(R.string.labelPayCredit);
				break;
			}
			this.data.varSym = this.data.hrazenyDoklad.varSym;
			this.data.price = this.data.hrazenyDoklad.toPay;
		} else {
			this.data.note = "";
			this.data.varSym = "";
		}
		if (this.etNote != null) {
			this.etNote.setText(this.data.note);
		}
		if (this.etVarSym != null) {
			this.etVarSym.setText(this.data.varSym);

			this.etVarSym.setEnabled(!this.bReadOnly && !this.data.hrazenyDoklad.isValid());
		}
		if (this.etPrice != null) {
			this.etPrice.setText(GM.formatQty(this.data.price));
		}
		if (this.tvCustomer != null) {
			// This is the same rule as in onCreate, and the click listener is removed when the
			// view is disabled so a tap does nothing.
			this.tvCustomer.setEnabled(this.bReadOnly
					|| (this.data.hrazenyDoklad.isValid() && this.data.customer.isValid()) ? false
					: true);
			if (this.tvCustomer.isEnabled()) {
				this.tvCustomer.setOnClickListener(this.onSelCustomer);
			} else {
				this.tvCustomer.setOnClickListener(null);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// requestCode is not checked, because the customer list is the only activity started for a
		// result here.
		if (resultCode == RESULT_OK && data != null) {
			if (data.hasExtra(Extras.CUST)) {
				try {
					this.data.customer.load(data.getStringExtra(Extras.CUST));
					this.tvCustomer.setText(String.format("%s\n%s\n%s", this.data.customer.name,
							this.data.customer.street, this.data.customer.city));
				} catch (Exception ex) {
					GM.ShowErrorAndFinish(this, ex, R.string.errDbRead);
				}
			}
		}
	}

	@Override
	protected void onCancel() {
		// The question is asked only when unsaved edits are possible, and confirming it runs the
		// plain HeaderActivity cancel.
		if (!this.bReadOnly && this.bModified) {
			GM.ShowQuestion(this, R.string.msgCancel, new DialogInterface.OnClickListener() {

				public void onClick(DialogInterface dialog, int which) {
					ActCashDoc.super.onCancel();
				}

			}, null);
		} else {
			super.onCancel();
		}
	}

	@Override
	public void onOK() {
		// A read-only document cannot be saved, so OK behaves like a cancel without the
		// confirmation question.
		if (this.bReadOnly) {
			super.onCancel();
			return;
		}

		if (this.spPrkont != null && this.spPrkont.isEnabled()) {
			final SpinnerString ss = (SpinnerString) this.spPrkont.getSelectedItem();
			if (ss == null) {
				GM.ShowError(this, R.string.errSelPrKont);
				this.spPrkont.requestFocus();
				return;
			}
			this.data.strPrKont = ss.value;
		}
		if (this.etPrice != null && this.etPrice.isEnabled()) {
			final String s = this.etPrice.getText().toString();
			// An empty field keeps the previous price, and the zero check below then rejects it if
			// that price is 0.
			if (!TextUtils.isEmpty(s)) {
				try {
					this.data.price = Double.parseDouble(s);
				} catch (Exception ex) {
					try {
						// This is a retry with the locale separator swapped for a dot, so with a
						// comma separator "12,50" becomes "12.50" and parses to 12.5.
						this.data.price = Double.parseDouble(s.replace(GM.getDecimalSeparator(), '.'));
					} catch (Exception ex1) {
						GM.ShowError(this, ex1, R.string.errEnterNumber);
						return;
					}
				}
			}
			if (this.data.price == 0.0) {
				GM.ShowError(this, R.string.errEnterPrice);
				this.etPrice.requestFocus();
				this.etPrice.selectAll();
				return;
			}
		}
		if (this.etNote != null && this.etNote.isEnabled()) {
			this.data.note = this.etNote.getText().toString();
		}
		if (this.etVarSym != null && this.etVarSym.isEnabled()) {
			this.data.varSym = this.etVarSym.getText().toString();
		}
		// Saving starts only after the user confirms, and the confirmation enters the save
		// sequence at step 1.
		GM.ShowQuestion(this, R.string.msgConfirmCashDoc, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				onFinishAsynch(1);
			}

		}, null);
	}

	/**
	 * Step 1 saves and may hand off to an asynchronous EET send that re-enters at step 2. Both
	 * steps end by returning the result, and any other step does nothing.
	 */
	private void onFinishAsynch(final int step) {
		switch (step) {
		case 1:
			EETUctenka eetRecord = null;
			// These values are restored on failure so that a later OK starts again from the same
			// id and receipt state.
			final String prevEETID = this.data.EETUctenkaID;
			final int prevId = this.data.id;
			try {
				DBase.db.beginTransaction();

				if (this.data.id == DBase.INVALID_ID) {
					// Only a new document gets a number, and it is drawn inside the transaction.
					this.data.docNo = CoApp.getNewDocNo(this, this.data.type);
				}
				// An EET receipt is made only for a cash-in with an EET place set up and no
				// receipt yet, and only when no paid document is attached or that document has no
				// receipt of its own.
				if (CoApp.EETProdMisto.isValid()
						&& !GM.isGuidValid(this.data.EETUctenkaID)
						&& this.data.type == DocType.CashIn
						&& (!this.data.hrazenyDoklad.isValid() || !GM
								.isGuidValid(new TrnDocHdr(this.data.hrazenyDoklad.id).EETUctenkaID))) {
					eetRecord = new EETUctenka();
					eetRecord.fillData(CoApp.EETProdMisto, this.data);
					eetRecord.save();
					this.data.EETUctenkaID = eetRecord.id;
				}
				this.data.save(this);
				DBase.db.setTransactionSuccessful();
			} catch (Exception ex) {
				this.data.id = prevId;
				this.data.EETUctenkaID = prevEETID;
				GM.ShowError(this, ex, R.string.errDocSave);
				return;
			} finally {
				try {
					// endTransaction rolls back everything, including the new receipt and document
					// number, unless setTransactionSuccessful was reached.
					DBase.db.endTransaction();
				} catch (Exception ex) {
					// nothing to do
				}
			}

			// Only the online mode sends the receipt now. The callback saves the record again
			// whatever the result and then continues at step 2, so the screen closes even if
			// sending failed.
			if (eetRecord != null && CoApp.EETProdMisto.rezimTrzby == EETRezim.BeznyOnline) {
				final EETUctenka eetRecordCopy = eetRecord;
				CoCommunication.EETOdeslatTrzbu(this, eetRecord, CoApp.EETProdMisto,
						false, CoApp.EETUrl, new CoCommunication.CommResultListener() {
							public void onResult(boolean resultOk, Bundle data) {
								// try to save anyway
								try {
									eetRecordCopy.save();
								} catch (Exception ex) {
									// ignore
								}

								// continue to finish
								onFinishAsynch(2);
							}
						});
				return;
			}
			break;
		case 2:
			break;
		default:
			return;
		}
		// The id and type are put on this activity's own intent before the HeaderActivity OK
		// handling runs.
		getIntent().putExtra(Extras.PrnID, this.data.id);
		getIntent().putExtra(Extras.TYPE, this.data.type);
		super.onOK();
	}

	private View.OnClickListener onSelCustomer = new View.OnClickListener() {

		public void onClick(View v) {
			// The customer list is opened in selection mode, and the chosen customer arrives in
			// onActivityResult.
			final Intent i = new Intent(getApplicationContext(), ActCustList.class);
			i.putExtra(Extras.SELECT, 0);
			startActivityForResult(i, 0);
		}

	};

	private View.OnClickListener onSelDoc = new View.OnClickListener() {

		public void onClick(View v) {
			// Editing is disabled here, so a second tap returns early until the download fails or
			// the screen changes.
			if (!isEDITEnabled()) {
				return;
			}
			enableEDIT(false);
			if (!ActCashDoc.this.data.customer.isValid()) {
				GM.ShowError(ActCashDoc.this, R.string.errSelAddrFirst);
				return;
			}
			final ArrayList<HrazenyDoklad> arrDoc = new ArrayList<HrazenyDoklad>();
			final CoCommunication.CommResultListener onCommResult = new CoCommunication.CommResultListener() {

				public void onResult(boolean resultOk, Bundle data) {
					if (resultOk) {
						final DlgHrazenyDokladList.OKListener okListener = new DlgHrazenyDokladList.OKListener() {

							public void onOK(HrazenyDoklad selDoc) {
								ActCashDoc.this.data.hrazenyDoklad.copyFrom(selDoc);
								hrazenyDokladChanged();
							}
						};
						new DlgHrazenyDokladList(ActCashDoc.this, arrDoc, okListener).show();
					} else {
						ActCashDoc.this.enableEDIT(true);
					}
				}

			};
			// Documents to pay for the customer and document type are downloaded into arrDoc. On
			// success they are offered in a dialog, and a choice there is copied in and applied
			// through hrazenyDokladChanged.
			CoCommunication.downloadDocKUhrade(ActCashDoc.this,
					ActCashDoc.this.data.customer.guid, ActCashDoc.this.data.type, arrDoc,
					onCommResult);
		}

	};

	private AdapterView.OnItemSelectedListener onPrKontSel = new AdapterView.OnItemSelectedListener() {

		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			// A note that was typed or filled from a paid document is never overwritten; only an
			// empty note or the one the previous account filled in follows the account.
			final String shownNote = ActCashDoc.this.etNote.getText().toString();
			if (!TextUtils.isEmpty(ActCashDoc.this.data.note)
					|| !(shownNote.length() == 0 || shownNote.equals(ActCashDoc.this.prKontNote))) {
				return;
			}
			final SpinnerString selPrKont = (SpinnerString) parent.getItemAtPosition(pos);
			// A null item, a read-only screen or the already stored account is ignored, which also
			// covers the initial preselection firing this listener.
			if (selPrKont == null || ActCashDoc.this.bReadOnly
					|| selPrKont.value.equalsIgnoreCase(ActCashDoc.this.data.strPrKont)) {
				return;
			}
			ActCashDoc.this.data.strPrKont = selPrKont.value;
			// The label part after "short / " becomes the note. For a name "AB / Rent" with value
			// "AB", 2 + 3 = 5 is less than 9, so the note is "Rent"; a name no longer than that
			// falls back to the value.
			ActCashDoc.this.prKontNote = selPrKont.value.length() + 3 < selPrKont.name.length() ? selPrKont.name
					.substring(selPrKont.value.length() + 3) : selPrKont.value;
			ActCashDoc.this.etNote.setText(ActCashDoc.this.prKontNote);
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}

	};

}
