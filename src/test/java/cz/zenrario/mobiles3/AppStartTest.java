/*
 * Launches ActMain under Robolectric in two settings and checks what start-up leaves behind. On an
 * empty install it checks the application class, the database version and tables, the two-item
 * navigation list and the start-up alert. With the package version code forced to 3, it checks the
 * bottom label and the counts of the sample rows. Each test closes DBase afterwards, so the next
 * one builds its database again.
 */
package cz.zenrario.mobiles3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	@After
	public void tearDown() {
		DBase.close();
	}

	/** A fresh install starts from the manifest to ActMain: schema 14, Communication and System only. */
	@Test
	public void startsToMainMenuOnFreshInstall() {
		ActMain act = Robolectric.buildActivity(ActMain.class).setup().get();
		// Runs the work that onCreate posted, so the list and the alert exist before anything is
		// asserted.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(RuntimeEnvironment.getApplication() instanceof CoApp);
		assertEquals(14, DBase.db.getVersion());
		// Counts how many of the four named tables exist; a result of 4 means all of them were
		// created.
		Cursor c = DBase.db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name IN ('EETUctenka','Invoice','Cash','Customer')", null);
		c.moveToFirst();
		assertEquals(4, c.getInt(0));
		c.close();

		ListAdapter items = act.getListView().getAdapter();
		assertEquals(2, items.getCount());
		assertEquals(R.string.cmdComm, ((NavigItem) items.getItem(0)).id);
		assertEquals(R.string.cmdSystem, ((NavigItem) items.getItem(1)).id);
		// No employees have been downloaded yet, so start-up shows the errEmplNoExist alert.
		assertEquals(act.getString(R.string.errEmplNoExist), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** The demo build (version code 3) starts logged in as its first employee on its sample rows. */
	@Test
	public void demoBuildStartsOnSampleData() {
		CoApp app = (CoApp) RuntimeEnvironment.getApplication();
		// The version code is set before the activity is built, so start-up already sees 3.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 3;
		ActMain act = Robolectric.buildActivity(ActMain.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("DEMO", ((TextView) act.findViewById(R.id.tvBottom)).getText().toString());
		Cursor c = DBase.db.rawQuery("SELECT (SELECT count(*) FROM Config), (SELECT count(*) FROM PayMethod), (SELECT count(*) FROM SzStred)", null);
		c.moveToFirst();
		// Joins the three counts into one string so a single assertion reports them all: 1 Config
		// row, 2 PayMethod rows and 5 SzStred rows.
		assertEquals("1|2|5", c.getInt(0) + "|" + c.getInt(1) + "|" + c.getInt(2));
		c.close();
	}
}
