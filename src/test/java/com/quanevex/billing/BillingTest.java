/*
 * Exercises Billing's purchase and restore bookkeeping through Counting, a subclass whose store
 * hooks do no store work, so only the base class logic runs. Each test drives the notify methods
 * by hand and moves the shadow clock with tick, because purchases and restores are compared by
 * their whole-second stamps. The checks then read isPurchased, restore's return value and how many
 * times doRestore was reached.
 */
package com.quanevex.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.quanevex.billing.Billing.ResponseCode;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Billing's stored state. Instrumenting the package puts its System.currentTimeMillis on the
 * shadow clock, moved a year on so that its stamps (whole seconds) are never 0.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.quanevex.billing")
public class BillingTest {
    private static class Counting extends Billing {
        /**
         * Counts calls to doRestore; restore(true) while a restore is still running must not raise
         * it.
         */
        int restores;
        /**
         * Value doRestore reports, letting a test make the start of a restore fail.
         */
        boolean restoreStarts = true;

        Counting() { super(RuntimeEnvironment.getApplication(), null); }
        protected boolean doRestore() { restores++; return restoreStarts; }
        /**
         * Always succeeds, so purchase(null, ...) works without an activity and the base class can
         * stamp the purchase.
         */
        protected boolean doPurchase(Activity activity, String id) { return true; }
        protected boolean doConsume(Activity activity, String id) { return false; }
        protected void doInitialize() {}
        protected int getMaxRefundTime() { return 0; }
        public boolean handleActivityResult(int request, int code, Intent data) { return false; }
        public void destroy() {}
        public boolean isSupported() { return true; }
        public boolean isAvailable() { return true; }
        public boolean openMarketActivity() { return false; }
        public int getIconId() { return 0; }
        public String getDisplayName() { return null; }
    }

    Counting billing;

    @Before
    public void setUp() {
        ShadowSystemClock.advanceBy(Duration.ofDays(365));
        billing = new Counting();
    }

    /**
     * Builds a one-element list holding a Purchase with only its id set, which is all isPurchased
     * needs.
     */
    static List<Billing.Purchase> items(String id) {
        Billing.Purchase item = new Billing.Purchase();
        item.id = id;
        return Collections.singletonList(item);
    }

    /**
     * Moves the instrumented clock; one second is enough to give the next stamp a later whole
     * second.
     */
    static void tick(long seconds) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(seconds));
    }

    @Test
    public void itemCountsFromItsStampUntilARestoreOmitsIt() {
        assertFalse(billing.isPurchased("full"));
        billing.notifyRestored(ResponseCode.RESULT_OK, items("gold"));
        assertTrue(billing.isPurchased("gold"));

        // A cancelled purchase result is expected to store nothing.
        billing.notifyPurchased(items("full").get(0), ResponseCode.RESULT_USER_CANCELED);
        assertFalse(billing.isPurchased("full"));
        billing.notifyPurchased(items("full").get(0), ResponseCode.RESULT_OK);
        assertTrue("stamped in the restore's second", billing.isPurchased("full"));

        // Without this second the restore below would share the purchase's second, and "full"
        // would be expected to survive it.
        tick(1);
        billing.notifyRestored(ResponseCode.RESULT_OK, items("gold"));
        assertFalse(billing.isPurchased("full"));
        assertTrue(billing.isPurchased("gold"));
    }

    @Test
    public void unforcedRestoreWaitsADayAndOnlyOneRuns() {
        // With no earlier restore an unforced call still returns false and never reaches
        // doRestore.
        assertFalse(billing.restore(false));
        assertEquals(0, billing.restores);

        billing.restoreStarts = false;
        // When doRestore reports failure, restore(true) returns false but the call still counts
        // (restores becomes 1).
        assertFalse(billing.restore(true));
        billing.restoreStarts = true;
        assertTrue(billing.restore(true));
        // A second forced call returns true without reaching doRestore, so restores stays at 2.
        assertTrue("already running", billing.restore(true));
        assertEquals(2, billing.restores);

        // Completing the restore clears the running state and stamps the time the day is counted
        // from.
        billing.notifyRestored(ResponseCode.RESULT_OK, Collections.emptyList());
        tick(24 * 60 * 60);
        assertFalse(billing.restore(false));
        tick(1);
        assertTrue(billing.restore(false));
        assertEquals(3, billing.restores);
    }

    @Test
    public void failedRestoreStoresNothingAndCanBeRetried() {
        billing.restore(true);
        // An error result is expected to store none of its items, even though "full" is listed.
        billing.notifyRestored(ResponseCode.RESULT_ERROR, items("full"));
        assertFalse(billing.isPurchased("full"));
        assertTrue(billing.isRestoreNeeded());

        // The failed result must also end the running state, otherwise this call would return true
        // without a third doRestore (restores would stay at 1).
        assertTrue(billing.restore(true));
        assertEquals(2, billing.restores);
    }

    @Test
    public void successfulInitRestoresWhenNeverRestoredOrBoughtSince() {
        // An init that does not succeed never starts a restore.
        billing.notifyInitCompleted(ResponseCode.RESULT_BILLING_UNAVAILABLE, false);
        assertEquals(0, billing.restores);
        billing.notifyInitCompleted(ResponseCode.RESULT_OK, true);
        assertEquals(1, billing.restores);

        billing.notifyRestored(ResponseCode.RESULT_OK, Collections.emptyList());
        // After a successful restore a later successful init starts none.
        billing.notifyInitCompleted(ResponseCode.RESULT_OK, true);
        assertEquals(1, billing.restores);

        // Puts the purchase in a later second than the restore, so it counts as bought since and
        // the next init restores again.
        tick(1);
        assertTrue(billing.purchase(null, "full"));
        billing.notifyInitCompleted(ResponseCode.RESULT_OK, true);
        assertEquals(2, billing.restores);
    }

    @Test(expected = IllegalArgumentException.class)
    public void purchaseNeedsAnId() {
        billing.purchase(null, "");
    }
}
