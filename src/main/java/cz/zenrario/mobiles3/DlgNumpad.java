/*
 * Shows a modal keypad for editing one product's quantity and, as configured, its unit price,
 * price level, return flag and list of serial numbers. Callers fill the public input fields before
 * showing it, because onCreate hides rows by the include flags and onStart fills the views from
 * prod, qty or trnDocLine. Screen buttons and hardware keys both go through buttonPressed, which
 * edits whichever text view is the current edit target. OK or Enter runs saveData to parse the
 * fields and write them back to trnDocLine, then calls okListener and dismisses. In serial mode
 * the quantity is the size of the sorted serial list.
 */
package cz.zenrario.mobiles3;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * The dialog itself is the serial list's item-click and context-menu listener and the handler for
 * that menu's items.
 */
public class DlgNumpad extends Dialog implements View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener, AdapterView.OnItemClickListener {
    /**
     * Static, so the fraction-digit limit set in the constructor applies to every dialog instance;
     * the last one constructed wins.
     */
    private static DecimalFormat qtyFormat = new DecimalFormat("#.##");
    /**
     * Allows at most two fraction digits for price entry, so 12.5 shows as "12.5" and 3.0 shows as
     * "3".
     */
    private static DecimalFormat priceFormat = new DecimalFormat("#.##");
    /**
     * Taken from qtyFormat's symbols in the static block, so typed text uses the same separator
     * the formats parse.
     */
    private static String decSep = ".";
    /**
     * While true, the next digit replaces the shown value instead of being appended; reset in
     * onStart and cleared after a handled key.
     */
    private boolean firstKeyPress = true;
    
    private Button btnDecSep = null; //tlacitko decimal separator
    private TextView labelName = null; //nazev zbozi
    private TextView labelMJ = null; //merna jednotka
    private TextView labelVATinfo = null; //info o DPH
    
    /**
     * Either tvQty or tvPrice; it receives the key input and carries the selected background.
     */
    private TextView tvCurEdit = null; //aktualni editace
    private TextView tvQty = null; //mnozstvi
    private TextView tvPrice = null; //cena
    private Spinner spPriceLevel = null; //cenova hladina
    private CheckBox chbReturn = null; //check box return    
    private ListView listSerials = null; //list vybranych SN
    
    /**
     * Called with which set to 0 just before dismiss, only after a successful save.
     */
    public OnClickListener okListener = null; //po kliku enter nebo ok
    private int docType = 0; //typ dokladu
    
    //input params:
    public boolean bReadOnly = false; //true=jenom zobrazi
    public boolean inclPrice = false; //true = zahrnuje cenu
    public boolean inclPL = false; //true = zahrnuje cenovou hladinu
    public boolean inclReturn = false; //true = zahrnuje check box return
    public boolean editSerials = false; //true = seznam SN
    
    public double qty = 0d; //mnozstvi
    public Product prod = null; //referencni produkt  
    /**
     * Filled from trnDocLine in onStart when a line is given, and rebuilt from arrSerials in
     * saveData.
     */
    public String serials = ""; //vybrane seriovce oddel. ^
    /**
     * These three lists use the same separator as serials; getAvailSerials and the delete check
     * combine them.
     */
    public String docSavedSerials = null; //jiz zapsane k doc. line
    public String storeSerials = null; //stavove vrstvy vhodne pro FROM
    public String storeToSerials = null; //stavove vrstvy vhodne pro TO
    /**
     * The list adapter is bound to this instance on the first show, so later shows clear and
     * refill it rather than replacing it.
     */
    private ArrayList<String> arrSerials = null; //vybrane SN
    
    /**
     * Only has an effect together with trnDocLine and one of the CoApp exact-execution settings.
     */
    public boolean checkExpQty = false; //zda kontrolovat expected mnozstvi
    
    //pro fin. params:
    public TrnDocLine trnDocLine = null; //editovana polozka dokladu
    public PriceLevel refMinPL = null; //min cenova hladina
    /**
     * Must be non-null whenever inclPL is set and the dialog is editable, since onStart iterates
     * it; index 0 is the price level that onPriceChanged and ensureMinPrice use as the base.
     */
    public ArrayList<PriceLevel> arrAvailPL = null; //dostupne cen. hladiny - prvni (0) je zakladni

    //onSelEditClick, onBtnClick:
    private View.OnClickListener onSelEditClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setCurEdit(v);
        }
    };
    private View.OnClickListener onBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            buttonPressed(v.getId());
        }
    };
    //onPriceLevelSel:
    private AdapterView.OnItemSelectedListener onPriceLevelSel = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> av, View v,
                int position, long id) {
            if (trnDocLine != null && inclPL) {
                PriceLevel selPL = (PriceLevel) spPriceLevel.getSelectedItem();                
                if (selPL != null && !selPL.strShort.equalsIgnoreCase(trnDocLine.plData.strShort)) {
                    trnDocLine.plData.copyFrom(selPL);
                    // An enabled price field gets the entry format, so later key presses continue
                    // from a parseable value.
                    tvPrice.setText(tvPrice.isEnabled() ?   
                            priceFormat.format(trnDocLine.plData.unitPrice) :   
                            GM.formatQty(trnDocLine.plData.unitPrice));
                    updateVATinfo();
                }
            }
        }
        @Override
        public void onNothingSelected(AdapterView<?> arg0) {
        }
    };
    //onAddSerial:
    private View.OnClickListener onAddSerial = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	addSerial("");                    
        }
    };    

    
    
    public DlgNumpad(Context context, int docType, OnClickListener okListener, int decDigits) {
        // The context parameter is captured by the dismiss listener, so it must be effectively
        // final.
        super(context);
        this.docType = docType;
        this.okListener = okListener;

        // When the host is a HeaderActivity, its editing is turned back on however the dialog
        // closes.
        this.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (context instanceof HeaderActivity)
                    ((HeaderActivity) context).enableEDIT(true);
            }
        });
        // Changes the shared static format, e.g. decDigits 3 lets every open dialog accept
        // "1.234".
        qtyFormat.setMaximumFractionDigits(decDigits);
    }
    
    public DlgNumpad(Context context, int docType, OnClickListener okListener) {
    	// Uses the application-wide quantity precision.
    	this(context, docType, okListener, CoApp.qtyDecPlaces);
    }
    
    /*
     * Static stuff
     */
    
    static {
        // Grouping off so formatted values contain no group separators that typing could not
        // reproduce; whole numbers show without a trailing separator, e.g. 1234.0 gives "1234".
        qtyFormat.setGroupingUsed(false);
        qtyFormat.setDecimalSeparatorAlwaysShown(false);
        // Makes the decimal key and the input checks use the default locale's separator, e.g. ","
        // in a locale that writes 1,5.
        decSep = Character.toString(qtyFormat.getDecimalFormatSymbols().getDecimalSeparator());
        
        priceFormat.setGroupingUsed(false);
        priceFormat.setDecimalSeparatorAlwaysShown(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must precede setContentView, otherwise the window feature request is rejected.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.numpad);

        //Connect listeners:        
        findViewById(R.id.btnClear).setOnClickListener(onBtnClick);
        findViewById(R.id.btnBack).setOnClickListener(onBtnClick);
        findViewById(R.id.btnEsc).setOnClickListener(onBtnClick);        
        findViewById(R.id.btnCancel).setOnClickListener(onBtnClick);
        findViewById(R.id.btnEnter).setOnClickListener(onBtnClick);
        findViewById(R.id.btnOK).setOnClickListener(onBtnClick);
        
        findViewById(R.id.btnDot).setOnClickListener(onBtnClick);
        findViewById(R.id.btn0).setOnClickListener(onBtnClick);
		findViewById(R.id.btn1).setOnClickListener(onBtnClick);
		findViewById(R.id.btn2).setOnClickListener(onBtnClick);
		findViewById(R.id.btn3).setOnClickListener(onBtnClick);
        findViewById(R.id.btn4).setOnClickListener(onBtnClick);
		findViewById(R.id.btn5).setOnClickListener(onBtnClick);
		findViewById(R.id.btn6).setOnClickListener(onBtnClick);
        findViewById(R.id.btn7).setOnClickListener(onBtnClick);
		findViewById(R.id.btn8).setOnClickListener(onBtnClick);
		findViewById(R.id.btn9).setOnClickListener(onBtnClick);

		// Other
		btnDecSep = (Button) findViewById(R.id.btnDot);
        // Shows the locale separator so the key matches what it inserts.
        btnDecSep.setText(decSep);
        labelName = (TextView) findViewById(R.id.tvName);
        labelMJ = (TextView) findViewById(R.id.tvMJ);
        labelVATinfo = (TextView) findViewById(R.id.tvVATinfo);        
        tvQty = (TextView) findViewById(R.id.tvQty);
        tvQty.setOnClickListener(onSelEditClick);
        
        // The include flags are read here, so they must be set before the dialog is first shown.
        findViewById(R.id.rowPrice).setVisibility(inclPrice ? View.VISIBLE : View.GONE);
        findViewById(R.id.rowPriceLevel).setVisibility(inclPL ? View.VISIBLE : View.GONE);
        findViewById(R.id.rowReturn).setVisibility(inclReturn ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every show, so each reopening starts with the first digit replacing the shown
        // value.
        firstKeyPress = true;
        
        labelName.setText(prod.name);
        labelMJ.setText(prod.MJ);
        // Shows the caller's qty; overwritten below when a document line or serial list provides
        // the quantity.
        tvQty.setText(qtyFormat.format(qty));
        tvQty.setEnabled(!bReadOnly);
        
        // With a line present, quantity and serials come from the line and the public qty and
        // serials are ignored.
        if (trnDocLine != null) {
        	qty = trnDocLine.qty;
            serials = trnDocLine.serials;
            tvQty.setText(qtyFormat.format(qty));
        	    
        	//return:
            if (inclReturn) {
            	// Views are looked up lazily because onStart repeats on every show.
            	if (chbReturn == null)
            		chbReturn = (CheckBox) findViewById(R.id.chbReturn);
            	chbReturn.setChecked(trnDocLine.bReturn);
            	// A line with keepPrice keeps its return flag, price and price level read-only.
            	chbReturn.setEnabled(!bReadOnly && !trnDocLine.keepPrice);
            }
            
            //price:
            if (tvPrice == null)
            	tvPrice = (TextView) findViewById(R.id.tvPrice);
            // Filled even when the price row is hidden, because onPriceLevelSel and buttonPressed
            // read this view.
            tvPrice.setText(priceFormat.format(trnDocLine.plData.unitPrice));
            tvPrice.setEnabled(!bReadOnly && !trnDocLine.keepPrice);
            // Without the listener a read-only or fixed price can never become the edit target by
            // tapping.
            tvPrice.setOnClickListener(!bReadOnly && !trnDocLine.keepPrice ? onSelEditClick : null);
            
            updateVATinfo();
            
            //price level:
            if (inclPL) {            	
            	if (spPriceLevel == null)
                	spPriceLevel = (Spinner) findViewById(R.id.spPriceLevel);
            	
                // The adapter survives between shows and is cleared and refilled each time.
                ArrayAdapter<PriceLevel> adapter = (ArrayAdapter<PriceLevel>) spPriceLevel.getAdapter();
                if (adapter == null) {
                    adapter = new ArrayAdapter<PriceLevel>(getContext(), R.layout.rowspinner, new ArrayList<PriceLevel>());
                    adapter.setDropDownViewResource(R.layout.rowspinner);
                    spPriceLevel.setAdapter(adapter);
                }
                
                adapter.clear();                
                int selPL = 0;
                // Read-only shows only the line's own level; otherwise all available levels,
                // selecting the one whose short name matches, e.g. levels "A","B","C" and line
                // level "b" give selPL 1, and no match leaves 0.
                if (bReadOnly) {
                	adapter.add(new PriceLevel(trnDocLine.plData));
                }
                else {                
	                for (PriceLevel pl : arrAvailPL) {                            	
	                	adapter.add(new PriceLevel(pl));
	                	if (pl.strShort.equalsIgnoreCase(trnDocLine.plData.strShort))
	                		selPL = adapter.getCount() - 1;
	                }                
	            }
                
                // The listener is detached while the selection is set by code and reattached only
                // for an editable line.
                spPriceLevel.setOnItemSelectedListener(null);
                //sel. pl.                
                if (selPL >= 0 && selPL < adapter.getCount())
                	spPriceLevel.setSelection(selPL);
                else if (spPriceLevel.getCount() > 0)
                	spPriceLevel.setSelection(0); 
                spPriceLevel.setEnabled(!bReadOnly && !trnDocLine.keepPrice);
                spPriceLevel.setOnItemSelectedListener(!bReadOnly && !trnDocLine.keepPrice ? onPriceLevelSel : null);
            }
        }
        
        //serials:
        if (editSerials) {
        	// Refilled in place because the adapter created below holds this list.
        	if (arrSerials == null)
	        	arrSerials = new ArrayList<String>();
	        else
	        	arrSerials.clear();
	    	// Appends the parts of the joined serials string to arrSerials.
	    	GM.splitToList(DBase.SEPARATOR_PDA, serials, arrSerials);
	    	
	    	if (listSerials == null) {
		    	listSerials = (ListView) findViewById(R.id.listSerials);
		    	listSerials.setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, arrSerials));
	    	}    	
	    	// Sets qty to the number of serials, overriding the line's stored quantity.
	    	onSerialsChanged();
	    	
	    	// Read-only removes the tap, menu and add handlers, so the list can only be viewed.
	    	listSerials.setOnItemClickListener(!bReadOnly ? this : null);
	    	listSerials.setOnCreateContextMenuListener(!bReadOnly ? this : null);
	    	
	    	Button btnAddSerial = (Button) findViewById(R.id.btnAddSerial);
	    	btnAddSerial.setOnClickListener(!bReadOnly ? onAddSerial : null);
        }
        
        // Quantity is the default target; in serial mode that shows the serials page in place of
        // the keypad.
        setCurEdit(tvQty);  //default edit
    }

    private void setCurEdit(View v) {
        // Read-only never sets a target, so tvCurEdit stays null and the keypad page layout is
        // left as inflated.
        if (!bReadOnly) {
            if (tvCurEdit != v) {
                if (tvCurEdit != null)
                    tvCurEdit.setBackgroundResource(R.drawable.roundedcorner);
                if (v instanceof TextView) {
                    tvCurEdit = (TextView) v;
                    tvCurEdit.setBackgroundResource(R.drawable.roundedcornersel);
                }
            }
            // In serial mode the quantity cannot be keyed on screen: selecting it shows the serial
            // list, while selecting the price brings the keypad back.
            findViewById(R.id.pageKeyboard).setVisibility(editSerials && (tvCurEdit == tvQty) ? View.INVISIBLE : View.VISIBLE);
            findViewById(R.id.pageSerials).setVisibility(editSerials && (tvCurEdit == tvQty) ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int btnID = -1;
        switch (keyCode) {
        // Both period and comma map to the decimal key, which inserts decSep whichever was
        // pressed.
        case KeyEvent.KEYCODE_PERIOD:
        case KeyEvent.KEYCODE_COMMA:
            btnID = R.id.btnDot;
            break;
        case KeyEvent.KEYCODE_ENTER:
            btnID = R.id.btnEnter;
            break;
        // Back acts like Esc, so it cancels without saving.
        case KeyEvent.KEYCODE_BACK:
            btnID = R.id.btnEsc;
            break;
        case KeyEvent.KEYCODE_0:
            btnID = R.id.btn0;
            break;
        case KeyEvent.KEYCODE_1:
            btnID = R.id.btn1;
            break;
        case KeyEvent.KEYCODE_2:
            btnID = R.id.btn2;
            break;
        case KeyEvent.KEYCODE_3:
            btnID = R.id.btn3;
            break;
        case KeyEvent.KEYCODE_4:
            btnID = R.id.btn4;
            break;
        case KeyEvent.KEYCODE_5:
            btnID = R.id.btn5;
            break;
        case KeyEvent.KEYCODE_6:
            btnID = R.id.btn6;
            break;
        case KeyEvent.KEYCODE_7:
            btnID = R.id.btn7;
            break;
        case KeyEvent.KEYCODE_8:
            btnID = R.id.btn8;
            break;
        case KeyEvent.KEYCODE_9:
            btnID = R.id.btn9;
            break;
        case KeyEvent.KEYCODE_DEL:
            btnID = R.id.btnBack;
            break;
        case KeyEvent.KEYCODE_CLEAR:
            btnID = R.id.btnClear;
            break;
        default:
            btnID = -1;
            break;
        }
        boolean handled;
        // Resource IDs are positive, so -1 marks an unmapped key, which goes to default handling.
        if (btnID > 0) {
            buttonPressed(btnID);
            handled = true;
        }
        else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    private void buttonPressed(int btnID) { 
        // Read-only has no field to edit: only the keys that close the dialog act.
        if (bReadOnly) {
            if (btnID == R.id.btnEsc || btnID == R.id.btnCancel)
                cancel();
            else if (btnID == R.id.btnOK || btnID == R.id.btnEnter)
                onFinishAsynch();
            return;
        }
        // Falls back to the quantity field when there is no target or the target view is not
        // visible.
        if (tvCurEdit == null || tvCurEdit.getVisibility() != View.VISIBLE)
            setCurEdit(tvQty);
        String strQty = tvCurEdit.getText().toString();
        // The digit limits below come from the format of the field being edited.
        DecimalFormat fmt = (tvCurEdit == tvQty) ? qtyFormat : priceFormat;
        switch (btnID) {
        case R.id.btnClear:
            // A following digit replaces this "0" instead of appending.
            tvCurEdit.setText("0");
            break;
        case R.id.btnEsc:
        case R.id.btnCancel:
            cancel();
            break;
        case R.id.btnOK:
        case R.id.btnEnter:
        	// When saving fails the dialog stays open. Example: expQty 10 and entered 12 shows an
        	// error and returns under bExecDocExact; otherwise it asks and finishes only on
        	// confirmation; entering 10 finishes at once.
        	if (saveData()) {
        		if(checkExpQty && trnDocLine != null 	//pouze pokud edit. DocLine a je nastaveno exp. mnozstvi
                		&& trnDocLine.expQty != 0d 		//pouze pokud je uvedeno netrivialni exp. mnozstvi
                		&& (qty > trnDocLine.expQty) 	//pouze pokud zadane mnozstvi prekracuje expected
                		&& (CoApp.bExecDocExact || CoApp.bExecDocNoExactConfirm)){ //a k tomu existuje zadane nastaveni
                	if (CoApp.bExecDocExact) {
	                	GM.ShowError(getContext(), 
	                			String.format("%s\n(%s)",
	                				getContext().getString(R.string.errExecDocExact),
	                				trnDocLine.expQty));
	                	return;
                	}
                	else {
	                	GM.ShowQuestion(getContext(),
	        					String.format("%s\n(%s)",
	        							getContext().getString(R.string.msgNotExpQty),
	        								trnDocLine.expQty), 
	        								new DialogInterface.OnClickListener() {
		        								// Finishes only from the confirming button; the
		        								// negative button has no listener and the dialog
		        								// stays open.
		        								public void onClick(DialogInterface dialog, int whichButton) {
		        				        			onFinishAsynch();
		        				        		}	        								
	        							}, null);
	                	return;
                		
                	}               	
                }
	        	onFinishAsynch();
        	}
            // Returns so the price follow-up below is skipped once the dialog has been dismissed.
            return;
        case R.id.btnBack:
            // Backspace on one character or empty text leaves "0"; otherwise drops the last
            // character, e.g. "12.5" becomes "12.".
            if (strQty.length() < 2)
                strQty = "0";
            else
                strQty = strQty.substring(0, strQty.length() - 1);
            tvCurEdit.setText(strQty);
            break;
        case R.id.btnDot:
        	// Adds the separator once, and only when the field's format allows fractions;
        	// otherwise returns without clearing firstKeyPress.
        	if (!strQty.contains(decSep) && fmt.getMaximumFractionDigits() > 0) {
        		tvCurEdit.append(decSep);        		
        	}
        	else
        		return;
             break;
        case R.id.btn1:
        case R.id.btn2:
        case R.id.btn3:
        case R.id.btn4:
        case R.id.btn5:
        case R.id.btn6:
        case R.id.btn7:
        case R.id.btn8:
        case R.id.btn9:
        case R.id.btn0:           
            String strVal = "0";
            switch (btnID) {
            case R.id.btn1:
                strVal = "1";
                break;
            case R.id.btn2:
                strVal = "2";
                break;
            case R.id.btn3:
                strVal = "3";
                break;
            case R.id.btn4:
                strVal = "4";
                break;
            case R.id.btn5:
                strVal = "5";
                break;
            case R.id.btn6:
                strVal = "6";
                break;
            case R.id.btn7:
                strVal = "7";
                break;
            case R.id.btn8:
                strVal = "8";
                break;
            case R.id.btn9:
                strVal = "9";
                break;
            }
            // Replaces the text on the first key or a lone "0", so "0" then 5 gives "5", not "05".
            if (firstKeyPress || strQty.equals("0") )
                tvCurEdit.setText(strVal);
            else {
            	if (strQty.contains(decSep)) {
            		// Caps fraction digits: with a maximum of 2, "1.2" has 3 minus 1, which is not
            		// over 2, and becomes "1.25"; "1.25" gives 4 minus 1, over 2, so the digit is
            		// dropped.
            		if (strQty.length() - strQty.indexOf(decSep) > fmt.getMaximumFractionDigits())
            			break;
            	}
            	tvCurEdit.append(strVal);            	
            }
            break;
        }
        firstKeyPress = false;
        
        // Any key that changes the price moves the line to the base price level.
        if (tvCurEdit == tvPrice)
            onPriceChanged();
        
        return;
    }
    
    private void onFinishAsynch() {
    	// The listener runs before dismiss, while the dialog and its fields still exist.
    	if (okListener != null)
    		okListener.onClick(this, 0);
        dismiss();
    }

    private boolean saveData() {
        // Nothing is read back in read-only mode, so closing succeeds without validation.
        if (bReadOnly)
            return true;
        try {            
            // Unparseable text throws here and is reported by the catch block below; a trailing
            // separator such as "12." still parses as 12.
            qty = qtyFormat.parse(tvQty.getText().toString()).doubleValue();
            
            if (trnDocLine != null) { 
            	trnDocLine.qty = qty;
                
            	// With keepPrice only the quantity (and serials below) are saved; return flag,
            	// price and price level are left as they were.
            	if (!trnDocLine.keepPrice) {                
	                if (inclReturn)
	                    trnDocLine.bReturn = chbReturn.isChecked();
	                
	                if (inclPrice) {
	                	// The price is rounded to two decimals before the minimum check; refMinPL
	                	// must be set whenever inclPrice is on for an editable line.
	                	trnDocLine.plData.unitPrice = GM.round(priceFormat.parse(tvPrice.getText().toString()).doubleValue(), 2); 
	                    
		                //chk minPrice:
		                if (!refMinPL.checkMinPrice(trnDocLine.plData, trnDocLine.discRate, trnDocLine.vatRate)) {
		                	//ensure minPLData:
		                	trnDocLine.plData.ensureMinPrice(refMinPL, arrAvailPL.get(0), trnDocLine.discRate, trnDocLine.vatRate);		                	
		                	
		                	// After ensureMinPrice raises the line's price data, the spinner and
		                	// VAT label are synced and the price field is made the target, so the
		                	// user sees where to correct.
		                	priceLevelChanged();
		                	setCurEdit(tvPrice);
		                    GM.ShowError(getContext(), 		                    		
    		                    String.format("%s %s %s!", 
    		                    		getContext().getString(R.string.msgMinPriceIs),
    		                    		GM.formatQty(trnDocLine.plData.unitPrice),
    		                    		getContext().getString(trnDocLine.plData.bWithVAT ? R.string.labelInclVAT : R.string.labelWoVAT)));
		                    // Returning false keeps the dialog open and skips okListener.
		                    return false;
		                }
	                }
	            
		            if (inclPL && spPriceLevel.getSelectedItem() == null) {
		        		GM.ShowError(getContext(), R.string.msgNoSelPriceLevel);
		        		spPriceLevel.requestFocus();
		        		return false;
		            }
            	}
            }
            
            // Joins in list order, e.g. "A","B" becomes "A", the separator, then "B"; an empty
            // list gives an empty string.
            if (editSerials) {
            	serials = "";
	            if (arrSerials.size() > 0) {
	            	StringBuilder sb = new StringBuilder();
	            	for (int i = 0; i < arrSerials.size(); i++) {
	            		if (sb.length() > 0)
	            			sb.append(DBase.SEPARATOR_PDA);
	            		sb.append(arrSerials.get(i));
	            	}
	            	serials = sb.toString();
	            }              
	            if (trnDocLine != null)
	            	trnDocLine.serials = serials;
	            // In serial mode the saved quantity is the serial count, whatever was typed into
	            // the quantity field.
	            qty = arrSerials.size(); 
            }
                        
            return true;
        }
        catch (Exception ex) {
        	// Any exception, including a parse failure, is shown as an error and counts as a
        	// failed save.
        	GM.ShowError(getContext(), ex.getMessage());
            return false;
        }
    }
    
    /**
     * A hand-typed price belongs to no named level, so the line takes the base level's short name
     * and VAT flag while keeping the typed price. Because the short names then match,
     * onPriceLevelSel skips the copy that would overwrite that price.
     */
    private void onPriceChanged() {
        if (trnDocLine != null && inclPrice) {
            // arrAvailPL must be non-null here, because its size is read whenever a price is
            // edited.
            if (arrAvailPL.size() >= 1) { //musi odkazovat na zaklad. cenovou hladinu dokladu
                PriceLevel basePL = arrAvailPL.get(0);                    
                trnDocLine.plData.strShort = basePL.strShort;
                trnDocLine.plData.bWithVAT = basePL.bWithVAT;        
                priceLevelChanged();
            }
        }
    }
    
    /**
     * Refreshes the VAT label, then moves the spinner to the entry whose short name matches the
     * line's, ignoring case; with no match the selection stays.
     */
    private void priceLevelChanged() {
    	updateVATinfo();
        if (trnDocLine != null && inclPL) {
            //sel. pl. by shortName:
            PriceLevel plHlp;
            for (int item = 0; item < spPriceLevel.getCount(); item++) {
                plHlp = (PriceLevel) spPriceLevel.getItemAtPosition(item);
                if (plHlp != null && plHlp.strShort.equalsIgnoreCase(trnDocLine.plData.strShort)) {
                    spPriceLevel.setSelection(item);
                    break;
                }
            }
        }
    }
    
    /**
     * The label names inclusive or exclusive VAT from the line's level flag, followed by the
     * line's VAT rate in parentheses with a percent sign.
     */
    private void updateVATinfo() {
    	if (trnDocLine != null) {
    		String s;
    		if (trnDocLine.plData.bWithVAT)
    			s = String.format("%s (%s%%)", getContext().getString(R.string.labelInclVAT), GM.formatQty(trnDocLine.vatRate, 0, 2)); 
    		else
    			s = String.format("%s (%s%%)", getContext().getString(R.string.labelWoVAT), GM.formatQty(trnDocLine.vatRate, 0, 2));
    		labelVATinfo.setText(s);
    	}
    }
    
    /**
     * Scanned codes are used only in serial mode and are otherwise ignored.
     */
    public void onBarCode(String bc) {
    	if (editSerials)
    		addSerial(bc);
    }


        
    /*
     * 
     * Serial numbers:
     * 
     */

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    	// A tap opens the same context menu as a long press, so deletion is reachable either way.
    	listSerials.showContextMenuForChild(v);    		
    }
    
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The dialog inflates its own menu because it is not an activity.
		new MenuInflater(getContext()).inflate(R.menu.serials, menu);
		
        // Each item is routed to this dialog's onMenuItemClick.
        for (int i = 0; i < menu.size(); i++)
            menu.getItem(i).setOnMenuItemClickListener(this);
	}

	@Override
	public boolean onMenuItemClick(MenuItem mi) {
	    switch (mi.getItemId()){
	    case R.id.mnuDelete:
	        AdapterView.AdapterContextMenuInfo ami = (AdapterView.AdapterContextMenuInfo) mi.getMenuInfo();
	        // The position check guards against a menu opened for an entry that is no longer in
	        // the list.
	        if (ami.position >= 0 && ami.position < arrSerials.size()) {
                boolean canDel = false;
                
                //check is/isn't pur:
                if (trnDocLine != null && inclReturn)
                	trnDocLine.bReturn = chbReturn.isChecked();
	            // For these document types, or a return line, a serial may only be removed if it
	            // is in the stock list (storeToSerials for StockMove and StockLoad, otherwise storeSerials)
	            // or was added here and not yet saved to the line. E.g. saved "A", selected
	            // "A","B", stock empty: only "B" can be deleted.
	            if (docType == DocType.CreditNote ||
	                    docType == DocType.StockIn ||
	                    docType == DocType.DelivIn || 
	                    docType == DocType.StockLoad ||
	                    docType == DocType.StockMove ||
	                    (trnDocLine != null && trnDocLine.bReturn)) {
	            	
	                // arr ends up as the stock list for the document type plus every selected
	                // serial not matched to a saved one.
	                ArrayList<String> arr = new ArrayList<String>();	                
	                GM.splitToList(DBase.SEPARATOR_PDA, (docType == DocType.StockMove || docType == DocType.StockLoad) ? storeToSerials : storeSerials, arr);
	                
	                //smazat lze jen SN, ktere nebyly jiz zapsane k dokladu:
	                ArrayList<String> arrSaved = new ArrayList<String>();
	                GM.splitToList(DBase.SEPARATOR_PDA, docSavedSerials, arrSaved);
	                boolean bSaved;
	                String s;
	                for (int i = 0; i < arrSerials.size(); i++) {
	                	s = arrSerials.get(i);
	                	bSaved = false;
	                	// Each saved serial can match only one selected entry, since it is removed
	                	// when matched; so if "A" is saved once and selected twice, the second "A"
	                	// counts as new.
	                	for (int j = 0; j < arrSaved.size(); j++) {
	                		if (s.equalsIgnoreCase(arrSaved.get(j))) {
	                			arrSaved.remove(j);
	                			bSaved = true;
	                			break;
	                		}
	                	}
	                	if (!bSaved)
	                		arr.add(s);
	                }
	                
	                s = arrSerials.get(ami.position);
	                for (int i = 0; i < arr.size(); i++) {
	                	if (s.equalsIgnoreCase(arr.get(i))) {
                		    canDel = true;
	                		break;
	                	}
	                }
	            }
	            else
	                    canDel = true;
	            
                if (!canDel)
                	GM.ShowError(getContext(), R.string.errDeleteSerial);
                else{
                	// Removing updates the list view and sets qty to the new count.
                	arrSerials.remove(ami.position);
                    onSerialsChanged();	                
                }  
	            // Returns true whenever the position is valid, even when deletion was refused.
	            return true;
	        }
	    }
	    
	    return false;
	}
            
    private void addSerial(String barCode) {
        //pur / sale:
    	if (trnDocLine != null &&inclReturn)
        	trnDocLine.bReturn = chbReturn.isChecked();
	    // These types, and return lines, accept serials typed freely or scanned without checking
	    // stock; other types must pick from available serials.
	    if (docType == DocType.StockAudit ||	            
	        docType == DocType.CreditNote ||              
            docType == DocType.StockIn ||
            docType == DocType.DelivIn ||
            (trnDocLine != null && trnDocLine.bReturn) 
            ) {              
            //volne zadani, pres dialog s editline:
	    	if (!TextUtils.isEmpty(barCode))
	    		insertSerialToList(barCode);
	    	else {
            	final View vContent = getLayoutInflater().inflate(R.layout.serialno, null);
            	final AlertDialog dlg = new AlertDialog.Builder(getContext())
                    .setIcon(R.drawable.ic_dialog_edit)
                    .setTitle(R.string.titleAddSerial)
                    .setCancelable(true)				    
                    .setView(vContent)
                    .setPositiveButton(R.string.labelOk, null)
                    .setNegativeButton(R.string.labelCancel, null)
                    .create();

            	// Opens the soft keyboard at once so the serial can be typed.
            	dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            	dlg.show();
            	// The OK listener is attached after show, because getButton returns null earlier;
            	// replacing it keeps the dialog open on empty input instead of the builder's
            	// automatic dismiss.
            	dlg.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            		@Override
            		public void onClick(View v) {
            			// Surrounding spaces are trimmed, so input of only spaces counts as empty.
            			String s = ((EditText) vContent.findViewById(R.id.etText)).getText().toString().trim();
            			if (TextUtils.isEmpty(s))
            				GM.ShowError(getContext(), R.string.errEnterSerial);
            			else {
            				insertSerialToList(s);
            				dlg.dismiss();
            			}
            		}
            	});
	    	}
        }
        else {  
        	//vyber jen z dostupnych SN:
        	getAvailSerials();
	        if (arrAvailSerial.size() < 1)
	        	GM.ShowInfo(getContext(), R.string.msgNoFreeSerial);
	        else {
	        	if (!TextUtils.isEmpty(barCode)) {
	        		boolean bOK = false;
	        		for (int i = 0; i < arrAvailSerial.size(); i++) {
	        			// A scanned code must match an available serial, ignoring case; otherwise
	        			// an info message names the code.
	        			if (arrAvailSerial.get(i).compareToIgnoreCase(barCode) == 0) {
	        				bOK = true;
	        				break;
	        			}
	        		}
	        			
	        		if (bOK) {
	        			insertSerialToList(barCode);
	        		}
	        		else {
		        		String err = String.format("%s\n(%s)",
		        			getContext().getString(R.string.errSerialNotFound),
		        			barCode);
		        		GM.ShowInfo(getContext(), err);
	        		}
	        	}
	        	else {
		            // Picking from this list adds the chosen serial; the dialog offers no cancel
		            // button but can be dismissed.
		            CharSequence[] arr = new CharSequence[arrAvailSerial.size()];
		            for (int i = 0; i < arrAvailSerial.size(); i++)
		                arr[i] = arrAvailSerial.get(i);
		            
		            new AlertDialog.Builder(getContext())
		                .setIcon(R.drawable.ic_dialog_dialer)
		                .setTitle(R.string.titleSelSerial)
		                .setItems(arr, new DialogInterface.OnClickListener() {
		                    public void onClick(DialogInterface dialog, int item) {
		                    	insertSerialToList(arrAvailSerial.get(item));
		                    }
		                })
		                .create().show();
	        	}
	        }
        }
    }
    
    private void insertSerialToList(String serial) {    	
    	int idx = 0;
    	// Inserts before the first entry that sorts after the new one, ignoring case, so the list
    	// stays ordered, e.g. "a","c" plus "B" gives "a","B","c". Equal entries go after existing
    	// ones and duplicates are kept.
    	while (idx < arrSerials.size()) { //seznam drzime serazeny
	    	if (arrSerials.get(idx).compareToIgnoreCase(serial) > 0)
	    		break;
	    		
	    	idx++;
    	}
    	//add to list serial:
    	arrSerials.add(idx, serial);
        onSerialsChanged();
    }
        
    private void onSerialsChanged() {
        ((ArrayAdapter<String>)listSerials.getAdapter()).notifyDataSetChanged();
        // Keeps the quantity equal to the serial count after every change.
        qty = arrSerials.size(); 
        tvQty.setText(qtyFormat.format(qty));
    }
    
    //nabidka dostupnych SN:
    private ArrayList<String> arrAvailSerial = null;
    /**
     * Available means stock serials plus those already saved to the line, minus each selected one
     * once. Example: stock "X", saved "A", selected "A" gives "X".
     */
    private void getAvailSerials() {
    	if (arrAvailSerial == null)
    		arrAvailSerial = new ArrayList<String>();    	
    	arrAvailSerial.clear();
    	
    	GM.splitToList(DBase.SEPARATOR_PDA, storeSerials , arrAvailSerial);	    	
    	GM.splitToList(DBase.SEPARATOR_PDA, docSavedSerials, arrAvailSerial); //SN jiz zapsane v docu vratime nazpet
    	    	
    	//odeber jiz vybrane:
        for (String s : arrSerials) {
        	for (int j = 0; j < arrAvailSerial.size(); j++) {
        		if (s.equalsIgnoreCase(arrAvailSerial.get(j))) {
        			arrAvailSerial.remove(j);
        			break;
        		}
        	}
        }
    }
}
