/*
 * Covers the backup dialog on the main screen. Creating a backup first asks for write permission.
 * Once it is granted, the app copies the database file byte for byte into a "Hishab Book" folder
 * on external storage under a .book name. Restoring starts a chooser; the picked file replaces the
 * database only if it looks like a ledger, and otherwise a toast names the problem and the
 * database is left untouched. Denied permissions end each action with their own toast.
 */
package com.obroren.studio.hishabbook;

import static com.obroren.studio.hishabbook.Ledger.addCustomer;
import static com.obroren.studio.hishabbook.Ledger.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    @Before
    public void setUp() {
        Ledger.runLoadersInline();
    }

    /**
     * The database file that backups are compared against and that a restore overwrites.
     */
    private static File database() {
        return RuntimeEnvironment.getApplication().getDatabasePath("hishabbook.db");
    }

    private static void grant(String permission) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
    }

    /** Opens the backup dialog from the menu and taps one of its two actions. */
    private static MainActivity tapInBackupDialog(int action) {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_backup);
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The title check confirms that the latest dialog really is the backup options dialog
        // before one of its actions is tapped.
        assertEquals(main.getString(R.string.backup_options), shadowOf(dialog).getTitle().toString());
        dialog.findViewById(action).performClick();
        idle();
        return main;
    }

    /** Creates a backup, granting the write permission when the dialog asks for it. */
    private static File createBackup() throws Exception {
        MainActivity main = tapInBackupDialog(R.id.action_create_local_backup);
        // The permission request is read before the grant so its request code can be replayed. The
        // activity then continues as it would after a real prompt answered with "allow".
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(main.getString(R.string.khata_file_created), ShadowToast.getTextOfLatestToast());
        File[] backups = new File(Environment.getExternalStorageDirectory(), "Hishab Book").listFiles();
        // Exactly one file is expected, because each Robolectric test starts with fresh storage
        // and this is the first backup made.
        assertEquals(1, backups.length);
        assertEquals(true, backups[0].getName().endsWith(".book"));
        return backups[0];
    }

    private static void restore(MainActivity main, File file) {
        // The restore action must have started a chooser for a result. Answering RESULT_OK with a
        // file URI stands for the user picking that file.
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    /**
     * Opens the given database file read-only and returns the customer names sorted and joined
     * with ';', for example "Amal;".
     */
    private static String names(File file) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT name FROM customers ORDER BY name", null);
        StringBuilder out = new StringBuilder();
        while (c.moveToNext())
            out.append(c.getString(0)).append(';');
        c.close();
        db.close();
        return out.toString();
    }

    @Test
    public void createCopiesTheDatabaseByteForByte() throws Exception {
        addCustomer("Amal", "10", false);
        addCustomer("Bina", "20", true);
        File backup = createBackup();
        assertArrayEquals(Files.readAllBytes(database().toPath()), Files.readAllBytes(backup.toPath()));
    }

    @Test
    public void restoreOverwritesTheDatabaseWithTheBackup() throws Exception {
        addCustomer("Amal", "10", false);
        // The backup is taken while only Amal exists, and Bina is added afterwards. After the
        // restore, only "Amal;" remains, which shows that the database is replaced rather than
        // merged.
        File backup = createBackup();
        addCustomer("Bina", "20", true);

        // Read permission is granted beforehand, so restore goes straight to the chooser without a
        // permission request.
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = tapInBackupDialog(R.id.action_restore_from_local_backup);
        restore(main, backup);
        assertEquals(main.getString(R.string.backup_restored_success), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(Files.readAllBytes(backup.toPath()), Files.readAllBytes(database().toPath()));
        assertEquals("Amal;", names(database()));
    }

    @Test
    public void restoreRefusesFilesThatAreNotALedger() throws Exception {
        addCustomer("Amal", "10", false);
        byte[] before = Files.readAllBytes(database().toPath());
        File dir = RuntimeEnvironment.getApplication().getCacheDir();

        File text = new File(dir, "notes.book");
        Files.write(text.toPath(), "not a database, just some text to fill a page".repeat(100).getBytes());
        File other = new File(dir, "other.book");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(other, null);
        db.execSQL("CREATE TABLE notes(_id INTEGER PRIMARY KEY, body TEXT)");
        db.close();
        File partial = new File(dir, "partial.book");
        db = SQLiteDatabase.openOrCreateDatabase(partial, null);
        // This file has both expected table names but too few columns; for instance, transactions
        // lacks transaction_amount. It must get the corrupt-file message, while the text file and
        // the database without those tables get the not-a-ledger message.
        db.execSQL("CREATE TABLE customers(_id INTEGER PRIMARY KEY, name TEXT, city TEXT, mobile_no TEXT, balance REAL, account_state INTEGER)");
        db.execSQL("CREATE TABLE transactions(_id INTEGER PRIMARY KEY, customer_id INTEGER, transaction_date TEXT)");
        db.close();

        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        Object[][] cases = {{text, R.string.not_khata_file}, {other, R.string.not_khata_file},
                {partial, R.string.invalid_corrupt_khata_file}};
        for (Object[] c : cases) {
            MainActivity main = tapInBackupDialog(R.id.action_restore_from_local_backup);
            restore(main, (File) c[0]);
            assertEquals(main.getString((int) c[1]), ShadowToast.getTextOfLatestToast());
            // After every refused restore, the database must be byte-identical to its state before
            // the attempts.
            assertArrayEquals(before, Files.readAllBytes(database().toPath()));
        }
    }

    /**
     * Asserts which permission was requested first, then answers it as denied and checks the
     * matching toast.
     */
    private static void deny(MainActivity main, String permission, int toast) {
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(permission, request.requestedPermissions[0]);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(main.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedStoragePermissionsShowTheirToasts() {
        deny(tapInBackupDialog(R.id.action_create_local_backup), Manifest.permission.WRITE_EXTERNAL_STORAGE,
                R.string.write_storage_perm_denied_error);
        // File.listFiles returns null when the directory does not exist. So a denied write must
        // not even create the backup folder.
        assertNull(new File(Environment.getExternalStorageDirectory(), "Hishab Book").listFiles());
        deny(tapInBackupDialog(R.id.action_restore_from_local_backup), Manifest.permission.READ_EXTERNAL_STORAGE,
                R.string.read_storage_perm_denied_error);
    }
}
