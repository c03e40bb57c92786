/*
 * Hosts the transaction screen for one customer, whose id arrives in the "customer_id" extra. The
 * id is kept in a public field that dialogs opened here read back. The action bar gets an up arrow
 * and an edit item that opens EditCustomer for the same id, and a banner ad is loaded on creation.
 */
package com.obroren.studio.hishabbook.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.google.android.gms.ads.AdView;
import com.obroren.studio.hishabbook.AdHelper;
import com.obroren.studio.hishabbook.R;

public class Transactions extends AppCompatActivity {
    static {
        // Runs once when the class loads; the setting is process-wide and lets vector drawable
        // resources be used inside other drawables.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    public long customerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activty_transactions);

        Bundle extras = getIntent().getExtras();
        // getLong returns 0 when the key is absent from a non-null bundle.
        customerId = extras.getLong("customer_id");

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        AdView adView = findViewById(R.id.bannerAdView2);
        AdHelper.loadBannerAd(adView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit_customer_action_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_edit_customer:
                Intent intent = new Intent(this, EditCustomer.class);
                // Passed under the same key this activity reads, so the editor gets the customer
                // shown here.
                intent.putExtra("customer_id", customerId);
                startActivity(intent);

        }
        return super.onOptionsItemSelected(item);
    }
}
