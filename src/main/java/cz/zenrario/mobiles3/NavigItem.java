/*
 * Node of a navigation tree. Each item holds a string resource id, an icon resource id, a parent
 * link and an ordered list of children that AddSubItem appends to.
 */
package cz.zenrario.mobiles3;

import android.util.Log;

import java.util.ArrayList;

class NavigItem {
    int id;
    int iconId;
    NavigItem parentItem;
    ArrayList<NavigItem> arrSubItem = new ArrayList<NavigItem>();

    public NavigItem(int id, int iconId) {
        Reset();
        this.id = id;
        this.iconId = iconId;
    }

    /**
     * Resets the whole subtree recursively, then sets both ids to -1 and clears the parent link.
     */
    public void Reset() {
        //free sub items
        for (int i = 0; i < arrSubItem.size(); i++)
            arrSubItem.get(i).Reset();
        arrSubItem.clear();

        id = -1;
        iconId = -1;
        parentItem = null;
    }

    /**
     * Sets this item as the child's parent and appends the child; adding the same item twice lists
     * it twice. A null argument is only logged and returns null.
     */
    public NavigItem AddSubItem(NavigItem subItem) {
        NavigItem retItem;

        if (subItem == null) {
            Log.i("NavigItem.AddSubItem", "called with null parameter");
            retItem = null;
        } else {
            subItem.parentItem = this;
            arrSubItem.add(subItem);
            retItem = subItem;
        }

        return retItem;
    }
}
