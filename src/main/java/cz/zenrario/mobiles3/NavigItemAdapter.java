/*
 * Lists the children of one NavigItem. The adapter's backing list is that item's own arrSubItem,
 * so the tree and the list share it. getView fills a recycled navig_listitem row with the child's
 * icon, uses the child's id as a string resource for its text, and sizes both from
 * NavigActivity.navigSize.
 */
package cz.zenrario.mobiles3;

import android.app.Activity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

class NavigItemAdapter extends ArrayAdapter<NavigItem> {

    /**
     * Caches the icon and text views of a row, so a recycled row skips findViewById.
     */
    static class ViewHolder {
        public ImageView viewIcon;
        public TextView viewText;
    }

    private final Activity context;
    public NavigItem curItem;

    public NavigItemAdapter(Activity context, NavigItem curNavig) {
        super(context, R.layout.navig_listitem, curNavig.arrSubItem);

        this.context = context;
        this.curItem = curNavig;
    }

    public NavigItem GetCurItem() {
        return curItem;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = context.getLayoutInflater();
            convertView = inflater.inflate(R.layout.navig_listitem, null, true);

            holder = new ViewHolder();
            holder.viewIcon = (ImageView) convertView.findViewById(R.id.colIcon);
            holder.viewText = (TextView) convertView.findViewById(R.id.colText);

            convertView.setTag(holder);
        } else
            holder = (ViewHolder) convertView.getTag();

        // The position indexes curItem's children, which is the same list given to the
        // ArrayAdapter constructor.
        NavigItem ni = this.curItem.arrSubItem.get(position);
        // Icon ids of 0 or less clear the image.
        if (ni.iconId > 0)
            holder.viewIcon.setImageResource(ni.iconId);
        else
            holder.viewIcon.setImageDrawable(null);

        ViewGroup.LayoutParams lp = holder.viewIcon.getLayoutParams();
        int innerPadingDp = 2;
        if (lp != null) {
            // The icon is a square whose side is navigSize * 3 / 2 + 2 in sp, converted to pixels;
            // for 26 that is 39 + 2 = 41 sp.
            lp.width = lp.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, NavigActivity.navigSize * 3 / 2 + innerPadingDp, getContext().getResources()
                    .getDisplayMetrics());
        }

        holder.viewText.setTextSize(TypedValue.COMPLEX_UNIT_SP, NavigActivity.navigSize);
        // ni.id must be a valid string resource id, because getString throws on an unknown one.
        holder.viewText.setText(getContext().getString(ni.id));
        return convertView;
    }

}
