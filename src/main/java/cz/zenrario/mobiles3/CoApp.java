/*
 * Holds application-wide settings and helpers in static fields that other classes read directly.
 * The static initializer applies built-in defaults, and onCreate stores the Application instance
 * that the preference, package-manager and string lookups need. init() resets those defaults,
 * reads the handheld number from shared preferences, copies in the employee, then overrides
 * settings from the first Config row and, when the table exists, from the first EETProdMisto row.
 * The remaining methods use these settings to check for a demo build, decide the null-VAT case,
 * convert and format second-currency prices, round document values, allocate document numbers from
 * DocNumber and name document types.
 */
package cz.zenrario.mobiles3;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class CoApp extends Application { 
	/**
	 * Set only in onCreate; isDemoVersion(), init() and getDocName() dereference it, so they must
	 * run after the Application has been created.
	 */
	public static CoApp instance;
	
	public static boolean serviceMode = false;
	public static Employee empl = new Employee();
	public static String hhcNo;
	public static EAN ean = new EAN();
	
	public static Customer dodavatel = new Customer();
	public static String dodavatelReg; 
	public static String strInvNote;
	public static int printForm;     // 0 - doklad tiskne font. lin paralelne, 1 - LPT adapter
	public static boolean prnWoSupplier;
	public static boolean bDelivPrnPrices;
	public static boolean bEnableReturn;
	public static double vatRate1;
	public static int povahaVat1;
	public static double vatRate2;
	public static int povahaVat2;
	public static double vatRate3;
	public static int povahaVat3;
	public static boolean bEnableNullVAT;               // enable NULL/GDS VAT rate
	public static List<String> arrVatNullStates = new ArrayList<String>();        // array of NULL/GDS VAT rate states
	public static String strMinPricePL;	              // price list of min. prices
	public static boolean bNoEditDoc;                   // do not permit edit doc members
	public static boolean bNoEditPrice;                 // do not permit edit item prices
	/**
	 * Private and inverted: callers read it only through checkStoreQty(), which returns true when
	 * checking is enabled.
	 */
	private static boolean bNoCheckStore;               // do not check qty in stock
	public static boolean bExecDocExact;                // execute doc with prev. entered value
	public static boolean bExecDocNoExactConfirm;       // execute doc with max. qty value
	public static boolean bNoMS3dataUpload;             // no upload MS data
	public static boolean bAllowPartialUpload;          // allow partial upload MS data
	public static int qtyDecPlaces;
	public static int dualCurrRoundType;
	public static int dualCurrDecPlaces;
	public static int docVATRoundType;
	public static int docVATDecPlaces;
	public static int docTotalRoundType;
	public static int docTotalDecPlaces;
	public static int lnVATRoundType;
	public static int lnVATDecPlaces;
	public static int lnTotalRoundType;
	public static int lnTotalDecPlaces;
	public static boolean bDualCurrency;              // dual currency support
	public static String strCurSym1;
	public static String strCurSym2;
	public static double currRate;
	public static boolean rateMultiply;
	public static String EETUrl;
	public static EETProdejniMisto EETProdMisto = new EETProdejniMisto();
	
	@Override
	public void onCreate(){
		super.onCreate();
		
		instance = this;
	}
	public static boolean isDemoVersion() throws PackageManager.NameNotFoundException{
		// Reads the installed package's versionCode; a NameNotFoundException from the package
		// manager is passed to the caller.
		PackageInfo pi = instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0);
		return isDemoVersion(pi.versionCode);
	}
	public static boolean isDemoVersion(int versionCode){
	  // A build counts as a demo only when its versionCode equals DEMO_VERSION or DEMO_VERSION2.
	  return ((versionCode == DEMO_VERSION) || (versionCode == DEMO_VERSION2));
	}	
	public static boolean checkStoreQty(){
		return !bNoCheckStore;
	}
	
	private static final int DEMO_VERSION = 3;
	private static final int DEMO_VERSION2 = 6;
	
	// reset to factory settings
	static{
		// Runs once when the class loads, so every setting has its default value even before
		// init() is called.
		reset();
	}
	/**
	 * Resets only the configuration fields; serviceMode, empl and hhcNo are not touched here.
	 */
	private static void reset(){
		ean.reset();
		dodavatel.reset();
		dodavatelReg = "";
		strInvNote = "";
		printForm = PrnForm.Default;
		prnWoSupplier = false;
		bDelivPrnPrices = true;
		bEnableReturn = false;
		vatRate1 = 15;
		povahaVat1 = 0;
		vatRate2 = 21;
		povahaVat2 = 0;
		vatRate3 = 10;
		povahaVat3 = 0;
		bEnableNullVAT = false;
		// Cleared because init() appends entries to this list; without the clear, repeated init()
		// calls would pile up duplicate states.
		arrVatNullStates.clear();
		strMinPricePL = "";
		bNoEditDoc = false;
		bNoEditPrice = false;
		bNoCheckStore = false;
		bExecDocExact = false;
		bExecDocNoExactConfirm = false;
		bNoMS3dataUpload = false;
	  bAllowPartialUpload = false;
		qtyDecPlaces = 2;
		dualCurrRoundType = GM.ROUND_MATH;
		dualCurrDecPlaces = 2;
		docVATRoundType = GM.ROUND_UP;
		docVATDecPlaces = 2;
		docTotalRoundType = GM.ROUND_UP;
		docTotalDecPlaces = 0;
		lnVATRoundType = GM.ROUND_UP;
		lnVATDecPlaces = 2;
		lnTotalRoundType = GM.ROUND_UP;
		lnTotalDecPlaces = 2;
		bDualCurrency = false;
		strCurSym1 = "";
		strCurSym2 = "";
		currRate = 0;
		rateMultiply = false;
		EETUrl = "";
		EETProdMisto.reset();
	}
	public static void init(Employee newEmpl) throws Exception{
		// Resetting first means any value that Config does not supply (no row, a short roundAccur
		// string) falls back to defaults instead of the previous call's value.
		reset();
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(instance);
		hhcNo = sp.getString(Setup.COMM_HHC, "");

		empl.copyFrom(newEmpl);

		Cursor set = null;
		try{
			ArrayList<String> arrHlp = new ArrayList<String>();
		  set = DBase.db.rawQuery("SELECT * FROM Config", null);
	  	// Only the first Config row is used; if the table is empty, every setting keeps its
	  	// default.
	  	if (set.moveToFirst()){
				ean.useEANwgh = DBase.getBool(set, "useEanWgh");
				arrHlp.clear();
				// Prefixes are upper-cased before being split on the separator and appended to the
				// EAN prefix list.
				GM.splitToList(DBase.SEPARATOR_PDA, DBase.getString(set, "eanPfx").toUpperCase(), arrHlp);
				for (int i = 0; i < arrHlp.size(); i++)
					ean.arrEANpfx.add(arrHlp.get(i));
				ean.bcFrom = DBase.getInt(set, "eanBcFrom");
				ean.bcTo = DBase.getInt(set, "eanBcTo");
				ean.wghFrom = DBase.getInt(set, "eanWghFrom");
				ean.wghTo = DBase.getInt(set, "eanWghTo");
				ean.wghDecimal = DBase.getInt(set, "eanWghDecimal");
	  		dodavatel.name = DBase.getString(set, "name");
	    	dodavatel.street = DBase.getString(set, "street");
	    	dodavatel.city = DBase.getString(set, "city");
	    	dodavatel.ZIP = DBase.getString(set, "zip");
	    	dodavatel.ICO = DBase.getString(set, "ICO");
	    	dodavatel.DIC = DBase.getString(set, "DIC");
	    	dodavatel.phone = DBase.getString(set, "phone");
	    	dodavatel.fax = DBase.getString(set, "fax");
	    	dodavatel.bank = DBase.getString(set, "bank");
	      dodavatelReg = DBase.getString(set, "regCislo"); 
	      strInvNote = DBase.getString(set, "invNote");
	      int flag = DBase.getInt(set, "flag");
	      bNoMS3dataUpload = ((flag & Config.UplNoMS3Data) != 0);
	      // Partial upload is allowed only when the flag bit has not disabled MS3 data upload
	      // altogether.
	      bAllowPartialUpload = DBase.getBool(set, "partialUpload") && !bNoMS3dataUpload;
	      printForm = DBase.getInt(set, "printForm");
	      prnWoSupplier = ((flag & Config.PrnNoSupplier) != 0);
	      bDelivPrnPrices = DBase.getBool(set, "delivPrnPrices");
	      bEnableReturn = DBase.getBool(set, "delivEnableReturn");
	      vatRate1 = DBase.getDouble(set, "vatRate1");
	      povahaVat1 = DBase.getInt(set, "povaha1");
	      vatRate2 = DBase.getDouble(set, "vatRate2");
	      povahaVat2 = DBase.getInt(set, "povaha2");
	      vatRate3 = DBase.getDouble(set, "vatRate3");
	      povahaVat3 = DBase.getInt(set, "povaha3");
	      // Each character of roundAccur from index 1 onward is a digit setting, and index 0 is
	      // ignored; for example "0231" gives qtyDecPlaces 2, dualCurrRoundType 3 and
	      // dualCurrDecPlaces 1, and every later setting keeps its default.
	      String s = DBase.getString(set, "roundAccur");
	      if (s.length() >= 2) qtyDecPlaces = s.charAt(1) - '0';
	      if (s.length() >= 3) dualCurrRoundType = s.charAt(2) - '0';
	      if (s.length() >= 4) dualCurrDecPlaces = s.charAt(3) - '0';
	      if (s.length() >= 5) docVATRoundType = s.charAt(4) - '0';
	      if (s.length() >= 6) docVATDecPlaces = s.charAt(5) - '0';
	      if (s.length() >= 7) docTotalRoundType = s.charAt(6) - '0';
	      if (s.length() >= 8) docTotalDecPlaces = s.charAt(7) - '0';
	      if (s.length() >= 9) lnVATRoundType = s.charAt(8) - '0';
	      if (s.length() >= 10) lnVATDecPlaces = s.charAt(9) - '0';
	      if (s.length() >= 11) lnTotalRoundType = s.charAt(10) - '0';
	      if (s.length() >= 12) lnTotalDecPlaces = s.charAt(11) - '0';
	      bEnableNullVAT = DBase.getBool(set, "nullVat");
	      arrHlp.clear();
	      GM.splitToList(DBase.SEPARATOR_PDA, DBase.getString(set, "vatAddr"), arrHlp);
	      for (int i = 0; i < arrHlp.size(); i++)
					arrVatNullStates.add(arrHlp.get(i));
	      strMinPricePL = DBase.getString(set, "minPricePL");
	      bNoEditDoc = DBase.getBool(set, "noEditDoc");
	      bNoEditPrice = DBase.getBool(set, "noEditPrice");
	      bNoCheckStore = DBase.getBool(set, "noCheckStore");
	      bExecDocExact = DBase.getBool(set, "execDocExact");
	      // The two execution modes exclude each other: the no-exact confirm applies only when
	      // exact execution is off.
	      bExecDocNoExactConfirm = (!bExecDocExact && DBase.getBool(set, "execDocNoExactConfirm"));
	      bDualCurrency = DBase.getBool(set, "dualCurrency");
	      strCurSym1 = DBase.getString(set, "currSym1");
	      strCurSym2 = DBase.getString(set, "currSym2");
	      currRate = DBase.getDouble(set, "currRate");
	      rateMultiply = DBase.getBool(set, "rateMultiply");
	      EETUrl = DBase.getString(set, "eetUrl");
	  	}
	  	// Closed here because the same variable is reused below; the finally block closes whatever
	  	// cursor it holds last and ignores errors from a repeated close.
	  	set.close();
	  	
	  	// The EETProdMisto table is looked up in sqlite_master before it is queried; when the
	  	// table is absent, EETProdMisto keeps its reset values.
	  	if (DBase.getSqlCount("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='EETProdMisto'") > 0){
	  		set = DBase.db.rawQuery("SELECT * FROM EETProdMisto", null);
		  	if (set.moveToFirst()){
		  		EETProdMisto.load(set);
		  	}
		  	set.close();
	  	}
		}finally{
			if (set != null){
				try{ set.close(); }catch (Exception ex){}
			}
		} 
	}	
	public static boolean isOpenedAudit(){
		// An audit counts as open when any StockAudit row has finished NULL or 0.
		return (DBase.getSqlCount("SELECT COUNT(*) FROM StockAudit WHERE finished IS NULL OR finished = 0") > 0);
	}
	/**
	 * Returns true only when null VAT is enabled, the state code is non-empty and it matches no
	 * listed state (compared case-insensitively); every other case returns false.
	 */
	public static boolean isVATnull(String stateCode){
	  if (!bEnableNullVAT || TextUtils.isEmpty(stateCode))
	    return false;   // nepovoleno nebo neni stat - pak pouzij ZZDP
	  for (int i = 0; i < arrVatNullStates.size(); i++)
	    if (arrVatNullStates.get(i).equalsIgnoreCase(stateCode))
	      return false; // je stat v seznamu
	  return true;    // neni stat v seznamu
	}
	/**
	 * For example, with currRate 25 a price of 4 becomes 100 when rateMultiply is set and 0.16
	 * when it is not. When currRate is 0 and rateMultiply is off, the price stays unchanged but is
	 * still rounded. With dual currency off, the input comes back unrounded.
	 */
	public static double getCurr2Price(double curr1Price){
    double dHlp = curr1Price;
    if (bDualCurrency){
	    if (rateMultiply)    // rateMultiply = True -> kurz = curr1/curr2
	      dHlp = curr1Price * currRate;
	    else if (currRate != 0)	// rateMultiply = False -> kurz = curr2/curr1
	      dHlp = curr1Price / currRate;
	    dHlp = GM.round(dHlp, dualCurrDecPlaces, dualCurrRoundType);
	  }
    return dHlp;
	}
	/**
	 * Repeats the conversion in getCurr2Price and then formats the result to dualCurrDecPlaces;
	 * any change to the conversion has to be made in both methods.
	 */
	public static String formatCurr2Price(double curr1Price){
		double dHlp = curr1Price;
    if (bDualCurrency){
	    if (rateMultiply)    // rateMultiply = True -> kurz = curr1/curr2
	      dHlp = curr1Price * currRate;
	    else if (currRate != 0)	// rateMultiply = False -> kurz = curr2/curr1
	      dHlp = curr1Price / currRate;
	    dHlp = GM.round(dHlp, dualCurrDecPlaces, dualCurrRoundType);
	  }
    return GM.formatQty(dHlp, dualCurrDecPlaces);
	}
	public static String formatDocQty(double qty){
	  // Quantities are always rounded with ROUND_MATH, whatever the configured round types are.
	  return GM.formatQty(GM.round(qty, qtyDecPlaces, GM.ROUND_MATH));
	}
	public static String formatDocTotprice(double docPrice){
	  // Uses the document-total round type and decimal places, which init() takes from roundAccur.
	  return GM.formatQty(GM.round(docPrice, docTotalDecPlaces, docTotalRoundType));
	}
	/**
	 * Looks up the prefix and last number for the type, stores lastNo + 1 (or 0 once it reaches
	 * 9999), and returns the prefix cut to 6 characters followed by a zero-padded 4-digit number.
	 * For example, prefix "PKL" with lastNo 41 yields "PKL0042" and stores 42. The counter is
	 * saved immediately, so a number is used up even if the document is never saved.
	 */
	public static String getNewDocNo(Context context, int docType) throws Exception{
		Cursor set = DBase.db.rawQuery(String.format(
				"SELECT prefix, lastNo FROM DocNumber WHERE type = %d", docType), null);
		if (!set.moveToFirst()) {
			// The cursor is closed by hand here because the try/finally that would close it begins
			// only after this check.
			set.close();
			throw new Exception( String.format("%s (%d)", 
					context.getString(R.string.errDocNoExist), docType));  // neexistuje definice
		}
		try{
		  long no = DBase.getInt(set, 1) + 1;
		  if (no >= 9999)	// cislo dokladu ma max. 4 cislice
		  	no = 0;
		  String docNo = String.format("%.6s%04d", DBase.getString(set, 0), no);
		  DBase.db.execSQL(String.format(
		    "UPDATE DocNumber SET lastNo = %d WHERE type = %d", no, docType));
		  return docNo;
		}catch (Exception ex){
		  // Any failure while building or storing the number is rethrown as a plain Exception that
		  // carries the errDocNoCreate text and the original message, not the original exception.
		  throw new Exception(String.format("%s\n%s",
				context.getString(R.string.errDocNoCreate), ex.getMessage()));
		}finally{
			if (set != null) set.close();
		}
	}
	public static String getDocName(int docType){
	  int strId = -1;
	  switch (docType){
	  	case DocType.Invoice:        // faktura
	      strId = R.string.cmdTrnInvoice;
	      break;
	  	case DocType.CashSale:
	  		strId = R.string.cmdTrnCashSale;
	      break;
	  	case DocType.CreditNote:  // dobropis
	  		strId = R.string.cmdTrnCreditNote;
	      break;
	  	case DocType.Order:       // objednavka
	  		strId = R.string.cmdTrnOrder;
	      break;
	  	case DocType.StockIn:     // prijemka
	  		strId = R.string.cmdTrnStockIn;
	      break;
	  	case DocType.StockOut:    // vydejka
	  		strId = R.string.cmdTrnStockOut;
	      break;
	  	case DocType.Delivery:    // dodaci list
	  		strId = R.string.cmdTrnDelivery;
	      break;
	    case DocType.StockAudit:  // inventura
	    	strId = R.string.cmdStockAudit;
	      break;
	  	case DocType.StockMove:   // presun
	  		strId = R.string.cmdStockMove;
	      break;
	  	case DocType.StockLoad:   // zavoz
	  		strId = R.string.cmdStockLoad;
	      break;
	  	case DocType.CashIn:      // prijem
	  		strId = R.string.cmdCashIn;
	  	  break;
	  	case DocType.CashOut:     // vydaj 
	  		strId = R.string.cmdCashOut;
	      break;
	  	case DocType.DelivIn:  // prijeta dodacka
	  		strId = R.string.cmdTrnDelivIn;
	      break;
	  	case DocType.InvoiceIn:       // prijeta faktura
	  		strId = R.string.cmdTrnInvoiceIn;
	      break;
	  }
	  // Types not listed above leave strId at -1, so the method returns an empty string.
	  return (strId > 0 ? instance.getString(strId) : "");
	}
}
