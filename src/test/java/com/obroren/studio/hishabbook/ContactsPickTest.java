package com.obroren.studio.hishabbook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.widget.EditText;

import com.obroren.studio.hishabbook.activities.AddCustomer;
import com.obroren.studio.hishabbook.activities.EditCustomer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactsPickTest {

    /** A contacts store with one contact, id 7, that has a phone number; others have none. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Answers only a phone-table query selecting contact_id=? with argument "7"; every
            // other query gets an empty cursor. The && chain compares the selection before reading
            // args[0], so args is only indexed once the selection matches.
            MatrixCursor cursor = new MatrixCursor(new String[]{Phone.DISPLAY_NAME, Phone.NUMBER});
            if (Phone.CONTENT_URI.equals(uri) && (Phone.CONTACT_ID + "=?").equals(selection) && "7".equals(args[0]))
                cursor.addRow(new Object[]{"Rahim Uddin", "01555123456"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        Ledger.runLoadersInline();
        // Registering under the contacts authority routes the forms' contact lookups through the
        // resolver to this class.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
    }

    /** Lifts a finger on the contact icon at the right end of the field. */
    private static void tapIcon(EditText field) {
        long now = SystemClock.uptimeMillis();
        // Only an ACTION_UP is sent. Its x sits one pixel inside the field's right bound, where
        // the contact icon is drawn.
        MotionEvent up = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, field.getRight() - 1, 10, 0);
        field.dispatchTouchEvent(up);
    }

    private static Intent pickAndReturn(Activity form, long contactId) {
        ShadowActivity.IntentForResult pick = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(form).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(contactId))));
        return pick.intent;
    }

    private static void pickContacts(Activity form) {
        EditText name = form.findViewById(R.id.input_name);
        EditText mobile = form.findViewById(R.id.input_mobile);

        tapIcon(name);
        ShadowActivity.PermissionsRequest request = shadowOf(form).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
        form.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        // The denied request must leave a toast and no pick intent.
        assertEquals(form.getString(R.string.contact_permission_denied_message), ShadowToast.getTextOfLatestToast());

        // With the permission now held, the next tap goes straight to the picker instead of
        // requesting it again.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        tapIcon(name);
        pickAndReturn(form, 7);
        assertEquals("Rahim Uddin", name.getText().toString());
        assertEquals("01555123456", mobile.getText().toString());

        // Sets a different name and clears the mobile, then taps the mobile icon. Name staying
        // "Karim" shows that this icon fills the number only.
        name.setText("Karim");
        mobile.setText("");
        tapIcon(mobile);
        pickAndReturn(form, 7);
        assertEquals("Karim", name.getText().toString());
        assertEquals("01555123456", mobile.getText().toString());
        assertEquals(form.getString(R.string.number_picker_success), ShadowToast.getTextOfLatestToast());

        tapIcon(name);
        pickAndReturn(form, 8);
        assertEquals(form.getString(R.string.contact_picker_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addCustomerFillsNameAndMobileFromAPickedContact() {
        pickContacts(Robolectric.buildActivity(AddCustomer.class).setup().get());
    }

    @Test
    public void editCustomerFillsNameAndMobileFromAPickedContact() {
        // The edit form needs an existing customer, whose id is passed as the customer_id extra.
        long id = Ledger.addCustomer("Bina", "100", true);
        pickContacts(Robolectric.buildActivity(EditCustomer.class,
                new Intent().putExtra("customer_id", id)).setup().get());
    }
}
