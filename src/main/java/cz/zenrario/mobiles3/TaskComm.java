/*
 * Synchronizes the device's SQLite data with a server over a custom byte protocol on a plain TCP
 * socket, and separately posts an EET receipt over HTTP(S), all inside one AsyncTask whose
 * commType picks the operation. doInBackground dispatches to doDownload, doUpload, both in
 * sequence, downloadDocKUhrade or EETOdeslatTrzbu. The socket operations go through connect, then
 * request/reply helpers such as openRemoteFile, receiveFile and sendFile, which write a command
 * byte and read an answer byte plus little-endian ints; disconnect closes everything. The worker
 * does not touch dialogs itself: it stores text in strLastErr and publishes an integer code, and
 * onProgressUpdate on the UI thread turns that code into a progress message or an error dialog.
 * resultOK, set only at the end of a successful path, decides in onPostExecute whether to reload
 * data or notify the caller through reportResult, and a static isActiveComm flag lets one task at
 * a time run its operation.
 */
package cz.zenrario.mobiles3;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Xml;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Generic arguments: no input, Integer progress values that are the status codes declared below,
 * and no result; the outcome travels in resultOK and, for some operations, in extraData.
 */
class TaskComm extends AsyncTask<Void,Integer,Void> {

	/**
	 * Field separator of the downloaded .dat table files, used both between column names in the
	 * header line and between values in each data row.
	 */
	static final String DATA_SEP = ";";
	/**
	 * Upper bound in bytes for one transfer step: receiveFile asks for at most this many
	 * uncompressed bytes per Read command, and sendFile writes at most this many per Write
	 * command.
	 */
	static final int PACKET_SIZE = 4096;

	//kódy pro AsyncTask.onProgressUpdate(Integer...values)
	static final int ERR_CONNECT = -1;
	/**
	 * Failure codes, together with ERR_CONNECT just above, are negative; onProgressUpdate turns
	 * each into an error dialog whose dismissal calls reportResult, and all but
	 * ERR_CONVERTONSERVER take their detail text from strLastErr.
	 */
	static final int ERR_COMM = -2;
	static final int ERR_CONVERTONSERVER = -3;
	static final int ERR_DATA = -4;

	/**
	 * Positive codes report progress: most only change the progress dialog's title or message,
	 * DISCONNECTED_REMOTE shows an info dialog, and codes with no case in onProgressUpdate,
	 * CONNECTED among them, fall to its default branch and change nothing on screen.
	 */
	static final int DISCONNECTED_REMOTE = 3;
	static final int DISCONNECTED = 4;
	static final int CONVERTONSERVER = 5;
	static final int FILEIMP = 6;
	static final int DATARCV = 7;
	static final int FILEEXP = 8;
	static final int DATASEND = 9;
	static final int FINISH = 10;
	static final int CONTINUE_DNL = 11;
	static final int CONNECTING = 1;
	static final int CONNECTED = 2;

	/**
	 * Shared by all instances: doInBackground sets it before running an operation and clears it in
	 * its finally block, so a second task started meanwhile returns at once with resultOK still
	 * false.
	 */
	static boolean isActiveComm = false;

	/**
	 * Used on the worker thread for resource strings and on the UI thread for dialogs; when it is
	 * an Activity the screen is kept on during the transfer, and when it is ActMain a successful
	 * download ends with its login().
	 */
	private Context context = null;
	private ProgressDialog dlgProg = null;
	/**
	 * Called at most once per task, because reportResult clears it after the first call; it may be
	 * null when the short constructor was used.
	 */
	private CoCommunication.CommResultListener onCommResult = null;

	private SetupComm setup = null;
	/**
	 * One of the CoCommunication operation constants; it selects the work in doInBackground, the
	 * dialog title in onPreExecute and the follow-up in onPostExecute.
	 */
	private int commType = 0;

	/**
	 * The socket and its buffered streams exist only between connect and disconnect; the
	 * remote-file helpers check them for null before each command, and the handler in
	 * doInBackground uses the socket state to choose between ERR_COMM and DISCONNECTED.
	 */
	private Socket cliSocket = null;
	private DataInputStream streamIn = null;
	private DataOutputStream streamOut = null;

	/**
	 * Text handed from the worker to onProgressUpdate; each code that shows text reads whatever
	 * this field holds at the moment the update runs on the UI thread.
	 */
	private String strLastErr = "";
	/**
	 * Reset at the start of doInBackground and set true only as the last step of a successful
	 * operation; onPostExecute and reportResult pass it on.
	 */
	private boolean resultOK = false;

	//vstupní/výstupní data operace
	public HashMap<Integer,Object> extraData = new HashMap<Integer,Object>();


	/**
	 * commResultListener may be null, in which case reportResult does nothing at all.
	 */
	public TaskComm (Context context, SetupComm setup, int commType
		,CoCommunication.CommResultListener commResultListener) {
		super();
		this.context = context;
		this.setup = setup;
		this.commType = commType;
		this.onCommResult = commResultListener;
	}

	/**
	 * Variant for callers that need no result callback; the reload that onPostExecute performs
	 * after a successful download still takes place.
	 */
	public TaskComm (Context context, SetupComm setup, int commType) {
		this(context, setup, commType, null);
	}


	/**
	 * Attached to every error and info dialog shown from onProgressUpdate, so the caller hears of
	 * the failure only when the user closes that dialog, normally with resultOK still false.
	 */
	DialogInterface.OnDismissListener onDismissListener = new DialogInterface.OnDismissListener() {
		@Override
		public void onDismiss(DialogInterface dialog) {
			reportResult(null);
		}
	};


	/**
	 * Clearing onCommResult after the first call keeps the listener from firing twice when more
	 * than one path reports for the same task, for example an error dialog being dismissed and
	 * onCancelled both running.
	 */
	private void reportResult (Bundle params) {
		if (onCommResult != null) {
			onCommResult.onResult(resultOK, params);
			onCommResult = null;
		}
	}


	/**
	 * Runs on the worker thread and delegates to one operation; the operation methods report their
	 * own failures through publishProgress and return early, while any exception they let escape
	 * is turned into a code here.
	 */
	@Override
	protected Void doInBackground(Void... params) {

		// Cleared before the guard, so a task rejected by isActiveComm also ends with resultOK
		// false and onPostExecute does nothing beyond closing the dialog.
		resultOK = false;

		if (isActiveComm) return null;
		isActiveComm = true;

		try {

			// A commType matching no case runs nothing, and the task ends with resultOK false.
			switch (commType) {
			case CoCommunication.DOWNLOAD: //download
				doDownload();
				break;

			case CoCommunication.UPLOAD: //upload
				doUpload();
				break;

			// The download runs only when doUpload returned true, so no download replaces local
			// tables after any upload step failed; CONTINUE_DNL first retitles the progress dialog
			// to the download text.
			case CoCommunication.UPL_DNL: //upload a následně download
				if (doUpload()) {
					publishProgress(CONTINUE_DNL);
					doDownload();
				}
				break;

			case CoCommunication.DOWNLOAD_DOCKUHRADE: //doklady k úhradě
				downloadDocKUhrade();
				break;

			case CoCommunication.EET_EVIDOVAT: //EET
				EETOdeslatTrzbu();
				break;
			}

		}
		catch (Exception ex) {
			// A still-connected socket means the failure happened mid-conversation, so the
			// exception text is shown under ERR_COMM; with no live socket (never connected, or
			// closed by a cancel) DISCONNECTED is published, which shows no dialog.
			if (cliSocket != null && !cliSocket.isClosed() && cliSocket.isConnected()) {
				synchronized (strLastErr) {
					strLastErr = ""+ex.getMessage();
				}
				publishProgress(ERR_COMM);
			} else {
				publishProgress(DISCONNECTED);
			}
		}
		finally {

			// disconnect only closes fields that are still non-null, so calling it after an
			// operation already disconnected does nothing; the flag is cleared last so the next
			// task can start.
			try {disconnect();}
			catch (Exception ex) {}

			isActiveComm = false;
		}

		return null;
	}


	/**
	 * Shows an indeterminate, cancelable progress dialog before the worker starts and keeps the
	 * screen on while the transfer runs.
	 */
	@Override
	protected void onPreExecute () {
		super.onPreExecute();

		// The upload text is the default title and also covers UPLOAD and UPL_DNL; for UPL_DNL the
		// title is switched to the download text later by CONTINUE_DNL.
		int strId = R.string.cmdCommUpl;
		switch (commType) {
		case CoCommunication.DOWNLOAD:
		case CoCommunication.DOWNLOAD_DOCKUHRADE:
			strId = R.string.cmdCommDnl;
			break;
		case CoCommunication.EET_EVIDOVAT:
			strId = R.string.msgEETEvidence;
			break;
		}
		dlgProg = ProgressDialog.show(context
			,context.getString(strId)
			,context.getString(R.string.msgConnect)
			,true, true);
		// Cancelling the dialog requests cancellation with interruption and closes the socket at
		// once, so a worker blocked in a socket read gets an exception instead of waiting;
		// AsyncTask then runs onCancelled in place of onPostExecute.
		dlgProg.setOnCancelListener( new DialogInterface.OnCancelListener () {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancel(true);
				disconnect();
			}
		});
		// Any dismissal, whether by cancel or by onPostExecute, clears the keep-screen-on flag
		// that is added just below.
		dlgProg.setOnDismissListener( new DialogInterface.OnDismissListener () {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (context instanceof Activity) {
					((Activity)context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			}
		});
		if (context instanceof Activity) {
			((Activity)context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}


	/**
	 * Runs only if the task was not cancelled; the progress dialog is closed in every case before
	 * the result is examined.
	 */
	@Override
	protected void onPostExecute (Void result) {

		if (dlgProg != null && dlgProg.isShowing()) {
			dlgProg.dismiss();
		}
		// On failure nothing more happens here; the caller learns of it from the dismissal of the
		// error dialog, if one was shown.
		if (!resultOK) return;

		// A successful download, alone or after an upload, reloads application state instead of
		// calling the listener: ActMain logs in again, and any other context reinitialises CoApp,
		// reporting errDataRead through GM.ShowErrorAndFinish if that throws.
		switch (commType) {
		case CoCommunication.DOWNLOAD:
		case CoCommunication.UPL_DNL:
			if (context instanceof ActMain) {
				((ActMain)context).login();
			} else {
				try {
					CoApp.init(null);
				}
				catch (Exception ex) {
					GM.ShowErrorAndFinish(context, ex, R.string.errDataRead);
				}
			}
			break;

		// UPLOAD, DOWNLOAD_DOCKUHRADE and EET_EVIDOVAT report success through the listener here,
		// with resultOK true.
		default:
			reportResult(null);
			break;
		}
	}


	/**
	 * Called by AsyncTask instead of onPostExecute after a cancel; it closes the socket again and
	 * reports with resultOK as the worker left it.
	 */
	@Override
	protected void onCancelled() {
		super.onCancelled();
		disconnect();
		reportResult(null);
	}


	/**
	 * Runs on the UI thread for every publishProgress call; only the first value is used.
	 */
	@Override
	protected void onProgressUpdate(Integer...values) {
		// Updates that arrive after cancellation are dropped, so no error dialog appears for a
		// socket failure caused by the cancel itself.
		if (values == null || values.length <= 0 || isCancelled()) {
			super.onProgressUpdate(values);
			return;
		}

		switch (values[0]) {
		case CONNECTING: //connecting
			dlgProg.setMessage(context.getString(R.string.msgConnect));
			break;

		case CONTINUE_DNL:
			dlgProg.setTitle(context.getString(R.string.cmdCommDnl));
			break;

		// Only DISCONNECTED_REMOTE shows a message; plain DISCONNECTED, published by
		// doInBackground when an exception occurs without a live socket, changes nothing on
		// screen.
		case DISCONNECTED_REMOTE:
		case DISCONNECTED:
			if (values[0] == DISCONNECTED_REMOTE) {
				GM.ShowInfo(context, "The remote closed connection!", onDismissListener);
			}
			break;

		// The error text is the localized heading, a blank line, then the detail the worker stored
		// in strLastErr, such as an exception message.
		case ERR_CONNECT: //chyba připojení
			synchronized (strLastErr) {
				GM.ShowError(context, String.format("%s\n\n%s"
					,context.getString(R.string.errConnect)
					,strLastErr)
					,onDismissListener);
			}
			break;

		case ERR_COMM: //chyba komunikace
			synchronized (strLastErr) {
				GM.ShowError(context, String.format("%s\n\n%s"
					,context.getString(R.string.errComm)
					,strLastErr)
					,onDismissListener);
			}
			break;

		case ERR_CONVERTONSERVER: //chyba při zpracování na serveru
			GM.ShowError(context, context.getString(R.string.errConvertOnServer), onDismissListener);
			break;

		case ERR_DATA: //chyba při zpracování dat
			synchronized (strLastErr) {
				GM.ShowError(context, strLastErr, onDismissListener);
			}
			break;

		case CONVERTONSERVER:
			dlgProg.setMessage(context.getString(R.string.msgConvertOnServer));
			break;

		// FILEIMP, DATARCV and DATASEND show strLastErr as it stands, because the worker has
		// already formatted it with file name, action and a counter or percentage.
		case FILEIMP:
		case DATARCV:
			synchronized (strLastErr) {
				dlgProg.setMessage(strLastErr);
			}
			break;

		// FILEEXP prefixes the export heading to the section name that doUpload stored in
		// strLastErr.
		case FILEEXP:
			synchronized (strLastErr) {
				dlgProg.setMessage(String.format("%s - %s", context.getString(R.string.msgExportData)
					,strLastErr));
			}
			break;

		case DATASEND:
			synchronized (strLastErr) {
				dlgProg.setMessage(strLastErr);
			}
			break;

		case FINISH:
			dlgProg.setMessage(context.getString(R.string.msgFinishDataComm));
			break;

		default:
			super.onProgressUpdate(values);
			break;
		}
	}


	//------------------------------------------------------
	//download operations


	/**
	* provede reálný stahovací proces
	*/
	void doDownload () throws Exception {
		// connect has already published ERR_CONNECT when it fails, so nothing more is reported
		// here and local tables stay untouched.
		if (!connect()) return;

		//stažení a zpracování balíčku
		if (setup.moneyDownload) {
			// When setup.moneyDownload is set, the server is first asked to run its ConvPC2HHC
			// conversion and the task waits for one answer byte; anything other than AnswerOK
			// aborts before any local table is touched.
			publishProgress(CONVERTONSERVER); //zpracování na serveru

			streamOut.write(Protocol.ConvPC2HHC);
			streamOut.flush();

			if (streamIn.read() != Protocol.AnswerOK) {
				publishProgress(ERR_CONVERTONSERVER);
				return;
			}
		}

		// Tables replaced on every download, in this order; each is emptied and refilled from the
		// server file named after it plus ".dat", so a file of length 0 leaves its table empty,
		// while a file that cannot be opened aborts the whole download.
		String[] arrTbl = {
			"Config", "Customer", "CustomerEx", "CustomerDebt", "Contract", "DocNumber", "EETProdMisto"
			,"Employee", "OrderHdr", "OrderLine", "DelivHdr", "DelivLine"
			,"PayMethod", "PrKont", "Product", "ProdGrp"
			,"Stock", "Store", "StorePrice", "SzStred"};

		// One buffer reused for every file; receiveFile only grows data.buff, so data.length, not
		// data.buff.length, marks how many bytes are valid.
		FileData data = new FileData();
		HashMap<String,Integer> mapCol = new HashMap<String,Integer>();
		ContentValues cv = new ContentValues();
		Cursor set = null;

		try {
			// All deletions and inserts share one transaction: any return before
			// setTransactionSuccessful makes endTransaction in the finally roll everything back,
			// so local data is either fully replaced or left as it was.
			DBase.db.beginTransaction();

			for (String tblName : arrTbl) {

				// The table is emptied before its file is fetched; inside the transaction this is
				// undone if the fetch or any later step fails.
				DBase.db.execSQL("DELETE FROM " + tblName);

				synchronized (strLastErr) {
					strLastErr = String.format("%s.dat - %s\n", tblName, context.getString(R.string.msgRcvData));
				}
				publishProgress(FILEIMP);

				// A false result has already published its own error code; an empty file is
				// skipped after its table was emptied.
				if (!receiveFile(tblName + ".dat", data)) return;
				if (data.length == 0) continue;

				// The file is decoded as windows-1250 text and read line by line straight from the
				// in-memory buffer.
				BufferedReader fs = new BufferedReader (new InputStreamReader(new ByteArrayInputStream(data.buff, 0, data.length)
					,Charset.forName("CP1250")));

				synchronized (strLastErr) {
					strLastErr = String.format("%s - %s\n", tblName, context.getString(R.string.msgWriteToDb));
				}
				publishProgress(FILEIMP);

				mapCol.clear();
				set = DBase.db.rawQuery (String.format("PRAGMA table_info(%s)", tblName), null);
				set.moveToFirst();
				while (!set.isAfterLast()) {
					mapCol.put (
						set.getString(set.getColumnIndex("name")).toLowerCase(),
						DBType.Parse(set.getString(set.getColumnIndex("type"))));
					set.moveToNext();
				}
				set.close();

				String strHlp;
				int lineCnt = 0, progStep = 1, lineNo = 0;
				String[] arrKey = null, arrData;
				int[] arrType = null;//names'n'types
				Integer type;

				while (true) {
					strHlp = fs.readLine();
					if (strHlp == null) break;

					switch (lineNo) {
					case 0: //celkový počet řádků
						lineCnt = Integer.parseInt(strHlp);
						break;

					case 1: { //jména sloupců
						// Gives about twenty progress updates per file: lineCnt 1000 yields
						// progStep 50, while any lineCnt under 40 yields 1 and updates on every
						// line.
						progStep = Math.max(1, lineCnt / 20);

						// The header is split without a limit, so trailing empty names are
						// dropped; its length sets how many values every row must have.
						arrKey = strHlp.toLowerCase().split(DATA_SEP);
						arrType = new int[arrKey.length];
						for (int i=0; i < arrKey.length; i++) {
							type = mapCol.get(arrKey[i]);
							// A file column "id" (any case) that the table lacks is stored into
							// the local _id column instead.
							if (type == null && arrKey[i].equalsIgnoreCase("id")) { //offline-id => local-_id
								arrKey[i] = "_id";
								type = mapCol.get(arrKey[i]);
							}
							// An unknown column aborts the whole download, naming the table and
							// column in the message.
							if (type == null) {
								synchronized (strLastErr) {
									strLastErr = String.format("%s\n\nTable '%s'/column '%s'."
										,context.getString(R.string.errDataStructure), tblName, arrKey[i]);
								}
								publishProgress(ERR_DATA);
								return;
							}
							arrType[i] = type;
						}
						}
						break;

					default:
						// The -1 limit keeps trailing empty fields: "5;abc;" yields three values,
						// the last one empty, where a plain split would yield two and fail the
						// column count check.
						arrData = strHlp.split(DATA_SEP, -1);
						// The reported line is lineNo+1, the 1-based line in the file, counting
						// the two header lines.
						if (arrData.length != arrKey.length) {
							synchronized (strLastErr) {
								strLastErr = String.format("%s\n\nTable '%s'/line '%d'."
									,context.getString(R.string.errDataStructure), tblName, lineNo+1);
							}
							publishProgress(ERR_DATA);
							return;
						}

						cv.clear();
						for (int i=0; i < arrData.length; i++) {
							// Conversion follows the column type: INT and REAL are parsed, so an
							// empty or malformed value throws NumberFormatException and leaves
							// through the finally with a rollback; DATETIME goes through
							// DBase.dbTime, and anything else is stored as text.
							switch (arrType[i]) {
							case DBType.INT: cv.put(arrKey[i], Integer.parseInt(arrData[i])); break;
							case DBType.REAL: cv.put(arrKey[i], Double.parseDouble(arrData[i])); break;
							case DBType.DATETIME: cv.put(arrKey[i], DBase.dbTime(arrData[i])); break;
							default: cv.put(arrKey[i], arrData[i]); break;
							}
						}
						// insertOrThrow reports SQL errors by throwing, which also ends in the
						// rollback; a negative row id is still checked here.
						if (DBase.db.insertOrThrow(tblName, null, cv) < 0) {
							synchronized (strLastErr) {
								strLastErr = String.format("%s\n\nTable '%s'/line '%d'."
									,context.getString(R.string.errDbSave), tblName, lineNo+1);
							}
							publishProgress(ERR_DATA);
							return;
						}
						break;
					}

					//progress update
					if (lineNo % progStep == 0 || lineNo+1 >= lineCnt) {
						// Reported on each progStep-th line and whenever lineNo+1 has reached
						// lineCnt; the counter shows lineNo+1 out of lineCnt+2, both counting the
						// count and header lines.
						synchronized (strLastErr) {
							strLastErr = String.format("%s.dat - %s\n%d / %d", tblName,
								context.getString(R.string.msgImportData), lineNo+1, lineCnt+2);
						}
						publishProgress(DATARCV);
					}

					lineNo++;
				} //while true

				//certifikát prodejního místa EET
				if (tblName.equalsIgnoreCase("EETProdMisto")) {
					// Only the first EETProdMisto row is checked; when its certData column holds a
					// name, the file "#_" plus that name is fetched and its bytes replace the name
					// in the same column.
					set = DBase.db.rawQuery ("SELECT _id, certData FROM EETProdMisto", null);
					if (set.moveToFirst()) {
						int pmID = DBase.getInt(set, 0);
						String certFile = DBase.getString(set, 1);
						if (!TextUtils.isEmpty(certFile)) {
							// Dropping the buffer makes receiveFile allocate an array exactly as
							// long as the certificate file, so the whole array can be stored as
							// the blob without trailing bytes from an earlier, larger table file.
							data.buff = null;
							// A missing or empty certificate fails the download with
							// errDownloadCert and rolls back every table loaded so far.
							if (!receiveFile("#_" + certFile, data) || data.length == 0) {
								synchronized (strLastErr) {
									strLastErr = context.getString(R.string.errDownloadCert);
								}
								publishProgress(ERR_DATA);
								return;
							}
							cv.clear();
							cv.put("certData", data.buff);
							DBase.db.update("EETProdMisto", cv, "_id=?", new String[]{Long.toString(pmID)});
						}
					}
					set.close();
				}
			} //for tblName

			// All files are in; the checks below still run inside the transaction, so a failing
			// check also rolls back the freshly loaded data.
			publishProgress(FINISH);

			//kontrola platnosti sazeb DPH
			List<Double> arrVAT = new ArrayList<Double>();
			// Up to three VAT rates are allowed, each only when its povaha flag is non-zero; an
			// empty Config table aborts the download.
			set = DBase.db.rawQuery ("SELECT povaha1,vatRate1,povaha2,vatRate2,povaha3,vatRate3 FROM Config", null);
			if (set.moveToFirst()) {
				if (DBase.getLong(set, 0) != 0) arrVAT.add(DBase.getDouble(set, 1));
				if (DBase.getLong(set, 2) != 0) arrVAT.add(DBase.getDouble(set, 3));
				if (DBase.getLong(set, 4) != 0) arrVAT.add(DBase.getDouble(set, 5));
			} else {
				synchronized (strLastErr) {
					strLastErr = "Empty table Config!";
				}
				publishProgress(ERR_DATA);
				return;
			}
			set.close();
			// UNION drops duplicate (rate, source) pairs; the second column tells whether a rate
			// came from Store (0) or Product (1) for the error message.
			String sqlVAT =
				"SELECT DISTINCT vatRate, 0 FROM Store"
				+" UNION SELECT DISTINCT vatRate, 1 FROM Product";
			set = DBase.db.rawQuery(sqlVAT, null);
			set.moveToFirst();
			while (!set.isAfterLast()) {
				double dHlp = DBase.getDouble(set, 0);
				// Zero is always accepted; any other rate must equal one allowed rate exactly as
				// stored doubles. Example: with allowed rates 15 and 21, a Product rate of 10
				// aborts with a message listing 0, 15 and 21, labelled Km.karty with 10.
				if (dHlp != 0) {
					boolean isValid = false;
					for (int i=0; i < arrVAT.size(); i++) {
						if (dHlp == arrVAT.get(i)) {isValid = true; break;}
					} //for i
					if (!isValid) {
						StringBuilder sb = new StringBuilder ();
						sb.append(String.format("%s 0%%", context.getString(R.string.errIncorrectVAT)));
						for (int i=0; i < arrVAT.size(); i++) {
							sb.append(String.format(", %s%%", GM.formatQty(arrVAT.get(i), 0, 2)));
						} //for i
						sb.append(String.format("!\n(%s / %s%%)"
							,(DBase.getInt(set, 1) == 0 ? "Zásoby" : "Km.karty")
							,GM.formatQty(dHlp, 0, 2)));
						synchronized (strLastErr) {
							strLastErr = sb.toString();
						}
						publishProgress(ERR_DATA);
						return;
					}
				}
				set.moveToNext();
			} //while not set.afterLast

			//zrušení příznaku isNew u rozpisu tras
			DBase.db.execSQL("UPDATE RoutePlan SET isNew = 0");

			// Reached only after every table has loaded and every check has passed; the RoutePlan
			// isNew flags above are cleared in the same transaction.
			DBase.db.setTransactionSuccessful();
			resultOK = true;

		} //try

		finally {
			if (set != null) {try {set.close();} catch (Exception ex) {}}
			// Errors from close or endTransaction are swallowed so they cannot replace the
			// exception or return that led here.
			try {DBase.db.endTransaction();} catch (Exception ex) {}
		}
	}


	//------------------------------------------------------
	//upload operations


	void addElement (XmlSerializer xml, String tagName, String tagValue)
	throws IllegalArgumentException, IllegalStateException, IOException {
		// Writes one leaf element in the empty namespace; XmlSerializer escapes markup characters
		// in the text.
		xml.startTag("", tagName);
		xml.text(tagValue);
		xml.endTag("", tagName);
	}


	/**
	 * Writes the VAT breakdown of a document header: the first two rates only when their povaha
	 * flag is set, then a SouhrnDPH block with the zero-rate base always present, the bases and
	 * taxes of rates 1 and 2 under fixed tag names whatever those rates are, an optional nested
	 * block for rate 3, and finally the total.
	 */
	void addRozpisDPH (XmlSerializer xml, TrnDocHdr trnHdr)
	throws IllegalArgumentException, IllegalStateException, IOException {

		if (trnHdr.povahaVat1 != 0) addElement (xml, "SazbaDPH1", GM.formatQty(trnHdr.vatRate1, 1));
		if (trnHdr.povahaVat2 != 0) addElement (xml, "SazbaDPH2", GM.formatQty(trnHdr.vatRate2, 1));

		xml.startTag("", "SouhrnDPH");
		addElement (xml, "Zaklad0", GM.formatQty(trnHdr.net0, 4));
		if (trnHdr.povahaVat1 != 0) {
			addElement (xml, "Zaklad5", GM.formatQty(trnHdr.net1, 4));
			addElement (xml, "DPH5", GM.formatQty(trnHdr.vat1, 4));
		}
		if (trnHdr.povahaVat2 != 0) {
			addElement (xml, "Zaklad22", GM.formatQty(trnHdr.net2, 4));
			addElement (xml, "DPH22", GM.formatQty(trnHdr.vat2, 4));
		}
		if (trnHdr.povahaVat3 != 0) {
			xml.startTag("", "SeznamDalsiSazby");
			xml.startTag("", "DalsiSazba");

			addElement (xml, "Sazba", GM.formatQty(trnHdr.vatRate3, 1));
			addElement (xml, "Zaklad", GM.formatQty(trnHdr.net3, 4));
			addElement (xml, "DPH", GM.formatQty(trnHdr.vat3, 4));

			// Two closes end DalsiSazba and then SeznamDalsiSazby; endTag with getNamespace() and
			// getName() closes the innermost open element, a pattern used throughout this class.
			xml.endTag(xml.getNamespace(), xml.getName());
			xml.endTag(xml.getNamespace(), xml.getName());
		}
		// Closes SouhrnDPH whichever branches ran above, before the total is written outside it.
		xml.endTag(xml.getNamespace(), xml.getName());

		addElement (xml, "Celkem", GM.formatQty(trnHdr.totPrice, 4));
	}


	/**
	* vygeneruje XML dokumenty a odešle je na server.
	* Vrátí true, pokud lze pokračovat dalším procesem (download).
	* Odeslané záznamy v DB označí jako uploaded.
	*/
	boolean doUpload () throws Exception {

		// Cursors live in method-level variables so the finally can close whichever one an
		// exception left open.
		Cursor set = null, setLn = null;
		byte[] dataServer = null, dataMoney = null;
		ByteArrayOutputStream stream = null;
		OutputStreamWriter writer = null;
		// Resource id of the section being exported, appended to an export error so the user sees
		// where it stopped; it is 0 before the first section, which suppresses the suffix.
		int curExp = 0; //právě exportovaná část pro chybové hlášení

		// Numbers written to the XML must use a dot; the previous separator is restored in the
		// finally on every exit.
		char prevDecimalSep = GM.getDecimalSeparator();
		GM.setDecimalSeparator('.'); //desetinná tečka pro XML

		try {
		// One byte stream and one serializer carry both documents in turn: the server document is
		// copied out and the stream reset before the second document starts.
		stream = new ByteArrayOutputStream();
		writer = new OutputStreamWriter(stream, Charset.forName("CP1250"));

		// The declared encoding windows-1250 matches the writer's CP1250 charset, so the bytes
		// agree with the XML declaration.
		XmlSerializer xml = Xml.newSerializer();
		xml.setOutput (writer);
		xml.startDocument ("windows-1250", null);
		xml.startTag ("", "ServerData");

		//číselné řady
		curExp = R.string.msgExpDocNo;
		synchronized(strLastErr) {strLastErr = context.getString(curExp);}
		publishProgress(FILEEXP);
		// Every DocNumber row goes out as a Rada with its type, prefix and last number, so the
		// server receives the device's current number series.
		xml.startTag("", "DocNo");
		set = DBase.db.rawQuery ("SELECT * FROM DocNumber", null);
		set.moveToFirst();
		while (!set.isAfterLast()) {
			xml.startTag("", "Rada");
			addElement (xml, "Typ", String.format("%d", DBase.getInt(set, "type")));
			addElement (xml, "Prefix", DBase.getString(set, "prefix"));
			addElement (xml, "Cislo", String.format("%d", DBase.getInt(set, "lastNo")));
			xml.endTag(xml.getNamespace(), xml.getName());
			set.moveToNext();
		} //while !set.afterLast
		set.close();
		xml.endTag(xml.getNamespace(), xml.getName());

		//rozpis tras
		curExp = R.string.msgExpRouteplan;
		synchronized(strLastErr) {strLastErr = context.getString(curExp);}
		publishProgress(FILEEXP);
		xml.startTag("", "RoutePlan");
		set = DBase.db.rawQuery ("SELECT * FROM RoutePlan", null);
		set.moveToFirst();
		while (!set.isAfterLast()) {
			xml.startTag("", "Customer");
			addElement (xml, "GUID", DBase.getString(set, "custGUID"));
			addElement (xml, "SeqNo", String.format("%d", DBase.getInt(set, "seqNo")));
			xml.endTag(xml.getNamespace(), xml.getName());
			set.moveToNext();
		} //while !set.afterLast()
		set.close();
		xml.endTag(xml.getNamespace(), xml.getName());
		xml.endTag(xml.getNamespace(), xml.getName());
		xml.endDocument();
		// flush pushes text held in the serializer and the OutputStreamWriter into the byte
		// stream; without it toByteArray could miss the end of the document.
		xml.flush();

		//data pro server
		dataServer = stream.toByteArray();
		// Reset empties the stream so the next document starts at byte 0; dataServer already holds
		// its own copy from toByteArray.
		stream.reset();

		//data pro Money - nové zásoby, firmy a doklady
		if (!CoApp.bNoMS3dataUpload) {

		// This block runs only when CoApp.bNoMS3dataUpload is false; otherwise dataMoney stays
		// null and only the server document is sent. trnHdr and trnLn are single objects reloaded
		// for every header and line.
		ArrayList<String> arrSerials = new ArrayList<String> ();
		TrnDocHdr trnHdr = new TrnDocHdr();
		TrnDocLine trnLn = new TrnDocLine();

		xml.startDocument ("windows-1250", null);
		xml.startTag ("", "MoneyData");

		String strHlp;

		curExp = R.string.msgExpNewStore;
		synchronized(strLastErr) {strLastErr = context.getString(curExp);}
		publishProgress(FILEEXP);
		xml.startTag("", "SeznamZasoba");
		// New stock items are store rows flagged IsNew joined to their product and stock; a
		// flagged row whose product or stock row is missing is left out by the inner joins.
		strHlp = "SELECT Product.GUID, Stock.Name, Stock.Short, Store.PriceSell, Store.WithVat, Store.VatRate, Product.Code"
			+" FROM Store"
			+" INNER JOIN Product ON (Store.IsNew = 1 AND Store.ProdID = Product._id)"
			+" INNER JOIN Stock ON (Store.StockID = Stock._id)";
		set = DBase.db.rawQuery (strHlp, null);
		set.moveToFirst();
		while (!set.isAfterLast()) {
			xml.startTag("", "Zasoba");
			xml.startTag("", "konfigurace");
			addElement (xml, "Druh_zas", "Z");
			// The same VAT rate is written as both the purchase and the sales rate.
			addElement (xml, "SDPH_Nakup", GM.formatQty(DBase.getDouble(set, 5), 0));
			addElement (xml, "SDPH_Prod", GM.formatQty(DBase.getDouble(set, 5), 0));
			xml.endTag(xml.getNamespace(), xml.getName());
			xml.startTag("", "KmKarta");
			addElement (xml, "GUID", DBase.getString(set, 0));
			addElement (xml, "UzivCode", DBase.getString(set, 6));
			xml.endTag(xml.getNamespace(), xml.getName());
			xml.startTag("", "Sklad");
			addElement (xml, "Nazev", DBase.getString(set, 1));
			addElement (xml, "KodSkladu", DBase.getString(set, 2));
			xml.endTag(xml.getNamespace(), xml.getName());
			xml.startTag("", "PC");
			addElement (xml, "SDPH", DBase.getBool(set, 4) ? "1" : "0");
			xml.startTag("", "Cena1");
			addElement (xml, "Cena", GM.formatQty(DBase.getDouble(set, 3), 4));
			xml.endTag(xml.getNamespace(), xml.getName());
			xml.endTag(xml.getNamespace(), xml.getName());
			xml.endTag(xml.getNamespace(), xml.getName());
			set.moveToNext();
		} //while(!set.isAfterLast())
		set.close();
		xml.endTag(xml.getNamespace(), xml.getName());

		//nové firmy
		curExp = R.string.msgExpNewCust;
		synchronized(strLastErr) {strLastErr = context.getString(curExp);}
		publishProgress(FILEEXP);
		xml.startTag("", "SeznamFirem");
		// Customers created on the device (IsNew = 1) are exported in full.
		set = DBase.db.rawQuery ("SELECT * FROM Customer WHERE (IsNew = 1)", null);
		set.moveToFirst();
		while (!set.isAfterLast()) {
			xml.startTag("", "Firma");
			addElement (xml, "GUID", DBase.getString(set, "guid"));
			addElement (xml, "Nazev", DBase.getString(set, "name"));
			// A bank value "account/code" is split at the first slash: "12345/678" gives Ucet
			// 12345 and KodBanky 678; with no slash, or a slash at the very start or end, the
			// whole text goes to Ucet.
			strHlp = DBase.getString(set, "bank").trim();
			if (!TextUtils.isEmpty(strHlp)) {
				int nHlp = strHlp.indexOf('/');
				if (nHlp > 0 && nHlp < strHlp.length() - 1) {
					addElement (xml, "Ucet", strHlp.substring(0, nHlp));
					addElement (xml, "KodBanky", strHlp.substring(nHlp+1));
				} else {
					addElement (xml, "Ucet", strHlp);
				}
			}
			xml.startTag("", "Adresa");
			addElement (xml, "Ulice", DBase.getString(set, "street"));
			addElement (xml, "Misto", DBase.getString(set, "city"));
			addElement (xml, "PSC", DBase.getString(set, "zip"));
			addElement (xml, "KodStatu", DBase.getString(set, "state"));
			xml.endTag(xml.getNamespace(), xml.getName());
			addElement (xml, "ObchNazev", DBase.getString(set, "name2"));
			// Both the trade and the invoicing name and address come from the secondary name2,
			// street2, city2, zip2 and state2 columns.
			xml.startTag("", "ObchAdresa");
			addElement (xml, "Ulice", DBase.getString(set, "street2"));
			addElement (xml, "Misto", DBase.getString(set, "city2"));
			addElement (xml, "PSC", DBase.getString(set, "zip2"));
			addElement (xml, "KodStatu", DBase.getString(set, "state2"));
			xml.endTag(xml.getNamespace(), xml.getName());
			addElement (xml, "FaktNazev", DBase.getString(set, "name2"));
			xml.startTag("", "FaktAdresa");
			addElement (xml, "Ulice", DBase.getString(set, "street2"));
			addElement (xml, "Misto", DBase.getString(set, "city2"));
			addElement (xml, "PSC", DBase.getString(set, "zip2"));
			addElement (xml, "KodStatu", DBase.getString(set, "state2"));
			xml.endTag(xml.getNamespace(), xml.getName());
			addElement (xml, "ICO", DBase.getString(set, "ICO"));
			addElement (xml, "DIC", DBase.getString(set, "DIC"));
			xml.startTag("", "Tel");
			addElement (xml, "Cislo", DBase.getString(set, "phone"));
			xml.endTag(xml.getNamespace(), xml.getName());
			xml.startTag("", "Fax");
			addElement (xml, "Cislo", DBase.getString(set, "fax"));
			xml.endTag(xml.getNamespace(), xml.getName());
			xml.endTag(xml.getNamespace(), xml.getName());
			set.moveToNext();
		} //while(!set.isAfterLast())
		set.close();
		xml.endTag(xml.getNamespace(), xml.getName());

		//Dodací listy příjem
		curExp = R.string.msgExpDelivIn;
		synchronized(strLastErr) {strLastErr = context.getString(curExp);}
		publishProgress(FILEEXP);
		// The sections from here on export headers not yet uploaded, one document type per
		// section, in _id order; the joined contract short name, employee name and customer
		// activity fill Zakazka, Vystavil/Popis and Cinnost.
		xml.startTag("", "SeznamDLPrij");
		strHlp = String.format("SELECT Invoice.*, Contract.short as zakazka, Employee.name as emplName, Customer.activity as custCinn FROM Invoice"
			+" LEFT OUTER JOIN Contract ON Invoice.contractID = Contract._id"
			+" LEFT OUTER JOIN Employee ON Invoice.emplID = Employee._id"
			+" LEFT OUTER JOIN Customer ON Invoice.custGUID = Customer.GUID"
			+" WHERE (uploaded = 0) AND (Invoice.type = %d) ORDER BY Invoice._id"
			,DocType.DelivIn);
		set = DBase.db.rawQuery (strHlp, null);
		set.moveToFirst();
		while(!set.isAfterLast()) {
			trnHdr.load(set);
			xml.startTag("", "DLPrij");
			addElement (xml, "CisloDokla", trnHdr.docNo);
			addElement (xml, "PopisX", trnHdr.note);
			addElement (xml, "Datum", GM.formatDateForXML(trnHdr.dtCreate));
			addElement (xml, "DatSkPoh", GM.formatDateForXML(trnHdr.dtCreate));
			addElement (xml, "Zakazka", DBase.getString(set, "zakazka"));
			addElement (xml, "Vystavil", DBase.getString(set, "emplName"));
			addElement (xml, "Popis", DBase.getString(set, "emplName"));
			addElement (xml, "SlevaPol", GM.formatQty(trnHdr.discRate, 0));
			addElement (xml, "Cinnost", DBase.getString(set, "custCinn"));
			addRozpisDPH(xml, trnHdr);
			if (trnHdr.customer.isValid()) {
				xml.startTag("", "DodOdb");
				addElement (xml, "GUID", trnHdr.customer.guid);
				xml.endTag(xml.getNamespace(), xml.getName());
				xml.startTag("", "KonecPrij");
				addElement (xml, "GUID", trnHdr.customer.guid);
				xml.endTag(xml.getNamespace(), xml.getName());
			}
			// Lines of the current header, with product and stock joined by inner joins, so a line
			// with no matching product or stock row is not exported.
			strHlp = String.format("SELECT InvLine.*, Product.GUID as prodGUID, Product.code as prodCode, Product.name as prodName"
					+", Stock.short as stockCode, Stock.name as stockName"
					+" FROM InvLine"
					+" INNER JOIN Product ON InvLine.ProdID = Product._id"
					+" INNER JOIN Stock ON InvLine.StockID = Stock._id"
					+" WHERE InvLine.invID=%d ORDER BY InvLine.poradi, Product.catalog, Product.name"
				,trnHdr.id);
			setLn = DBase.db.rawQuery (strHlp, null);
			setLn.moveToFirst();
			// Poradi is renumbered from 1 in query order for each document, independent of the
			// stored poradi values.
			int poradi = 0;
			while(!setLn.isAfterLast()) {
				poradi++;
				trnLn.load(setLn, trnHdr);

				xml.startTag("", "Polozka");
				addElement (xml, "Poradi", String.format("%d", poradi));
				addElement (xml, "Nazev", DBase.getString(setLn, "prodName"));
				addElement (xml, "PocetMJ", CoApp.formatDocQty(trnLn.qty));
				addElement (xml, "DPH", GM.formatQty(trnLn.vatRate, 0));
				addElement (xml, "Cena", GM.formatQty(trnLn.discUnitPrice, 4));
				addElement (xml, "CenaTyp", trnLn.plData.bWithVAT ? "1" : "0");
				addElement (xml, "Sleva", GM.formatQty(trnLn.discRate));
				if (!TextUtils.isEmpty(trnLn.plData.strShort)) {
					addElement (xml, "CenovaHlad", trnLn.plData.strShort);
				}
				xml.startTag("", "Sklad");
				addElement (xml, "KodSkladu", DBase.getString(setLn, "stockCode"));
				addElement (xml, "Nazev", DBase.getString(setLn, "stockName"));
				xml.endTag(xml.getNamespace(), xml.getName());
				xml.startTag("", "KmKarta");
				addElement (xml, "GUID", DBase.getString(setLn, "prodGUID"));
				addElement (xml, "UzivCode", DBase.getString(setLn, "prodCode"));
				xml.endTag(xml.getNamespace(), xml.getName());

				// The list is cleared for each line before the serial numbers are split on
				// DBase.SEPARATOR_PDA; SeznamVC appears only when at least one serial results.
				arrSerials.clear();
				GM.splitToList(DBase.SEPARATOR_PDA, trnLn.serials, arrSerials);
				if (arrSerials.size() > 0) {
					xml.startTag("", "SeznamVC");
					for (int i=0; i < arrSerials.size(); i++) {
						xml.startTag("", "VyrobniCislo");
						addElement (xml, "VyrobniCis", arrSerials.get(i));
						xml.endTag(xml.getNamespace(), xml.getName());
					}
					xml.endTag(xml.getNamespace(), xml.getName());
				}

				xml.endTag(xml.getNamespace(), xml.getName());
				setLn.moveToNext();
			} //while(!setLn.isAfterLast())
			setLn.close();

			// Closes DLPrij; each line's Polozka was already closed inside the inner loop.
			xml.endTag(xml.getNamespace(), xml.getName());
			set.moveToNext();
		} //while(!set.isAfterLast())
		set.close();
		xml.endTag(xml.getNamespace(), xml.getName());

		//Příjemky
		curExp = R.string.msgExpStockIn;
		synchronized(strLastErr) {strLastErr = context.getString(curExp);}
		publishProgress(FILEEXP);
		xml.startTag("", "SeznamPrijemka");
		strHlp = String.format("SELECT Invoice.*, Contract.short as zakazka, Employee.name as emplName, Customer.activity as custCinn FROM Invoice"
			+" LEFT OUTER JOIN Contract ON Invoice.ContractID = Contract._id"
			+" LEFT OUTER JOIN Employee ON Invoice.EmplID = Employee._id"
			+" LEFT OUTER JOIN Customer ON Invoice.CustGUID = Customer.GUID"
			+" WHERE (Uploaded = 0) AND (Invoice.Type = %d) ORDER BY Invoice._id"
			,DocType.StockIn);
		set = DBase.db.rawQuery (strHlp, null);
		set.moveToFirst();
		while(!set.isAfterLast()) {
			trnHdr.load(set);
			xml.startTag("", "Prijemka");
			addElement (xml, "CisloDokla", trnHdr.docNo);
			addElement (xml, "PopisX", trnHdr.note);
			addElement (xml, "Datum", GM.formatDateForXML(trnHdr.dtCreate));
			addElement (xml, "DatSkPoh", GM.formatDateForXML(trnHdr.dtCreate));
			addElement (xml, "Zakazka", DBase.getString(set, "zakazka"));
			addElement (xml, "Vystavil", DBase.getString(set, "emplName"));
			addElement (xml, "Popis", DBase.getString(set, "emplName"));
			addElement (xml, "SlevaPol", GM.formatQty(trnHdr.discRate, 0));
			addElement (xml, "Cinnost", DBase.getString(set, "custCinn"));
			addRozpisDPH(xml, trnHdr);
			if (trnHdr.customer.isValid()) {
				xml.startTag("", "DodOdb");
				addElement (xml, "GUID", trnHdr.customer.guid);
				xml.endTag(xml.getNamespace(), xml.getName());
				xml.startTag("", "KonecPrij");
				addElement (xml, "GUID", trnHdr.customer.guid);
				xml.endTag(xml.getNamespace(), xml.getName());
			}
			strHlp = String.format("SELECT InvLine.*, Product.GUID as prodGUID, Product.code as prodCode, Product.name as prodName"
					+", Stock.short as stockCode, Stock.name as stockName"
					+" FROM InvLine"
					+" INNER JOIN Product ON InvLine.ProdID = Product._id"
					+" INNER JOIN Stock ON InvLine.StockID = Stock._id"
					+" WHERE InvLine.invID=%d ORDER BY InvLine.poradi, Product.catalog, Product.name"
				,trnHdr.id);
			setLn = DBase.db.rawQuery (strHlp, null);
			setLn.moveToFirst();
			int poradi = 0;
			while(!setLn.isAfterLast()) {
				poradi++;
				trnLn.load(setLn, trnHdr);

				xml.startTag("", "Polozka");
				addElement (xml, "Poradi", String.format("%d", poradi));
				addElement (xml, "Popis", DBase.getString(setLn, "prodName"));
				addElement (xml, "PocetMJ", CoApp.formatDocQty(trnLn.qty));
				addElement (xml, "DPH", GM.formatQty(trnLn.vatRate, 0));
				addElement (xml, "Cena", GM.formatQty(trnLn.discUnitPrice, 4));
				addElement (xml, "CenaTyp", trnLn.plData.bWithVAT ? "1" : "0");
				addElement (xml, "Sleva", GM.formatQty(trnLn.discRate));
				addElement (xml, "SlevaZakl", GM.formatQty(trnLn.plData.unitPrice, 4));
				if (!TextUtils.isEmpty(trnLn.plData.strShort)) {
					addElement (xml, "CenovaHlad", trnLn.plData.strShort);
				}
				xml.startTag("", "Sklad");
				addElement (xml, "KodSkladu", DBase.getString(setLn, "stockCode"));
				addElement (xml, "Nazev", DBase.getString(setLn, "stockName"));
				xml.endTag(xml.getNamespace(), xml.getName());
				xml.startTag("", "KmKarta");
				addElement (xml, "GUID", DBase.getString(setLn, "prodGUID"));
				addElement (xml, "UzivCode", DBase.getString(setLn, "prodCode"));
				xml.endTag(xml.getNamespace(), xml.getName());

				arrSerials.clear();
				GM.splitToList(DBase.SEPARATOR_PDA, trnLn.serials, arrSerials);
				if (arrSerials.size() > 0) {
					xml.startTag("", "SeznamVC");
					for (int i=0; i < arrSerials.size(); i++) {
						xml.startTag("", "VyrobniCislo");
						addElement (xml, "VyrobniCis", arrSerials.get(i));
						xml.endTag(xml.getNamespace(), xml.getName());
					}
					xml.endTag(xml.getNamespace(), xml.getName());
				}

				xml.endTag(xml.getNamespace(), xml.getName());
				setLn.moveToNext();
			} //while(!setLn.isAfterLast())
			setLn.close();

			xml.endTag(xml.getNamespace(), xml.getName());
			set.moveToNext();
		} //while(!set.isAfterLast())
		set.close();
		xml.endTag(xml.getNamespace(), xml.getName());

		curExp = R.string.msgExpStockMove;
		synchronized(strLastErr) {strLastErr = context.getString(curExp);}
		publishProgress(FILEEXP);
		// Stock transfers come from StockMove and StockMoveLine: the header's target stock becomes
		// SkladProPr and each line carries its own stock, product card and quantity, with no
		// prices.
		StockDocHdr stockHdr = new StockDocHdr();
		xml.startTag("", "SeznamPrevodka");
		strHlp = "SELECT StockMove.*, Employee.name as emplName, Stock.short as stockCode, Stock.name as stockName FROM StockMove"
			+" INNER JOIN Stock ON StockMove.TargetStockID = Stock._id"
			+" LEFT OUTER JOIN Employee ON StockMove.EmplID = Employee._id"
			+" WHERE (Uploaded = 0) ORDER BY StockMove._id";
		set = DBase.db.rawQuery (strHlp, null);
		set.moveToFirst();
		while(!set.isAfterLast()) {
			stockHdr.load(set);

			xml.startTag("", "Prevodka");
			addElement (xml, "CisloDokla", stockHdr.docNo);
			addElement (xml, "Datum", GM.formatDateForXML(stockHdr.dtCreate));
			addElement (xml, "DatSkPoh", GM.formatDateForXML(stockHdr.dtCreate));
			addElement (xml, "Vystavil", DBase.getString(set, "emplName"));
			addElement (xml, "Popis", DBase.getString(set, "emplName"));

			xml.startTag("", "SkladProPr");
			addElement (xml, "KodSkladu", DBase.getString(set, "stockCode"));
			addElement (xml, "Nazev", DBase.getString(set, "stockName"));
			xml.endTag(xml.getNamespace(), xml.getName());

			strHlp = String.format("SELECT StockMoveLine.*, Product.GUID as prodGUID, Product.Name as prodName, Product.Code as prodCode,"
					+" Stock.Short as stockCode, Stock.Name as stockName FROM StockMoveLine"
					+" INNER JOIN Product ON StockMoveLine.ProdID = Product._id"
					+" INNER JOIN Stock ON StockMoveLine.StockID = Stock._id"
					+" WHERE StockMoveLine.MoveID = %d"
					+" ORDER BY StockMoveLine.poradi, Product.catalog, Product.name"
				,stockHdr.id);
			setLn = DBase.db.rawQuery (strHlp, null);
			setLn.moveToFirst();
			int poradi = 0;
			while(!setLn.isAfterLast()) {
				poradi++;

				xml.startTag("", "Polozka");
				addElement (xml, "Poradi", String.format("%d", poradi));
				addElement (xml, "Nazev", DBase.getString(setLn, "prodName"));
				addElement (xml, "PocetMJ", CoApp.formatDocQty(DBase.getDouble(setLn, "qty")));

				xml.startTag("", "Sklad");
				addElement (xml, "KodSkladu", DBase.getString(setLn, "stockCode"));
				addElement (xml, "Nazev", DBase.getString(setLn, "stockName"));
				xml.endTag(xml.getNamespace(), xml.getName());
				xml.startTag("", "KmKarta");
				addElement (xml, "GUID", DBase.getString(setLn, "prodGUID"));
				addElement (xml, "UzivCode", DBase.getString(setLn, "prodCode"));
				xml.endTag(xml.getNamespace(), xml.getName());

				arrSerials.clear();
				GM.splitToList(DBase.SEPARATOR_PDA, DBase.getString(setLn, "serials"), arrSerials);
				if (arrSerials.size() > 0) {
					xml.startTag("", "SeznamVC");
					for (int i=0; i < arrSerials.size(); i++) {
						xml.startTag("", "VyrobniCislo");
						addElement (xml, "VyrobniCis", arrSerials.get(i));
						xml.endTag(xml.getNamespace(), xml.getName());
					}
					xml.endTag(xml.getNamespace(), xml.getName());
				}

				xml.endTag(xml.getNamespace(), xml.getName());
				setLn.moveToNext();
			} //while(!setLn.isAfterLast())
			setLn.close();

			xml.endTag(xml.getNamespace(), xml.getName());
			set.moveToNext();
		} //while(!set.isAfterLast())
		set.close();

		xml.endTag(xml.getNamespace(), xml.getName());

		//Faktury vydané
		curExp = R.string.msgExpInvoice;
		synchronized(strLastErr) {strLastErr = context.getString(curExp);}
		publishProgress(FILEEXP);
		xml.startTag("", "SeznamFaktVyd");
		// strWhere is empty here, so the %s after FROM Invoice inserts nothing; invoices and
		// credit notes share one section, told apart by the Dobropis flag.
		String strWhere = "";
		strHlp = String.format("SELECT Invoice.*, Contract.short as zakazka, Employee.name as emplName, Customer.activity as custCinn"
				+" FROM Invoice %s"
				+" LEFT OUTER JOIN Contract ON Invoice.ContractID = Contract._id"
				+" LEFT OUTER JOIN Employee ON Invoice.EmplID = Employee._id"
				+" LEFT OUTER JOIN Customer ON Invoice.CustGUID = Customer.GUID"
				+" WHERE (uploaded = 0) AND (Invoice.type = %d OR Invoice.type = %d) ORDER BY Invoice._id"
			,strWhere, DocType.Invoice, DocType.CreditNote);
		set = DBase.db.rawQuery (strHlp, null);
		set.moveToFirst();
		while(!set.isAfterLast()) {
			trnHdr.load(set);
			xml.startTag("", "FaktVyd");
			addElement (xml, "Popis", trnHdr.note);
			addElement (xml, "Doklad", trnHdr.docNo);
			addElement (xml, "VarSymbol", trnHdr.docNo);
			addElement (xml, "CObjednavk", trnHdr.srcDocNo);
			// A linked source document adds a marker: a completed order adds OrderCompleted, and
			// any delivery note adds Deliv2Inv.
			if (trnHdr.srcDocId != DBase.INVALID_ID) switch (trnHdr.srcType) {
				case DocType.Order: if (trnHdr.srcCompleted) addElement (xml, "OrderCompleted", "1"); break;
				case DocType.Delivery: addElement (xml, "Deliv2Inv", "1"); break;
			}
			//EET údaje dokladu
			if (GM.isGuidValid(trnHdr.EETUctenkaID)) {
				// EET receipt data is embedded when the header has a valid receipt id; invoices
				// pass true here, while cash sales and cash documents pass false.
				new EETUctenka(trnHdr.EETUctenkaID).saveToXML(xml, true);
			}
			addElement (xml, "Vystaveno", GM.formatDateForXML(trnHdr.dtCreate));
			addElement (xml, "DatUcPr", GM.formatDateForXML(trnHdr.dtAccnt));
			addElement (xml, "PlnenoDPH", GM.formatDateForXML(trnHdr.dtAccnt));
			addElement (xml, "Splatno", GM.formatDateForXML(trnHdr.dtDueDeliv));
			addElement (xml, "Zakazka", DBase.getString(set, "zakazka"));
			addElement (xml, "Vystavil", DBase.getString(set, "emplName"));
			addElement (xml, "ZpDopravy", DBase.getString(set, "emplName"));
			addElement (xml, "Dobropis", trnHdr.type == DocType.CreditNote ? "1" : "0");
			addElement (xml, "SlevaPol", GM.formatQty(trnHdr.discRate, 0));
			addElement (xml, "Uhrada", trnHdr.paymName);
			addElement (xml, "Cinnost", TextUtils.isEmpty(trnHdr.strCinn) ? DBase.getString(set, "custCinn") : trnHdr.strCinn);
			addElement (xml, "Stredisko", trnHdr.strStred);
			addRozpisDPH(xml, trnHdr);
			if (trnHdr.customer.isValid()) {
				xml.startTag("", "DodOdb");
				addElement (xml, "GUID", trnHdr.customer.guid);
				xml.endTag(xml.getNamespace(), xml.getName());
				xml.startTag("", "KonecPrij");
				addElement (xml, "GUID", trnHdr.customer.guid);
				xml.endTag(xml.getNamespace(), xml.getName());
			}
			xml.startTag("", "SeznamPolozek");
			// Stock and Store are outer joins here, so invoice lines without a stock still appear;
			// buyPrice comes from the store row of the same product and stock.
			strHlp = String.format("SELECT InvLine.*, Product.GUID as prodGUID, Product.code as prodCode, Product.name as prodName"
					+", Stock.short as stockCode, Stock.name as stockName, Store.PriceBuy as buyPrice"
					+" FROM InvLine"
					+" INNER JOIN Product ON InvLine.ProdID = Product._id"
					+" LEFT OUTER JOIN Stock ON InvLine.StockID = Stock._id"
					+" LEFT OUTER JOIN Store ON (InvLine.ProdID=Store.ProdID AND InvLine.StockID=Store.StockID)"
					+" WHERE InvLine.InvID = %d"
					+" ORDER BY InvLine.poradi, Product.catalog, Product.name"
				,trnHdr.id);
			setLn = DBase.db.rawQuery (strHlp, null);
			setLn.moveToFirst();
			int poradi = 0;
			while(!setLn.isAfterLast()) {
				poradi++;
				trnLn.load(setLn, trnHdr);

				double dHlp;
				xml.startTag("", "Polozka");
				addElement (xml, "Poradi", String.format("%d", poradi));
				addElement (xml, "Popis", DBase.getString(setLn, "prodName"));
				addElement (xml, "PocetMJ", CoApp.formatDocQty(trnLn.qty));
				addElement (xml, "SazbaDPH", GM.formatQty(trnLn.vatRate, 0));
				addElement (xml, "Cena", GM.formatQty(trnLn.discUnitPrice, 4));
				addElement (xml, "CenaTyp", trnLn.plData.bWithVAT ? "1" : "0");
				addElement (xml, "Sleva", GM.formatQty(trnLn.discRate));
				addElement (xml, "SlevaZakl", GM.formatQty(trnLn.plData.unitPrice, 4));
				// Lines of an invoice made from a delivery note carry only the delivery's stock
				// and product ids; all other lines get a full SklPolozka with stock, product card
				// and serials.
				if (trnHdr.srcDocId != DBase.INVALID_ID && trnHdr.srcType == DocType.Delivery) {
					addElement (xml, "DelivStockID", String.format("%d", DBase.getInt(setLn, "stockID")));
					addElement (xml, "DelivProdID", String.format("%d", DBase.getInt(setLn, "prodID")));
				} else {
					xml.startTag("", "SklPolozka");
					if (!TextUtils.isEmpty(trnLn.plData.strShort)) { //cenová hladina
						addElement (xml, "CenovaHlad", trnLn.plData.strShort);
					}
					if (CoApp.bEnableReturn) {
						addElement (xml, "Vratka", trnLn.bReturn ? "1" : "0");
					}
					// Credit note lines add the store buying price as PorizCena, which is skipped
					// when it reads as 0.
					if (trnHdr.type == DocType.CreditNote) { //u dobropisů i nákupní cena
						dHlp = DBase.getDouble(setLn, "buyPrice");
						if (dHlp != 0) addElement (xml, "PorizCena", GM.formatQty(dHlp, 4));
					}
					xml.startTag("", "Sklad");
					addElement (xml, "KodSkladu", DBase.getString(setLn, "stockCode"));
					addElement (xml, "Nazev", DBase.getString(setLn, "stockName"));
					xml.endTag(xml.getNamespace(), xml.getName());
					xml.startTag("", "KmKarta");
					addElement (xml, "GUID", DBase.getString(setLn, "prodGUID"));
					addElement (xml, "UzivCode", DBase.getString(setLn, "prodCode"));
					xml.endTag(xml.getNamespace(), xml.getName());
					arrSerials.clear();
					GM.splitToList(DBase.SEPARATOR_PDA, trnLn.serials, arrSerials);
					if (arrSerials.size() > 0) {
						xml.startTag("", "SeznamVC");
						for (int i=0; i < arrSerials.size(); i++) {
							xml.startTag("", "VyrobniCislo");
							addElement (xml, "VyrobniCis", arrSerials.get(i));
							xml.endTag(xml.getNamespace(), xml.getName());
						}
						xml.endTag(xml.getNamespace(), xml.getName());
					}

					xml.endTag(xml.getNamespace(), xml.getName());
				}
				xml.endTag(xml.getNamespace(), xml.getName());
				setLn.moveToNext();
			} //while(!setLn.isAfterLast())
			setLn.close();

			// The first close ends SeznamPolozek, the second ends FaktVyd.
			xml.endTag(xml.getNamespace(), xml.getName());
			xml.endTag(xml.getNamespace(), xml.getName());
			set.moveToNext();
		} //while(!set.isAfterLast())
		set.close();
		xml.endTag(xml.getNamespace(), xml.getName());

		//Prodejky
		curExp = R.string.msgExpCashSale;
		synchronized(strLastErr) {strLastErr = context.getString(curExp);}
		publishProgress(FILEEXP);
		xml.startTag("", "SeznamProdejka");
		strWhere = "";
		strHlp = String.format("SELECT Invoice.*, Contract.short as zakazka, Employee.name as emplName, Customer.activity as custCinn FROM Invoice %s"
				+" LEFT OUTER JOIN Contract ON Invoice.ContractID = Contract._id"
				+" LEFT OUTER JOIN Employee ON Invoice.EmplID = Employee._id"
				+" LEFT OUTER JOIN Customer ON Invoice.CustGUID = Customer.GUID"
				+" WHERE (uploaded = 0) AND (Invoice.type = %d) ORDER BY Invoice._id"
			,strWhere, DocType.CashSale);
		set = DBase.db.rawQuery (strHlp, null);
		set.moveToFirst();
		while(!set.isAfterLast()) {
			trnHdr.load(set);
			xml.startTag("", "Prodejka");
			addElement (xml, "CisloDokla", trnHdr.docNo);
			addElement (xml, "CObjednavk", trnHdr.srcDocNo);
			// Cash sales add OrderCompleted only for a completed source order; a delivery source
			// adds nothing here.
			if (trnHdr.srcDocId != DBase.INVALID_ID && trnHdr.srcType == DocType.Order && trnHdr.srcCompleted) {
				addElement (xml, "OrderCompleted", "1");
			}
			//EET údaje dokladu
			if (GM.isGuidValid(trnHdr.EETUctenkaID)) {
				new EETUctenka(trnHdr.EETUctenkaID).saveToXML(xml, false);
			}
			addElement (xml, "PopisX", trnHdr.note);
			addElement (xml, "Datum", GM.formatDateForXML(trnHdr.dtCreate));
			addElement (xml, "DatSkPoh", GM.formatDateForXML(trnHdr.dtCreate));
			addElement (xml, "Zakazka", DBase.getString(set, "zakazka"));
			addElement (xml, "Vystavil", DBase.getString(set, "emplName"));
			addElement (xml, "Popis", DBase.getString(set, "emplName"));
			addElement (xml, "SlevaPol", GM.formatQty(trnHdr.discRate, 0));
			addElement (xml, "ParSymbol", trnHdr.paymName);
			addElement (xml, "Cinnost",
				TextUtils.isEmpty(trnHdr.strCinn) ? DBase.getString(set, "custCinn") : trnHdr.strCinn);
			addElement (xml, "Stredisko", trnHdr.strStred);
			addRozpisDPH(xml, trnHdr);
			if (trnHdr.customer.isValid()) {
				xml.startTag("", "DodOdb");
				addElement (xml, "GUID", trnHdr.customer.guid);
				xml.endTag(xml.getNamespace(), xml.getName());
				xml.startTag("", "KonecPrij");
				addElement (xml, "GUID", trnHdr.customer.guid);
				xml.endTag(xml.getNamespace(), xml.getName());
			}
			strHlp = String.format("SELECT InvLine.*, Product.GUID as prodGUID, Product.code as prodCode, Product.name as prodName"
					+", Stock.short as stockCode, Stock.name as stockName"
					+" FROM InvLine"
					+" INNER JOIN Product ON InvLine.ProdID = Product._id"
					+" INNER JOIN Stock ON InvLine.StockID = Stock._id"
					+" WHERE InvLine.invID=%d ORDER BY InvLine.poradi, Product.catalog, Product.name"
				,trnHdr.id);
			setLn = DBase.db.rawQuery (strHlp, null);
			setLn.moveToFirst();
			int poradi = 0;
			while(!setLn.isAfterLast()) {
				poradi++;
				trnLn.load(setLn, trnHdr);

				xml.startTag("", "Polozka");
				addElement (xml, "Poradi", String.format("%d", poradi));
				addElement (xml, "Popis", DBase.getString(setLn, "prodName"));
				addElement (xml, "PocetMJ", CoApp.formatDocQty(trnLn.qty));
				addElement (xml, "DPH", GM.formatQty(trnLn.vatRate, 0));
				addElement (xml, "Cena", GM.formatQty(trnLn.discUnitPrice, 4));
				addElement (xml, "CenaTyp", trnLn.plData.bWithVAT ? "1" : "0");
				addElement (xml, "Sleva", GM.formatQty(trnLn.discRate));
				addElement (xml, "SlevaZakl", GM.formatQty(trnLn.plData.unitPrice, 4));
				if (!TextUtils.isEmpty(trnLn.plData.strShort)) { //cenová hladina
					addElement (xml, "CenovaHlad", trnLn.plData.strShort);
				}
				xml.startTag("", "Sklad");
				addElement (xml, "KodSkladu", DBase.getString(setLn, "stockCode"));
				addElement (xml, "Nazev", DBase.getString(setLn, "stockName"));
				xml.endTag(xml.getNamespace(), xml.getName());
				xml.startTag("", "KmKarta");
				addElement (xml, "GUID", DBase.getString(setLn, "prodGUID"));
				addElement (xml, "UzivCode", DBase.getString(setLn, "prodCode"));
				xml.endTag(xml.getNamespace(), xml.getName());
				arrSerials.clear();
				GM.splitToList(DBase.SEPARATOR_PDA, trnLn.serials, arrSerials);
				if (arrSerials.size() > 0) {
					xml.startTag("", "SeznamVC");
					for (int i=0; i < arrSerials.size(); i++) {
						xml.startTag("", "VyrobniCislo");
						addElement (xml, "VyrobniCis", arrSerials.get(i));
						xml.endTag(xml.getNamespace(), xml.getName());
					}
					xml.endTag(xml.getNamespace(), xml.getName());
				}
				xml.endTag(xml.getNamespace(), xml.getName());
				setLn.moveToNext();
			} //while(!setLn.isAfterLast())
			setLn.close();

			xml.endTag(xml.getNamespace(), xml.getName());
			set.moveToNext();
		} //while(!set.isAfterLast())
		set.close();
		xml.endTag(xml.getNamespace(), xml.getName());

		//Dodací listy vydané
		curExp = R.string.msgExpDelivery;
		synchronized(strLastErr) {strLastErr = context.getString(curExp);}
		publishProgress(FILEEXP);
		xml.startTag("", "SeznamDLVyd");
		strWhere = "";
		strHlp = String.format("SELECT Invoice.*, Contract.short as zakazka, Employee.name as emplName, Customer.activity as custCinn FROM Invoice %s"
				+" LEFT OUTER JOIN Contract ON Invoice.ContractID = Contract._id"
				+" LEFT OUTER JOIN Employee ON Invoice.EmplID = Employee._id"
				+" LEFT OUTER JOIN Customer ON Invoice.CustGUID = Customer.GUID"
				+" WHERE (uploaded = 0) AND (Invoice.type = %d) ORDER BY Invoice._id"
			,strWhere, DocType.Delivery);
		set = DBase.db.rawQuery (strHlp, null);
		set.moveToFirst();
		while(!set.isAfterLast()) {
			trnHdr.load(set);
			xml.startTag("", "DLVyd");
			addElement (xml, "CisloDokla", trnHdr.docNo);
			addElement (xml, "CObjednavk", trnHdr.srcDocNo);
			if (trnHdr.srcDocId != DBase.INVALID_ID && trnHdr.srcType == DocType.Order && trnHdr.srcCompleted) {
				addElement (xml, "OrderCompleted", "1");
			}
			addElement (xml, "PopisX", trnHdr.note);
			addElement (xml, "Datum", GM.formatDateForXML(trnHdr.dtCreate));
			addElement (xml, "DatSkPoh", GM.formatDateForXML(trnHdr.dtCreate));
			addElement (xml, "Zakazka", DBase.getString(set, "zakazka"));
			addElement (xml, "Vystavil", DBase.getString(set, "emplName"));
			addElement (xml, "Popis", DBase.getString(set, "emplName"));
			addElement (xml, "SlevaPol", GM.formatQty(trnHdr.discRate, 0));
			addElement (xml, "Cinnost",
				TextUtils.isEmpty(trnHdr.strCinn) ? DBase.getString(set, "custCinn") : trnHdr.strCinn);
			addElement (xml, "Stredisko", trnHdr.strStred);
			addRozpisDPH(xml, trnHdr);
			if (trnHdr.customer.isValid()) {
				xml.startTag("", "DodOdb");
				addElement (xml, "GUID", trnHdr.customer.guid);
				xml.endTag(xml.getNamespace(), xml.getName());
				xml.startTag("", "KonecPrij");
				addElement (xml, "GUID", trnHdr.customer.guid);
				xml.endTag(xml.getNamespace(), xml.getName());
			}
			strHlp = String.format("SELECT InvLine.*, Product.GUID as prodGUID, Product.code as prodCode, Product.name as prodName"
					+", Stock.short as stockCode, Stock.name as stockName"
					+" FROM InvLine"
					+" INNER JOIN Product ON InvLine.ProdID = Product._id"
					+" INNER JOIN Stock ON InvLine.StockID = Stock._id"
					+" WHERE InvLine.invID=%d ORDER BY InvLine.poradi, Product.catalog, Product.name"
				,trnHdr.id);
			setLn = DBase.db.rawQuery (strHlp, null);
			setLn.moveToFirst();
			int poradi = 0;
			while(!setLn.isAfterLast()) {
				poradi++;
				trnLn.load(setLn, trnHdr);

				xml.startTag("", "Polozka");
				addElement (xml, "Poradi", String.format("%d", poradi));
				addElement (xml, "Nazev", DBase.getString(setLn, "prodName"));
				addElement (xml, "PocetMJ", CoApp.formatDocQty(trnLn.qty));
				addElement (xml, "DPH", GM.formatQty(trnLn.vatRate, 0));
				addElement (xml, "Cena", GM.formatQty(trnLn.discUnitPrice, 4));
				addElement (xml, "CenaTyp", trnLn.plData.bWithVAT ? "1" : "0");
				addElement (xml, "Sleva", GM.formatQty(trnLn.discRate));
				addElement (xml, "SlevaZakl", GM.formatQty(trnLn.plData.unitPrice, 4));
				if (CoApp.bEnableReturn) {
					addElement (xml, "Vratka", trnLn.bReturn ? "1" : "0");
				}
				if (!TextUtils.isEmpty(trnLn.plData.strShort)) { //cenová hladina
					addElement (xml, "CenovaHlad", trnLn.plData.strShort);
				}
				xml.startTag("", "Sklad");
				addElement (xml, "KodSkladu", DBase.getString(setLn, "stockCode"));
				addElement (xml, "Nazev", DBase.getString(setLn, "stockName"));
				xml.endTag(xml.getNamespace(), xml.getName());
				xml.startTag("", "KmKarta");
				addElement (xml, "GUID", DBase.getString(setLn, "prodGUID"));
				addElement (xml, "UzivCode", DBase.getString(setLn, "prodCode"));
				xml.endTag(xml.getNamespace(), xml.getName());
				arrSerials.clear();
				GM.splitToList(DBase.SEPARATOR_PDA, trnLn.serials, arrSerials);
				if (arrSerials.size() > 0) {
					xml.startTag("", "SeznamVC");
					for (int i=0; i < arrSerials.size(); i++) {
						xml.startTag("", "VyrobniCislo");
						addElement (xml, "VyrobniCis", arrSerials.get(i));
						xml.endTag(xml.getNamespace(), xml.getName());
					}
					xml.endTag(xml.getNamespace(), xml.getName());
				}
				xml.endTag(xml.getNamespace(), xml.getName());
				setLn.moveToNext();
			} //while(!setLn.isAfterLast())
			setLn.close();

			xml.endTag(xml.getNamespace(), xml.getName());
			set.moveToNext();
		} //while(!set.isAfterLast())
		set.close();
		xml.endTag(xml.getNamespace(), xml.getName());

		//objednávky
		curExp = R.string.msgExpOrder;
		synchronized(strLastErr) {strLastErr = context.getString(curExp);}
		publishProgress(FILEEXP);
		xml.startTag("", "SeznamObjPrij");
		strHlp = String.format("SELECT Invoice.*, Contract.short as zakazka, Employee.name as emplName, Customer.activity as custCinn FROM Invoice"
			+" LEFT OUTER JOIN Contract ON Invoice.ContractID = Contract._id"
			+" LEFT OUTER JOIN Employee ON Invoice.EmplID = Employee._id"
			+" LEFT OUTER JOIN Customer ON Invoice.CustGUID = Customer.GUID"
			+" WHERE (uploaded = 0) AND (Invoice.Type = %d) ORDER BY Invoice._id"
			,DocType.Order);
		set = DBase.db.rawQuery (strHlp, null);
		set.moveToFirst();
		while(!set.isAfterLast()) {
			trnHdr.load(set);
			xml.startTag("", "ObjPrij");
			addElement (xml, "Doklad", trnHdr.docNo);
			addElement (xml, "PrimDoklad", trnHdr.srcDocNo);
			addElement (xml, "Popis", trnHdr.note);
			addElement (xml, "Vystaveno", GM.formatDateForXML(trnHdr.dtCreate));
			addElement (xml, "VyriditNej", GM.formatDateForXML(trnHdr.dtCreate));
			addElement (xml, "Vyridit_do", GM.formatDateForXML(trnHdr.dtDueDeliv));
			addElement (xml, "Zakazka", DBase.getString(set, "zakazka"));
			addElement (xml, "Vystavil", DBase.getString(set, "emplName"));
			addElement (xml, "Poznamka", DBase.getString(set, "emplName"));
			addElement (xml, "SlevaPol", GM.formatQty(trnHdr.discRate, 0));
			addElement (xml, "PlatPodm", trnHdr.paymName);
			addElement (xml, "Cinnost", DBase.getString(set, "custCinn"));
			addRozpisDPH(xml, trnHdr);
			if (trnHdr.customer.isValid()) {
				xml.startTag("", "DodOdb");
				addElement (xml, "GUID", trnHdr.customer.guid);
				xml.endTag(xml.getNamespace(), xml.getName());
				xml.startTag("", "KonecPrij");
				addElement (xml, "GUID", trnHdr.customer.guid);
				xml.endTag(xml.getNamespace(), xml.getName());
			}
			strHlp = String.format("SELECT InvLine.*, Product.GUID as prodGUID, Product.code as prodCode, Product.name as prodName"
					+", Stock.short as stockCode, Stock.name as stockName"
					+" FROM InvLine"
					+" INNER JOIN Product ON InvLine.ProdID = Product._id"
					+" INNER JOIN Stock ON InvLine.StockID = Stock._id"
					+" WHERE InvLine.invID=%d ORDER BY InvLine.poradi, Product.catalog, Product.name"
				,trnHdr.id);
			setLn = DBase.db.rawQuery (strHlp, null);
			setLn.moveToFirst();
			int poradi = 0;
			while(!setLn.isAfterLast()) {
				poradi++;
				trnLn.load(setLn, trnHdr);

				xml.startTag("", "Polozka");
				addElement (xml, "Poradi", String.format("%d", poradi));
				addElement (xml, "Popis", DBase.getString(setLn, "prodName"));
				addElement (xml, "PocetMJ", CoApp.formatDocQty(trnLn.qty));
				addElement (xml, "SazbaDPH", GM.formatQty(trnLn.vatRate, 0));
				addElement (xml, "Cena", GM.formatQty(trnLn.discUnitPrice, 4));
				addElement (xml, "TypCeny", trnLn.plData.bWithVAT ? "1" : "0");
				addElement (xml, "Sleva", GM.formatQty(trnLn.discRate));
				addElement (xml, "SlevaZakl", GM.formatQty(trnLn.plData.unitPrice, 4));
				if (!TextUtils.isEmpty(trnLn.plData.strShort)) { //cenová hladina
					addElement (xml, "CenovaHlad", trnLn.plData.strShort);
				}
				xml.startTag("", "SklPolozka");
				xml.startTag("", "Sklad");
				addElement (xml, "KodSkladu", DBase.getString(setLn, "stockCode"));
				addElement (xml, "Nazev", DBase.getString(setLn, "stockName"));
				xml.endTag(xml.getNamespace(), xml.getName());
				xml.startTag("", "KmKarta");
				addElement (xml, "GUID", DBase.getString(setLn, "prodGUID"));
				addElement (xml, "UzivCode", DBase.getString(setLn, "prodCode"));
				xml.endTag(xml.getNamespace(), xml.getName());
				// Order lines wrap stock and product card in SklPolozka and send no serial
				// numbers; these two closes end SklPolozka and then Polozka.
				xml.endTag(xml.getNamespace(), xml.getName());
				xml.endTag(xml.getNamespace(), xml.getName());

				setLn.moveToNext();
			} //while(!setLn.isAfterLast())
			setLn.close();

			xml.endTag(xml.getNamespace(), xml.getName());
			set.moveToNext();
		} //while(!set.isAfterLast())
		set.close();
		xml.endTag(xml.getNamespace(), xml.getName());

		//Výdejky
		curExp = R.string.msgExpStockOut;
		synchronized(strLastErr) {strLastErr = context.getString(curExp);}
		publishProgress(FILEEXP);
		xml.startTag("", "SeznamVydejka");
		strHlp = String.format("SELECT Invoice.*, Contract.short as zakazka, Employee.name as emplName, Customer.activity as custCinn FROM Invoice"
			+" LEFT OUTER JOIN Contract ON Invoice.ContractID = Contract._id"
			+" LEFT OUTER JOIN Employee ON Invoice.EmplID = Employee._id"
			+" LEFT OUTER JOIN Customer ON Invoice.CustGUID = Customer.GUID"
			+" WHERE (uploaded = 0) AND (Invoice.Type = %d) ORDER BY Invoice._id"
			,DocType.StockOut);
		set = DBase.db.rawQuery (strHlp, null);
		set.moveToFirst();
		while(!set.isAfterLast()) {
			trnHdr.load(set);
			xml.startTag("", "Vydejka");
			addElement (xml, "CisloDokla", trnHdr.docNo);
			addElement (xml, "CObjednavk", trnHdr.srcDocNo);
			addElement (xml, "PopisX", trnHdr.note);
			addElement (xml, "Datum", GM.formatDateForXML(trnHdr.dtCreate));
			addElement (xml, "DatSkPoh", GM.formatDateForXML(trnHdr.dtCreate));
			addElement (xml, "Zakazka", DBase.getString(set, "zakazka"));
			addElement (xml, "Vystavil", DBase.getString(set, "emplName"));
			addElement (xml, "Popis", DBase.getString(set, "emplName"));
			addElement (xml, "SlevaPol", GM.formatQty(trnHdr.discRate, 0));
			addElement (xml, "Cinnost", DBase.getString(set, "custCinn"));
			addRozpisDPH(xml, trnHdr);
			if (trnHdr.customer.isValid()) {
				xml.startTag("", "DodOdb");
				addElement (xml, "GUID", trnHdr.customer.guid);
				xml.endTag(xml.getNamespace(), xml.getName());
				xml.startTag("", "KonecPrij");
				addElement (xml, "GUID", trnHdr.customer.guid);
				xml.endTag(xml.getNamespace(), xml.getName());
			}
			strHlp = String.format("SELECT InvLine.*, Product.GUID as prodGUID, Product.code as prodCode, Product.name as prodName"
					+", Stock.short as stockCode, Stock.name as stockName"
					+" FROM InvLine"
					+" INNER JOIN Product ON InvLine.ProdID = Product._id"
					+" INNER JOIN Stock ON InvLine.StockID = Stock._id"
					+" WHERE InvLine.invID=%d ORDER BY InvLine.poradi, Product.catalog, Product.name"
				,trnHdr.id);
			setLn = DBase.db.rawQuery (strHlp, null);
			setLn.moveToFirst();
			int poradi = 0;
			while(!setLn.isAfterLast()) {
				poradi++;
				trnLn.load(setLn, trnHdr);

				xml.startTag("", "Polozka");
				addElement (xml, "Poradi", String.format("%d", poradi));
				addElement (xml, "Popis", DBase.getString(setLn, "prodName"));
				addElement (xml, "PocetMJ", CoApp.formatDocQty(trnLn.qty));
				addElement (xml, "DPH", GM.formatQty(trnLn.vatRate, 0));
				addElement (xml, "Cena", GM.formatQty(trnLn.discUnitPrice, 4));
				addElement (xml, "CenaTyp", trnLn.plData.bWithVAT ? "1" : "0");
				addElement (xml, "Sleva", GM.formatQty(trnLn.discRate));
				addElement (xml, "SlevaZakl", GM.formatQty(trnLn.plData.unitPrice, 4));
				if (!TextUtils.isEmpty(trnLn.plData.strShort)) { //cenová hladina
					addElement (xml, "CenovaHlad", trnLn.plData.strShort);
				}
				xml.startTag("", "Sklad");
				addElement (xml, "KodSkladu", DBase.getString(setLn, "stockCode"));
				addElement (xml, "Nazev", DBase.getString(setLn, "stockName"));
				xml.endTag(xml.getNamespace(), xml.getName());
				xml.startTag("", "KmKarta");
				addElement (xml, "GUID", DBase.getString(setLn, "prodGUID"));
				addElement (xml, "UzivCode", DBase.getString(setLn, "prodCode"));
				xml.endTag(xml.getNamespace(), xml.getName());
				arrSerials.clear();
				GM.splitToList(DBase.SEPARATOR_PDA, trnLn.serials, arrSerials);
				if (arrSerials.size() > 0) {
					xml.startTag("", "SeznamVC");
					for (int i=0; i < arrSerials.size(); i++) {
						xml.startTag("", "VyrobniCislo");
						addElement (xml, "VyrobniCis", arrSerials.get(i));
						xml.endTag(xml.getNamespace(), xml.getName());
					}
					xml.endTag(xml.getNamespace(), xml.getName());
				}
				xml.endTag(xml.getNamespace(), xml.getName());
				setLn.moveToNext();
			} //while(!setLn.isAfterLast())
			setLn.close();

			xml.endTag(xml.getNamespace(), xml.getName());
			set.moveToNext();
		} //while(!set.isAfterLast())
		set.close();
		xml.endTag(xml.getNamespace(), xml.getName());

		//pokladní doklady
		curExp = R.string.msgExpCashDoc;
		synchronized(strLastErr) {strLastErr = context.getString(curExp);}
		publishProgress(FILEEXP);
		CashDoc cashHdr = new CashDoc ();
		String strPokl = "";
		// The cash desk short code from Config goes into every cash document; it stays empty when
		// Config has no row.
		set = DBase.db.rawQuery ("SELECT poklZkrat FROM Config",null);
		if (set.moveToFirst()) strPokl = DBase.getString(set, 0);
		set.close();
		xml.startTag("", "SeznamPokDokl");
		strWhere = "";
		strHlp = String.format("SELECT Cash.*, Employee.name as emplName, Customer.Activity as custCinn FROM Cash %s"
				+" LEFT OUTER JOIN Employee ON Cash.EmplID = Employee._id"
				+" LEFT OUTER JOIN Customer ON Cash.CustGUID = Customer.GUID"
				+" WHERE (Uploaded = 0) ORDER BY Cash._id"
			,strWhere);
		set = DBase.db.rawQuery (strHlp, null);
		set.moveToFirst();
		while(!set.isAfterLast()) {
			cashHdr.load(set);
			xml.startTag("", "PokDokl");
			addElement (xml, "Vydej", cashHdr.type == DocType.CashOut ? "1" : "0");
			addElement (xml, "Doklad", cashHdr.docNo);
			addElement (xml, "Popis", cashHdr.note);
			// One formatted creation date fills all four date elements.
			strHlp = GM.formatDateForXML(cashHdr.dtCreate);
			addElement (xml, "DatUcPr", strHlp);
			addElement (xml, "DatVyst", strHlp);
			addElement (xml, "DatPlat", strHlp);
			addElement (xml, "DatPln", strHlp);
			addElement (xml, "Pokl", strPokl);
			addElement (xml, "VarSym", cashHdr.varSym);
			addElement (xml, "PrKont", cashHdr.strPrKont);
			addElement (xml, "Vystavil", DBase.getString(set, "emplName"));
			addElement (xml, "Cinnost", DBase.getString(set, "custCinn"));
			//rozpis DPH
			addElement (xml, "SSazba", GM.formatQty(CoApp.vatRate1, 0));
			// Cash documents carry no VAT split: the whole amount is the zero-rate base, the other
			// bases and taxes are written as 0, and the rate elements come from CoApp rather than
			// from the document.
			addElement (xml, "ZSazba", GM.formatQty(CoApp.vatRate2, 0));
			xml.startTag("", "SouhrnDPH");
			addElement (xml, "Zaklad0", GM.formatQty(cashHdr.price, 4));
			addElement (xml, "Zaklad5", "0");
			addElement (xml, "DPH5", "0");
			addElement (xml, "Zaklad22", "0");
			addElement (xml, "DPH22", "0");
			xml.endTag(xml.getNamespace(), xml.getName());
			addElement (xml, "Celkem", GM.formatQty(cashHdr.price, 4));
			if (cashHdr.customer.isValid()) {
				xml.startTag("", "Adresa");
				addElement (xml, "GUID", cashHdr.customer.guid);
				xml.endTag(xml.getNamespace(), xml.getName());
			}
			//EET údaje dokladu
			if (GM.isGuidValid(cashHdr.EETUctenkaID)) {
				new EETUctenka(cashHdr.EETUctenkaID).saveToXML(xml, false);
			}
			xml.endTag(xml.getNamespace(), xml.getName());
			set.moveToNext();
		} //while !set.afterLast
		set.close();
		xml.endTag(xml.getNamespace(), xml.getName());

		// Closes MoneyData, the root of the second document.
		xml.endTag(xml.getNamespace(), xml.getName());
		xml.endDocument();
		xml.flush();

		dataMoney = stream.toByteArray();
		stream.reset();

		} //if (!bNoMS3dataUpload)

		} //try
		catch (Exception ex) {
			// Any export failure, including a database or serializer exception, ends the upload
			// before connecting, so nothing is sent and no record is marked uploaded.
			synchronized (strLastErr) {
				strLastErr = String.format("%s\n\n%s",
					context.getString(R.string.errExportData),
					ex.getMessage());
				if (curExp > 0) {
					strLastErr += String.format("\n\n(%s)", context.getString(curExp));
				}
			}
			publishProgress(ERR_DATA);
			return false;
		}

		finally {
			// Runs on every exit from the export, including the return inside the catch.
			GM.setDecimalSeparator(prevDecimalSep);

			// Closing the writer flushes it into the byte stream and closes it; a failure here is
			// shown but does not stop the upload.
			try {
				if (stream != null) stream.close();
				if (writer != null) writer.close();
			}
			catch (Exception ex) {
				synchronized (strLastErr) {
					strLastErr = "Stream close err\n\n"+ex.getMessage();
				}
				publishProgress(ERR_DATA);
			}

			// Cursors are closed here in case an exception skipped their normal close; errors from
			// closing are ignored.
			if (set != null) {try {set.close();} catch (Exception ex) {}}
			if (setLn != null) {try {setLn.close();} catch (Exception ex) {}}
		}

		//odeslání dat
		if (!connect()) return false;

		// The socket is opened only after both documents are fully built; connect has already
		// published ERR_CONNECT if it failed.
		synchronized (strLastErr) {
			strLastErr = context.getString(R.string.msgSendData);
		}
		publishProgress(DATASEND);

		// Remote file names carry setup.hhcNo, so hhcNo 7 gives SrvFrom7.xml and MoneyFrom7.xml;
		// the previous copies are deleted first and the delete results are ignored.
		String moneyFile = String.format("MoneyFrom%s.xml", setup.hhcNo);
		String serverFile = String.format("SrvFrom%s.xml", setup.hhcNo);
		deleteRemoteFile(moneyFile);
		deleteRemoteFile(serverFile);

		// The server file is sent first; the second file is sent only when the export built it,
		// and a send failure has already published ERR_COMM.
		if (!sendFile(serverFile, dataServer)
		|| (dataMoney != null && !sendFile(moneyFile, dataMoney))) {
			return false;
		}

		//zpracování odeslaných dat na serveru
		publishProgress(CONVERTONSERVER);
		// With the files in place the server is asked to convert them: the byte after ConvHHC2PC
		// is 1 for this first request and 0 for the second, which is sent only when dataMoney
		// exists and setup.moneyUpload is set.
		streamOut.write(Protocol.ConvHHC2PC);
		streamOut.write(1);
		streamOut.flush();
		if (streamIn.read() != Protocol.AnswerOK) {
			publishProgress(ERR_CONVERTONSERVER);
			return false;
		}

		if (dataMoney != null && setup.moneyUpload) {
			streamOut.write(Protocol.ConvHHC2PC);
			streamOut.write(0);
			streamOut.flush();
			if (streamIn.read() != Protocol.AnswerOK) {
				publishProgress(ERR_CONVERTONSERVER);
				return false;
			}
		}

		//smazání dokladů z Db
		try {

		// The deletion cutoff is today, adjusted by GM.setTimePart and moved back
		// setup.docHistDays days when that is positive: with 7, records dated up to a week back
		// are removed; with 0 or less the cutoff stays at today.
		GregorianCalendar delDT = new GregorianCalendar();
		GM.setTimePart(delDT, false);
		if (setup.docHistDays > 0) delDT.add(GregorianCalendar.DAY_OF_YEAR, setup.docHistDays*-1);
		String sqlDel = String.format("DELETE FROM Cash WHERE date<=%d", DBase.dbTime(delDT));
		// Under CoApp.bNoMS3dataUpload the newest record still marked not uploaded is excluded
		// from the delete by its _id, so it survives even when it is older than the cutoff.
		if (CoApp.bNoMS3dataUpload) {
			set = DBase.db.rawQuery ("SELECT _id FROM Cash WHERE uploaded = 0 ORDER BY date DESC", null);
			if (set.moveToFirst()) sqlDel += String.format(" AND _id <> %d", DBase.getInt(set, 0));
			set.close();
		}
		DBase.db.execSQL(sqlDel);

		String s;
		sqlDel = String.format("DELETE FROM Invoice WHERE date<=%d", DBase.dbTime(delDT));
		if (CoApp.bNoMS3dataUpload) {
			s = "SELECT _id FROM Invoice WHERE uploaded = 0 ORDER BY date DESC";
			set = DBase.db.rawQuery (s, null);
			if (set.moveToFirst()) sqlDel += String.format(" AND _id <> %d", DBase.getInt(set, 0));
			set.close();
		}
		DBase.db.execSQL(sqlDel);
		// After each header delete, lines whose header no longer exists are removed.
		DBase.db.execSQL("DELETE FROM InvLine WHERE invID NOT IN (SELECT _id FROM Invoice)");

		sqlDel = String.format("DELETE FROM StockAudit WHERE date<=%d", DBase.dbTime(delDT));
		if (CoApp.bNoMS3dataUpload) {
			s = "SELECT _id FROM StockAudit WHERE uploaded = 0 ORDER BY date DESC";
			set = DBase.db.rawQuery (s, null);
			if (set.moveToFirst()) sqlDel += String.format(" AND _id <> %d", DBase.getInt(set, 0));
			set.close();
		}
		DBase.db.execSQL(sqlDel);
		DBase.db.execSQL("DELETE FROM StockAuditLine WHERE auditID NOT IN (SELECT _id FROM StockAudit)");

		sqlDel = String.format("DELETE FROM StockMove WHERE date<=%d", DBase.dbTime(delDT));
		if (CoApp.bNoMS3dataUpload) {
			s = "SELECT _id FROM StockMove WHERE Uploaded = 0 ORDER BY date DESC";
			set = DBase.db.rawQuery (s, null);
			if (set.moveToFirst()) sqlDel += String.format(" AND _id <> %d", DBase.getInt(set, 0));
			set.close();
		}
		DBase.db.execSQL(sqlDel);
		DBase.db.execSQL("DELETE From StockMoveLine WHERE moveID NOT IN (SELECT _id FROM StockMove)");

		//označení odeslaných záznamů
		DBase.db.execSQL("UPDATE Cash SET uploaded = 1");
		// Everything left is marked uploaded after the deletes; Cash and Invoice are updated
		// without a filter, StockAudit and StockMove only where the flag is still 0.
		DBase.db.execSQL("UPDATE Invoice SET uploaded = 1");
		DBase.db.execSQL("UPDATE StockAudit SET uploaded = 1 WHERE uploaded = 0");
		DBase.db.execSQL("UPDATE StockMove SET uploaded = 1 WHERE uploaded = 0");

		//zrušení příznaků nových záznamů
		DBase.db.execSQL("UPDATE Customer SET IsNew = 0 WHERE IsNew = 1");
		// IsNew flags of customers, route plan and store rows are cleared so the next export does
		// not send them again.
		DBase.db.execSQL("UPDATE RoutePlan SET IsNew = 0 WHERE IsNew = 1");
		DBase.db.execSQL("UPDATE Store SET IsNew = 0 WHERE IsNew = 1");

		} //try
		catch (Exception ex) {
			// A failure during clean-up returns false after the files were already sent and
			// converted, so UPL_DNL skips the download.
			synchronized (strLastErr) {
				strLastErr = String.format("%s\n\n%s",
					context.getString(R.string.errDelUplData),
					ex.getMessage());
			}
			publishProgress(ERR_DATA);
			return false;
		}

		return true;
	}


	//------------------------------------------------------
	//ostatní


	/**
	* Stáhne ze serveru doklady zákazníka k úhradě.
	* Výsledky ukládá do seznamu extraData[3].
	* vstupní data: int=1(CustGUID),2(typ hradícího dokl.),3(ArrayList<HrazenyDoklad>)
	*/
	void downloadDocKUhrade () throws Exception {

		// A missing entry for key 2 throws on unboxing before connecting, which doInBackground
		// reports as DISCONNECTED with no message shown.
		String custGUID = (String)extraData.get(1);
		int typHradicihoDokladu = (Integer)extraData.get(2);
		@SuppressWarnings("unchecked")
		ArrayList<HrazenyDoklad> arrDoc = (ArrayList<HrazenyDoklad>)extraData.get(3);

		// A cancel that arrives during connect stops here before any command is sent.
		if (!connect() || isCancelled()) return;

		publishProgress(CONVERTONSERVER);

		// Command text: "DocKUhrade|1|" plus the customer GUID when the paying document is a cash
		// receipt (CashIn), otherwise "DocKUhrade|0|" plus the GUID.
		String s = String.format("DocKUhrade|%s|%s"
			,(typHradicihoDokladu == DocType.CashIn ? "1" : "0")
			,custGUID);
		// Framing: the CustomCommand byte, the text length plus one as a little-endian int, the
		// text written one byte per char, then a terminating zero byte that the length includes.
		streamOut.write(Protocol.CustomCommand);
		writeInt(s.length() + 1);
		streamOut.writeBytes(s);
		streamOut.writeByte(0);
		streamOut.flush();

		if (streamIn.read() != Protocol.AnswerOK) {
			synchronized (strLastErr) {
				strLastErr = context.getString(R.string.errComm);
			}
			publishProgress(ERR_DATA);
			return;
		}

		// After AnswerOK the reply is a little-endian length followed by that many bytes of XML; a
		// length of 0 or less is shown as msgNoDocKUhrade through ERR_DATA.
		int dataLen = readInt();
		if (dataLen <= 0) {
			synchronized (strLastErr) {
				strLastErr = context.getString(R.string.msgNoDocKUhrade);
			}
			publishProgress(ERR_DATA);
			return;
		}

		byte[] data = new byte[dataLen];
		streamIn.readFully(data, 0, dataLen);
		// The socket is closed as soon as the payload is in, before parsing; the later disconnect
		// in doInBackground then finds nothing to close.
		disconnect();

		publishProgress(FINISH);
		// A cancel during the transfer still skips parsing, and resultOK stays false.
		if (isCancelled()) return;

		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser parser = factory.newPullParser();
		// The bytes are decoded with the platform default charset.
		String s1 = new String (data, 0, dataLen);
		parser.setInput(new StringReader (s1));
		int eventType = parser.getEventType ();
		HrazenyDoklad doc;

		while (eventType != XmlPullParser.END_DOCUMENT) {
			if (eventType == XmlPullParser.START_TAG) {
				// Each start tag named Doklad (any case) hands the parser to a new HrazenyDoklad,
				// which reads its own fields, and the result is appended to the list that came in
				// through extraData.
				if (parser.getName().equalsIgnoreCase("Doklad")) {
					doc = new HrazenyDoklad ();
					doc.loadFromXML(parser);
					arrDoc.add(doc);
				}
			}
			eventType = parser.next ();
		}

		// Success is marked only after the whole reply has been parsed; the list passed in through
		// extraData then holds the documents.
		resultOK = true;
	}


	/**
	 * Odešle účtenku na EET server a z odpovědi uloží FIK,
	 * případně chyby a varování.
	 */
	void EETOdeslatTrzbu () {

		// Inputs: extraData key 1 is the receipt, 2 the point of sale, 3 the flag passed to
		// prepareSoapRequest, 4 the service URL. Every exception is caught inside this method and
		// shown as ERR_DATA with its text, not through doInBackground's handler.
		EETUctenka u = (EETUctenka)extraData.get(1);
		EETProdejniMisto pm = (EETProdejniMisto)extraData.get(2);
		boolean overeni = (Boolean)extraData.get(3);
		String strUrl = (String)extraData.get(4);

		ByteArrayOutputStream stream = null;
		InputStream ins = null;

		try {
			synchronized (strLastErr) {strLastErr = context.getString(R.string.msgEETPrepareRequest);}
			publishProgress(DATASEND);
			byte[] data = u.prepareSoapRequest(pm, overeni);

			synchronized (strLastErr) {strLastErr = context.getString(R.string.msgSendData);}
			publishProgress(DATASEND);
			// The receipt's send counter grows before the request goes out, so it counts attempts
			// whether or not they succeed.
			u.pocetOdeslani++;

			//připojení serveru
			URL eetURL = new URL(strUrl);
			HttpURLConnection con = (HttpURLConnection)eetURL.openConnection();

			// For an https URL the connection uses a TLSv1.1 context initialised with the point of
			// sale's trust manager and wrapped in EETSocketFactory; a plain http URL skips this
			// setup.
			if (con instanceof HttpsURLConnection) {
				HttpsURLConnection cons = (HttpsURLConnection)con;

				SSLContext sslCtx = SSLContext.getInstance("TLSv1.1");
				sslCtx.init(null, new TrustManager[]{pm.trustManager}, null);
				SSLSocketFactory sslSocketFactory = new EETSocketFactory(sslCtx.getSocketFactory());
				cons.setSSLSocketFactory(sslSocketFactory);
			}

			// The SOAP request is posted as UTF-8 XML with an explicit length and a SOAPAction
			// header; caching is off and the body is written once and closed.
			con.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
			con.setRequestProperty("Content-Length", String.format("%d", data.length));
			con.setRequestProperty("SOAPAction", "http://fs.mfcr.cz/eet/OdeslaniTrzby");
			con.setUseCaches(false);
			con.setDoOutput(true);
			con.setDoInput(true);
			con.setRequestMethod("POST");

			//odeslání dat
			OutputStream os = con.getOutputStream();
			os.write(data);
			os.flush();
			os.close();
			synchronized (strLastErr) {strLastErr = context.getString(R.string.msgFinishDataComm);}
			publishProgress(DATARCV);

			//načtení odpovědi
			ins = con.getInputStream();
			// getInputStream throws for HTTP error statuses, which lands in the catch with its
			// message; otherwise the whole body is copied into memory before parsing.
			stream = new ByteArrayOutputStream();

			byte[] buf = new byte[1024];
			int read;
			while ((read = ins.read(buf)) > 0) stream.write(buf, 0, read);
			stream.flush();
			ins.close(); ins = null;
			byte[] response = stream.toByteArray();
			stream.close(); stream = null;

			//zpracování odpovědi, načteme a uložíme FIK
			u.datumCasPrijetiPotvrzeni.setTimeInMillis(System.currentTimeMillis());
			// The confirmation time has just been set from the device clock, before the reply is
			// checked; the reply is parsed as namespace-aware XML decoded as UTF-8.
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new ByteArrayInputStream (response), "UTF-8");
			StringBuilder sb = new StringBuilder ();
			int eventType = parser.getEventType ();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					String tagName = parser.getName();

					int a;

					// Potvrzeni stores its FIK attribute and marks the receipt as recorded, Chyba
					// marks it as failed, and Varovani only adds text; each Chyba or Varovani with
					// a Kod attribute appends its code and the following text node to sb.
					if (tagName.equalsIgnoreCase("Potvrzeni")) {
						//uloží FIK potvrzení účtenky
						for (a=0; a < parser.getAttributeCount(); a++) {
							if (parser.getAttributeName(a).equalsIgnoreCase("FIK")) {
								u.FIK = parser.getAttributeValue(a);
								u.stavEvidence = EETStav.Evidovano;
								break;
							}
						}

					} else if (tagName.equalsIgnoreCase("Chyba")) {

						//chyba v komunikaci
						u.stavEvidence = EETStav.Chyba;
						for (a=0; a < parser.getAttributeCount(); a++) {
							if (parser.getAttributeName(a).equalsIgnoreCase("Kod")) {
								if (sb.length() > 0) sb.append ("\n");
								sb.append(String.format("Chyba, kód: %s", parser.getAttributeValue(a)));
								// This next() moves onto the element's text so it can be appended;
								// the outer next() then continues past it.
								eventType = parser.next ();
								if (eventType == XmlPullParser.TEXT) {sb.append(String.format("\n%s", parser.getText()));}
								break;
							}
						}

					} else if (tagName.equalsIgnoreCase("Varovani")) {
						//varování v komunikaci
						for (a=0; a < parser.getAttributeCount(); a++) {
							if (parser.getAttributeName(a).equalsIgnoreCase("Kod")) {
								if (sb.length() > 0) sb.append ("\n");
								sb.append(String.format("Varování, kód: %s", parser.getAttributeValue(a)));
								eventType = parser.next ();
								if (eventType == XmlPullParser.TEXT) {sb.append(String.format("\n%s", parser.getText()));}
								break;
							}
						}
					}
				}
				eventType = parser.next ();
			}

			// Any error or warning text makes the operation a failure shown via ERR_DATA, even
			// when a FIK was also stored: a reply with a FIK and one Varovani leaves the receipt
			// recorded but resultOK false.
			if (sb.length() == 0) resultOK = true;
			else {
				synchronized (strLastErr) {strLastErr = sb.toString();}
				publishProgress(ERR_DATA);
			}

		} catch (Exception ex) {
			synchronized (strLastErr) {strLastErr = ""+ex.getMessage();}
			publishProgress(ERR_DATA);
		}

		finally {
			// Closes whatever the normal path did not reach after an exception; on success both
			// were already closed and nulled.
			if (ins != null) try {ins.close();} catch (Exception ex) {}
			if (stream != null) try {stream.close();} catch (Exception ex) {}
		}
	}


	/**
	* připojení serveru, ověření zda je vše ok
	*/
	boolean connect () {

		// Opens a new socket on every call and logs in; callers rely only on the returned flag,
		// since ERR_CONNECT has already been published on false.
		publishProgress(CONNECTING);

		try {
			cliSocket = new Socket();
			// No timeout is passed to connect.
			cliSocket.connect(new InetSocketAddress(setup.addr, setup.port));

			streamIn = new DataInputStream (new BufferedInputStream(cliSocket.getInputStream()));
			streamOut = new DataOutputStream (new BufferedOutputStream(cliSocket.getOutputStream()));

			// Login packet: the Login byte, then "hhcNo|AND-serial" as single bytes, then a zero
			// terminator; the server answers with one byte.
			streamOut.write(Protocol.Login); //"handshake"
			streamOut.writeBytes(String.format ("%s|AND-%s", setup.hhcNo, setup.serial));
			streamOut.write(0); //end of string
			streamOut.flush();

			if (streamIn.read() == Protocol.AnswerOK) {
				return true;
			}

			// A refusal is followed by a 4-byte value that is read and discarded; the user then
			// sees errServerInit.
			readInt();
			synchronized (strLastErr) {
				strLastErr = context.getString(R.string.errServerInit);
			}

		} catch (Exception ex) {
			synchronized (strLastErr) {
				strLastErr = ""+ex.getMessage();
			}
		}

		// Both failure paths end here with ERR_CONNECT; the socket is left for disconnect to
		// close.
		publishProgress(ERR_CONNECT);
		return false;
	}


	/**
	* odpojení serveru
	*/
	void disconnect () {
		// Each resource is closed and nulled on its own, so the method can be called again at any
		// point, including from the UI thread when the dialog is cancelled; IOExceptions on close
		// are ignored.
		if (streamIn != null) {
			try {streamIn.close();} catch (IOException ex) {}
			streamIn = null;
		}
		if (streamOut != null) {
			try {streamOut.close();} catch (IOException ex) {}
			streamOut = null;
		}
		if (cliSocket != null) {
			try {cliSocket.close();} catch (IOException ex) {}
			cliSocket = null;
		}
	}


	/**
	* ověřuje zda zadaný remoteFile na disku MS existuje
	*/
	boolean existRemoteFile (String remoteFile) throws IOException {
		// Same guard as the other remote helpers: without a live connection it answers false and
		// sends nothing.
		if (cliSocket == null || !cliSocket.isConnected()
		|| streamOut == null || streamIn == null) return false;

		streamOut.write(Protocol.FindFile);
		streamOut.write(FileFlag.FindFirst);
		streamOut.writeBytes(remoteFile);
		streamOut.write(0);
		streamOut.flush();

		// The FindFirst reply is read as a fixed 293-byte block, of which only the first byte is
		// checked.
		byte[] buff = new byte[293];
		streamIn.readFully(buff);

		if (buff[0] != Protocol.AnswerOK) return false;

		// A successful search is closed with FindClose, whose one-byte reply is read and ignored;
		// a failed search sends no FindClose.
		streamOut.write(Protocol.FindFile);
		streamOut.write(FileFlag.FindClose);
		streamOut.flush();
		streamIn.read();

		return true;
	}


	/**
	* otevře soubor na straně serveru v daném režimu
	*/
	boolean openRemoteFile (String remoteFile, int mode) throws IOException {
		if (cliSocket == null || !cliSocket.isConnected()
		|| streamOut == null || streamIn == null) return false;

		// The mode is a FileFlag combination sent as a 4-byte little-endian int, followed by the
		// file name and a zero byte.
		streamOut.write(Protocol.OpenFile);
		writeInt(mode);
		streamOut.writeBytes(remoteFile);
		streamOut.write(0);
		streamOut.flush();

		// On refusal the file name is shown under ERR_COMM and no further bytes are read.
		if (streamIn.read() != Protocol.AnswerOK) {
			synchronized (strLastErr) {
				strLastErr = String.format("%s\n\n(%s)"
					,context.getString(R.string.errOpenRemoteFile), remoteFile);
			}
			publishProgress(ERR_COMM);
			return false;
		}

		return true;
	}


	/**
	* uzavře soubor na straně serveru
	*/
	void closeRemoteFile () throws IOException {
		if (cliSocket == null || !cliSocket.isConnected()
		|| streamOut == null || streamIn == null) return;

		// The one-byte answer is consumed but not checked; receiveFile and sendFile call this from
		// their finally blocks.
		streamOut.write(Protocol.CloseFile);
		streamOut.flush();
		streamIn.read();
	}


	/**
	* zjišťuje délku otevřeného souboru na serveru
	*/
	int getRemoteFileLength () throws IOException {
		if (cliSocket == null || !cliSocket.isConnected()
		|| streamOut == null || streamIn == null) return 0;

		// Applies to the file currently opened with openRemoteFile; a refused request yields 0,
		// which receiveFile treats as an empty file.
		streamOut.write(Protocol.GetLength);
		streamOut.flush();
		if (streamIn.read() != Protocol.AnswerOK) return 0;
		return readInt();
	}


	/**
	* smaže soubor na serveru
	*/
	boolean deleteRemoteFile (String remoteFile) throws IOException {
		if (cliSocket == null || !cliSocket.isConnected()
		|| streamOut == null || streamIn == null) return false;

		streamOut.write(Protocol.DeleteFile);
		streamOut.writeBytes(remoteFile);
		streamOut.write(0);
		streamOut.flush();
		// A refusal carries a 4-byte value that is read and dropped; doUpload ignores the returned
		// flag.
		if (streamIn.read() != Protocol.AnswerOK) {
			readInt();
			return false;
		}

		return true;
	}


	/**
	* stáhne soubor <remoteFileName> do bufferu <data>
	* + v průběhu operace hlásí průběh
	*/
	boolean receiveFile (String remoteFileName, FileData data) throws IOException, DataFormatException {
		if (cliSocket == null || !cliSocket.isConnected()
		|| streamOut == null || streamIn == null) return false;

		// Cleared before anything else, so a failed open still leaves an empty result for the
		// caller.
		data.length = 0;
		if (!openRemoteFile(remoteFileName, FileFlag.modeRead)) return false;

		try {
		int val;

		// fileLen counts uncompressed bytes; the buffer is grown to it but never shrunk here, so
		// callers use data.length as the valid length.
		int fileLen = getRemoteFileLength();
		if (data.buff == null || data.buff.length < fileLen) data.buff = new byte[fileLen];

		Inflater unzip = new Inflater ();
		byte[] zipBuff = null;
		int requestLen; //požadovaný počet bajtů

		// Each round asks for at most PACKET_SIZE uncompressed bytes: a 10000-byte file takes
		// requests of 4096, 4096 and 1808.
		while (data.length < fileLen) {

			if (fileLen - data.length < PACKET_SIZE) {
				requestLen = fileLen - data.length;
			} else {
				requestLen = PACKET_SIZE;
			}

			streamOut.write(Protocol.Read);
			writeInt(requestLen);
			streamOut.flush();
			if (streamIn.read() != Protocol.AnswerOK) {
				synchronized (strLastErr) {
					strLastErr = String.format("%s (%s - %d %%)"
						,context.getString(R.string.errReadRemoteFile), remoteFileName
						,data.length * 100 / fileLen);
				}
				publishProgress(ERR_COMM);
				return false;
			}
			// The reply is AnswerOK, a 4-byte compressed length and that many compressed bytes;
			// zipBuff is reused and grown only when a packet is larger than before.
			val = readInt(); //délka komprimovaných dat
			if (zipBuff == null || zipBuff.length < val) zipBuff = new byte[val];
			streamIn.readFully(zipBuff, 0, val);

			//dekomprese
			unzip.reset ();
			// The Inflater is reset for every packet, so each packet is a separate zlib stream;
			// inflate writes straight into data.buff at data.length, at most requestLen bytes.
			unzip.setInput(zipBuff, 0, val);
			val = unzip.inflate(data.buff, data.length, requestLen);
			data.length += val;

			// Progress is a percentage of fileLen: after the first 4096 of 10000 bytes it reads 40
			// %.
			synchronized (strLastErr) {
				strLastErr = String.format("%s - %s\n%d %%", remoteFileName
					,context.getString(R.string.msgRcvData)
					,data.length * 100 / fileLen);
			}
			publishProgress(DATARCV);
		} //while
		} finally {closeRemoteFile();}

		return true;
	}


	/**
	* posílá buffer <data> na server do souboru <remoteFileName>
	* + v průběhu operace hlásí průběh
	*/
	boolean sendFile (String remoteFileName, byte[] data) throws IOException {
		// A null buffer is refused with the file name under ERR_COMM before the file is opened; an
		// empty array creates an empty remote file and returns true.
		if (data == null) {
			synchronized (strLastErr) {
				strLastErr = String.format("%s\n\n(%s)"
					,context.getString(R.string.errWriteRemoteFile), remoteFileName);
			}
			publishProgress(ERR_COMM);
			return false;
		}
		// Create and write flags are combined into one mode value for openRemoteFile.
		if (!openRemoteFile(remoteFileName, FileFlag.modeCreate | FileFlag.modeWrite)) return false;

		try {
		int sendLen, totalSend = 0;
		while (totalSend < data.length) {

			// Chunks are at most PACKET_SIZE bytes: 10000 bytes go out as 4096, 4096 and 1808 when
			// the server accepts each chunk in full.
			if (data.length - totalSend > PACKET_SIZE) {
				sendLen = PACKET_SIZE;
			} else {
				sendLen = data.length - totalSend;
			}

			// Frame: the Write byte, a 4-byte length and the bytes; the server answers AnswerOK
			// followed by the number of bytes it took.
			streamOut.write(Protocol.Write);
			writeInt(sendLen);
			streamOut.write(data, totalSend, sendLen);
			streamOut.flush();

			if (streamIn.read() != Protocol.AnswerOK) {
				synchronized (strLastErr) {
					strLastErr = String.format("%s\n\n(%s)"
						,context.getString(R.string.errWriteRemoteFile), remoteFileName);
				}
				publishProgress(ERR_COMM);
				return false;
			}

			// The position advances by the count the server reports, not by sendLen, so after a
			// short write the next chunk starts where the server stopped.
			totalSend += readInt();

			synchronized (strLastErr) {
				strLastErr = String.format("%s - %s\n%d %%", remoteFileName
					,context.getString(R.string.msgSendData)
					,totalSend * 100 / data.length);
			}
			publishProgress(DATASEND);
		} //while
		} finally {closeRemoteFile();}

		return true;
	}


	/**
	* zapíše <num> jako 4 bajty (little-endian)
	*/
	void writeInt (int num) throws IOException {
		// Lowest byte first: 4096 (0x1000) is sent as the bytes 00 10 00 00.
		streamOut.write(num & 0xFF);
		streamOut.write((num >> 8) & 0xFF);
		streamOut.write((num >> 16) & 0xFF);
		streamOut.write((num >> 24) & 0xFF);
	}


	/**
	* převede 4-byte data na integerový údaj
	*/
	int readInt () throws IOException {
		// Java evaluates operands left to right, so the first byte read becomes the lowest; at end
		// of stream read() returns -1, which the mask turns into 0xFF rather than raising an
		// error.
		return streamIn.read() & 0xFF | (streamIn.read() & 0xFF) << 8
			|(streamIn.read() & 0xFF) << 16 | (streamIn.read() & 0xFF) << 24;
	}

} //class TaskComm
