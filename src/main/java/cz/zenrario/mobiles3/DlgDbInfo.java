/*
 * Shows where the app database file lives, its size in kilobytes and the row count of each user
 * table, and lets the user copy the database file to or from the root of external storage.
 * onCreate wires every clickable view to one shared listener and fills the table list through
 * updateTableList, which import calls again after replacing the file. Import is offered only when
 * CoApp.serviceMode is set; otherwise its button is hidden. The listener also keeps the last five
 * clicked view ids and, when they form a set sequence of title and image clicks, opens
 * ActSqlManager instead of handling the click.
 */
package cz.zenrario.mobiles3;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class DlgDbInfo extends Dialog
{
    public DlgDbInfo(Context context) {
        super(context);
    }
    
    //=== CONTROL DATA =================================================================================================
    ArrayList<HashMap<String, String>> arrData = new ArrayList<HashMap<String, String>>();
    
    //=== COMMAND ======================================================================================================
    /** Call the LifeCycle method to initialize the window */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, because Android rejects
        // window feature requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.db_info);
        findViewById(R.id.btnExport).setOnClickListener(onBtnClick);
        if (CoApp.serviceMode)
            findViewById(R.id.btnImport).setOnClickListener(onBtnClick);
        else
            findViewById(R.id.btnImport).setVisibility(View.GONE);
        // The title and image views have no action of their own; their clicks only feed the click
        // sequence checked in onBtnClick.
        findViewById(R.id.tvTitle).setOnClickListener(onBtnClick);
        findViewById(R.id.tvImg).setOnClickListener(onBtnClick);
        updateTableList();
    }
    //... EVENT .....................................................................................................
    private void updateTableList() {
        // arrData is the list the adapter was built on, so it is cleared and refilled in place
        // rather than replaced, and the adapter is created only on the first call.
        arrData.clear();
        ListView lvTbl = (ListView)findViewById(R.id.listTables);
        if (lvTbl.getAdapter() == null)
            lvTbl.setAdapter(new SimpleAdapter(getContext(),
                    arrData,
                    R.layout.rowlistitem_2col,
                    new String[] {"col1", "col2"},
                    new int[] { R.id.col1, R.id.col2 }));

        Cursor setTbl = null, setCount = null;
        try {
            // The database file is located by the app name string, the same path that export reads
            // and import overwrites. The size uses integer division, so a 2047-byte file shows as
            // 1 [kB].
            File f = getContext().getDatabasePath(getContext().getString(R.string.app_name));
            ((TextView)findViewById(R.id.tvPlacement)).setText(f.getAbsolutePath());
            ((TextView)findViewById(R.id.tvSize)).setText(Long.toString(f.length()/1024)+" [kB]");
            // Tables named sqlite_% or android_% are internal metadata and are left out, so only
            // the app's own tables are listed, sorted by name.
            setTbl = DBase.db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name NOT LIKE 'sqlite_%' AND name NOT LIKE 'android_%' ORDER BY NAME", null);
            for (setTbl.moveToFirst(); !setTbl.isAfterLast(); setTbl.moveToNext()) {
                String s = setTbl.getString(0);
                // Only one count cursor is open at a time: the previous table's cursor is closed
                // before the next query, and the last one is closed in finally.
                if (setCount != null) setCount.close();
                // Count(*) yields exactly one row, so moveToFirst is enough before reading column
                // 0.
                setCount = DBase.db.rawQuery("SELECT Count(*) FROM "+s, null); setCount.moveToFirst();
                HashMap<String, String> entry = new HashMap<String, String>();
                entry.put("col1", s); entry.put("col2", setCount.getString(0));
                arrData.add(entry);
            }
        } catch (Exception ex) {
            // Any read failure shows an error and closes the dialog, keeping whatever rows were
            // already added.
            GM.ShowError(getContext(), R.string.errDbRead);
            dismiss();
        } finally {
            try {
                if (setTbl != null && !setTbl.isClosed()) setTbl.close();
                if (setCount != null && !setCount.isClosed()) setCount.close();
            } catch (Exception y) {}
        }
    }
    //... GUI .......................................................................................................

    //=== COMMAND ======================================================================================================
    private int sqlClick[] = new int[5];
    /** Processes click on any button on the panel */
    private View.OnClickListener onBtnClick = new View.OnClickListener() {
        public void onClick(View v) {
            // sqlClick is a five-slot history: each click shifts the older ids left and stores the
            // newest at index 4. After the clicks title, title, image, title, image the array
            // matches the test below, whatever came before, since older ids have been shifted out.
            for (int i=0; i<sqlClick.length-1; i++)
                sqlClick[i] = sqlClick[i+1];
            sqlClick[sqlClick.length-1] = v.getId();
            // When the sequence matches, the click is not treated as a button press; the SQL
            // manager is started with the application context and this dialog closes.
            if (sqlClick[0] == R.id.tvTitle && sqlClick[1] == R.id.tvTitle && sqlClick[2] == R.id.tvImg && sqlClick[3] == R.id.tvTitle && sqlClick[4] == R.id.tvImg) {
                getContext().startActivity(new Intent(getContext().getApplicationContext(), ActSqlManager.class));
                dismiss();
            } else switch (v.getId()) {
                case R.id.btnExport: {
                    InputStream in = null; OutputStream out = null;
                    File dest = null;
                    try {
                        File root = Environment.getExternalStorageDirectory();
                        // If the storage root is not writable, the error names the path, and break
                        // leaves the switch before any file is opened, so no success message
                        // follows.
                        if (!root.canWrite()) {
                            GM.ShowError(getContext(), String.format("%s\n\n'%s'",
                                    getContext().getString(R.string.errDbExport), root));
                            break;
                        }
                        // Export always writes the same file name at the storage root, overwriting
                        // an earlier export; import reads that same name.
                        dest = new File(root, "MobileS3.db3");

                        in = new FileInputStream(getContext().getDatabasePath(getContext().getString(R.string.app_name)));
                        out = new FileOutputStream(dest);
                        byte[] buf = new byte[1024];
                        int len;
                        // Copies in 1 KB blocks until read reports the end of the stream.
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                        }
                        out.flush();
                    } catch (Exception ex) {
                        GM.ShowError(getContext(), ex, R.string.errDbRead);
                        // break skips the success message, while finally still closes both
                        // streams.
                        break;
                    } finally {
                        try {
                            if (in != null) in.close();
                            if (out != null) out.close();
                        } catch (Exception y) {
                        }
                    }
                    // Reached only after a complete copy, so dest is set here.
                    GM.ShowInfo(getContext(), String.format("%s\n\n'%s'",
                            getContext().getString(R.string.msgDbExported), dest.getAbsolutePath()));
                    break;
                }
                case R.id.btnImport: {
                    File root = Environment.getExternalStorageDirectory();

                    final File inFile = new File(root, "MobileS3.db3");
                    // A missing file just shows its expected path; otherwise the live database is
                    // overwritten only after the user confirms.
                    if (!inFile.exists())
                        GM.ShowInfo(getContext(), String.format("%s\n\n'%s'",
                                getContext().getString(R.string.errDbNotFound), inFile.getAbsolutePath()));
                    else
                        GM.ShowQuestion(getContext(), String.format("%s\n\n'%s'",
                                getContext().getString(R.string.msgConfirmDbImport), inFile.getAbsolutePath()),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        InputStream in = null;
                                        OutputStream out = null;
                                        try {
                                            // The database is closed before its file is
                                            // overwritten, so no open connection keeps using the
                                            // old file.
                                            DBase.close();
                                            in = new FileInputStream(inFile);
                                            out = new FileOutputStream(getContext().getDatabasePath(getContext().getString(R.string.app_name)));

                                            byte[] buf = new byte[1024];
                                            int len;
                                            while ((len = in.read(buf)) > 0) {
                                                out.write(buf, 0, len);
                                            }
                                            out.flush();
                                        } catch (Exception ex) {
                                            GM.ShowError(getContext(), ex, R.string.errDbSave);
                                            // On a failed copy, return still runs finally, which
                                            // reopens the database whatever state the file is in,
                                            // but the list refresh and the success message are
                                            // skipped.
                                            return;
                                        } finally {
                                            try {
                                                if (in != null)
                                                    in.close();
                                                if (out != null)
                                                    out.close();
                                            } catch (Exception y) {
                                            }
                                            try {
                                                // Reopening runs after both success and failure; a
                                                // reopen failure goes to ShowErrorAndFinish rather
                                                // than the plain error display.
                                                DBase.open();
                                            } catch (Exception y) {
                                                GM.ShowErrorAndFinish(getContext(), y, R.string.errOpenDb);
                                            }
                                        }
                                        // Reloads table names and counts from the newly opened
                                        // database.
                                        updateTableList();
                                        GM.ShowInfo(getContext(), R.string.msgDbImported);
                                    }
                                }, null);
                    break;
                }
            }
        }
    };
}
