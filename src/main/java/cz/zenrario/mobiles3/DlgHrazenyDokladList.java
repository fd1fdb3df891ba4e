/*
 * Presents payable documents so the user can pick one, can narrow them by a scanned barcode, and
 * hands the confirmed choice to an OKListener. The constructor builds the HeaderList columns and
 * binds the list to arrData, a working copy that onStart refills from arrAvailData each time the
 * dialog is shown and onBarCode narrows to matching documents. onGetValue turns a document and a
 * column into display text, and onItemClick asks for confirmation before dismissing the dialog and
 * calling the listener. Dismissing re-enables EDIT in the owning HeaderActivity.
 */
package cz.zenrario.mobiles3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;

public class DlgHrazenyDokladList extends AlertDialog implements OnHeaderListGetValueListener, AdapterView.OnItemClickListener
{
    //=== CONTROL ======================================================================================================
    private OKListener okListener = null;
    /**
     * Receives the document the user chose and confirmed.
     */
    public interface OKListener {
        public void onOK(HrazenyDoklad sel);
    }
    private HeaderList list = null;
    private ArrayList<HrazenyDoklad> arrData = new ArrayList<HrazenyDoklad>();
    /**
     * The caller's full set of candidate documents; the code here only reads it, while arrData
     * holds what is currently shown.
     */
    private ArrayList<HrazenyDoklad> arrAvailData = null;

    protected DlgHrazenyDokladList(final Context context, ArrayList<HrazenyDoklad> arrAvailData, OKListener okListener) {
        super(context);
        this.arrAvailData = arrAvailData;
        this.okListener = okListener;

        // Setup control when closing the dialog window - we take care of "EDIT" in the main window
        setOnDismissListener(new OnDismissListener() {
            public void onDismiss(DialogInterface dlgIface) {
                // Dismiss follows cancel, selection or any other close, so EDIT is restored in
                // each case when the dialog belongs to a HeaderActivity.
                if (context instanceof HeaderActivity)
                    ((HeaderActivity) context).enableEDIT(true);
            }
        });
        //... INITIALIZE ............................................................................
        setTitle(R.string.titlePaymentSel);
        setIcon(R.drawable.ic_btn_search);
        // The context must be an Activity, since its layout inflater builds the content view.
        View vContent = ((Activity) context).getLayoutInflater().inflate(R.layout.doctopaylist, null);
        setView(vContent);
        list = (HeaderList) vContent.findViewById(R.id.hdrList);
        list.noSort = true;

        // Setup columns
        ColumnMapping cmType     = new ColumnMapping("", ColumnMapping.TYPE_TEXT, R.string.labelType),
                      cmDocNo    = new ColumnMapping("", ColumnMapping.TYPE_TEXT, R.string.labelDocNo),
                      cmVarSym   = new ColumnMapping("", ColumnMapping.TYPE_TEXT, R.string.labelVarSym),
                      cmDtCreate = new ColumnMapping("", ColumnMapping.TYPE_DATE, R.string.labelDtCreate),
                      cmDtPay    = new ColumnMapping("", ColumnMapping.TYPE_DATE, R.string.labelDtPay),
                      cmDtDue    = new ColumnMapping("", ColumnMapping.TYPE_DATE, R.string.labelDtDue),
                      cmTotPrice = new ColumnMapping("", ColumnMapping.TYPE_REAL, R.string.labelTotPrice),
                      cmToPay    = new ColumnMapping("", ColumnMapping.TYPE_REAL, R.string.labelToPay);
        // Columns are identified by their label string id, which is what onGetValue switches on;
        // the first ColumnMapping argument is empty for all of them.
        list.availColumns.add(cmDocNo);
        list.availColumns.add(new ColumnMapping("", ColumnMapping.TYPE_TEXT, R.string.labelOrderNo));
        list.availColumns.add(cmVarSym);
        list.availColumns.add(cmType);
        list.availColumns.add(cmDtCreate);
        list.availColumns.add(cmDtDue);
        list.availColumns.add(cmTotPrice);
        list.availColumns.add(cmToPay);
        list.availColumns.add(new ColumnMapping("", ColumnMapping.TYPE_TEXT, R.string.labelNote));
        // Each default column is built with Row entries holding further columns: document number
        // with variable symbol and type, creation date with due and payment dates, total price
        // with amount to pay.
        list.defaultColumns.add(new Column(cmDocNo, -2, Gravity.LEFT, 18, 0, new Row[] {
                new Row(new Column(cmVarSym, -2, Gravity.LEFT, 16, 0)),
                new Row(new Column(cmType, -2, Gravity.LEFT, 12, 0))
        }));
        list.defaultColumns.add(new Column(cmDtCreate, 100, Gravity.RIGHT, 18, 0, new Row[] {
                new Row(new Column(cmDtDue, 100, Gravity.RIGHT, 16, 0)),
                new Row(new Column(cmDtPay, 100, Gravity.RIGHT, 16, 0)),
        }));
        list.defaultColumns.add(new Column(cmTotPrice, 100, Gravity.RIGHT, 18, 0, new Row[] {
                new Row(new Column(cmToPay, 100, Gravity.RIGHT, 16, 0))
        }));
        list.init(this);
        // The list is bound to arrData itself, so clearing and adding to that list, followed by
        // notifyDataSetChanged, changes what is shown.
        list.setData(arrData);
        // Only a Cancel button is added; selection happens by tapping a row.
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.labelCancel),
                  (DialogInterface.OnClickListener) null);
    }

    //=== COMMAND ======================================================================================================
    @Override
    protected void onStart() {
        super.onStart();
        // Initialize data before showing the dialog box
        arrData.clear();
        // Each showing starts again from the full available set, discarding any earlier barcode
        // filter.
        for (int i=0; i<arrAvailData.size(); i++)
            arrData.add(arrAvailData.get(i));
        ((HeaderListArrayAdapter)list.getListView().getAdapter()).notifyDataSetChanged();
    }

    //... EVENTS ....................................................................................
    /** Barcode event
     *  @param bc Barcode of the document */
    public void onBarCode(final String bc) {
        arrData.clear();
        // A null or empty barcode leaves the list empty. A document is added once even when
        // several fields match: bc "abc1" against docNo "ABC1" and varSym "abc1" adds it a single
        // time, since || stops at the first match.
        if (!TextUtils.isEmpty(bc))
            for (int i=0; i<arrAvailData.size(); i++) {
                HrazenyDoklad doc = arrAvailData.get(i);
                if (bc.equalsIgnoreCase(doc.docNo) || bc.equalsIgnoreCase(doc.srcDocNo) || bc.equalsIgnoreCase(doc.varSym))
                    arrData.add(doc);
            }
        ((HeaderListArrayAdapter)list.getListView().getAdapter()).notifyDataSetChanged();
    }

    /** Returns value of specific field for the GUI
     *  @param view   GUI control
     *  @param data   Business object
     *  @param col    Column mapping for desired column
     *  @return String representation of the value for the GUI (already formatted)
     */
    public String onGetValue(TextView view, Object data, ColumnMapping col) {
        String s = "";
        HrazenyDoklad doc = (HrazenyDoklad)data;
        // Column ids not listed here yield an empty string. The order number column shows
        // srcDocNo, and the payment date column shows dtToPay.
        switch (col.displayNameId) {
            case R.string.labelNote:     s = doc.note; break;
            case R.string.labelType:     s = CoApp.getDocName(doc.typDokladu); break;
            case R.string.labelDocNo:    s = doc.docNo; break;
            case R.string.labelDtDue:    s = GM.formatDate(doc.dtDue); break;
            case R.string.labelDtCreate: s = GM.formatDate(doc.dtCreate); break;
            case R.string.labelTotPrice: s = GM.formatQty(doc.totPrice); break;
            case R.string.labelToPay:    s = GM.formatQty(doc.toPay); break;
            case R.string.labelVarSym:   s = doc.varSym; break;
            case R.string.labelOrderNo:  s = doc.srcDocNo; break;
            case R.string.labelDtPay:    s = GM.formatDate(doc.dtToPay); break;
        }
        return s;
    }

    /** Called when user selects the row */
    public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
        try {
            // Select item
            final HrazenyDoklad selDoc = (HrazenyDoklad)list.getData(position);
            // Ask for confirmation
            String s = String.format("%s %s?", getContext().getString(R.string.msgPayDocument), selDoc.docNo);
            // The selection is handed over only from the question's listener, so the list stays
            // open until the user confirms.
            GM.ShowQuestion(getContext(), s, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Close list, hand over selected value
                    DlgHrazenyDokladList.this.dismiss();
                    okListener.onOK(selDoc);
                }
            }, null);
        } catch (Exception ex) {
            // A failed lookup or cast reports a data read error and leaves the dialog open.
            GM.ShowError(getContext(), ex, R.string.errDataRead);
        }
    }
}
