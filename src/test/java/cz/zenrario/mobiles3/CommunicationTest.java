package cz.zenrario.mobiles3;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommunicationTest {
	AppDriver app;

	@After
	public void tearDown() {
		if (app != null) app.close();
	}

	static int count(String sql) {
		Cursor c = DBase.db.rawQuery(sql, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	/** Download fills the tables; the downloaded employee logs in and gets the full menu. */
	@Test
	public void downloadThenLogin() throws Exception {
		app = AppDriver.ready();
		assertEquals(2, count("SELECT count(*) FROM Employee"));
		assertEquals(4, count("SELECT count(*) FROM Customer"));
		assertEquals(AppDriver.EMPLOYEE, AppDriver.text(app.main, R.id.tvBottom));
		assertEquals(7, app.main.getListView().getAdapter().getCount());
	}
}
