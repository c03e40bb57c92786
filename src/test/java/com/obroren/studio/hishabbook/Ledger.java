package com.obroren.studio.hishabbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.obroren.studio.hishabbook.activities.AddCustomer;
import com.obroren.studio.hishabbook.fragments.SettingsUtils;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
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
        for (int i = 0; i < 5; i++)
            ShadowLooper.idleMainLooper();
    }

    public static String shownDate(Activity activity, int year, int month, int day) {
        return new SimpleDateFormat(SettingsUtils.getDatePattern(activity))
                .format(new GregorianCalendar(year, month, day).getTime());
    }

    /** Fills the AddCustomer form and saves it from the action bar; returns the new customer id. */
    public static long addCustomer(String name, String amount, boolean debit) {
        ActivityController<AddCustomer> controller = Robolectric.buildActivity(AddCustomer.class).setup();
        AddCustomer form = controller.get();
        fill(form, name, "Dhaka", "01711000000", shownDate(form, 2026, 0, 15), amount, debit);
        shadowOf(form).clickMenuItem(R.id.action_save);
        idle();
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
}
