/*
 * Shows the billing providers of the shared BillingController in a list and lets the user pick
 * one. If the launching intent carried an item id, a tap starts that provider's purchase and the
 * screen stays open. Without an item id, the tapped position is sent back as the activity result
 * and the screen closes. It closes at once with result -2 when no controller exists, and with -1
 * when no provider reports itself supported. Results of flows started here are forwarded to
 * BillingController.onActivityResult.
 */
package com.quanevex.billing.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.quanevex.billing.Billing;
import com.quanevex.billing.BillingController;
import com.quanevex.billing.BillingListener;
import com.quanevex.billing.R;

import java.util.Iterator;
import java.util.List;

public class BillingSelectActivity extends Activity implements BillingListener {
    protected String itemId;

    /**
     * A null itemId makes the screen a pure provider picker that returns a position instead of
     * buying.
     */
    public static Intent createIntent(Context context, String itemId) {
        Intent intent = new Intent(context, BillingSelectActivity.class);
        intent.putExtra("itemId", itemId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // The extras may be absent, in which case itemId stays null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.itemId = extras.getString("itemId");
        }
        // This runs before setContentView further down, since window features cannot be requested
        // once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(bundle);
        BillingController controller = BillingController.getInstance();
        if (controller == null) {
            Log.e("BillingSelectActivity", "BillingController is not set");
            showToast("Billing controller not set.");
            setResult(-2, null);
            finish();
            return;
        }
        // The loop stops at the first supported provider, because only whether one exists matters
        // here, not which.
        boolean hasSupported = false;
        Iterator<Billing> iterator = controller.iterator();
        while (true) {
            if (!iterator.hasNext()) {
                break;
            } else if (iterator.next().isSupported()) {
                hasSupported = true;
                break;
            }
        }
        if (!hasSupported) {
            Log.w("BillingSelectActivity", "BillingController has no supported providers.");
            showToast(getString(R.string.text_error_no_providers));
            setResult(-1, null);
            finish();
            return;
        }
        setContentView(R.layout.activity_purchase);
        // The controller itself is handed to the adapter as its list, so row positions line up
        // with the controller.get(position) used on click.
        ProviderList providerList = new ProviderList(this, controller);
        ListView listView = (ListView) findViewById(R.id.providerList);
        listView.setAdapter(providerList);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Without an item to buy, the chosen provider position is returned as the result
                if (BillingSelectActivity.this.itemId == null) {
                    BillingSelectActivity.this.setResult(position, null);
                    BillingSelectActivity.this.finish();
                    return;
                }
                // position indexes the same controller list the adapter shows.
                Billing billing = BillingController.getInstance().get(position);
                try {
                    billing.purchase(BillingSelectActivity.this, BillingSelectActivity.this.itemId);
                } catch (Exception e) {
                    // A failed purchase start is logged and shown as a toast, and the activity
                    // stays open so another provider can be tried.
                    Log.e("BillingSelectActivity", e.toString());
                    showToast(getString(R.string.text_error_failed));
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwarded before super so the controller sees the result of any purchase flow started
        // from this screen.
        BillingController.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * All four listener callbacks are empty, so this activity does not react to anything the
     * providers report.
     */
    @Override
    public void onInitCompleted(Billing billing, Billing.ResponseCode responseCode, boolean success) {
    }

    @Override
    public void onPurchased(Billing billing, Billing.Purchase purchase, Billing.ResponseCode responseCode) {
    }

    @Override
    public void onRestored(Billing billing, Billing.ResponseCode responseCode, List<Billing.Purchase> list) {
    }

    @Override
    public void onConsumed(Billing billing, Billing.Purchase purchase, Billing.ResponseCode responseCode) {
    }
}
