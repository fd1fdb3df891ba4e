package cz.zenrario.mobiles3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.widget.ListAdapter;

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
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(RuntimeEnvironment.getApplication() instanceof CoApp);
		assertEquals(14, DBase.db.getVersion());
		Cursor c = DBase.db.rawQuery("SELECT count(*) FROM sqlite_master WHERE type='table' AND name IN ('EETUctenka','Invoice','Cash','Customer')", null);
		c.moveToFirst();
		assertEquals(4, c.getInt(0));
		c.close();

		ListAdapter items = act.getListView().getAdapter();
		assertEquals(2, items.getCount());
		assertEquals(R.string.cmdComm, ((NavigItem) items.getItem(0)).id);
		assertEquals(R.string.cmdSystem, ((NavigItem) items.getItem(1)).id);
		assertEquals(act.getString(R.string.errEmplNoExist), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
