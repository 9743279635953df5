/*
 * Tests the library's payment UI: the provider chooser activity, the payment preference, the
 * payment dialog fragment and the overlay activity. Provider is a fake Billing that records the
 * ids it is asked to buy and counts the activity results it sees, while isPurchased follows a flag
 * the test sets. All providers live in the BillingController singleton, which setUp empties
 * together with its pending item id so no test sees another's state. The preference either buys
 * straight through a single supported provider or starts the chooser for result, and
 * BillingController.onActivityResult later buys the pending item on the provider at the returned
 * position.
 */
package com.quanevex.billing.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quanevex.billing.Billing;
import com.quanevex.billing.BillingController;
import com.quanevex.billing.R;
import com.quanevex.system.ui.overlay.OverlayActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BillingUiTest {
    /** A provider that records what it is asked to buy and which results it sees. */
    static class Provider extends Billing {
        final String name;
        final boolean supported;
        boolean purchased;
        /**
         * Ids passed to doPurchase, in order; an empty list proves nothing was bought.
         */
        final List<String> bought = new ArrayList<String>();
        /**
         * Counts handleActivityResult calls to show that the controller forwards results to every
         * provider.
         */
        int results;

        Provider(String name, boolean supported) {
            super(RuntimeEnvironment.getApplication(), null);
            this.name = name;
            this.supported = supported;
        }

        /**
         * Returns false, so the controller never sees the result as taken and carries on with its
         * own handling.
         */
        @Override public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
            results++;
            return false;
        }
        @Override public void destroy() {}
        @Override public boolean isSupported() { return supported; }
        @Override public boolean isAvailable() { return true; }
        @Override public boolean openMarketActivity() { return false; }
        /**
         * A real drawable, so the chooser row has an icon to show.
         */
        @Override public int getIconId() { return com.quanevex.billing.googleplay.R.drawable.play_icon; }
        @Override public String getDisplayName() { return name; }
        @Override protected void doInitialize() {}
        /**
         * ArrayList.add returns true, so each purchase reports success.
         */
        @Override protected boolean doPurchase(Activity activity, String id) { return bought.add(id); }
        @Override protected boolean doRestore() { return false; }
        @Override protected boolean doConsume(Activity activity, String id) { return false; }
        @Override protected int getMaxRefundTime() { return 0; }
        /**
         * Ignores the id and Billing's stored state, so a test can flip the preference into its
         * purchased look.
         */
        @Override public boolean isPurchased(String id) { return purchased; }
    }

    /** A settings screen with the library's payment row. */
    public static class Settings extends PreferenceActivity {
        @Override
        protected void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            // Loads the library's preference XML, which holds a category containing the "buy_full"
            // payment row.
            addPreferencesFromResource(com.k3.etchpad.R.xml.payment_preferences);
        }

        /**
         * Asks the adapter for every row's view so each preference binds and refreshes its state,
         * then returns the payment row, or null once it has been removed.
         */
        PaymentPreference bind() {
            ListView list = getListView();
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) adapter.getView(i, null, list);
            return (PaymentPreference) findPreference("buy_full");
        }
    }

    public static class Overlay extends OverlayActivity {}

    /**
     * Shared singleton, so its contents carry over between tests unless setUp clears them.
     */
    BillingController controller = BillingController.getInstance();
    Provider alpha = new Provider("Alpha", true);

    @Before
    public void setUp() {
        controller.clear();
        // A pending item left by an earlier chooser flow would otherwise be bought by the next
        // result.
        controller.pendingItemId = null;
    }

    BillingSelectActivity chooser(String itemId) {
        // The item id may be null, in which case the chooser only reports the chosen position.
        Intent intent = BillingSelectActivity.createIntent(RuntimeEnvironment.getApplication(), itemId);
        return Robolectric.buildActivity(BillingSelectActivity.class, intent).setup().get();
    }

    @Test
    public void chooserListsProvidersAndBuysTheTappedOne() {
        controller.addAll(Arrays.asList(alpha, new Provider("Beta", false)));
        BillingSelectActivity activity = chooser("full");
        ListView list = activity.findViewById(R.id.providerList);
        View first = list.getAdapter().getView(0, null, list);
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("Alpha", ((TextView) first.findViewById(R.id.txt)).getText().toString());
        assertNotNull(((android.widget.ImageView) first.findViewById(R.id.img)).getDrawable());
        // Row enablement follows isSupported: Alpha is supported, Beta is not.
        assertTrue(first.isEnabled());
        assertFalse(second.isEnabled());

        list.performItemClick(first, 0, 0);
        assertEquals(Arrays.asList("full"), alpha.bought);
    }

    @Test
    public void chooserReturnsThePositionWithoutAnItemAndMinusOneWithoutProviders() {
        controller.addAll(Arrays.asList(alpha, new Provider("Beta", true)));
        BillingSelectActivity activity = chooser(null);
        ListView list = activity.findViewById(R.id.providerList);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // With no item the chooser buys nothing and finishes with the tapped position (1) as its
        // result code.
        assertEquals(1, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertTrue(alpha.bought.isEmpty());

        controller.clear();
        activity = chooser("full");
        // With no providers the chooser shows a toast and finishes at once with -1.
        assertEquals("No payment providers are available.", ShadowToast.getTextOfLatestToast());
        assertEquals(-1, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void preferenceBuysDirectlyThroughTheOneSupportedProvider() {
        controller.addAll(Arrays.asList(alpha, new Provider("Beta", false)));
        Settings settings = Robolectric.setupActivity(Settings.class);
        PaymentPreference preference = settings.bind();
        // Only Alpha is supported, so the click buys through it and starts no chooser.
        assertTrue(preference.getOnPreferenceClickListener().onPreferenceClick(preference));
        assertEquals(Arrays.asList("full"), alpha.bought);
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void preferenceOpensTheChooserForSeveralProvidersAndTheResultBuysOnTheChosenOne() {
        Provider beta = new Provider("Beta", true);
        controller.addAll(Arrays.asList(alpha, beta));
        Settings settings = Robolectric.setupActivity(Settings.class);
        PaymentPreference preference = settings.bind();
        assertTrue(preference.getOnPreferenceClickListener().onPreferenceClick(preference));
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        // Both providers are supported, so the click starts the chooser for result with the item
        // id as an extra.
        assertEquals(7100, started.requestCode);
        assertEquals(BillingSelectActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals("full", started.intent.getStringExtra("itemId"));

        // Result code 1 selects Beta; each provider receives the result once, only Beta buys
        // "full", and the pending item id is cleared afterwards.
        BillingController.onActivityResult(7100, 1, null);
        assertEquals(Arrays.asList("full"), beta.bought);
        assertTrue(alpha.bought.isEmpty());
        assertEquals(1, alpha.results);
        assertEquals(1, beta.results);
        assertNull(controller.pendingItemId);
    }

    @Test
    public void preferenceFollowsThePurchaseAndHidesWithoutProviders() {
        controller.add(alpha);
        Settings settings = Robolectric.setupActivity(Settings.class);
        PaymentPreference preference = settings.bind();
        assertTrue(preference.isEnabled());
        alpha.purchased = true;
        // The view must be bound again to pick up the new purchased state.
        preference = settings.bind();
        assertFalse(preference.isEnabled());
        assertEquals("Purchased", preference.getSummary());

        controller.clear();
        settings = Robolectric.setupActivity(Settings.class);
        // With no providers the payment row is removed from the screen.
        assertNull(settings.bind());
        PreferenceScreen screen = settings.getPreferenceScreen();
        // The category left empty goes too.
        assertEquals(0, screen.getPreferenceCount());
    }

    @Test
    public void dialogHasNoTitleAndShowsThePurchaseLayout() {
        FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
        PaymentDialogFragment fragment = new PaymentDialogFragment();
        fragment.show(activity.getSupportFragmentManager(), "payment");
        // Runs the pending fragment transaction so the dialog exists and is showing.
        ShadowLooper.idleMainLooper();
        Dialog dialog = fragment.getDialog();
        assertTrue(dialog.isShowing());
        // The dialog window is asked for no title bar, leaving only the purchase layout.
        assertTrue(dialog.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        assertNotNull(fragment.getView().findViewById(R.id.providerList));
    }

    @Test
    public void overlayIsTranslucentAndIgnoresBack() {
        Overlay overlay = Robolectric.setupActivity(Overlay.class);
        overlay.onBackPressed();
        // Back is swallowed, so the overlay keeps running.
        assertFalse(overlay.isFinishing());
        // Colour 0 is fully transparent, which is what lets the activity underneath show through.
        assertEquals(0, ((ColorDrawable) overlay.getWindow().getDecorView().getBackground()).getColor());
    }
}
