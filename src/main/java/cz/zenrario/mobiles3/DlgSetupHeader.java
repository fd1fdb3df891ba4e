/*
 * Edits hdrColumns, a tree in which each Column holds nested Rows in Column.rows, through a
 * preview and a set of editors. The preview is inflated again from hdrColumns after every change.
 * Clicking one of its cells makes that Column selCol and loads it into the editors. Each user edit
 * writes into selCol at once, then calls setModified, which sets bModified and redraws the
 * preview. While updateEditors fills the controls, bUpdating blocks the checkbox and text
 * listeners. The pos* fields block the spinner callbacks that arrive after it has finished.
 */
package cz.zenrario.mobiles3;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;

/**
 * Edits a copy of a HeaderList's shown columns with a preview. The caller takes hdrColumns in its
 * okListener, which HeaderDialog calls only when something was changed.
 */
class DlgSetupHeader extends HeaderDialog {

	// barvy textu a jejich nazvy
	private static final int[] COLORS = { Color.WHITE, Color.rgb(255, 255, 192), Color.YELLOW, Color.LTGRAY,
		Color.CYAN, Color.GREEN, Color.rgb(255, 128, 128), Color.BLACK };
	/**
	 * Parallel to COLORS: a spTextColor position indexes both arrays.
	 */
	private static final String[] COLOR_NAMES = { "B\u00edl\u00e1", "Sv\u011btle \u017elut\u00e1", "\u017dlut\u00e1",
		"\u0160ed\u00e1", "Azurov\u00e1", "Zelen\u00e1", "\u010cerven\u00e1", "\u010cern\u00e1" };
	// zarovnani v poradi labelAlign*: vlevo, na stred, vpravo x nahore, uprostred, dole
	private static final int[] HGRAVITY = { Gravity.LEFT, Gravity.CENTER_HORIZONTAL, Gravity.RIGHT };
	/**
	 * A spGravity position equals h * 3 + v, where h indexes HGRAVITY and v indexes VGRAVITY. This
	 * is the order of alignIds.
	 */
	private static final int[] VGRAVITY = { Gravity.TOP, Gravity.CENTER_VERTICAL, Gravity.BOTTOM };

	/**
	 * A separate Row parsed from the text of list.shownColumns, which this dialog never edits.
	 */
	Row hdrColumns = new Row();

	private HeaderList list;
	/**
	 * The Column being edited. The constructor leaves it null when hdrColumns is empty.
	 */
	private Column selCol = null;
	// potlaci listenery pri plneni editoru
	private boolean bUpdating = false;
	// pozice nastavene programem; Spinner hlasi vyber az pozdeji
	private int posColumn = -1, posGravity = -1, posColor = -1;

	DlgSetupHeader(Context context, HeaderList list) {
		super(context);
		this.list = list;
		hdrColumns.parse(list.shownColumns.toString(), list.availColumns);

		setContent(R.layout.setupheader, R.string.titleSetupHdr, true);
		getWindow().setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		layPreview = (LinearLayout)findViewById(R.id.layPreview);
		spColumn = (Spinner)findViewById(R.id.spColumn);
		spGravity = (Spinner)findViewById(R.id.spGravity);
		chbWidthFill = (CheckBox)findViewById(R.id.chbWidthFill);
		etWidth = (EditText)findViewById(R.id.etWidth);
		etTextSize = (EditText)findViewById(R.id.etTextSize);
		chbBold = (CheckBox)findViewById(R.id.chbBold);
		chbItalic = (CheckBox)findViewById(R.id.chbItalic);
		spTextColor = (Spinner)findViewById(R.id.spTextColor);

		int[] btns = { R.id.btnAddNext, R.id.btnAddBelow, R.id.btnDelCol, R.id.btnDefault,
			R.id.btnWidthDown, R.id.btnWidthUp, R.id.btnSizeDown, R.id.btnSizeUp };
		for (int id : btns)
			findViewById(id).setOnClickListener(onBtnClick);

		// Spinner positions index list.availColumns, which posColumn and the swap in onSpinnerSel
		// rely on.
		ArrayAdapter<ColumnMapping> adCol = new ArrayAdapter<ColumnMapping>(context, R.layout.rowspinner, list.availColumns);
		adCol.setDropDownViewResource(R.layout.rowspinner);
		spColumn.setAdapter(adCol);
		spColumn.setOnItemSelectedListener(onSpinnerSel);

		int[] alignIds = { R.string.labelAlignLeftTop, R.string.labelAlignLeftCenter, R.string.labelAlignLeftBottom,
			R.string.labelAlignCenterTop, R.string.labelAlignCenter, R.string.labelAlignCenterBottom,
			R.string.labelAlignRightTop, R.string.labelAlignRightCenter, R.string.labelAlignRightBottom };
		ArrayList<String> arr = new ArrayList<String>();
		for (int id : alignIds)
			arr.add(context.getString(id));
		ArrayAdapter<String> adGrav = new ArrayAdapter<String>(context, R.layout.rowspinner, arr);
		adGrav.setDropDownViewResource(R.layout.rowspinner);
		spGravity.setAdapter(adGrav);
		spGravity.setOnItemSelectedListener(onSpinnerSel);

		ArrayAdapter<String> adColor = new ArrayAdapter<String>(context, R.layout.rowspinner, COLOR_NAMES);
		adColor.setDropDownViewResource(R.layout.rowspinner);
		spTextColor.setAdapter(adColor);
		spTextColor.setOnItemSelectedListener(onSpinnerSel);

		chbWidthFill.setOnCheckedChangeListener(onCheck);
		chbBold.setOnCheckedChangeListener(onCheck);
		chbItalic.setOnCheckedChangeListener(onCheck);
		etWidth.addTextChangedListener(new OnEdit(true));
		etTextSize.addTextChangedListener(new OnEdit(false));

		// selCol is set before updatePreview so the first preview already highlights it.
		if (hdrColumns.size() > 0)
			selCol = hdrColumns.get(0);
		updatePreview();
		updateEditors();
	}

	// Nahled zahlavi, vybrany sloupec zvyrazneny
	private void updatePreview() {
		layPreview.removeAllViews();
		ArrayList<View> arrViews = new ArrayList<View>();
		// Cell views are collected into arrViews so the selected one can be highlighted. If
		// inflate returns null, the preview stays empty.
		View v = hdrColumns.inflate(getContext(), true, onColClick, arrViews);
		if (v == null)
			return;
		for (View cv : arrViews) {
			// The comparison is by reference: a cell's tag is the ColumnMapping it shows.
			if (selCol != null && cv.getTag() == selCol.mapping)
				cv.setBackgroundColor(getContext().getResources().getColor(R.color.lighter));
		}
		layPreview.addView(v, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	// Naplni editory hodnotami vybraneho sloupce
	private void updateEditors() {
		if (selCol == null)
			return;
		bUpdating = true;

		// If the mapping is not in availColumns, indexOf gives -1 and spColumn keeps its current
		// position.
		posColumn = list.availColumns.indexOf(selCol.mapping);
		if (posColumn >= 0)
			spColumn.setSelection(posColumn);

		// Gravity bits that match no entry fall back to index 0. For example, a gravity without
		// horizontal bits shows as left.
		int h = 0, vert = 0;
		for (int i = 0; i < HGRAVITY.length; i++)
			if ((selCol.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == HGRAVITY[i])
				h = i;
		for (int i = 0; i < VGRAVITY.length; i++)
			if ((selCol.gravity & Gravity.VERTICAL_GRAVITY_MASK) == VGRAVITY[i])
				vert = i;
		posGravity = h * 3 + vert;
		spGravity.setSelection(posGravity);

		// A width of -2 means fill. When the width is not positive, the width field shows 70.
		chbWidthFill.setChecked(selCol.width == -2);
		etWidth.setText(Integer.toString(selCol.width > 0 ? selCol.width : 70));
		etTextSize.setText(Integer.toString(selCol.textSize));
		chbBold.setChecked((selCol.textStyle & Typeface.BOLD) != 0);
		chbItalic.setChecked((selCol.textStyle & Typeface.ITALIC) != 0);

		// barva mimo paletu ukazuje prvni polozku a nezmeni se, dokud ji uzivatel nevybere
		posColor = 0;
		for (int i = 0; i < COLORS.length; i++)
			if (COLORS[i] == selCol.textColor)
				posColor = i;
		spTextColor.setSelection(posColor);

		updateWidthCtrl();
		// Spinner selections are reported after this flag is cleared, which is why the pos* fields
		// are also needed.
		bUpdating = false;
	}

	private void updateWidthCtrl() {
		boolean fixed = !chbWidthFill.isChecked();
		etWidth.setEnabled(fixed);
		findViewById(R.id.btnWidthDown).setEnabled(fixed);
		findViewById(R.id.btnWidthUp).setEnabled(fixed);
	}

	private void setModified() {
		bModified = true;
		updatePreview();
	}

	// Radek, ve kterem sloupec lezi
	private static Row findParentRow(Row row, Column col) {
		if (row.contains(col))
			return row;
		for (Column c : row)
			for (Row r : c.rows) {
				Row found = findParentRow(r, col);
				if (found != null)
					return found;
			}
		return null;
	}

	// Odstrani prazdne vnorene radky
	private static void removeEmptyRows(Row row) {
		// Children are cleaned first, so a row left empty only after its own nested rows were
		// removed is removed too. The loop runs backwards so removals do not shift indexes not yet
		// visited. The top-level row itself is kept.
		for (Column c : row) {
			for (int i = c.rows.size() - 1; i >= 0; i--) {
				removeEmptyRows(c.rows.get(i));
				if (c.rows.get(i).size() == 0)
					c.rows.remove(i);
			}
		}
	}

	// Prvni dostupny sloupec, ktery jeste neni pouzit
	private ColumnMapping firstUnused() {
		for (ColumnMapping cm : list.availColumns)
			if (!hdrColumns.contains(cm.displayNameId))
				return cm;
		return null;
	}

	/**
	 * Returns def for empty or non-numeric text.
	 */
	private int parseInt(EditText et, int def) {
		try {
			return Integer.parseInt(et.getText().toString().trim());
		} catch (NumberFormatException ex) {
			return def;
		}
	}

	private View.OnClickListener onColClick = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getTag() instanceof ColumnMapping) {
				selCol = hdrColumns.findColumnWithMapping((ColumnMapping)v.getTag());
				updatePreview();
				updateEditors();
			}
		}
	};

	private View.OnClickListener onBtnClick = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btnAddNext:
				case R.id.btnAddBelow: {
					ColumnMapping cm = firstUnused();
					if (cm == null) {
						GM.ShowInfo(getContext(), R.string.msgAllColUsed);
						break;
					}
					// A new column takes its text size and color from the selected column, or uses
					// size 20 when there is no selection.
					Column col = (selCol != null)
						? new Column(cm, 70, Gravity.LEFT, selCol.textSize, Typeface.NORMAL, selCol.textColor)
						: new Column(cm, 70, Gravity.LEFT, 20, Typeface.NORMAL);
					// With no selection the column is appended at the top level. Below adds a
					// nested row under selCol. Next inserts the column right after selCol in its
					// row, so selCol at index 2 puts the new column at 3.
					if (selCol == null)
						hdrColumns.add(col);
					else if (v.getId() == R.id.btnAddBelow)
						selCol.rows.add(new Row(col));
					else {
						Row row = findParentRow(hdrColumns, selCol);
						row.add(row.indexOf(selCol) + 1, col);
					}
					// The new column becomes the selection, so the redrawn preview highlights it.
					selCol = col;
					setModified();
					updateEditors();
					break;
				}

				case R.id.btnDelCol: {
					// alespon jeden sloupec zustava
					if (selCol == null || (hdrColumns.size() == 1 && hdrColumns.get(0) == selCol))
						break;
					Row row = findParentRow(hdrColumns, selCol);
					row.remove(selCol);
					// Prunes rows left empty. For example, deleting the only column of a nested
					// row removes that row.
					removeEmptyRows(hdrColumns);
					// get(0) has an element here. A nested selCol leaves the top level unchanged,
					// and a top-level selCol is removed only when there were at least two columns.
					selCol = hdrColumns.get(0);
					setModified();
					updateEditors();
					break;
				}

				case R.id.btnDefault:
					GM.ShowQuestion(getContext(), R.string.msgConfimDefHdr, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Replaces the whole tree with the defaults, but only after the user
							// confirms.
							hdrColumns.parse(list.defaultColumns.toString(), list.availColumns);
							selCol = hdrColumns.size() > 0 ? hdrColumns.get(0) : null;
							setModified();
							updateEditors();
						}
					}, null);
					break;

				case R.id.btnWidthDown:
				case R.id.btnWidthUp:
					if (selCol != null) {
						// The width moves in steps of 5, with a minimum of 5. For example, 7
						// stepped down gives 2, which is raised to 5. Text that is not a number
						// counts as 70.
						int w = parseInt(etWidth, 70) + (v.getId() == R.id.btnWidthUp ? 5 : -5);
						// setText spusti OnEdit, ktery sirku ulozi
						etWidth.setText(Integer.toString(w < 5 ? 5 : w));
					}
					break;

				case R.id.btnSizeDown:
				case R.id.btnSizeUp:
					if (selCol != null) {
						// The text size moves in steps of 1, with a minimum of 1. Text that is not
						// a number counts as 20.
						int s = parseInt(etTextSize, 20) + (v.getId() == R.id.btnSizeUp ? 1 : -1);
						etTextSize.setText(Integer.toString(s < 1 ? 1 : s));
					}
					break;
			}
		}
	};

	private AdapterView.OnItemSelectedListener onSpinnerSel = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			if (selCol == null)
				return;
			if (parent == spColumn) {
				// A selection the program made already equals posColumn, so it is ignored and does
				// not count as a change.
				if (position == posColumn)
					return;
				posColumn = position;
				// sloupec pouzity jinde si s vybranym vymeni misto
				ColumnMapping newMapping = list.availColumns.get(position);
				Column other = hdrColumns.findColumnWithMapping(newMapping);
				if (other != null)
					other.mapping = selCol.mapping;
				selCol.mapping = newMapping;
			} else if (parent == spGravity) {
				if (position == posGravity)
					return;
				posGravity = position;
				// For example, position 7 gives HGRAVITY[2] | VGRAVITY[1], that is right and
				// vertically centered.
				selCol.gravity = HGRAVITY[position / 3] | VGRAVITY[position % 3];
			} else if (parent == spTextColor) {
				if (position == posColor)
					return;
				posColor = position;
				selCol.textColor = COLORS[position];
			}
			setModified();
		}
		public void onNothingSelected(AdapterView<?> parent) {}
	};

	private CompoundButton.OnCheckedChangeListener onCheck = new CompoundButton.OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (bUpdating || selCol == null)
				return;
			if (buttonView == chbWidthFill) {
				// Unchecking fill takes the width from the width field, or 70 if that text is not
				// a number.
				selCol.width = isChecked ? -2 : parseInt(etWidth, 70);
				updateWidthCtrl();
			} else {
				// Both boxes are read, so changing either one sets the whole style again.
				selCol.textStyle = (chbBold.isChecked() ? Typeface.BOLD : 0) | (chbItalic.isChecked() ? Typeface.ITALIC : 0);
			}
			setModified();
		}
	};

	// Zmena sirky nebo velikosti pisma z klavesnice
	private class OnEdit implements TextWatcher {
		private final boolean forWidth;
		OnEdit(boolean forWidth) { this.forWidth = forWidth; }

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		public void afterTextChanged(Editable s) {
			if (bUpdating || selCol == null)
				return;
			// prazdny nebo neplatny text ponecha posledni hodnotu
			int val;
			try {
				val = Integer.parseInt(s.toString().trim());
			} catch (NumberFormatException ex) {
				return;
			}
			if (val < 1)
				return;
			if (forWidth) {
				// While fill is checked the typed width is ignored, so the -2 fill value is not
				// replaced.
				if (chbWidthFill.isChecked() || val == selCol.width)
					return;
				selCol.width = val;
			} else {
				if (val == selCol.textSize)
					return;
				selCol.textSize = val;
			}
			setModified();
		}
	}

	private LinearLayout layPreview;
	private Spinner spColumn;
	private Spinner spGravity;
	private CheckBox chbWidthFill;
	private EditText etWidth;
	private EditText etTextSize;
	private CheckBox chbBold;
	private CheckBox chbItalic;
	private Spinner spTextColor;
}
