package cz.zenrario.mobiles3;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.BackOffice;

/**
 * Drives the app as a user would: from ActMain through its menus and dialogs, against the
 * back-office stand-in. Test helper only.
 */
class AppDriver {
	static final String EMPLOYEE = "Petr Nov\u00e1k";
	static final String PASSWORD = "1234";

	ActMain main;
	ActivityController<ActMain> mainCtl;
	int port;
	Path outDir;

	/** Starts the back-office stand-in on a free loopback port. */
	AppDriver startBackOffice() throws Exception {
		outDir = Files.createTempDirectory("bo-out");
		port = BackOffice.start(0, Paths.get("stubs/data"), outDir);
		return this;
	}

	/** Launches the app as the system does. */
	AppDriver launch() {
		mainCtl = Robolectric.buildActivity(ActMain.class).setup();
		main = mainCtl.get();
		idle();
		return this;
	}

	/** Stops the stand-in and closes the database, so the next test starts clean. */
	void close() {
		BackOffice.stop();
		if (mainCtl != null) mainCtl.pause().stop().destroy();
		DBase.close();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds (AsyncTasks run on their own threads). */
	static void waitUntil(Callable<Boolean> cond) throws Exception {
		long end = System.currentTimeMillis() + 120000;
		while (true) {
			idle();
			if (cond.call()) return;
			assertTrue("timed out; last message: " + alertText(), System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Waits until no progress dialog (TaskComm/TaskPrint) shows. */
	static void waitForProgress() throws Exception {
		waitUntil(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d instanceof ProgressDialog && d.isShowing()) return false;
			return true;
		});
	}

	/** Clicks the navigation item with the label given by its string id on the current level. */
	void menu(int... stringIds) {
		for (int id : stringIds) {
			ListView lv = main.getListView();
			int pos = -1;
			for (int i = 0; i < lv.getAdapter().getCount(); i++)
				if (((NavigItem) lv.getAdapter().getItem(i)).id == id) pos = i;
			assertTrue("menu item " + main.getString(id), pos >= 0);
			shadowOf(lv).performItemClick(pos);
			idle();
		}
	}

	static AlertDialog alert() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String alertText() {
		AlertDialog dlg = alert();
		return dlg == null ? null : String.valueOf(shadowOf(dlg).getMessage());
	}

	/** Presses a button of the latest alert dialog (BUTTON_POSITIVE, ...). */
	static void press(int which) {
		alert().getButton(which).performClick();
		idle();
	}

	static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
	}

	/** System > Communication setup: the stand-in's address and port, device number 1. */
	AppDriver setupComm() {
		menu(R.string.cmdSystem, R.string.cmdSetupComm);
		AlertDialog dlg = alert();
		View v = dlg.findViewById(R.id.etIPaddr).getRootView();
		type(v, R.id.etIPaddr, "127.0.0.1");
		type(v, R.id.etIPport, String.valueOf(port));
		type(v, R.id.etHHC, "1");
		press(DialogInterface.BUTTON_POSITIVE);
		menu(R.string.cmdBack);
		return this;
	}

	/** Communication > Download, then waits for the transfer to end. */
	AppDriver download() throws Exception {
		menu(R.string.cmdComm, R.string.cmdCommDnl);
		waitForProgress();
		return this;
	}

	/** Logs in through the login dialog that a download or a start shows. */
	AppDriver login(String employee, String password) {
		AlertDialog dlg = alert();
		Spinner sp = (Spinner) dlg.findViewById(R.id.spUser);
		for (int i = 0; i < sp.getCount(); i++)
			if (sp.getItemAtPosition(i).toString().equals(employee)) sp.setSelection(i);
		((EditText) dlg.findViewById(R.id.etPassword)).setText(password);
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return this;
	}

	/** The usual start of a job: stand-in, app, setup, download, login. */
	static AppDriver ready() throws Exception {
		AppDriver app = new AppDriver().startBackOffice().launch();
		press(DialogInterface.BUTTON_POSITIVE); // info: no employees yet
		app.setupComm().download().login(EMPLOYEE, PASSWORD);
		return app;
	}

	/** The activity the app asked to start last, created and shown as the system would. */
	static <T extends Activity> ActivityController<T> started(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		ActivityController<T> ctl = Robolectric.buildActivity(cls, intent).setup();
		idle();
		return ctl;
	}

	/** The first column of the first row of a query, or null. */
	static String str(String sql, String... args) {
		Cursor c = DBase.db.rawQuery(sql, args);
		String s = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return s;
	}

	static String text(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	static android.content.Context context() {
		return RuntimeEnvironment.getApplication();
	}
}
