/*
 * Base list screen for navigation menus. It picks a default item text size from the physical
 * screen diagonal, lets a saved preference override it, and keeps the result in the static
 * navigSize, which NavigItemAdapter reads when it draws rows. A tapped list item is passed as a
 * NavigItem to the subclass's doNavigCommand. The options item mnuSetupNavig opens DlgSetupNavig,
 * and the size chosen there is clamped, saved and applied to the visible rows.
 */
package cz.zenrario.mobiles3;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

public abstract class NavigActivity extends ListActivity {

    /**
     * Shared by all instances; NavigItemAdapter reads it as a size in sp.
     */
    static int navigSize = NavigSize.Medium;
    NavigItem mainItem = null;

    public static int getHeaderSizeSP() {
        // Integer division makes the header about one seventh larger: 26 gives 26 + 3 = 29, and 44
        // gives 44 + 6 = 50.
        return navigSize + navigSize / 7;
    }

    /**
     * Clamps to the range 14 to 100, so 10 becomes 14 and 120 becomes 100.
     */
    public static int checkMinMaxSize(int size) {
        if (size < 14)
            size = 14;
        else if (size > 100)
            size = 100;

        return size;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        if (dm.xdpi != 0 && dm.ydpi != 0) {   // xdpi apparently is zero sometimes
            // Pixels divided by dpi gives inches, and the diagonal follows from Pythagoras: 1200
            // by 1920 pixels at 160 dpi is 7.5 by 12 inches, about 14.2 inches diagonally, which
            // is over 7 and so picks Large.
            double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
            double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
            navigSize = ((Math.sqrt(x + y) > 7) ? NavigSize.Large : NavigSize.Medium);
        }

        SharedPreferences setup = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // A saved NAVIG_SIZE overrides the screen-based default, which is used only when nothing
        // has been saved; either way the result is clamped.
        navigSize = checkMinMaxSize(setup.getInt(Setup.NAVIG_SIZE, navigSize));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        try {
            NavigItem curItem = (NavigItem) l.getItemAtPosition(position);
            doNavigCommand(curItem);
        } catch (Exception ex) {
            // Any exception from the command, including a failed cast of the clicked item, is
            // shown with errRunCommand.
            GM.ShowError(this, ex, R.string.errRunCommand);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bHandled = false;

        switch (item.getItemId()) {
            case R.id.mnuSetupNavig:
                setupNavig();
                bHandled = true;
                break;
        }

        // Any menu item other than mnuSetupNavig returns false, and super is not called.
        return bHandled;
    }

    abstract void doNavigCommand(NavigItem curItem);

    private void setupNavig() {
        DialogInterface.OnClickListener onOK = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The clamped value is saved before onNavigSetupChanged runs, so a subclass
                // override of that method sees the new size in both navigSize and the preferences.
                navigSize = checkMinMaxSize(((DlgSetupNavig) dialog).navigSize);
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).
                        edit().putInt(Setup.NAVIG_SIZE, navigSize).commit();
                onNavigSetupChanged();
            }
        };

        new DlgSetupNavig(this, navigSize, onOK).show();
    }

    void onNavigSetupChanged() {
        // invalidateViews makes the list run getView again, so the visible rows pick up the new
        // navigSize.
        getListView().invalidateViews();
    }
}
