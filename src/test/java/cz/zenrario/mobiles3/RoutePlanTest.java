package cz.zenrario.mobiles3;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CustomerTest.RealTabHost.class, CustomerTest.RealTabSpec.class})
public class RoutePlanTest {
	static final String POT = "Potraviny U Mostu";
	static final String HOS = "Hospoda Na Rohu s.r.o.";
	static final String KIO = "Kiosek Mal\u00fd";
	static final String SJL = "\u0160koln\u00ed j\u00eddelna L\u00ed\u0161e\u0148";

	AppDriver app;
	ActRoutePlan plan;

	@After
	public void tearDown() {
		if (app != null) app.close();
	}

	/** Customers > Route plan. */
	ActRoutePlan open() {
		app.menu(R.string.cmdCustView, R.string.cmdRoutePlan);
		return plan = AppDriver.started(app.main, ActRoutePlan.class).get();
	}

	List<String> names() {
		ListView lv = CustomerTest.rows(plan);
		List<String> r = new ArrayList<>();
		for (int i = 0; i < lv.getCount(); i++) r.add(((Customer) lv.getItemAtPosition(i)).name);
		return r;
	}

	/** Picks the customer at pos in the list the plan opened, and hands the choice back. */
	void pick(int pos) {
		ActCustList sel = AppDriver.started(plan, ActCustList.class).get();
		CustomerTest.tap(sel, pos);
		assertEquals(Activity.RESULT_OK, shadowOf(sel).getResultCode());
		shadowOf(plan).receiveResult(sel.getIntent(), Activity.RESULT_OK, shadowOf(sel).getResultIntent());
		AppDriver.idle();
	}

	void menu(int id, int pos) {
		plan.onContextItemSelected(CustomerTest.ctx(id, pos));
		AppDriver.idle();
	}

	/** Adds three customers: the picker leaves out those already planned (names in sort order). */
	void addThree() {
		CustomerTest.headerButtons(plan).get(0).performClick(); // +
		pick(0); // Hospoda
		CustomerTest.headerButtons(plan).get(0).performClick();
		pick(1); // Potraviny (Hospoda left out)
		menu(R.id.mnuAddBefore, 1);
		pick(0); // Kiosek, before Potraviny
	}

	/** D2, D5: add, insert before and after; D4: move first, up, down, last; D6: remove. */
	@Test
	public void editPlan() throws Exception {
		app = AppDriver.ready();
		open();
		assertEquals(0, names().size());
		addThree();
		assertEquals(List.of(HOS, KIO, POT), names());
		menu(R.id.mnuAddAfter, 0);
		pick(0); // the school, after Hospoda
		assertEquals(List.of(HOS, SJL, KIO, POT), names());
		assertEquals("4", AppDriver.text(plan, R.id.tvCustCnt));
		menu(R.id.mnuMoveFirst, 3);
		assertEquals(List.of(POT, HOS, SJL, KIO), names());
		menu(R.id.mnuMoveUp, 2);
		assertEquals(List.of(POT, SJL, HOS, KIO), names());
		menu(R.id.mnuMoveDown, 0);
		assertEquals(List.of(SJL, POT, HOS, KIO), names());
		menu(R.id.mnuMoveLast, 1);
		assertEquals(List.of(SJL, HOS, KIO, POT), names());
		menu(R.id.mnuRemove, 2);
		assertEquals(List.of(SJL, HOS, POT), names());
		assertEquals("3", AppDriver.text(plan, R.id.tvCustCnt));
	}

	/** Route order at the ends: first up and last down stay put; add after the last appends. */
	@Test
	public void orderAtEnds() throws Exception {
		app = AppDriver.ready();
		open();
		addThree();
		menu(R.id.mnuMoveUp, 0);
		menu(R.id.mnuMoveFirst, 0);
		menu(R.id.mnuMoveDown, 2);
		menu(R.id.mnuMoveLast, 2);
		assertEquals(List.of(HOS, KIO, POT), names());
		menu(R.id.mnuAddAfter, 2);
		Intent i = shadowOf(plan).peekNextStartedActivity();
		assertFalse(i.hasExtra("pos"));
		pick(0);
		assertEquals(List.of(HOS, KIO, POT, SJL), names());
	}

	/** D3: the detail of a planned customer. */
	@Test
	public void detail() throws Exception {
		app = AppDriver.ready();
		open();
		CustomerTest.headerButtons(plan).get(0).performClick();
		pick(2);
		menu(R.id.mnuViewDetail, 0);
		assertEquals(POT, CustomerTest.value(CustomerTest.detail(), R.id.tabDelivTable, R.string.labelName));
	}

	/** D8: OK asks, rewrites RoutePlan in the list order with isNew, and the plan reopens in that order. */
	@Test
	public void save() throws Exception {
		app = AppDriver.ready();
		open();
		addThree();
		CustomerTest.headerButtons(plan).get(1).performClick(); // OK
		assertEquals(CustomerTest.msg(R.string.msgConfirmRoutePlan), AppDriver.alertText());
		AppDriver.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(plan.isFinishing());
		Cursor c = DBase.db.rawQuery("SELECT Customer.name, RoutePlan.seqNo, RoutePlan.isNew FROM RoutePlan JOIN Customer ON Customer.guid = RoutePlan.custGUID ORDER BY seqNo", null);
		List<String> rows = new ArrayList<>();
		while (c.moveToNext()) rows.add(c.getString(0) + "|" + c.getInt(1) + "|" + c.getInt(2));
		c.close();
		assertEquals(List.of(HOS + "|1|1", KIO + "|2|1", POT + "|3|1"), rows);
		app.menu(R.string.cmdRoutePlan);
		plan = AppDriver.started(app.main, ActRoutePlan.class).get();
		assertEquals(List.of(HOS, KIO, POT), names());
	}

	/** D9: leaving with changes asks; No stays, Yes leaves and nothing is stored. */
	@Test
	public void leaveUnsaved() throws Exception {
		app = AppDriver.ready();
		open();
		CustomerTest.headerButtons(plan).get(0).performClick();
		pick(0);
		plan.onBackPressed();
		assertEquals(CustomerTest.msg(R.string.msgCancel), AppDriver.alertText());
		AppDriver.press(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(plan.isFinishing());
		plan.onBackPressed();
		AppDriver.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(plan.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(plan).getResultCode());
		assertEquals("0", AppDriver.str("SELECT count(*) FROM RoutePlan"));
	}
}
