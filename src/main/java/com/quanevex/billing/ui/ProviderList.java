/*
 * Adapter that turns a list of Billing providers into rows showing each provider's display name
 * and icon. Rows of unsupported providers are disabled. The same list is kept in a field so
 * getView can read entries by position.
 */
package com.quanevex.billing.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanevex.billing.Billing;
import com.quanevex.billing.R;

import java.util.List;

public class ProviderList extends ArrayAdapter<Billing> {
    private final Activity activity;
    private List<Billing> billings;

    public ProviderList(Activity activity, List<Billing> list) {
        super(activity, R.layout.provider_list, list);
        this.activity = activity;
        this.billings = list;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call inflates a new row from provider_list and does not use convertView.
        View row = this.activity.getLayoutInflater().inflate(R.layout.provider_list, null, true);
        Billing billing = this.billings.get(position);
        TextView textView = (TextView) row.findViewById(R.id.txt);
        ImageView imageView = (ImageView) row.findViewById(R.id.img);
        textView.setText(billing.getDisplayName());
        imageView.setImageResource(billing.getIconId());
        row.setEnabled(billing.isSupported());
        return row;
    }
}
