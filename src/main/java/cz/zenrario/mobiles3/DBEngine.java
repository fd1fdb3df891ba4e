/*
 * Builds and maintains the app's local SQLite schema through Android's SQLiteOpenHelper, and can
 * seed demo data. createTable maps a table name to a column list and up to four index definitions,
 * then runs the CREATE statements. onCreate runs createTable for a fixed list of tables and, when
 * CoApp.isDemoVersion() is true, fills them with sample rows using positional INSERTs. onUpgrade
 * either drops every index, table and view and calls onCreate again (demo branch), or applies
 * cumulative ALTER/CREATE steps keyed on the old schema version. The column order in createTable
 * is shared state: the positional INSERTs depend on it.
 */
package cz.zenrario.mobiles3;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLiteOpenHelper subclass: the framework calls onCreate when the database file has no schema
 * yet, and onUpgrade when the stored version is lower than the version passed to the constructor.
 * It runs both inside a transaction.
 */
class DBEngine extends SQLiteOpenHelper
{
	//*****************************************************************************************
	public DBEngine(Context context, String name, int version)
	{
		// A null CursorFactory makes queries return the default SQLiteCursor. The version given
		// here is the newVersion that onUpgrade compares oldVersion against.
		super(context, name, null, version);
	}
	//*****************************************************************************************
	private void createTable(SQLiteDatabase db, String tblName)
	{
		// Each idx string holds the part of a CREATE INDEX statement after the keyword, e.g.
		// "CustomerIdx_GUID ON Customer (guid)". An empty string means that index slot is unused
		// for the table.
		String columns = "", idx1 = "", idx2 = "", idx3 = "", idx4 = "";

		// Names are matched case-insensitively, but the CREATE statements use tblName exactly as
		// passed. For example, "cash" would match here and create a table named cash. That is
		// harmless because SQLite table names are case-insensitive too.
		if (tblName.equalsIgnoreCase("Cash")) 
		{
			// Tabs and extra spaces inside the column strings are ordinary SQL whitespace.
			// Declared types such as bit and datetime are not SQLite types: by SQLite's affinity
			// rules they get NUMERIC affinity, while int gets INTEGER. "integer primary key
			// autoincrement" makes _id a rowid alias that is never reused, and SQLite tracks it in
			// sqlite_sequence.
			columns	= "_id integer primary key autoincrement" +
					",type\t\tint"  + 
					", docNo\t\ttext COLLATE UNICODE" + 
					", emplID\t\tint" + 
					",custGUID\ttext" + 
					", date\t\tdatetime" + 
  				    ", prKont\t\ttext COLLATE UNICODE" + 
				    ",descr\t\ttext COLLATE UNICODE" + 
				    ",price\t\treal" + 
				    ",varSym\t\ttext COLLATE UNICODE" + 
				    ",invID\t\tint" + 
					",eetUctenka text" + 
				    ",uploaded\tbit";
		} else if (tblName.equalsIgnoreCase("Config")) 
		{
			// Config has no key column, so nothing here limits it to one row. The demo seed
			// inserts exactly one row, and the upgrade UPDATEs have no WHERE clause, so they
			// change every row present.
			columns	= "name\t\t\ttext" +
					",street\t\t\ttext" + 
					",city\t\t\ttext" + 
					",zip\t\t\ttext" + 
					",phone\t\t\ttext" + 
					",fax\t\t\ttext" + 
					",ICO\t\t\ttext" + 
					",DIC\t\t\ttext" + 
					",poklZkrat\t\ttext" + 
					",bank\t\t\ttext" + 
					",regCislo\t\ttext" + 
					",showPriceBuy \tbit" + 
					",checkLoad   \tbit" + 
					",checkLoadPIN \ttext" + 
					",invNote     \ttext" + 
					",sysPwd      \ttext" + 
					",useEanWgh\t\tbit" + 
					",eanPfx\t\t\ttext" + 
					",eanBcFrom\t\tint" + 
					",eanBcTo\t\tint" + 
					",eanWghFrom\t\tint" + 
					",eanWghTo\t\tint" + 
					",eanWghDecimal \tint" + 
					",defPaymInv\t\tint" + 
					",defPaymSale \tint" + 
					",defPaymCredit \tint" + 
					",defPaymDeliv \tint" + 
					",defPaymOrder \tint" + 
					",partialUpload \tbit" + 
					",printForm \t\tint" + 
					",vatRate1 \t\treal" + 
					",povaha1 \t\tint" + 
					",vatRate2 \t\treal" + 
					",povaha2\t\tint" + 
					",vatRate3 \t\treal" + 
					",povaha3 \t\tint" + 
					",delivPrnPrices bit" + 
					",delivEnableReturn bit" + 
					",roundAccur \ttext" + 
					",dualCurrency \tbit" + 
					",currSym1 \t\ttext" + 
					",currSym2 \t\ttext" + 
					",currRate \t\treal" + 
					",rateMultiply \tbit" + 
					",nullVat \t\tbit" + 
					",vatAddr \t\ttext" + 
					",minPricePL \ttext" + 
					",noEditPrice \tbit" + 
					",noEditDoc \t\tbit" + 
					",noCheckStore \tbit" + 
					",execDocExact \tbit" + 
					",execDocNoExactConfirm bit" +
					",eetUrl \t\ttext" +
					",flag \t\t\tint" ;
		} else if (tblName.equalsIgnoreCase("Contract")) 
		{
			// "integer primary key" without autoincrement is still a rowid alias. After deletes,
			// SQLite may hand out a former maximum id again, unlike the autoincrement tables.
			columns	= "_id integer primary key" +
					",short\t\ttext COLLATE UNICODE" +
					",name\t\ttext COLLATE UNICODE" ;
		} else if (tblName.equalsIgnoreCase("Customer")) 
		{
			// Customer rows are identified by the text guid rather than a rowid alias. Several
			// other tables hold this value in their guid or custGUID columns.
			columns	= "guid\t\ttext COLLATE UNICODE" +
					",code\t\ttext COLLATE UNICODE" +
					",name\t\ttext COLLATE UNICODE" +
					",street\t\ttext COLLATE UNICODE" +
					",city\t\ttext COLLATE UNICODE" +
					",zip\t\ttext COLLATE UNICODE" +
					",state\t\ttext COLLATE UNICODE" +
					",phone\t\ttext COLLATE UNICODE" +
					",fax\t\ttext COLLATE UNICODE" +
					",ICO\t\ttext COLLATE UNICODE" +
					",DIC\t\ttext COLLATE UNICODE" +
					",dueDays\tint" +
					",priceLevels text COLLATE UNICODE" +
					",isNew\t\tbit" +
					",bank\t\ttext COLLATE UNICODE" +
					",name2\t\ttext COLLATE UNICODE" +
					",street2\ttext COLLATE UNICODE" +
					",city2\t\ttext COLLATE UNICODE" +
					",zip2\t\ttext COLLATE UNICODE" +
					",state2\t\ttext COLLATE UNICODE" +
					",discRate\treal" +
					",activity\ttext COLLATE UNICODE" ;

			// Index names are global within an SQLite database, not per table. Prefixing them with
			// tblName keeps them unique: DelivLine, InvLine, OrderLine and others each get their
			// own ...Idx_PRODID.
			idx1 = String.format("%sIdx_GUID ON %s (guid)", tblName, tblName);
			idx2 = String.format("%sIdx_NAME ON %s (name)", tblName, tblName);
			idx3 = String.format("%sIdx_CODE ON %s (code)", tblName, tblName);
			idx4 = String.format("%sIdx_CITY ON %s (city)", tblName, tblName);
		} else if (tblName.equalsIgnoreCase("CustomerEx")) 
		{
			// Extra per-customer data keyed by the same guid text as Customer, with a non-unique
			// guid index. Nothing in the schema prevents several rows for one guid.
			columns	= "guid\t\ttext" +
					",seqNo\t\tint" + 
				    ",debt\t\treal" + 
					",lastVisit\tdatetime" ;

			idx1 = String.format("%sIdx_GUID ON %s (guid)", tblName, tblName);
		} else if (tblName.equalsIgnoreCase("CustomerDebt")) 
		{
			// One row per outstanding document for a customer guid, so a single guid is expected
			// to have many rows here.
			columns	= "guid\t\ttext" +
					",docNo\t\ttext COLLATE UNICODE" +
					",date\t\tdatetime" +
					",dueDate\tdatetime" +
					",debt\t\treal" ;

			idx1 = String.format("%sIdx_GUID ON %s (guid)", tblName, tblName);
		} else if (tblName.equalsIgnoreCase("DelivHdr")) 
		{
			// Delivery header whose _id is given explicitly. DelivLine.delivID holds this value.
			columns	= "_id integer primary key" +
					",docNo\t\ttext COLLATE UNICODE" +
					",custGUID\ttext" +
					",createDate\tdatetime" +
					",contractID\tint" +
					",cinnost\ttext COLLATE UNICODE" +
					",stred\t\ttext COLLATE UNICODE" +
					",descr\t\ttext COLLATE UNICODE" ;
		} else if (tblName.equalsIgnoreCase("DelivLine")) 
		{
			columns	= "delivID\tint" +
				  	",stockID\tint" +
				  	",prodID\t\tint" +
				  	",unitPrice\treal" +
				  	",withVat\tbit" +
				  	",vatRate\treal" +
				  	",qty\t\treal" ;

			// The index definitions name DelivID and ProdID with capitals while the columns are
			// delivID and prodID. SQLite resolves column names case-insensitively, so this works.
			idx1 = String.format("%sIdx_ORDERID ON %s (DelivID)", tblName, tblName);
			idx2 = String.format("%sIdx_PRODID ON %s (ProdID)", tblName, tblName);
		} else if (tblName.equalsIgnoreCase("DocNumber")) 
		{
			// One row per document type with its prefix and last number issued. The demo seed
			// starts every lastNo at 0.
			columns	= "type\t\tint" +
				  	",prefix\t\ttext COLLATE UNICODE" +
				  	",lastNo\t\tint" ;
		} else if (tblName.equalsIgnoreCase("EETProdMisto")) 
		{
			// certData is the only blob column in the schema. This table and EETUctenka are also
			// created by the version-14 upgrade step, so both paths share this definition.
			columns	= "_id integer primary key" +
				  	",zkratka \ttext" +
				    ",provozID\tint" + 
				    ",poklID\t\ttext" + 
					",rezim\t\tint" + 
				    ",certSerialNumber text" +
				    ",certPwd\ttext" + 
				    ",certData\tblob" ;
		} else if (tblName.equalsIgnoreCase("EETUctenka")) 
		{
			// Autoincrement _id alongside a separate text ID column. Invoice.eetUctenka and
			// Cash.eetUctenka are text columns, not integers.
			columns	= "_id integer primary key autoincrement" +
				  	",ID \t\t\ttext" +
				    ",StavEvidence\tint" +
				    ",ProdejniMisto\ttext" +
				    ",DICPoplatnika\ttext" +
				    ",OznaceniProvozovny\tint" +
				    ",OznaceniPokladny\ttext" +
				    ",RezimTrzby\t\tint" +
				    ",CertifikatSerialNumber text" +
				    ",TypDokladu\t\tint" +
				    ",CisloDokladu\ttext" +
				    ",DatumCasTrzby\tdatetime" +
				    ",CelkovaCastkaTrzby real" +
				    ",Dph0Zaklad \treal" +
				    ",Dph1PrvniDan\treal" +
				    ",Dph1PrvniZaklad real" +
				    ",Dph1DruhaDan\treal" +
				    ",Dph1DruhaZaklad real" +
				    ",Dph2Dan\t\treal" +
				    ",Dph2Zaklad\t\treal" +
				    ",PouziteZboziDph1DruhaCelkem real" +
				    ",PouziteZboziDph1PrvniCelkem real" +
				    ",PouziteZboziDph2Celkem\treal" +
				    ",CestovniSluzbaCelkem real" +
				    ",PrvniZaslaniUdajuOTrzbe bit" +
				    ",PocetOdeslani\tint" +
				    ",PKP\t\t\ttext" +
				    ",BKP\t\t\ttext" +
				    ",DatovaZpravaXML text" +
				    ",DatumCasOdeslaniZpravy datetime" +
				    ",DatumCasPrijetiPotvrzeni datetime" +
				    ",FIK text" ;
		} else if (tblName.equalsIgnoreCase("Employee")) 
		{
			columns	= "_id integer primary key" +
				  	",name\t\ttext COLLATE UNICODE" +
				  	",pwd\t\ttext" ;
		} else if (tblName.equalsIgnoreCase("Invoice")) 
		{
			// Invoice header with three VAT-rate slots (vatRateN, povahaN, netN, vatN for N = 1 to
			// 3), plus net0 and totPrice. On databases upgraded from below version 11, povaha1–3,
			// vatRate3, net3 and vat3 were appended at the end, so their physical position differs
			// from this declaration.
			columns	= "_id integer primary key autoincrement" +
				  	",type\t\tint" +
				  	",docNo\t\ttext COLLATE UNICODE" +
				  	",srcDocID\tint" +
				  	",srcType\tint" +
				  	",srcDocNo\ttext COLLATE UNICODE" +
				  	",srcCompleted bit" +
				  	",eetUctenka text" +
				  	",custGUID\ttext" +
				  	",emplID\t\tint" +
				  	",paymID\t\tint" +
				  	",paymName\ttext COLLATE UNICODE" +
				  	",descr\t\ttext COLLATE UNICODE" +
				  	",date\t\tdatetime" +
				  	",accDate\tdatetime" +
				  	",dueDate\tdatetime" +
				  	",discRate\treal" +
				  	",net0\t\treal" +
				  	",vatRate1\treal" +
				  	",povaha1\tint" +
				  	",net1\t\treal" +
				  	",vat1\t\treal" +
				  	",vatRate2\treal" +
				  	",povaha2\tint" +
				  	",net2\t\treal" +
				  	",vat2\t\treal" +
				  	",vatRate3\treal" +
				  	",povaha3\tint" +
				  	",net3\t\treal" +
				  	",vat3\t\treal" +
				  	",totPrice\treal" +
				  	",uploaded\tbit" +
				  	",contractID\tint" +
				  	",cinnost\ttext COLLATE UNICODE" +
				  	",stred\t\ttext COLLATE UNICODE" ;

			// Invoice is indexed only on docNo; lines find their header through the InvLine invID
			// index.
			idx1 = String.format("%sIdx_DOCNO ON %s (docNo)", tblName, tblName);
		} else if (tblName.equalsIgnoreCase("InvLine")) 
		{
			// poradi and keepPrice come last here because they were the most recent columns added
			// to InvLine (versions 9 and 12). On upgraded databases, ALTER TABLE appends them in
			// that same order.
			columns	= "_id integer primary key autoincrement" +
				  	",invID\t\tint" +
				  	",stockID\tint" +
				  	",prodID\t\tint" +
				  	",priceLevel\ttext COLLATE UNICODE" +
				  	",unitPrice\treal" +
				  	",withVat\tbit" +
				  	",vatRate\treal" +
				  	",qty\t\treal" +
				  	",returnItem\tbit" +
				  	",serials\ttext" +
				  	",poradi\t\tint" +
				  	",keepPrice\tbit" ;

			idx1 = String.format("%sIdx_HDRID ON %s (invID)", tblName, tblName);
			idx2 = String.format("%sIdx_PRODID ON %s (prodID)", tblName, tblName);
		} else if (tblName.equalsIgnoreCase("OrderHdr")) 
		{
			// OrderHdr's _id has no autoincrement; OrderLine.orderID holds this value.
			columns	= "_id integer primary key" +
				  	",docNo\t\ttext COLLATE UNICODE" +
				  	",custGUID\ttext" +
				  	",expDate\tdatetime" +
				  	",payMethod  text COLLATE UNICODE" +
				  	",contractID\tint" +
				  	",cinnost\ttext COLLATE UNICODE" +
				  	",stred\t\ttext COLLATE UNICODE" +
				  	",descr\t\ttext COLLATE UNICODE" +
				  	",totPrice\treal" +
				  	",createDate\tdatetime" +
				  	",keepPrice\tbit" ;

			// Only the customer column is indexed, so other lookups on OrderHdr scan the table.
			idx1 = String.format("%sIdx_CustGUID ON %s (CustGUID)", tblName, tblName);
		} else if (tblName.equalsIgnoreCase("OrderLine")) 
		{
			// OrderLine has no key column at all. Rows are reached through orderID or prodID using
			// the two indexes below.
			columns	= "orderID\tint" +
				  	",stockID\tint" +
				  	",prodID\t\tint" +
				  	",qty\t\treal" +
				  	",price\t\treal" +
				  	",priceType\tbit" +
				  	",vatRate\treal" ;

			idx1 = String.format("%sIdx_ORDERID ON %s (orderID)", tblName, tblName);
			idx2 = String.format("%sIdx_PRODID ON %s (prodID)", tblName, tblName);
		} else if (tblName.equalsIgnoreCase("PayMethod")) 
		{
			// eetEvidovatTrzbu is last, matching the version-14 ALTER. The demo PayMethod INSERTs
			// therefore have six values.
			columns	= "_id integer primary key" +
				  	",name\t\ttext COLLATE UNICODE" +
				  	",discRate\treal" +
				  	",noDueDays\tbit" +
				  	",createCashDoc\tbit" +
				  	",eetEvidovatTrzbu bit" ;
		} else if (tblName.equalsIgnoreCase("PrKont")) 
		{
			columns	= "type\t\ttext COLLATE UNICODE" +
					",short\t\ttext COLLATE UNICODE" +
					",name\t\ttext COLLATE UNICODE" ;
		} else if (tblName.equalsIgnoreCase("Product")) 
		{
			// Product uses an explicit integer _id, which the Store, StorePrice, InvLine and
			// similar prodID columns hold. evSerialNo is 1 only for demo product 5, which is also
			// the only Store row with a non-empty serials string.
			columns	= "_id integer primary key" +
				  	",guid\t\ttext" +
				  	",code\t\ttext COLLATE UNICODE" +
				  	",name\t\ttext COLLATE UNICODE" +
				  	",short\t\ttext COLLATE UNICODE" +
				  	",MJ\t\t\ttext COLLATE UNICODE" +
				  	",isService\tbit" +
				  	",catalog\ttext COLLATE UNICODE" +
				  	",barCode\ttext COLLATE UNICODE" +
				  	",vatRate\treal" +
					",weight\t\treal" +
				  	",evSerialNo bit" ;

			// The index named _NAME covers the short column, not name.
			idx1 = String.format("%sIdx_NAME ON %s (short)", tblName, tblName);
			idx2 = String.format("%sIdx_CODE ON %s (code)", tblName, tblName);
			idx3 = String.format("%sIdx_BC ON %s (barCode)", tblName, tblName);
		} else if (tblName.equalsIgnoreCase("ProdGrp")) 
		{
			// ProdGrp._id is a plain int, not a primary key, so ids can repeat. Its index is
			// non-unique, and groups are distinguished together with stockID.
			columns	= "_id \t\tint" +
				  	",stockID\tint" +
				  	",name\t\ttext COLLATE UNICODE" +
				  	",short\t\ttext COLLATE UNICODE" ;

			idx1 = String.format("%sIdx_ID ON %s (_id)", tblName, tblName);
			idx2 = String.format("%sIdx_SID ON %s (stockID)", tblName, tblName);
		} else if (tblName.equalsIgnoreCase("RoutePlan")) 
		{
			// No key and no index. Rows are found by custGUID and ordered by seqNo.
			columns	= "custGUID\ttext" +
				  	",seqNo\t\tint" +
				  	",isNew\t\tbit" ;
		} else if (tblName.equalsIgnoreCase("Stock")) 
		{
			columns	= "_id integer primary key" +
				  	",name\t\ttext COLLATE UNICODE" +
				  	",short\t\ttext COLLATE UNICODE" +
				  	",updateStore  bit" +
				  	",canSale\tbit" +
				  	",canOrder\tbit" +
				  	",canStockIn\tbit" +
				  	",canStockOut bit" +
				  	",canLoad\tbit" +
				  	",canUnload\tbit" ;
		} else if (tblName.equalsIgnoreCase("Store")) 
		{
			// Store holds one row per product and stock pair, without a uniqueness constraint. The
			// prodID index serves lookups, and stockID filtering happens on the matched rows.
			columns	= "prodID\t\tint" +
				  	",stockID\tint" +
				  	",prodGrpID\tint" +
				  	",qty\t\treal" +
				  	",priceBuy\treal" +
				  	",priceSell\treal" +
				  	",withVat\tbit" +
				  	",vatRate\treal" +
				  	",isNew\t\tbit" +
				  	",serials\ttext" ;

			idx1 = String.format("%sIdx_PID ON %s (prodID)", tblName, tblName);
		} else if (tblName.equalsIgnoreCase("StorePrice")) 
		{
			// Extra sell prices per product and stock, ordered by seqNo and labelled by short. The
			// demo data uses labels "10%" and "20%EUR", the same strings that appear inside demo
			// Customer.priceLevels values.
			columns	= "prodID\t\tint" +
				  	",stockID\tint" +
				  	",seqNo\t\tint" +
				  	",short\t\ttext COLLATE UNICODE" +
				  	",priceSell\treal" +
				  	",withVat\tbit" ;

			idx1 = String.format("%sIdx_PID ON %s (prodID)", tblName, tblName);
			idx2 = String.format("%sIdx_SID ON %s (stockID)", tblName, tblName);
		} else if (tblName.equalsIgnoreCase("StockAudit")) 
		{
			// Stock audit header with autoincrement _id; StockAuditLine.auditID holds it.
			columns	= "_id integer primary key autoincrement" +
					",docNo\t\ttext COLLATE UNICODE" +
					",stockID\tint" +
					",emplID\t\tint" +
					",date\t\tdatetime" +
					",progGrp\ttext COLLATE UNICODE" +
					",onlyDocProd bit" +
					",inCheck\tbit" +
					",finished\tbit" +
					",uploaded\tbit" ;
		} else if (tblName.equalsIgnoreCase("StockAuditLine")) 
		{
			// expQty, checkQty and actQty are separate real columns per audited product. serials
			// and poradi follow the same pattern as InvLine and StockMoveLine.
			columns	= "_id integer primary key autoincrement" +
					",auditID\tint" +
					",prodID\t\tint" +
					",expQty\t\treal" +
					",checkQty\treal" +
					",actQty\t\treal" +
					",serials\ttext" +
					",poradi\t\tint" ;

			idx1 = String.format("%sIdx_HDRID ON %s (auditID)", tblName, tblName);
			idx2 = String.format("%sIdx_PRODID ON %s (prodID)", tblName, tblName);
		} else if (tblName.equalsIgnoreCase("StockMove")) 
		{
			// Stock movement header; StockMoveLine.moveID holds its _id.
			columns	= "_id integer primary key autoincrement" +
				  	",type\t\tint" +
				  	",docNo\t\ttext COLLATE UNICODE" +
				  	",emplID\t\tint" +
					",targetStockID int" +
				  	",date\t\tdatetime" +
				  	",checked    bit" +
				  	",uploaded\tbit" ;
		} else if (tblName.equalsIgnoreCase("StockMoveLine")) 
		{
			// Line rows have their own autoincrement _id plus a moveID index, so a header's lines
			// can be read in rowid or poradi order.
			columns	= "_id integer primary key autoincrement" +
				  	",moveID\t\tint" +
				  	",stockID\tint" +
				  	",prodID\t\tint" +
				  	",qty\t\treal" +
				  	",serials\ttext" +
				  	",poradi\t\tint" ;
			
			idx1 = String.format("%sIdx_HDRID ON %s (moveID)", tblName, tblName);
			idx2 = String.format("%sIdx_STOCKID ON %s (stockID)", tblName, tblName);
			idx3 = String.format("%sIdx_PRODID ON %s (prodID)", tblName, tblName);
		} else if (tblName.equalsIgnoreCase("SzStred")) 
		{
			columns	= "short\t\ttext COLLATE UNICODE" +
					",name\t\ttext COLLATE UNICODE" ;
		} else if (tblName.equalsIgnoreCase("TmpTrn")) 
		{
			// TmpTrn is declared last among the tables; qty and poradi were added to it by the
			// version-8 and version-9 upgrade steps.
			columns	= "stockID\tint" +
		    		",prodID\t\tint" +
		    		",poradi\t\tint" +
		    		",qty\t\treal" ;
			idx1 = String.format("%sIdx_PRODID ON %s (prodID)", tblName, tblName);
			idx2 = String.format("%sIdx_STOCKID ON %s (stockID)", tblName, tblName);
		}

		// An unrecognised table name leaves columns empty, so nothing is executed and no error is
		// raised.
		if (columns.length() > 0)
		{
			// The table must exist before its indexes, which is why CREATE TABLE runs first. If it
			// already exists, execSQL throws an SQLException and the indexes are not attempted.
			db.execSQL(String.format("CREATE TABLE %s (%s)", tblName, columns));
			// Slots are checked one by one, so a table may define idx1 and idx2 but leave idx3 and
			// idx4 empty.
			if (idx1.length() > 0)
				db.execSQL("CREATE INDEX " + idx1);
			if (idx2.length() > 0)
				db.execSQL("CREATE INDEX " + idx2);
			if (idx3.length() > 0)
				db.execSQL("CREATE INDEX " + idx3);
			if (idx4.length() > 0)
				db.execSQL("CREATE INDEX " + idx4);
		}	
	}
	//*****************************************************************************************
	@Override public void onCreate(SQLiteDatabase db)
	{
	    // Creation order does not matter because no table declares a foreign key. Every name here
	    // must match a branch in createTable, otherwise that table is silently skipped.
	    String[] arrTbl	= new String[]{
				"Cash", "Config", "Contract", "Customer", "CustomerEx", "CustomerDebt", "DocNumber",
				"EETProdMisto", "EETUctenka", "Employee", "Invoice", "InvLine", "OrderHdr", "OrderLine", "DelivHdr",
				"DelivLine", "PayMethod", "PrKont", "Product", "ProdGrp", "RoutePlan", "Stock", "Store", "StorePrice",
				"StockAudit", "StockAuditLine", "StockMove", "StockMoveLine", "SzStred", "TmpTrn"};

	    // Each createTable call issues its own CREATE statements. Within SQLiteOpenHelper's
	    // transaction they all commit or roll back together unless an exception is swallowed.
	    for(String tblName : arrTbl)
	    	createTable(db, tblName);
	    
	    try
	    {
		    // Sample rows are added only when CoApp.isDemoVersion() returns true; otherwise the
		    // freshly created tables stay empty.
		    if (CoApp.isDemoVersion())
		    {
			    // Every seed statement uses INSERT ... VALUES without a column list, so values
			    // bind by position. Adding, removing or reordering a column in createTable changes
			    // the count or meaning for the matching table, and a count mismatch throws.
			    db.execSQL("INSERT INTO Config VALUES ('(DEMO Daň.evid.) J.Bohatý - SPORT','Merhautova 128','Brno-Černá Pole','61300','545558263','545558264','25568736','CZ25568736','','','',1,0,'','','',0,'27^29^','6','11','2','5','0','0','0','0','0','0','1','1','15',1,'21',2,0,0,'1','0','021022202222','0','Kč','EUR',32.1234,'0','0','čr^Cz','',0,0,0,0,0,'',2)");
			    // Values are (type, prefix, lastNo). Types 1 through 13 each start at lastNo 0.
			    db.execSQL("INSERT INTO DocNumber VALUES (1,'FV0027',0)");
			    db.execSQL("INSERT INTO DocNumber VALUES (2,'PH0027',0)");
			    db.execSQL("INSERT INTO DocNumber VALUES (3,'DB0027',0)");
			    db.execSQL("INSERT INTO DocNumber VALUES (4,'OB0027',0)");
			    db.execSQL("INSERT INTO DocNumber VALUES (5,'PR0027',0)");
			    db.execSQL("INSERT INTO DocNumber VALUES (6,'VY0027',0)");
			    db.execSQL("INSERT INTO DocNumber VALUES (7,'DO0027',0)");
			    db.execSQL("INSERT INTO DocNumber VALUES (8,'SI0027',0)");
			    db.execSQL("INSERT INTO DocNumber VALUES (9,'SP0027',0)");
			    db.execSQL("INSERT INTO DocNumber VALUES (10,'SN0027',0)");
			    db.execSQL("INSERT INTO DocNumber VALUES (11,'PP0027',0)");
			    db.execSQL("INSERT INTO DocNumber VALUES (12,'PV0027',0)");
			    db.execSQL("INSERT INTO DocNumber VALUES (13,'PD0027',0)");
			    
			    // Contract rows are (_id, short, name). The explicit ids 1–5 are the values that
			    // DelivHdr, OrderHdr and Invoice contractID columns can refer to.
			    db.execSQL("INSERT INTO Contract VALUES (1,'ARMY','Zakázka pro armádu - obch.případ')");
			    db.execSQL("INSERT INTO Contract VALUES (2,'BRDY','BRDY- obch.případ pro firmu Outdoor')");
			    db.execSQL("INSERT INTO Contract VALUES (3,'EVEREST','Mount Everest - obch.případ pro firmu Outdoor')");
			    db.execSQL("INSERT INTO Contract VALUES (4,'ZAK01','Běžná obchodní zakázka')");
			    db.execSQL("INSERT INTO Contract VALUES (5,'ZAK07001','Výrobní zakázka')");
			    
			    // Customer rows follow the 22-column order: guid, code, name, address fields,
			    // phone, fax, ICO, DIC, dueDays, priceLevels, isNew, bank, the second address
			    // block, discRate and activity. Some rows leave code empty, so code is not unique.
			    db.execSQL("INSERT INTO Customer VALUES ('{61534C41-8226-11D8-A637-005004EB2630}','','C.K. První česká spořitelna','Za vodou  3','Brno-Černá Pole','61300','CZ','','','','','17','','0','','C.K. První česká spořitelna','Za vodou  3','Brno-Černá Pole','61300','CZ','0','')");
			    db.execSQL("INSERT INTO Customer VALUES ('{61534C42-8226-11D8-A637-005004EB2630}','','Všeobecná zdravotní pojišťovna','Třída  Pacientů 12','Brno-Město','60200','CZ','','','','','17','','0','782222222/0100','Všeobecná zdravotní pojišťovna','Třída  Pacientů 12','Brno-Město','60200','CZ','0','')");
			    db.execSQL("INSERT INTO Customer VALUES ('{61534C49-8226-11D8-A637-005004EB2630}','','Městská správa sociálního zabezpečení','Veveří 5','Brno Město','60200','CZ','','','','','17','','0','3443654321622/0100','Městská správa sociálního zabezpečení','Veveří 5','Brno Město','60200','CZ','0','')");
			    db.execSQL("INSERT INTO Customer VALUES ('{61534C4C-8226-11D8-A637-005004EB2630}','','Finanční úřad Brno III','Třída Velkého bratra  84','Brno-Město','60200','CZ','','','','','17','','0','5621621621/0710','Finanční úřad Brno III','Třída Velkého bratra  84','Brno-Město','60200','CZ','0','')");
			    db.execSQL("INSERT INTO Customer VALUES ('{61534C57-8226-11D8-A637-005004EB2630}','','Kooperativa - družstevní pojišťovna','U Šetřílků 112','Brno-Bohunice','62500','CZ','','','','','17','','0','8745692123/0100','Kooperativa - družstevní pojišťovna','U Šetřílků 112','Brno-Bohunice','62500','CZ','0','')");
			    db.execSQL("INSERT INTO Customer VALUES ('{61534C5E-8226-11D8-A637-005004EB2630}','','Finanční úřad Brno III. sr. daň','Třída Velkého bratra 84','Brno-Město','60200','CZ','','','','','17','','0','705621621444/0710','Finanční úřad Brno III. sr. daň','Třída Velkého bratra 84','Brno-Město','60200','CZ','0','')");
			    db.execSQL("INSERT INTO Customer VALUES ('{8D523DBD-5D09-4D41-BDE9-B8EBD20126B8}','SPP00','Sportovní potřeby s.r.o.','Táborského 545','Trutnov','54101','CZ','486121121','','456398792','CZ456398792','17','10%^','0','12345/2400','Sportovní potřeby s.r.o.','Táborského 545','Trutnov','54101','CZ','0','')");
			    db.execSQL("INSERT INTO Customer VALUES ('{676E76A5-B7E1-48D2-B8D9-913E51C1D6E4}','DE01','Rucksack Sport','Schiller Platz 89','Stuttgart','45689','DE','','','','DE987654321','17','20%EUR^','0','88888888/DEUTCZPX','Rucksack Sport','Schiller Platz 89','Stuttgart','45689','DE','0','')");
			    db.execSQL("INSERT INTO Customer VALUES ('{86A07737-A639-4D93-9E97-29AA9E8560D0}','AT01','Prohazka Wintermatratze','Franz Josef Str. 256','Wien','45600','AT','','','','AT123456789','17','','0','46546132159/DEUTCZPX','Prohazka Wintermatratze','Franz Josef Str. 256','Wien','45600','AT','0','')");
			    db.execSQL("INSERT INTO Customer VALUES ('{F358420E-8838-4D85-9D4A-50B481D494D6}','OUT01','Outdoor Sport s.r.o.','Nám. Sv. Martina 12','Praha','98511','CZ','285121121','','454545451','CZ454545451','17','','0','67890/2400','Outdoor Sport s.r.o.','Nám. Sv. Martina 12','Praha','98511','CZ','0','')");
			    db.execSQL("INSERT INTO Customer VALUES ('{21E1B104-54DF-4FA2-B777-4F30F1FA834A}','LAT00','LÁTKY s.r.o','Tkalcovská 214','Prostějov','53821','CZ','554468971','','545689222','CZ545689222','17','','0','457253/0600','LÁTKY s.r.o','Tkalcovská 214','Prostějov','53821','CZ','0','')");
			    db.execSQL("INSERT INTO Customer VALUES ('{1FAD2B85-952E-461C-8781-F697CB55F924}','ZAM01','BOHAJI, JUDr.','Na Bahamách 999','Brno-Útěchov','64400','','','','12345678','CZ12345678','17','','0','665872/2400','BOHAJI_OBCH, JUDr.','Na Bahamách 999','Brno-Útěchov','64400','','0','')");
			    db.execSQL("INSERT INTO Customer VALUES ('{1675DD2F-44FF-4C2C-94DB-F4B79301E3A0}','ZAM02','Chudá Jindřiška','Na Vejměnku 87','Brno-Zábrdovice','61500','','','','','','17','','0','897662/2600','Chudá Jindřiška','Na Vejměnku 87','Brno-Zábrdovice','61500','','0','')");
			    db.execSQL("INSERT INTO Customer VALUES ('{08637DB1-5089-4B49-B95D-D8CD0178626F}','KAN00','Kancelářské potřeby s.r.o.','Papírová 54','Brno-Slatina','62700','CZ','','','123456788','CZ123456788','17','','0','89563541/2700','Kancelářské potřeby s.r.o.','Papírová 54','Brno-Slatina','62700','CZ','0','')");
			    db.execSQL("INSERT INTO Customer VALUES ('{5BD68004-A075-4727-A0DA-D56B9E84CC22}','','Všeobecná stavební spořitelna','Dvořákova 38','Brno-Královo Pole','61200','','','','','','17','','0','','Všeobecná stavební spořitelna','Dvořákova 38','Brno-Královo Pole','61200','','0','')");
			    db.execSQL("INSERT INTO Customer VALUES ('{938198BB-F2BD-45F1-A377-7A872B01ECBE}','','Vojenská zdravotní pojišťovna ČR','Banskobystrická 40','Brno-Ivanovice','62100','','','','','','17','','0','','Vojenská zdravotní pojišťovna ČR','Banskobystrická 40','Brno-Ivanovice','62100','','0','')");
			    db.execSQL("INSERT INTO Customer VALUES ('{57BEED04-39F4-4D50-9764-CFA3F29EE68A}','','Škoda Auto','Převodovková 4','Mladá Boleslav I','29301','CZ','','','885522116','CZ885522116','17','','0','45111169/2400','Škoda Auto','Převodovková 4','Mladá Boleslav I','29301','CZ','0','')");
			    db.execSQL("INSERT INTO Customer VALUES ('{72625B10-6305-455A-A85C-FE52252BB3A4}','DOD01','Obecný dodavatel','Dvořákova 11','Mladé Buky','54223','CZ','','','987654321','CZ987654321','17','','0','456982/2600','Obecný dodavatel','Dvořákova 11','Mladé Buky','54223','CZ','0','')");
			    db.execSQL("INSERT INTO Customer VALUES ('{2BD0BAF2-5BCF-4EAD-A774-A09E7CEB8F7E}','SPORT','(DEMO, Daň.evid.) J.Bohatý - SPORT','Merhautova 128','Brno-Černá Pole','61300','CZ','545558263','545558264','25568736','CZ25568736','17','','0','7098760359/0100','(DEMO, Daň.evid.) J.Bohatý - SPORT','Merhautova 128','Brno-Černá Pole','61300','CZ','0','')");
			    
			    // A single employee with id 1 and an empty pwd value.
			    db.execSQL("INSERT INTO Employee VALUES (1, 'DEMO','')");
			    
			    // Values are (_id, name, discRate, noDueDays, createCashDoc, eetEvidovatTrzbu).
			    // Method 1 gets discRate 5 and method 2 gets 0.
			    db.execSQL("INSERT INTO PayMethod VALUES (1,'Hotově',5,0,0,0)");
			    db.execSQL("INSERT INTO PayMethod VALUES (2,'Převodem',0,0,0,0)");
			    
			    // PrKont rows are (type, short, name) with no key; type groups the short codes.
			    db.execSQL("INSERT INTO PrKont VALUES ('PP','PP001','Úhrada faktury hotově')");
				db.execSQL("INSERT INTO PrKont VALUES ('PP','PP002','Úhrada stravenkami')");
				db.execSQL("INSERT INTO PrKont VALUES ('VP','VP001','Úhrada hotově')");
			    
			    // Product rows bind as (_id, guid, code, name, short, MJ, isService, catalog,
			    // barCode, vatRate, weight, evSerialNo). For example, product 1 has vatRate 21 and
			    // weight 4.2.
			    db.execSQL("INSERT INTO Product VALUES (1,'{C4AAC6B4-88F8-4AAE-905C-22DDC5BD539C}','10','Stan Camping','Stan Camping','ks',0,'K10','0010',21,4.2,0)");
			    db.execSQL("INSERT INTO Product VALUES (2,'{47758A26-D631-4D22-8E2A-4DEDEE894453}','11','Stan Extrem - VÝROBEK','Stan Extrem','ks',0,'K11','0011',21,24.2,0)");
			    db.execSQL("INSERT INTO Product VALUES (3,'{4D5FCF30-A698-47D8-BA8A-8A5CCD6A5B99}','20','Látka na stan','Látka na stan','bm',0,'K20','0020',21,0.2,0)");
			    db.execSQL("INSERT INTO Product VALUES (4,'{F1086DA9-B232-4A0B-89D7-FB7B3F713EF8}','21','Laminátová tyč 10 mm','Laminátová tyč 10 mm','ks',0,'K21','0021',21,0.15,0)");
			    db.execSQL("INSERT INTO Product VALUES (5,'{34214DEA-904D-48CE-8F17-906C4059980F}','30','Raft Caňon - evidence VÝROBNÍCH ČÍSEL','Raft Caňon','ks',0,'K30','0030',21,15,1)");
			    db.execSQL("INSERT INTO Product VALUES (6,'{7BCBC216-A246-4582-B144-D5027B5C8228}','12','Stanové kolíky s náhr. tyčkami - SADA','Stanové kolíky','ks',0,'K12','0012',21,4.8,0)");
			    db.execSQL("INSERT INTO Product VALUES (7,'{B0CDE14B-6066-4A73-BAAA-7204A1F0C6EB}','22','Stanový kolík ','Stanový kolík ','ks',0,'K22','0022',21,0.15,0)");
			    db.execSQL("INSERT INTO Product VALUES (8,'{FFBD0FF4-31D0-41C2-9210-823A6DA92A47}','50','Bota Goretex','Bota Goretex','ks',0,'K50','0050',21,0.65,0)");
			    db.execSQL("INSERT INTO Product VALUES (9,'{FF452F0B-1F65-4287-95AC-90E846083812}','31','Vodácký KOMPLET','Vodácký komplet','sada',0,'K31','0031',21,19.2,0)");
			    db.execSQL("INSERT INTO Product VALUES (10,'{2DC14B13-D791-4BD0-8ADA-90507DD28998}','60','Poštovné','Poštovné','',1,'K60','0060',15,0,0)");
			    db.execSQL("INSERT INTO Product VALUES (11,'{C11BB3AE-1772-46AE-AB0D-7FAA43147BF4}','61','Balné','Balné','',1,'K61','0061',15,0,0)");
			    db.execSQL("INSERT INTO Product VALUES (12,'{B8788D44-EC32-42C8-992C-3AA68858A194}','','Střihání - strojová operace','Střihání - strojová ','min',1,'K101','00101',15,0,0)");
			    db.execSQL("INSERT INTO Product VALUES (13,'{DB5E7275-4E49-4F86-9BC4-BE3D74164362}','','Očka na stan','Očka na stan','ks',0,'102','00102',21,0,0)");
			    db.execSQL("INSERT INTO Product VALUES (14,'{BBFCEE7D-FBA7-4885-A8EF-5D8E9E90FB14}','','Lemovka ','Lemovka','bm',0,'103','00103',21,0,0)");
			    db.execSQL("INSERT INTO Product VALUES (15,'{F8106A9F-6EDF-466B-8568-94748FE1369B}','','Nitě','Nitě','bm',0,'104','00104',21,0,0)");
			    db.execSQL("INSERT INTO Product VALUES (16,'{C2E1CF21-9861-450C-93DE-393F1824FE95}','','Šití - ruční operace','Šití - ruční operace','hod',1,'K105','00105',15,0,0)");
			    db.execSQL("INSERT INTO Product VALUES (17,'{C495670E-E1CC-4750-A8E8-8A2F56448C40}','','Kompletace ','Kompletace ','min',1,'106','00106',15,0,0)");
			    db.execSQL("INSERT INTO Product VALUES (18,'{20D14F65-FE54-4AD7-80FF-40A984A1A13D}','','Sada materiálu pro stan','Sada materiálu','ks',1,'107','00107',21,0,0)");
			    db.execSQL("INSERT INTO Product VALUES (19,'{A9CFCAB9-FA4C-4753-B02F-5E816249FCA8}','','Lakování tyčí - kooperace','Lakování - kooperace','ks',1,'K209','00209',21,0,0)");
	
				// Group _id 0 exists for stockID 2, and both stocks have a separate 'Služby' group
				// (ids 5 and 6). This works because ProdGrp._id is not unique.
				db.execSQL("INSERT INTO ProdGrp VALUES (0,2,'Nezařazeno','NEZAŘAZENO')");
				db.execSQL("INSERT INTO ProdGrp VALUES (1,1,'Stany','STANY')");
				db.execSQL("INSERT INTO ProdGrp VALUES (2,1,'Lodě','LODĚ')");
				db.execSQL("INSERT INTO ProdGrp VALUES (3,1,'Boty','BOTY')");
				db.execSQL("INSERT INTO ProdGrp VALUES (5,1,'Služby','SLUZBY')");
				db.execSQL("INSERT INTO ProdGrp VALUES (6,2,'Služby','SLUZBY')");

				// Stock rows are (_id, name, short, updateStore, canSale, canOrder, canStockIn,
				// canStockOut, canLoad, canUnload), with every flag set to 1 for both stocks.
				db.execSQL("INSERT INTO Stock VALUES (1,'Hlavní sklad','01',1,1,1,1,1,1,1)");
				db.execSQL("INSERT INTO Stock VALUES (2,'Sklad Liberec','02',1,1,1,1,1,1,1)");

				// Store rows bind as (prodID, stockID, prodGrpID, qty, priceBuy, priceSell,
				// withVat, vatRate, isNew, serials). This first row places 10 units of product 1
				// in stock 2, group 1, bought at 2500 and sold at 4000 with withVat 0 and vatRate
				// 21.
				db.execSQL("INSERT INTO Store VALUES (1,2,1,10,2500,4000,0,21,0,'')");
				db.execSQL("INSERT INTO Store VALUES (2,1,1,14,3790.7623,5600,1,21,0,'')");
				db.execSQL("INSERT INTO Store VALUES (2,2,0,54,20578,5600,1,21,0,'')");
				db.execSQL("INSERT INTO Store VALUES (3,2,0,21,200,300,0,21,0,'')");
				db.execSQL("INSERT INTO Store VALUES (4,2,0,7,6,78,1,21,0,'')");
				db.execSQL("INSERT INTO Store VALUES (4,1,1,2,6,78,1,21,0,'')");
				// The serials value is a caret-separated list with a leading caret, and it is set
				// for product 5, the only product with evSerialNo 1.
				db.execSQL("INSERT INTO Store VALUES (5,1,2,3,15000,24000,1,21,0,'^238654^852496^156724')");
				db.execSQL("INSERT INTO Store VALUES (6,1,1,1,196,240,1,21,0,'')");
				db.execSQL("INSERT INTO Store VALUES (7,1,1,9,30,35,1,21,0,'')");
				db.execSQL("INSERT INTO Store VALUES (7,2,0,18,30,35,1,21,0,'')");
				db.execSQL("INSERT INTO Store VALUES (8,1,3,8,3020.5996,6700,1,21,0,'')");
				db.execSQL("INSERT INTO Store VALUES (9,1,2,45,19000,26000,1,21,0,'')");
				db.execSQL("INSERT INTO Store VALUES (10,1,5,0,71,80,1,21,0,'')");
				db.execSQL("INSERT INTO Store VALUES (11,1,5,0,16,20,1,21,0,'')");
				db.execSQL("INSERT INTO Store VALUES (12,2,6,0,150,199,1,21,0,'')");
				db.execSQL("INSERT INTO Store VALUES (13,2,0,1,8.5000,10.5000,1,21,0,'')");
				db.execSQL("INSERT INTO Store VALUES (14,2,0,12,15.5000,25,1,21,0,'')");
				db.execSQL("INSERT INTO Store VALUES (15,2,0,8,5.5000,7.2000,1,21,0,'')");
				db.execSQL("INSERT INTO Store VALUES (16,2,6,0,200,300,1,21,0,'')");
				db.execSQL("INSERT INTO Store VALUES (17,2,6,0,705,999,1,21,0,'')");
				db.execSQL("INSERT INTO Store VALUES (18,2,6,0,3000,3500,1,21,0,'')");
				db.execSQL("INSERT INTO Store VALUES (19,2,6,0,5,200,1,21,0,'')");

				// StorePrice rows are (prodID, stockID, seqNo, short, priceSell, withVat). Each
				// listed product gets seqNo 1 "10%" and seqNo 2 "20%EUR" prices for one stock.
				db.execSQL("INSERT INTO StorePrice VALUES (1,2,1,'10%',3600,0)");
				db.execSQL("INSERT INTO StorePrice VALUES (1,2,2,'20%EUR',200,0)");
				db.execSQL("INSERT INTO StorePrice VALUES (2,1,1,'10%',5040,1)");
				db.execSQL("INSERT INTO StorePrice VALUES (2,1,2,'20%EUR',125,0)");
				db.execSQL("INSERT INTO StorePrice VALUES (5,1,1,'10%',21600,1)");
				db.execSQL("INSERT INTO StorePrice VALUES (5,1,2,'20%EUR',537,0)");
				db.execSQL("INSERT INTO StorePrice VALUES (8,1,1,'10%',6030,1)");
				db.execSQL("INSERT INTO StorePrice VALUES (8,1,2,'20%EUR',150,0)");

				// SzStred rows are (short, name) with no key.
				db.execSQL("INSERT INTO SzStred VALUES ('00','Firma SPORT')");
				db.execSQL("INSERT INTO SzStred VALUES ('10','Prodejny')");
				db.execSQL("INSERT INTO SzStred VALUES ('11','Prodejna Mendlovo nám.')");
				db.execSQL("INSERT INTO SzStred VALUES ('12','Prodejna Dealer')");
				db.execSQL("INSERT INTO SzStred VALUES ('20','Výroba')");
		    }
	    }
	    catch(Exception e)
	    {
	    }
	}
	//*****************************************************************************************
	@Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// When CoApp.isDemoVersion reports the old version as a demo, the whole schema is
		// discarded and rebuilt rather than migrated, so all existing rows are lost.
		if (CoApp.isDemoVersion(oldVersion))
		{
			// Declared outside the try so the finally block can close whichever cursor is open
			// when an exception escapes.
			Cursor c = null;
			
			try
			{
				// The 'sqlite%' filter excludes SQLite's internal autoindexes. Those cannot be
				// removed with DROP INDEX.
				String sql = "SELECT name FROM sqlite_master WHERE type='index' AND name not like 'sqlite%'";
				c = db.rawQuery(sql, null);
				// Each DROP INDEX runs while the cursor over sqlite_master is still open. The loop
				// ends when moveToNext passes the last row, and an empty result skips it entirely.
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
				{
					sql =  String.format("DROP INDEX %s", c.getString(0));
					db.execSQL(sql);
				}
				// The first cursor is closed before the variable is reused, so only one cursor at
				// a time is left for the finally block.
				c.close();	c = null;
				
				// The name filter leaves out SQLite's own tables, such as sqlite_sequence created
				// by the autoincrement tables.
				sql = "SELECT name FROM sqlite_master WHERE (type='table' OR type='view') AND name NOT LIKE 'sqlite_%'";
				c = db.rawQuery(sql, null);
				for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
				{
					// DROP TABLE also drops any index on that table, so the table drops would
					// succeed even if the index pass had left some behind.
					sql = String.format("DROP TABLE %s", c.getString(0));
					db.execSQL(sql);
				}
			}
			finally
			{
				// Closing is guarded and any exception from close is ignored, so the original
				// exception from the try, if any, is the one that propagates.
				try {if (c != null && !c.isClosed()) c.close();} catch(Exception e) {}
			}

			// Runs only if the drops completed without throwing. It recreates all tables and
			// reseeds demo rows when CoApp.isDemoVersion() returns true.
			onCreate(db);
		} else
		{
			// Steps are cumulative: each block checks oldVersion against the version that
			// introduced its change, so all applicable blocks run in ascending order. For example,
			// oldVersion 12 runs only the <13 and <14 blocks; oldVersion 7 runs every block from
			// <8 onward.
			try
			{
				// Used to build the index names "StoreIdx_SID" and "StoreIdx_GID" in the drops
				// below. createTable currently defines only StoreIdx_PID for Store.
				String t = "Store";
				if (oldVersion < 5)
				{
				    // IF EXISTS lets the step succeed whether or not the older database actually
				    // has these indexes.
				    db.execSQL(String.format("DROP INDEX IF EXISTS %sIdx_SID", t));
				    db.execSQL(String.format("DROP INDEX IF EXISTS %sIdx_GID", t));
				}

				if (oldVersion < 8) // kvuli qty do TmpTrn
				{
					db.execSQL("ALTER TABLE TmpTrn ADD COLUMN qty real");
				}

				// ALTER TABLE ADD COLUMN appends to the end of each table. Rows that existed
				// before get NULL in poradi.
				if (oldVersion < 9) 
				{
					db.execSQL("ALTER TABLE InvLine ADD COLUMN poradi int");
					db.execSQL("ALTER TABLE StockAuditLine ADD COLUMN poradi int");
					db.execSQL("ALTER TABLE StockMoveLine ADD COLUMN poradi int");
					db.execSQL("ALTER TABLE TmpTrn ADD COLUMN poradi int");
				}

				// Existing RoutePlan rows get NULL in isNew because no UPDATE follows this ALTER.
				if (oldVersion < 10)
				{
					db.execSQL("ALTER TABLE RoutePlan ADD COLUMN isNew bit");
				}

				if (oldVersion < 11)
				{
					db.execSQL("ALTER TABLE Config ADD COLUMN povaha1 int");
					db.execSQL("ALTER TABLE Config ADD COLUMN povaha2 int");
					db.execSQL("ALTER TABLE Config ADD COLUMN vatRate3 real");
					db.execSQL("ALTER TABLE Config ADD COLUMN povaha3 int");
					// This UPDATE has no WHERE clause, so it backfills every existing Config row
					// with povaha1 = 1, povaha2 = 2, and zero for the third slot.
					db.execSQL("UPDATE Config SET povaha1=1, povaha2=2, vatRate3=0, povaha3=0");
					
					db.execSQL("ALTER TABLE Invoice ADD COLUMN povaha1 int");
					db.execSQL("ALTER TABLE Invoice ADD COLUMN povaha2 int");
					db.execSQL("ALTER TABLE Invoice ADD COLUMN vatRate3 real");
					db.execSQL("ALTER TABLE Invoice ADD COLUMN povaha3 int");
					db.execSQL("ALTER TABLE Invoice ADD COLUMN net3 real");
					db.execSQL("ALTER TABLE Invoice ADD COLUMN vat3 real");
					
					// Backfills every existing invoice so the new third VAT slot holds 0 instead
					// of NULL. In SQLite, NULL in arithmetic gives NULL, so a sum like net1 + net2
					// + net3 would otherwise be NULL for old invoices.
					db.execSQL("UPDATE Invoice SET povaha1=1, povaha2=2, vatRate3=0, povaha3=0, net3=0, vat3=0");
				}

				// Existing orders and lines get NULL in all of these new columns; no backfill
				// follows.
				if (oldVersion < 12)
				{
				    db.execSQL("ALTER TABLE OrderHdr ADD COLUMN totPrice real");
				    db.execSQL("ALTER TABLE OrderHdr ADD COLUMN createDate datetime");
				    db.execSQL("ALTER TABLE OrderHdr ADD COLUMN keepPrice bit");
					db.execSQL("ALTER TABLE OrderLine ADD COLUMN price real");
					db.execSQL("ALTER TABLE OrderLine ADD COLUMN priceType bit");
					db.execSQL("ALTER TABLE OrderLine ADD COLUMN vatRate real");
					db.execSQL("ALTER TABLE InvLine ADD COLUMN keepPrice bit");
				}

				if (oldVersion < 13)
				{
				    db.execSQL("ALTER TABLE Config ADD COLUMN execDocExact bit");
				    db.execSQL("ALTER TABLE Config ADD COLUMN execDocNoExactConfirm bit");
				}

				// These ALTERs must precede the UPDATE below, which writes to eetEvidovatTrzbu.
				// The column definition string contains a tab, which SQL treats as a space.
				if (oldVersion < 14)
				{
				    db.execSQL("ALTER TABLE Config ADD COLUMN eetUrl text");
				    db.execSQL("ALTER TABLE Invoice ADD COLUMN eetUctenka text");
				    db.execSQL("ALTER TABLE Cash ADD COLUMN eetUctenka text");
				    db.execSQL("ALTER TABLE PayMethod ADD COLUMN eetEvidovatTrzbu\tbit");

				    // Backfills every existing payment method with 0 for the new flag.
				    db.execSQL("UPDATE PayMethod SET eetEvidovatTrzbu=0");
				    
				    // These tables are new in this version, so they are created with the same
				    // definitions a fresh install gets. Neither table defines any indexes.
				    createTable(db, "EETProdMisto");
				    createTable(db, "EETUctenka");
				}
			}
		    catch(Exception e)
		    {
		    }
		}
	}
	//*****************************************************************************************
}
