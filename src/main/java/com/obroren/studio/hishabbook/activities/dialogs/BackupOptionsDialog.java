/*
 * Shows two storage actions: one copies the app's SQLite database file into a time-stamped .book
 * file in a "Hishab Book" folder on external storage, and the other overwrites that database file
 * with a file the user picks. On API 23 and later each button checks its storage permission first
 * and, if it is missing, requests it with code 57 (write) or 33 (read); onRequestPermissionsResult
 * then resumes the same action. A restore goes through a system chooser with request code 698, and
 * onActivityResult receives the chosen Uri. That Uri is copied to a temp file and opened read-only
 * to check for the expected tables and columns, and only then copied over the live database. Every
 * copy uses the same 1 KB buffer loop, and on failure closeAll releases whichever streams were
 * opened.
 */
package com.obroren.studio.hishabbook.activities.dialogs;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.obroren.studio.hishabbook.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;

public class BackupOptionsDialog extends DialogFragment {

    /**
     * Bound in onViewCreated; plain TextViews that act as the two clickable actions.
     */
    TextView createBackupButton, restoreBackupButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so the view is returned without being attached, and the fragment
        // attaches it itself.
        return inflater.inflate(R.layout.backup_options_dialog, container, false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the chooser launched by pickBackupFile is handled; a cancelled chooser or null data
        // leaves the dialog open.
        switch (requestCode) {
            // request code of the backup file chooser
            case 698:
                if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        Uri backupUri = data.getData();
                        // The dialog is dismissed only after validation passes; on a rejected file
                        // isValidBackupFile has already shown a toast, and the dialog stays open
                        // so another file can be picked.
                        if (isValidBackupFile(backupUri)) {
                            restoreDatabase(backupUri);
                            this.dismiss();
                        }
                    }
                }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {

            // write permission, requested for creating a backup
            case 57: {
                // An empty result array, which is what an interrupted request gives, counts as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    createLocalBackup();
                } else {
                    Toast.makeText(getContext(), getString(R.string.write_storage_perm_denied_error), Toast.LENGTH_LONG).show();
                }
                // The write path dismisses whether the permission was granted or not; this matches
                // the early return in CreateBackupClickListener, which leaves the dismiss to this
                // callback.
                dismiss();
                break;
            }

            // read permission, requested for restoring a backup
            case 33: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    pickBackupFile();
                } else {
                    Toast.makeText(getContext(), getString(R.string.read_storage_perm_denied_error), Toast.LENGTH_LONG).show();
                }
                // The read path does not dismiss, because the chooser result must still reach this
                // fragment's onActivityResult.
                break;
            }
        }
    }

    /**
     * The target is the app's live database path, and FileOutputStream truncates it when it opens,
     * so callers must validate the Uri first, as onActivityResult does.
     */
    private void restoreDatabase(Uri backupUri) {
        InputStream input = null;
        OutputStream output = null;
        int readBytes;
        byte buffer[];
        try {
            String backupDBPath = getContext().getDatabasePath("hishabbook.db").toString();

            input = getContext().getContentResolver().openInputStream(backupUri);
            output = new FileOutputStream(backupDBPath);

            buffer = new byte[1024];
            // read returns -1 at end of stream, which ends the loop; for example, a 2500-byte file
            // is copied in chunks of 1024, 1024 and 452 bytes.
            while ((readBytes = input.read(buffer)) > 0) {
                output.write(buffer, 0, readBytes);
            }


            // On success the streams are closed here; the catch relies on closeAll, because either
            // stream may still be null if opening it failed.
            output.flush();
            output.close();
            input.close();
            Toast.makeText(getContext(), getString(R.string.backup_restored_success), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            closeAll(input, output);
            Toast.makeText(getContext(), getString(R.string.error_restoring_backup), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    /**
     * Closes what a failed step left open; what was never opened is null.
     */
    private static void closeAll(Closeable... opened) {
        // Each close is attempted on its own, so one IOException does not stop the rest; arguments
        // are closed in the order given.
        for (Closeable each : opened) {
            try {
                if (each != null)
                    each.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getDialog().setTitle(R.string.backup_options);

        createBackupButton = view.findViewById(R.id.action_create_local_backup);
        restoreBackupButton = view.findViewById(R.id.action_restore_from_local_backup);

        // Listeners are set here because the views exist only after onCreateView has inflated the
        // layout.
        createBackupButton.setOnClickListener(new CreateBackupClickListener());
        restoreBackupButton.setOnClickListener(new RestoreClickListener());
    }

    private void createLocalBackup() {
        String appFolderPath;
        File appFolder;
        appFolderPath = Environment.getExternalStorageDirectory().getAbsolutePath();

        // The folder sits directly under the external storage root; the backup is aborted with a
        // toast if the folder neither exists nor can be created.
        appFolder = new File(appFolderPath + "/Hishab Book");
        if (!(appFolder.exists() || appFolder.mkdirs())) {
            Toast.makeText(getContext(), getString(R.string.unable_to_create_backup_folder), Toast.LENGTH_SHORT).show();
            return;
        }

        InputStream input = null;
        OutputStream output = null;
        int readBytes;
        byte buffer[];
        try {
            // The pattern uses a 12-hour clock with an AM/PM marker and no seconds, so two backups
            // in the same minute get the same name and the later one overwrites the earlier.
            String date = new SimpleDateFormat("yyyy.MM.dd_hh.mm_a").format(System.currentTimeMillis());
            String currentDBPath = getContext().getDatabasePath("hishabbook.db").toString();

            input = new FileInputStream(currentDBPath);
            output = new FileOutputStream(appFolderPath + "/Hishab Book/" + date + ".book");
            buffer = new byte[1024];
            while ((readBytes = input.read(buffer)) > 0) {
                output.write(buffer, 0, readBytes);
            }


            output.flush();
            output.close();
            input.close();
            Toast.makeText(getContext(), getString(R.string.khata_file_created), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            closeAll(input, output);
            Toast.makeText(getContext(), getString(R.string.error_creating_backup_file), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    class CreateBackupClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            // Below API 23 storage permissions are granted at install time, so the copy runs
            // directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if (ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED) {
                    createLocalBackup();
                } else {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 57);
                    // The answer must still find this dialog: onRequestPermissionsResult
                    // dismisses it.
                    return;
                }

            } else
                createLocalBackup();

            // Reached only after a backup was attempted directly; the permission-request branch
            // returns before this line.
            BackupOptionsDialog.this.dismiss();
        }


    }


    private void pickBackupFile() {
        Intent getContentIntent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any MIME type is accepted, so whether the file is really a backup is decided later by
        // isValidBackupFile.
        getContentIntent.setType("*/*");

        try {
            startActivityForResult(Intent.createChooser(getContentIntent,
                    getString(R.string.select_khata_file_with)), 698);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(),
                    getString(R.string.no_suitable_fileman_found), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Never dismisses the dialog; that happens in onActivityResult once a picked file passes
     * validation.
     */
    class RestoreClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(getContext(),
                        Manifest.permission.READ_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED) {
                    pickBackupFile();
                } else {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 33);
                }
            } else {
                pickBackupFile();
            }
        }
    }

    /**
     * SQLiteDatabase.openDatabase needs a file path, not a content Uri, so the picked stream is
     * first copied to a temp file in the external storage root. Returns true only when both the
     * customers and the transactions table open and contain every listed column.
     */
    boolean isValidBackupFile(Uri backupUri) {
        InputStream input = null;
        OutputStream output = null;
        int readBytes;
        byte buffer[];
        File tempFile = null;
        try {
            // createTempFile puts random characters between the prefix and the suffix; the suffix
            // has no leading dot.
            tempFile = File.createTempFile("delete_this_temp_file", "book",
                    Environment.getExternalStorageDirectory());

            input = getContext().getContentResolver().openInputStream(backupUri);
            output = new FileOutputStream(tempFile);

            buffer = new byte[1024];
            while ((readBytes = input.read(buffer)) > 0) {
                output.write(buffer, 0, readBytes);
            }


            output.flush();
            output.close();
            input.close();

            if (!(tempFile.exists() && !tempFile.isDirectory())) {
                return false;
            }

            SQLiteDatabase db = null;
            Cursor ensureCustomerTable = null, ensureTransactionTable = null;
            try {
                db = SQLiteDatabase.openDatabase(tempFile.getPath(), null,
                        SQLiteDatabase.OPEN_READONLY);

                // A missing table throws SQLiteException; a missing column makes
                // getColumnIndexOrThrow throw IllegalArgumentException.
                ensureCustomerTable = db.query(true, "customers", null,
                        null, null, null, null, null, null);
                String[] requiredCustomerColumns = {
                        "_id",
                        "name",
                        "city",
                        "mobile_no",
                        "balance",
                        "account_state"
                };

                // Only the column names of the result are checked, not its rows, so an empty
                // customers table still passes.
                for (String columnName : requiredCustomerColumns) {
                    ensureCustomerTable.getColumnIndexOrThrow(columnName);
                }

                ensureTransactionTable = db.query(true, "transactions",
                        null, null, null,
                        null, null, null, null);
                String[] requiredTransactionColumns = {
                        "_id",
                        "customer_id",
                        "transaction_date",
                        "transaction_desc",
                        "transaction_amount",
                        "transaction_type"
                };

                // The return value is ignored, so an empty transactions table is also accepted.
                ensureTransactionTable.moveToFirst();
                for (String columnName : requiredTransactionColumns) {
                    ensureTransactionTable.getColumnIndexOrThrow(columnName);
                }
                ensureCustomerTable.close();
                ensureTransactionTable.close();
                db.close();
                tempFile.delete();
                return true;
            } catch (SQLiteCantOpenDatabaseException e) {
                Toast.makeText(getContext(), getString(R.string.unable_to_open_khata_file),
                        Toast.LENGTH_LONG).show();
            } catch (IllegalArgumentException e) {
                Toast.makeText(getContext(), getString(R.string.invalid_corrupt_khata_file),
                        Toast.LENGTH_LONG).show();
            } catch (SQLiteException e) {
                Toast.makeText(getContext(), getString(R.string.not_khata_file),
                        Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Toast.makeText(getContext(), getString(R.string.error),
                        Toast.LENGTH_LONG).show();
            }
            // Cursors are closed before the database that owns them.
            closeAll(ensureCustomerTable, ensureTransactionTable, db);
            tempFile.delete();
            return false;

        } catch (IOException e) {
            // if any error , return false
            e.printStackTrace();
            // Copy failures end here, with the streams and the temp file released.
            closeAll(input, output);
            if (tempFile != null) {
                tempFile.delete();
            }
            return false;
        }
    }
}
