/*
 * Models one row of a configurable column layout as a list of Column objects, where each Column
 * can nest further Rows, forming a tree. parse reads the bracketed text form that toString writes,
 * such as "<col><col>", and inflate turns the tree into Android views. The remaining methods walk
 * the tree recursively to collect mappings or SQL column names, or to find one mapping.
 */
package cz.zenrario.mobiles3;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

class Row extends ArrayList<Column> {

	private static final long serialVersionUID = -2479158184806742798L;

	public Row() {}
	public Row(final Column ... cols) {
		this();
		for(Column c : cols) add(c);
	}

	@Override
	public String toString() {
        StringBuilder sb = new StringBuilder();
        if(size()>0)
        for(Column col : this) {
        	sb.append('<');
        	sb.append(col.toString());
        	sb.append('>');
        } 
        return sb.toString();
	}

	public boolean parse(final String  strColString,final List<ColumnMapping> availMapping) {
		clear();

		if(strColString == null || strColString.length() < 1) return false;

		// openCount tracks bracket depth, so nested brackets stay inside their column's substring
		// and only a '>' that brings the depth back to zero closes a column. For example,
		// "<a<b>><c>" yields the substrings "a<b>" and "c".
		int openCount=0, substrStart=0;
		for(int charPos=0;charPos<strColString.length();charPos++) {
			switch(strColString.charAt(charPos)) {
			case '<':
				if(openCount == 0) substrStart = charPos;
				openCount++;
				break;
			case '>':
				if(--openCount == 0) {
					 // Empty brackets "<>" are skipped and columns whose parse fails are dropped,
					 // so the method returns true only if at least one column survived.
					 if(substrStart+1 < charPos) {
						 Column col = new Column();
						 if(col.parse(strColString.substring(substrStart + 1, charPos), availMapping))
							 this.add(col);
					 }
					 substrStart = charPos;
				}
				break;
			default:
				break;
			}
		}

		return this.size() > 0;
	}

	public View inflate(Context ctx, boolean isHeader, final View.OnClickListener onViewClick) { 
		return inflate(ctx, isHeader, onViewClick, null);
	}

	public View inflate(Context ctx, boolean isHeader, final View.OnClickListener onViewClick, ArrayList<View> arrColView) {
		
		if(size() < 1) return null;
		// A single column's view is returned directly, without a wrapping layout.
		if(size() == 1) return get(0).inflate(ctx, isHeader, onViewClick, arrColView);

		LinearLayout rowLo = new LinearLayout(ctx);
        rowLo.setOrientation(LinearLayout.HORIZONTAL);
		
		for (Column c : this) {
			View iv = c.inflate(ctx, isHeader, onViewClick, arrColView);
			if(iv != null) {
				int pxW = GM.spToPx(c.width, ctx.getResources().getDisplayMetrics());
				// When the converted width equals WRAP_CONTENT, the column gets weight 1 and
				// shares leftover space; fixed widths get weight 0.
				LinearLayout.LayoutParams colLp = new LinearLayout.LayoutParams(pxW, LinearLayout.LayoutParams.MATCH_PARENT, pxW == LinearLayout.LayoutParams.WRAP_CONTENT ? 1 : 0);
				// In headers, every cell after the first gets a 1 px left margin.
				if(rowLo.getChildCount() > 0 && isHeader) colLp.leftMargin = 1;
				rowLo.addView(iv, colLp);
			}
		}

		// Null when no column produced a view.
		return rowLo.getChildCount() > 0 ? rowLo : null;
	}

	/**
	 * Depth-first search that compares mappings by reference. It checks each column before that
	 * column's nested rows and returns the first match.
	 */
	public Column findColumnWithMapping(ColumnMapping cm) {
		for(Column c : this) {
			if(c.mapping == cm) return c;
			for(Row r : c.rows) {
				Column colHlp = r.findColumnWithMapping(cm);
				if(colHlp != null) return colHlp;
			}
		}
		return null;
	}

	/**
	 * Joins dbName values in depth-first order. For example, columns mapped to "code" and "name"
	 * give "code,name". Unmapped columns and blank names add nothing and leave no stray commas.
	 */
	public String getSqlColumns() {
		
		StringBuilder sb = new StringBuilder();
		String strHlp;
		for(Column c : this) {
			if(c.mapping != null && c.mapping.dbName != null && c.mapping.dbName.length() > 0) {
				if(sb.length() > 0) sb.append(",");
				sb.append(c.mapping.dbName);
			}
			for( Row r : c.rows) {
				strHlp = r.getSqlColumns();
				if(strHlp != null && strHlp.length() > 0) {
					if(sb.length() > 0) sb.append(",");
					sb.append(strHlp);
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Appends to arrCol without clearing it, in the same depth-first order as getSqlColumns, but
	 * it also includes mappings whose dbName is empty.
	 */
	public void toArray(ArrayList<ColumnMapping> arrCol) {
		for(Column c : this) {
			if(c.mapping != null) arrCol.add(c.mapping);
			for( Row r : c.rows) r.toArray(arrCol);
		}
	}

	/**
	 * Called with an int, this overload matches by mapping displayNameId anywhere in the nested
	 * tree, not by list element.
	 */
	public boolean contains(int colDisplayNameId) {
		for(Column c : this) {
			if(c.mapping != null && c.mapping.displayNameId == colDisplayNameId) return true;
			for( Row r : c.rows) if(r.contains(colDisplayNameId)) return true;
		}
		return false;
	}
	


}
