/*
 * Runs the Google Play provider against a store binder the test serves itself, using an RSA key
 * pair made per test. The public key reaches the provider only through keyed, a context wrapper
 * whose resources answer GoogleBillingPublicKey, and the test itself is the listener, turning each
 * callback into a string in events. connect installs the store package and its billing service,
 * creates the provider and pumps the main looper until init and restore have both reported. The
 * tests then check that only purchases whose signature matches their data are restored or bought,
 * that foreign request codes are ignored, and that the market page opens only when something
 * resolves it.
 */
package com.quanevex.billing.google.v3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.quanevex.billing.Billing;
import com.quanevex.billing.Billing.ResponseCode;
import com.quanevex.billing.BillingListener;
import com.quanevex.billing.googleplay.R;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The Play provider with the test's own key pair, given as GoogleBillingPublicKey by a wrapping
 * context, and a store whose binder owns "gold" (validly signed) and "full" (not).
 */
@RunWith(RobolectricTestRunner.class)
public class GoogleBillingV3Test implements BillingListener {
    /**
     * Purchase data as the store returns it; the exact text matters because signatures are made
     * over these bytes.
     */
    static final String GOLD = "{\"productId\":\"gold\"}", FULL = "{\"productId\":\"full\"}";

    final Application app = RuntimeEnvironment.getApplication();
    final ShadowPackageManager pm = shadowOf(app.getPackageManager());
    /**
     * Callbacks append here in arrival order; the tests compare the whole list, so an extra or
     * reordered event fails them.
     */
    final List<String> events = new ArrayList<>();
    KeyPair keys;
    ContextWrapper keyed;

    public void onInitCompleted(Billing b, ResponseCode code, boolean supported) { events.add("init " + code + " " + supported); }
    public void onRestored(Billing b, ResponseCode code, List<Billing.Purchase> items) { events.add("restored " + code + " " + items); }
    public void onPurchased(Billing b, Billing.Purchase item, ResponseCode code) { events.add("purchased " + item + " " + code); }
    /**
     * Consume events carry no detail since no test consumes.
     */
    public void onConsumed(Billing b, Billing.Purchase item, ResponseCode code) { events.add("consumed"); }

    @Before
    public void setUp() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
        // getEncoded gives the X.509 form of the key; Base64.DEFAULT wraps long output across
        // lines.
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT);
        Resources base = app.getResources();
        // Same assets, metrics and configuration as the app, with only getString overridden.
        Resources resources = new Resources(app.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            // Every other string id still resolves through the real resources.
            @Override public String getString(int id) { return id == R.string.GoogleBillingPublicKey ? key : super.getString(id); }
        };
        // Only getResources changes, so binding services, starting activities and the package
        // manager still go through app and its shadows.
        keyed = new ContextWrapper(app) {
            @Override public Resources getResources() { return resources; }
        };
    }

    /**
     * Signs the UTF-8 bytes with SHA1withRSA and the private key, base64-encoding the result the
     * same way as the public key.
     */
    String sign(String data) throws Exception {
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signer.sign(), Base64.DEFAULT);
    }

    static ArrayList<String> list(String... items) { return new ArrayList<>(Arrays.asList(items)); }

    /** Installs the store with its billing service, creates the provider and waits for its restore. */
    Billing connect() throws Exception {
        // The second signature covers FULL plus a trailing space, not the FULL the store reports,
        // so "full" fails verification while "gold" passes.
        ArrayList<String> signatures = list(sign(GOLD), sign(FULL + " "));
        IInAppBillingService.Stub store = new IInAppBillingService.Stub() {
            // Zero is the success response for every billing type asked about.
            public int isBillingSupported(int version, String pkg, String type) { return 0; }
            public Bundle getPurchases(int version, String pkg, String type, String token) {
                Bundle owned = new Bundle();
                // The three lists are read by index: item i has data i and signature i.
                owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", list("gold", "full"));
                owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", list(GOLD, FULL));
                owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
                return owned;
            }
            public Bundle getBuyIntent(int version, String pkg, String sku, String type, String payload) {
                Bundle buy = new Bundle();
                buy.putInt("RESPONSE_CODE", 0);
                // The sku travels as an extra so the test can see which item the provider asked to
                // buy.
                buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, 0,
                        new Intent("store.BUY").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
                return buy;
            }
        };
        PackageInfo storePackage = new PackageInfo();
        storePackage.packageName = "com.android.vending";
        // The store package must be installed and its service registered under the bind action, or
        // the provider finds no service to bind.
        pm.installPackage(storePackage);
        ComponentName service = new ComponentName("com.android.vending", "com.android.vending.Billing");
        pm.addServiceIfNotPresent(service);
        pm.addIntentFilterForService(service, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        // Any bind to this component hands back the stub directly.
        shadowOf(app).setComponentNameAndServiceForBindService(service, store);

        Billing billing = GoogleBillingV3.createBilling(keyed, this);
        // the inventory query runs on a worker thread and posts its result to the main looper
        for (long end = System.currentTimeMillis() + 10000; events.size() < 2 && System.currentTimeMillis() < end; ) {
            // Runs whatever the worker posted, then sleeps to give it time; the loop stops after
            // two events (init and restored) or ten seconds, and a timeout surfaces as failed
            // event assertions.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return billing;
    }

    /**
     * Builds the result data the store returns from the buy activity, with purchase data and
     * signature as separate extras.
     */
    static Intent result(String data, String sig) {
        return new Intent().putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", sig);
    }

    @Test
    public void createBillingRefusesTheShippedEmptyKey() {
        // Built on the plain app context the key comes from the app's own resources, and the
        // provider refuses to exist.
        assertNull(GoogleBillingV3.createBilling(app, this));
    }

    @Test
    public void connectingRestoresOnlyValidlySignedPurchases() throws Exception {
        Billing billing = connect();
        // "full" is missing from the restored list because its signature covers different bytes.
        assertEquals(Arrays.asList("init RESULT_OK true", "restored RESULT_OK [Purchase(id:gold)]"), events);
        assertTrue(billing.isPurchased("gold"));
        assertFalse(billing.isPurchased("full"));
    }

    @Test
    public void purchaseBuysOnlyAVerifiedResult() throws Exception {
        Billing billing = connect();
        events.clear();
        // Buying needs a live activity to start the buy intent for result.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(billing.purchase(activity, "full"));
        IntentForResult buy = shadowOf(activity).getNextStartedActivityForResult();
        // The provider's request code; results with any other code are not its own.
        assertEquals(26001, buy.requestCode);
        assertEquals("full", buy.intent.getStringExtra("sku"));

        // FULL data with GOLD's signature: the provider still claims the result (true) but reports
        // RESULT_ERROR with no item and stores nothing.
        assertTrue(billing.handleActivityResult(26001, Activity.RESULT_OK, result(FULL, sign(GOLD))));
        assertFalse(billing.isPurchased("full"));
        assertTrue(billing.handleActivityResult(26001, Activity.RESULT_OK, result(FULL, sign(FULL))));
        assertTrue(billing.isPurchased("full"));
        // A different request code is not handled and adds no event, which the two-entry list
        // below confirms.
        assertFalse(billing.handleActivityResult(26002, Activity.RESULT_OK, result(FULL, sign(FULL))));
        assertEquals(Arrays.asList("purchased null RESULT_ERROR", "purchased Purchase(id:full) RESULT_OK"), events);
    }

    @Test
    public void openMarketActivityNeedsAMarketHandler() {
        // Created without connect, so no store service is installed and nothing resolves the
        // market intent yet.
        Billing billing = GoogleBillingV3.createBilling(keyed, this);
        assertFalse(billing.openMarketActivity());

        // Must match the intent the provider builds, since filterEquals compares action, data,
        // type, class and categories but not extras.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.k3.etchpad"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = store.activityInfo.name = "com.android.vending";
        // Registering a handler for exactly this intent is what makes it resolvable.
        pm.addResolveInfoForIntent(market, store);
        assertTrue(billing.openMarketActivity());
        assertTrue(market.filterEquals(shadowOf(app).getNextStartedActivity()));
    }
}
