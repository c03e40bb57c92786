/*
 * Static helpers that drive the app's screens the way a user would, for the Robolectric tests.
 * runLoadersInline must be called before any activity starts so that loader work finishes on the
 * test thread. Each form, tab and date helper calls idle after acting, so results are on screen
 * when it returns. Customers enter through the real AddCustomer form, and their ids come back from
 * the intent that form starts. Dates typed into fields come from shownDate, so they match the
 * pattern the settings hold.
 */
package com.obroren.studio.hishabbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import androidx.viewpager.widget.ViewPager;

import com.obroren.studio.hishabbook.activities.AddCustomer;
import com.obroren.studio.hishabbook.fragments.SettingsUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

/** Test helpers: loaders run at once, and customers are added through the AddCustomer form. */
public final class Ledger {
    private Ledger() {
    }

    /** Runs loaders' background work on the calling thread, so idling the looper delivers it. */
    public static void runLoadersInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    public static void idle() {
        // Several passes, because work run in one pass, such as a delivered load, can post further
        // work; anything chained deeper than five passes would still be queued.
        for (int i = 0; i < 5; i++)
            ShadowLooper.idleMainLooper();
    }

    public static String shownDate(Activity activity, int year, int month, int day) {
        // Month is zero-based as in GregorianCalendar, so (2026, 0, 15) is 15 January 2026,
        // formatted with the date pattern that the app's settings currently give.
        return new SimpleDateFormat(SettingsUtils.getDatePattern(activity))
                .format(new GregorianCalendar(year, month, day).getTime());
    }

    /** Fills the AddCustomer form and saves it from the action bar; returns the new customer id. */
    public static long addCustomer(String name, String amount, boolean debit) {
        ActivityController<AddCustomer> controller = Robolectric.buildActivity(AddCustomer.class).setup();
        AddCustomer form = controller.get();
        // City, mobile and date are fixed, and the ledger tests assert on these exact values.
        fill(form, name, "Dhaka", "01711000000", shownDate(form, 2026, 0, 15), amount, debit);
        shadowOf(form).clickMenuItem(R.id.action_save);
        idle();
        // Saving starts the next screen with the new customer's id as the "customer_id" extra; -1
        // comes back if that extra is missing.
        long id = shadowOf(form).getNextStartedActivity().getLongExtra("customer_id", -1);
        controller.destroy();
        return id;
    }

    public static void fill(Activity form, String name, String city, String mobile, String date,
                            String amount, boolean debit) {
        ((EditText) form.findViewById(R.id.input_name)).setText(name);
        ((EditText) form.findViewById(R.id.input_city)).setText(city);
        ((EditText) form.findViewById(R.id.input_mobile)).setText(mobile);
        ((EditText) form.findViewById(R.id.input_date)).setText(date);
        ((EditText) form.findViewById(R.id.input_amount)).setText(amount);
        ((RadioGroup) form.findViewById(R.id.radio_group)).check(debit ? R.id.radio_debit : R.id.radio_credit);
    }

    public static MainActivity openTab(int tab) {
        return showTab(Robolectric.setupActivity(MainActivity.class), tab);
    }

    public static MainActivity showTab(MainActivity activity, int tab) {
        ((ViewPager) activity.findViewById(R.id.viewPager_container)).setCurrentItem(tab, false);
        idle();
        return activity;
    }

    /** The customer list of the tab that the pager shows. */
    public static ListView shownList(MainActivity activity) {
        ViewPager pager = activity.findViewById(R.id.viewPager_container);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            ListView list = page.findViewById(R.id.customer_list_view);
            // The pager also holds neighbouring pages as children, so the page in view is the one
            // whose left edge equals the pager's scroll offset.
            if (list != null && page.getLeft() == pager.getScrollX())
                return list;
        }
        throw new AssertionError("no list shown");
    }

    /** Taps a date field and sets the date in the picker that it opens. */
    public static void pickDate(View field, int year, int month, int day) {
        field.performClick();
        idle();
        // Assumes the click opened a date picker and that it is the most recent dialog; month is
        // zero-based as in shownDate.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** One column of the rows that the provider answers, in _id order, as "value;value;". */
    public static String column(Uri uri, String column, String selection, String... args) {
        // An empty args array is passed as null selection arguments. Example: two rows holding a
        // and b give "a;b;", and no rows give an empty string.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri,
                new String[]{column}, selection, args.length == 0 ? null : args, "_id");
        StringBuilder out = new StringBuilder();
        while (c.moveToNext())
            out.append(c.getString(0)).append(';');
        c.close();
        return out.toString();
    }
}
