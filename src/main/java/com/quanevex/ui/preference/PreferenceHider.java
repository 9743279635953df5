/*
 * Preference that takes itself out of the PreferenceScreen it is shown on when it is bound to a
 * view. onBindView finds the screen either directly from a PreferenceActivity or from a
 * PreferenceFragment in its content view. removeFromGroup then removes the preference there and in
 * nested groups, and also drops any group that the removal leaves empty.
 */
package com.quanevex.ui.preference;

import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Preference that can remove itself from the screen it is bound to; onBindView does this only when
 * shouldHide() returns true.
 */
public class PreferenceHider extends Preference {
	public PreferenceHider(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    private boolean removeFromGroup(PreferenceGroup group, Preference preference) {
        // Removes it at this level first, then checks each child group. A child group is dropped
        // only when the preference came out of it and the group has no entries left; for example,
        // a category holding just this preference is removed too.
        boolean removed = group.removePreference(preference);
        for (int i = 0; i < group.getPreferenceCount(); ++i) {
            Preference child = group.getPreference(i);
            if ((child instanceof PreferenceGroup)) {
                PreferenceGroup childGroup = (PreferenceGroup)child;
                if (this.removeFromGroup(childGroup, this) && childGroup.getPreferenceCount() == 0) {
                    group.removePreference(childGroup);
                    // The next sibling moves into this index.
                    --i;
                    removed = true;
                }
            }
        }
        return removed;
    }

    /**
     * Returning false keeps the preference on screen; this one returns true.
     */
    protected boolean shouldHide() {
        return true;
    }

    @Override
	public View getView(View convertView, ViewGroup parent) {
		return super.getView(convertView, parent);
	}

	@Override
	public void onAttachedToActivity() {
		super.onAttachedToActivity();
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		final Context context = getContext();
		// Nothing is removed unless the context is a PreferenceActivity.
		if (context instanceof PreferenceActivity) {
			final PreferenceActivity activity = (PreferenceActivity) context;
			PreferenceScreen screen = null;
			if (activity.getPreferenceScreen() != null) {
				screen = activity.getPreferenceScreen();
			}
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				final Fragment fragment = activity.getFragmentManager().findFragmentById(android.R.id.content);
				if (fragment instanceof PreferenceFragment) {
					screen = ((PreferenceFragment) fragment).getPreferenceScreen();
				}
			}
			if (this.shouldHide() && screen != null) {
				this.removeFromGroup(screen, this);
			}
		}
	}
}
