/*
 * Asks the user to confirm deleting one customer, whose row id is read from the "id" long
 * argument. Yes asks the content resolver to delete that customer, and No dismisses the dialog.
 */
package com.obroren.studio.hishabbook.activities.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.obroren.studio.hishabbook.R;
import com.obroren.studio.hishabbook.database.customer.CustomerContract.CustomerTable;

public class DeleteCustomerDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.delete_this_customer))
        .setPositiveButton(getString(R.string.yes), new ConfirmDeleteListener())
                .setNegativeButton(getString(R.string.no), new CancelDeleteListener());
        return builder.create();
    }


    class ConfirmDeleteListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The id goes both onto the URI and into the selection; for example, id 42 gives
            // contentUri/42 with "_id=42". Bundle.getLong returns 0 if "id" is missing.
            String[] selectionArgs = {String.valueOf(getArguments().getLong("id"))};
            Uri customerUri = Uri.withAppendedPath(CustomerTable.contentUri,
                    String.valueOf(getArguments().getLong("id")));
            getContext().getContentResolver().delete(customerUri, "_id=?",
                    selectionArgs);
        }
    }


    class CancelDeleteListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            DeleteCustomerDialog.this.dismiss();
        }
    }
}
