/*
 * Describes one column of a configurable list layout: a ColumnMapping plus width, gravity, text
 * size, style and color, and optional nested Rows. toString writes the settings as comma-separated
 * fields followed by each row in braces. parse reads that form back, and also a form without
 * textColor. inflate builds the header or data view for the column. When rows exist, it stacks
 * that view and the rows' views vertically and passes arrColView down to every row.
 */
package cz.zenrario.mobiles3;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

class Column {
	private static final String COL_SEP = ","; 
	ColumnMapping mapping;
	public int width;
	public int gravity;
	public int textSize;
	public int textStyle;
	public int textColor;
	/**
	 * Field initializer runs before any constructor body, so reset can clear it safely.
	 */
	public ArrayList<Row> rows = new ArrayList<Row>();

	public Column(ColumnMapping mapping, int width, int gravity, int textSize, int textStyle) {
		this(mapping, width, gravity, textSize, textStyle, Color.WHITE);
	}
	public Column(ColumnMapping mapping, int width, int gravity, int textSize, int textStyle, Row... rows) {
		this(mapping, width, gravity, textSize, textStyle, Color.WHITE, rows);
	}
	public Column(ColumnMapping mapping, int width, int gravity, int textSize, int textStyle, int textColor) {
		// reset clears rows and sets defaults; the explicit arguments then overwrite every field
		// except rows.
		reset();

		this.mapping = mapping;
		this.width = width;
		this.gravity = gravity;
		this.textSize = textSize;
		this.textStyle = textStyle;
		this.textColor = textColor;
	}
	public Column(ColumnMapping mapping, int width, int gravity, int textSize, int textStyle, int textColor, Row... rows) {
		reset();

		this.mapping = mapping;
		this.width = width;
		this.gravity = gravity;
		this.textSize = textSize;
		this.textStyle = textStyle;
		this.textColor = textColor;

		for (Row r : rows) {
			this.rows.add(r);
		}
	}
	public Column() {
		reset();
	}
	public void reset() {
		this.mapping = null;
		// These defaults stay in place for any field that parse cannot read.
		this.width = 70;
		this.gravity = Gravity.LEFT;
		this.textSize = 20;
		this.textStyle = Typeface.NORMAL;
		this.textColor = Color.WHITE;
		this.rows.clear();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		// A null mapping is written as id 0. Example: id 123, width 70, Gravity.LEFT (3), size 20,
		// NORMAL (0), WHITE (-1) gives "123,70,3,20,0,-1," and then one "{...}" per row.
		sb.append(mapping == null ? 0 : mapping.displayNameId);
		sb.append(COL_SEP);
		sb.append(width);
		sb.append(COL_SEP);
		sb.append(gravity);
		sb.append(COL_SEP);
		sb.append(textSize);
		sb.append(COL_SEP);
		sb.append(textStyle);
		sb.append(COL_SEP);
		sb.append(textColor);
		sb.append(COL_SEP);

		if (rows != null && rows.size() > 0) {
			for (Row r : rows) {
				sb.append('{');
				sb.append(r.toString());
				sb.append('}');
			}
		}

		return sb.toString();
	}
	public boolean parse(String strSave, List<ColumnMapping> availMapping) {
		// Resetting first means a false return leaves default settings and no mapping. Unparsable
		// numbers silently keep their defaults.
		reset();

		if (strSave == null || availMapping == null)
			return false;

		// The limit of 7 keeps commas inside the row part unsplit. Six fields, or a sixth that opens
		// a row, is the form without textColor, where the rows start at index 5.
		String arrFld[] = strSave.split(COL_SEP, 7);
		if (arrFld == null || arrFld.length < 6)
			return false;
		// Example: "123,70,3,20,0,-1," splits into seven parts with arrFld[5] = "-1", so the color
		// is read and the rows are "".
		boolean withColor = arrFld.length > 6 && !arrFld[5].startsWith("{");

		int mappingId = 0;

		try {
			mappingId = Integer.parseInt(arrFld[0]);
		} catch (Exception ex) {}
		// The mapping is matched by displayNameId; an unknown id makes the whole parse fail.
		for (int i = 0; i < availMapping.size(); ++i) {
			if (availMapping.get(i).displayNameId == mappingId) {
				mapping = availMapping.get(i);
				break;
			}
		}
		if (mapping == null)
			return false;

		try {
			width = Integer.parseInt(arrFld[1]);
		} catch (Exception ex) {}
		try {
			gravity = Integer.parseInt(arrFld[2]);
		} catch (Exception ex) {}
		try {
			textSize = Integer.parseInt(arrFld[3]);
		} catch (Exception ex) {}
		try {
			textStyle = Integer.parseInt(arrFld[4]);
		} catch (Exception ex) {}
		if (withColor)
			try {
				textColor= Integer.parseInt(arrFld[5]);
			} catch (Exception ex) {}

		// Without color, re-splitting with limit 6 puts the entire row part, commas included, at
		// index 5.
		String rowsString = withColor ? arrFld[6] : strSave.split(COL_SEP, 6)[5];
		if (rowsString != null && rowsString.length() > 0) {
			// Brace depth is counted so that only top-level groups are cut out. Nested braces stay
			// inside the substring for Row.parse. Example: "{a}{b{c}}" yields "a" and "b{c}".
			int startIdx = 0;
			int openBraketCnt = 0;
			for (int i = 0; i < rowsString.length(); ++i) {
				char c = rowsString.charAt(i);

				if (c == '{') {
					if (openBraketCnt == 0) {
						startIdx = i;
					}
					++openBraketCnt;
				} else if (c == '}') {
					--openBraketCnt;
					if (openBraketCnt == 0) {
						// Empty "{}" groups are skipped, and rows whose parse fails are dropped.
						if (startIdx + 1 < i) {
							Row r = new Row();
							boolean ret = r.parse(rowsString.substring(startIdx + 1, i), availMapping);
							if (ret) {
								if (rows == null)
									rows = new ArrayList<Row>();
								rows.add(r);
							}
						}
						startIdx = i;
					}
				}
			}
		}

		return true;
	}

	public View inflate(final Context context, final boolean forHeader, final View.OnClickListener onViewClick,
			final ArrayList<View> arrColView) {
		View v = inflateSingleCol(context, forHeader, onViewClick);

		if (v != null && arrColView != null)
			arrColView.add(v);

		if (rows != null && rows.size() > 0) {
			LinearLayout ll = new LinearLayout(context);
			ll.setOrientation(LinearLayout.VERTICAL);
			// The column's own view is always the first child, above its rows.
			ll.addView(v, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

			LinearLayout.LayoutParams prms;
			for (int i = 0; i < rows.size(); ++i) {
				Row r = rows.get(i);
				v = r.inflate(context, forHeader, onViewClick, arrColView);
				if (v != null) {
					// Only the last row fills the remaining height; earlier rows wrap their
					// content.
					prms = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 
							i == rows.size() - 1 ? LayoutParams.FILL_PARENT : LayoutParams.WRAP_CONTENT);
					// The first child is already added, so in a header every row view gets a 1
					// pixel top margin.
					if (ll.getChildCount() > 0 && forHeader)
						prms.topMargin = 1;
					ll.addView(v, prms);
				}
			}
			v = ll;
		}
		return v;
	}

	public View inflateSingleCol(Context context, boolean forHeader, View.OnClickListener onViewClick) {
		if (mapping == null)
			return null;

		View v = null;

		// Image columns get an ImageView only in data rows; headers always use a single-line,
		// end-ellipsized TextView.
		if (mapping.type == ColumnMapping.TYPE_IMG && !forHeader) {
			v = new ImageView(context);
			((ImageView)v).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}
		else {
			v = new TextView(context);
			TextView tv = (TextView)v;
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			tv.setTypeface(null, textStyle);
			tv.setGravity(gravity);
			tv.setHorizontallyScrolling(true);
			tv.setEllipsize(TextUtils.TruncateAt.END);
			tv.setLines(1);
			tv.setTextColor(textColor);

			if (forHeader) {
				// Headers show the mapping's display name string on the listheader background
				// color.
				tv.setText(mapping.displayNameId);
				tv.setBackgroundColor(context.getResources().getColor(R.color.listheader));
			}
		}

		// Header views carry the ColumnMapping as tag, data views this Column; both use
		// displayNameId as view id.
		v.setTag(forHeader ? mapping : this);
		v.setId(mapping.displayNameId);

		// Only headers and image cells become clickable.
		if (onViewClick != null && (forHeader || mapping.type == ColumnMapping.TYPE_IMG)) {
			v.setClickable(true);
			v.setOnClickListener(onViewClick);
		}

		return v;
	}
}
