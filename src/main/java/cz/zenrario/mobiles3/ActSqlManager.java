/*
 * Runs a service SQL console over DBase.db. Choosing an object type in spElm lists objects of that
 * type in spTbl. Choosing an object lists its columns in spFld and, for tables and views, proposes
 * a SELECT in etCmd. exec runs the command; for a query it keeps the cursor in setRec. showRec
 * shows the row at recPos, and the buttons and seek bar move recPos within the cursor. setRec
 * belongs to the activity: it is closed when a new command replaces it and in onDestroy.
 */
package cz.zenrario.mobiles3;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Service SQL console: browses the database objects, runs a typed command and shows a query's
 * records one at a time. Opening it switches the application into service mode.
 */
public class ActSqlManager extends HeaderActivity {

	// typy objektu v sqlite_master
	private static final String[] ELEMENTS = { "table", "view", "index", "trigger" };

	/**
	 * The spinners form a chain: object type, then an object of that type, then a column of that
	 * object.
	 */
	private Spinner spElm, spTbl, spFld;
	private EditText etCmd;
	private TextView tvRecPos;
	private SeekBar seekRecPos;
	/**
	 * Holds the cursor of the last query. It is null before any query, after a failed query and
	 * after a non-query command.
	 */
	private Cursor setRec = null;
	/**
	 * Zero-based index into setRec. Each path that changes it keeps it between 0 and count - 1.
	 */
	private int recPos = 0;
	// po prikazu se seznam tabulek obnovi, ale prikaz zustane
	private boolean bKeepCmd = false;
	/**
	 * Each map has key col1 (column name) and key col2 (shown value). showRec rebuilds the list
	 * for every record.
	 */
	private ArrayList<HashMap<String, String>> arrRec = new ArrayList<HashMap<String, String>>();
	private SimpleAdapter adRec;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The early return happens before any view is looked up, so setRec stays null and
		// onDestroy has nothing to close.
		if (!DBase.isOpen()) {
			GM.ShowErrorAndFinish(this, R.string.appFinished);
			return;
		}
		// servisni rezim (napr. import databaze v DlgDbInfo)
		CoApp.serviceMode = true;

		setContent(R.layout.sqlmanager, R.string.cmdDbInfo);

		spElm = (Spinner)findViewById(R.id.spElm);
		spTbl = (Spinner)findViewById(R.id.spTbl);
		spFld = (Spinner)findViewById(R.id.spFld);
		etCmd = (EditText)findViewById(R.id.etCmd);
		tvRecPos = (TextView)findViewById(R.id.tvRecPos);
		seekRecPos = (SeekBar)findViewById(R.id.seekRecPos);

		findViewById(R.id.btnExec).setOnClickListener(onBtnClick);
		findViewById(R.id.btnPrevRec).setOnClickListener(onBtnClick);
		findViewById(R.id.btnNextRec).setOnClickListener(onBtnClick);
		seekRecPos.setOnSeekBarChangeListener(onSeek);

		adRec = new SimpleAdapter(this, arrRec, R.layout.rowlistitem_2col,
				new String[] { "col1", "col2" }, new int[] { R.id.col1, R.id.col2 });
		((ListView)findViewById(R.id.listRec)).setAdapter(adRec);

		ArrayAdapter<String> adElm = new ArrayAdapter<String>(this, R.layout.rowspinner, ELEMENTS);
		adElm.setDropDownViewResource(R.layout.rowspinner);
		// When spElm reports its first selection, position 0 ("table"), the chain starts and fills
		// spTbl, then spFld.
		spElm.setAdapter(adElm);
		spElm.setOnItemSelectedListener(onSpinnerSel);
		spTbl.setOnItemSelectedListener(onSpinnerSel);
		spFld.setOnItemSelectedListener(onSpinnerSel);

		// With no cursor this shows an empty list, "0 / 0" and a seek bar whose maximum is 0.
		showRec();
	}

	@Override
	protected void onDestroy() {
		if (setRec != null)
			setRec.close();
		super.onDestroy();
	}

	// Naplni spinner vysledkem dotazu (sloupec col)
	private void fillSpinner(Spinner sp, String sql, String[] args, int col, String first) {
		ArrayList<String> arr = new ArrayList<String>();
		if (first != null)
			arr.add(first);
		Cursor set = null;
		try {
			set = DBase.db.rawQuery(sql, args);
			for (set.moveToFirst(); !set.isAfterLast(); set.moveToNext())
				arr.add(set.getString(col));
		} catch (Exception ex) {
			GM.ShowError(this, ex, R.string.errDbRead);
		} finally {
			if (set != null)
				set.close();
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.rowspinner, arr);
		adapter.setDropDownViewResource(R.layout.rowspinner);
		sp.setAdapter(adapter);
	}

	private AdapterView.OnItemSelectedListener onSpinnerSel = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Math.max turns INVALID_POSITION (-1), reported when nothing is selected, into index
			// 0.
			String elm = ELEMENTS[Math.max(spElm.getSelectedItemPosition(), 0)];
			if (parent == spElm) {
				fillSpinner(spTbl, "SELECT name FROM sqlite_master WHERE type=? ORDER BY name", new String[] { elm }, 0, null);
				// bez objektu nezustanou pole predchozi tabulky
				if (spTbl.getCount() == 0)
					spFld.setAdapter(null);
			} else if (parent == spTbl) {
				String tbl = (String)spTbl.getSelectedItem();
				// polozka 0 je prazdna, aby vyber pole neco vlozil az na pokyn uzivatele
				fillSpinner(spFld, "PRAGMA table_info(\"" + tbl + "\")", null, 1, " - - ");
				// bKeepCmd is consumed once here. It stops the refresh that exec triggers from
				// overwriting the command the user just ran.
				if (("table".equals(elm) || "view".equals(elm)) && !bKeepCmd) {
					etCmd.setText("SELECT * FROM " + tbl);
					etCmd.setSelection(etCmd.length());
				}
				bKeepCmd = false;
			} else if (parent == spFld && position > 0) {
				// vlozi nazev pole na pozici kurzoru
				String fld = (String)spFld.getSelectedItem();
				// The selection may run backwards and is -1 when there is no cursor. For example,
				// a selection from 10 back to 4 replaces characters 4 to 10, and no cursor becomes
				// an insert at 0.
				int start = Math.max(Math.min(etCmd.getSelectionStart(), etCmd.getSelectionEnd()), 0);
				int end = Math.max(Math.max(etCmd.getSelectionStart(), etCmd.getSelectionEnd()), 0);
				etCmd.getText().replace(start, end, fld);
				// Returning to the placeholder lets the same column be inserted again. The
				// callback this causes has position 0, which the branch above ignores.
				spFld.setSelection(0);
			}
		}
		public void onNothingSelected(AdapterView<?> parent) {}
	};

	private View.OnClickListener onBtnClick = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btnExec:
					exec(etCmd.getText().toString().trim());
					break;
				case R.id.btnPrevRec:
					if (recPos > 0) {
						recPos--;
						showRec();
					}
					break;
				case R.id.btnNextRec:
					if (setRec != null && recPos < setRec.getCount() - 1) {
						recPos++;
						showRec();
					}
					break;
			}
		}
	};

	private SeekBar.OnSeekBarChangeListener onSeek = new SeekBar.OnSeekBarChangeListener() {
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// showRec calls setProgress, and that callback has fromUser false. Checking fromUser
			// stops the seek bar from feeding back into showRec.
			if (fromUser && progress != recPos) {
				recPos = progress;
				showRec();
			}
		}
		public void onStartTrackingTouch(SeekBar seekBar) {}
		public void onStopTrackingTouch(SeekBar seekBar) {}
	};

	// Dotaz (SELECT, PRAGMA) se prochazi po zaznamech, ostatni prikazy se jen provedou
	private void exec(String sql) {
		if (sql.length() == 0)
			return;
		if (setRec != null) {
			setRec.close();
			setRec = null;
		}
		recPos = 0;
		String cmd = sql.toUpperCase();
		if (cmd.startsWith("SELECT") || cmd.startsWith("PRAGMA")) {
			try {
				setRec = DBase.db.rawQuery(sql, null);
				// Counting makes the cursor execute inside the try, so errors raised while reading
				// are shown here rather than in showRec.
				setRec.getCount();
			} catch (Exception ex) {
				if (setRec != null)
					setRec.close();
				setRec = null;
				GM.ShowError(this, ex, R.string.errDbRead);
			}
		} else {
			try {
				DBase.db.execSQL(sql);
				// seznam objektu se mohl zmenit
				onSpinnerSel.onItemSelected(spElm, null, spElm.getSelectedItemPosition(), 0);
				// The flag is set only when spTbl has items, because only then will a spTbl
				// selection arrive and clear it.
				bKeepCmd = spTbl.getCount() > 0;
			} catch (Exception ex) {
				GM.ShowError(this, ex, R.string.errDbSave);
			}
		}
		// Every path after the empty check ends here, so a failed query or a non-query shows "0 /
		// 0".
		showRec();
	}

	// Zobrazi aktualni zaznam jako dvojice sloupec - hodnota
	private void showRec() {
		arrRec.clear();
		int count = (setRec != null) ? setRec.getCount() : 0;
		if (count > 0 && setRec.moveToPosition(recPos)) {
			for (int i = 0; i < setRec.getColumnCount(); i++) {
				HashMap<String, String> entry = new HashMap<String, String>();
				entry.put("col1", setRec.getColumnName(i));
				// A BLOB shows its size, for example "[BLOB 16 B]" for 16 bytes. A null value in
				// any column shows as NULL.
				if (setRec.getType(i) == Cursor.FIELD_TYPE_BLOB)
					entry.put("col2", "[BLOB " + setRec.getBlob(i).length + " B]");
				else if (setRec.isNull(i))
					entry.put("col2", "NULL");
				else
					entry.put("col2", setRec.getString(i));
				arrRec.add(entry);
			}
		}
		adRec.notifyDataSetChanged();
		// For example, recPos 2 of 10 records shows "3 / 10".
		tvRecPos.setText(String.format("%d / %d", count > 0 ? recPos + 1 : 0, count));
		// The maximum is count - 1, so each seek position matches one record. For 10 records the
		// positions run from 0 to 9.
		seekRecPos.setMax(Math.max(count - 1, 0));
		seekRecPos.setProgress(recPos);
	}
}
