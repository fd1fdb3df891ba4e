/*
 * Starts exchanges with the server, which are download, upload, upload followed by download,
 * fetching documents for payment, and EET submission, by checking preconditions and then executing
 * a TaskComm built with one of the mode constants below. Every entry point passes through
 * initComm. It refuses to proceed while TaskComm.isActiveComm is set, in demo mode, when the
 * shared SetupComm fails isValid after load, or when no network is connected. Download is refused
 * while unsent local rows exist. Upload needs such rows and no open audit. Callers that pass a
 * CommResultListener get a dismiss listener built for them that reports (false, null).
 */
package cz.zenrario.mobiles3;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import java.util.ArrayList;

public final class CoCommunication {
	/**
	 * Mode codes handed to the TaskComm constructor; UPL_DNL is chosen by doUpload when
	 * continueWithDownload is true.
	 */
	final public static int DOWNLOAD = 1;
	final public static int UPLOAD = 2;
	final public static int UPL_DNL = 3;
	
	final public static int DOWNLOAD_DOCKUHRADE = 4;
	final public static int EET_EVIDOVAT = 5;
	
	/**
	 * Created lazily by the first initComm call, then reused and reloaded on every later call.
	 */
	private static SetupComm setup = null;

	public static interface CommResultListener {
		public void onResult(boolean resultOk, Bundle data);
	}

	public static void doDownload(final Context context){
		try{
			// Downloading is blocked while unsent local data exists; a query exception is reported
			// as a database read error instead of propagating.
			if (isDataToUpload()) {
				GM.ShowInfo(context, R.string.msgUplBeforeDnl);
				return;
			}
		}
		catch(Exception ex){
			GM.ShowError(context, ex, R.string.errDbRead);
			return;
		}
		
		if (initComm(context)) {
			TaskComm comm = new TaskComm(context, setup, DOWNLOAD);
			comm.execute();
		}
	}

	public static void doUpload(final Context context) {
		doUpload(context, false);
	}
	public static void doUpload(final Context context, final boolean continueWithDownload) {
		try{
			if (!isDataToUpload()) {
				GM.ShowInfo(context, R.string.msgNoUplData);
				return;
			}
			// An open audit blocks upload even when there is data to send.
			if (CoApp.isOpenedAudit()){
				GM.ShowInfo(context, R.string.msgIsOpenAudit);
				return;
			}
		}
		catch(Exception ex){
			GM.ShowError(context, ex, R.string.errDbRead);
			return;
		}

		if (initComm(context)) {
			TaskComm comm = new TaskComm(context, setup, continueWithDownload ? UPL_DNL : UPLOAD);
			comm.execute();
		}
	}

	public static void downloadDocKUhrade(final Context context, final String custGUID,
			final int typHradicihoDokladu, final ArrayList<HrazenyDoklad> arrAvailDoc, final CommResultListener onCommResult){
		if (initComm(context, onCommResult)) {
			TaskComm comm = new TaskComm(context, setup, DOWNLOAD_DOCKUHRADE, onCommResult);
			// Keys 1 to 3 carry the customer GUID, the paying document type and the list of
			// available documents, in that order.
			comm.extraData.put(1, custGUID);
			comm.extraData.put(2, typHradicihoDokladu);
			comm.extraData.put(3, arrAvailDoc);
			comm.execute();
		}
	}

	public static void EETOdeslatTrzbu(final Context context, final EETUctenka u,
			final EETProdejniMisto pm, final boolean overeni, final String url,
			final CommResultListener onCommResult) {
		// Wraps the caller's listener: on failure while the receipt is still Neevidovano, it asks
		// whether to retry. Yes re-runs the whole call with the same arguments, including a fresh
		// initComm. No passes the failed result on. In all other cases the result is passed
		// straight through, and a null caller listener is tolerated.
		final CommResultListener onComm = new CommResultListener() {
			@Override
			public void onResult(final boolean resultOk, final Bundle data) {
				if ((!resultOk) && (u.stavEvidence == EETStav.Neevidovano)) {
					GM.ShowQuestion(context, R.string.msgConfirmEETRetry,
							new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//opakovat odeslani
							EETOdeslatTrzbu(context, u, pm, overeni, url, onCommResult);
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//ukoncit
							if (onCommResult != null)
								onCommResult.onResult(resultOk, data);
						}
					});
				} else {
					if (onCommResult != null)
						onCommResult.onResult(resultOk, data);
				}
			}
		};
		if (initComm(context, onComm)) {
			TaskComm comm = new TaskComm(context, setup, EET_EVIDOVAT, onComm);
			// Keys 1 to 4 carry the receipt, the sale point, the verification flag and the URL.
			comm.extraData.put(1, u);
			comm.extraData.put(2, pm);
			comm.extraData.put(3, overeni);
			comm.extraData.put(4, url);
			comm.execute();
		}
	}

	private static boolean initComm(final Context context){
		return initComm(context, null);
	}
	private static boolean initComm(final Context context, final CommResultListener onCommResult){
		// A running exchange makes this return false without calling the listener, so the caller
		// gets no result at all in that case.
		if (TaskComm.isActiveComm)
		    return false;

		// Each refusal below hands this listener to GM together with its message; it reports
		// failure with null data to the caller's listener, if any.
		DialogInterface.OnDismissListener onDismis = new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (onCommResult != null)
				    onCommResult.onResult(false, null);
			}
		};

		try{
			if (CoApp.isDemoVersion()) {
				GM.ShowInfo(context, R.string.msgNoUplDemo, onDismis);
				return false;
			}
		}
		catch(Exception ex){
			GM.ShowError(context, ex, R.string.errDbRead, onDismis);
			return false;
		}

		if (setup == null) 
			setup = new SetupComm();

		// load runs on every call, not only on creation, before validity is checked.
		setup.load();
		if (!setup.isValid()){
			GM.ShowError(context, R.string.errSetupComm, onDismis);
			return false;
		}

		try{
			if (!isNetworkAvailable(context)) {
				GM.ShowError(context, R.string.errNetworkNotAvailable, onDismis);
				return false;
			}
		}
		catch(Exception ex){
			GM.ShowError(context, ex, R.string.errCheckNetAvail, onDismis);
			return false;
		}

		return true;
	}

	//is there data to upload
	private static boolean isDataToUpload() {
		// Tables are checked in a fixed order and the first non-zero count returns true. Unsent
		// means uploaded = 0 for the first four tables and IsNew = 1 for the last three. Query
		// exceptions propagate to the callers, which catch them.
		Cursor set = null;
		try {
			set = DBase.db.rawQuery("SELECT COUNT(*) FROM Cash WHERE uploaded = 0", null);
			if (set.moveToFirst() && (DBase.getInt(set, 0) > 0))
				return true;
			set.close();

			set = DBase.db.rawQuery("SELECT COUNT(*) FROM Invoice WHERE uploaded = 0", null);
			if (set.moveToFirst() && (DBase.getInt(set, 0) > 0))
				return true;
			set.close();

			set = DBase.db.rawQuery("SELECT COUNT(*) FROM StockAudit WHERE uploaded = 0", null);
			if (set.moveToFirst() && (DBase.getInt(set, 0) > 0))
				return true;
			set.close();

			set = DBase.db.rawQuery("SELECT COUNT(*) FROM StockMove WHERE uploaded = 0", null);
			if (set.moveToFirst() && (DBase.getInt(set, 0) > 0))
				return true;
			set.close();

			set = DBase.db.rawQuery("SELECT COUNT(*) FROM Customer WHERE IsNew = 1", null);
			if (set.moveToFirst() && (DBase.getInt(set, 0) > 0))
				return true;
			set.close();

			set = DBase.db.rawQuery("SELECT COUNT(*) FROM RoutePlan WHERE IsNew = 1", null);
			if (set.moveToFirst() && (DBase.getInt(set, 0) > 0))
				return true;
			set.close();

			set = DBase.db.rawQuery("SELECT COUNT(*) FROM Store WHERE IsNew = 1", null);
			if (set.moveToFirst() && (DBase.getInt(set, 0) > 0))
				return true;
			set.close();
		} finally {
			try {
				// An early return leaves the current cursor open, so it is closed here.
				if (set != null && !set.isClosed())
					set.close();
			} catch (Exception ex2) {}
		}
		return false;
	}

	public static boolean isNetworkAvailable(Context ctx) {
		// getActiveNetworkInfo returns null when no network is active, which yields false.
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return (netInfo != null && netInfo.isConnected());
	}
}
