/*
 * Shows the settings layout with an up arrow in the action bar. Pressing the arrow leaves the
 * screen and shows a long toast suggesting a restart if changes have not taken effect.
 */
package com.obroren.studio.hishabbook.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.obroren.studio.hishabbook.R;

public class Settings extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:

                onBackPressed();
                // The toast appears after onBackPressed, and the item is still passed on to the
                // superclass handler.
                Toast.makeText(this, "Restart the app if settings not updated", Toast.LENGTH_LONG).show();
        }
        return super.onOptionsItemSelected(item);
    }
}
