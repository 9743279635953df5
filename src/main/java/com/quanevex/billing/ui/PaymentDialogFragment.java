/*
 * Dialog fragment with no title bar whose body is inflated from the same activity_purchase layout
 * that BillingSelectActivity uses. It sets up no adapter or click handling of its own, so the
 * layout is shown as-is.
 */
package com.quanevex.billing.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.quanevex.billing.R;

public class PaymentDialogFragment extends DialogFragment {
    @Override
    public final Dialog onCreateDialog(Bundle bundle) {
        Dialog dialog = super.onCreateDialog(bundle);
        // The title feature is removed on the dialog here, before the fragment shows it.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.activity_purchase, viewGroup, false);
    }
}
