/*
 * A Robolectric test that sets up a plain Activity and gives a CustomCheckboxPreference a long
 * title and a checked state. It binds the preference's view through a PreferenceViewHolder and
 * prints the bound title text, whether the title is single-line, and the checkbox state.
 */
package com.syveto.diamondcrystalwallpaper;

import android.app.Activity;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Example: a CustomCheckboxPreference with a long title bound into its view.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckboxExample {
    static final String TITLE = "Play the crystal sounds whenever the wallpaper is shown, also while the phone is charging";

    // the preference's own layout, bound as a preference screen binds it
    static View bind(Activity activity, CustomCheckboxPreference preference) {
        View view = preference.getView(null, new FrameLayout(activity));
        preference.onBindViewHolder(new PreferenceViewHolder(view));
        return view;
    }

    @Test
    public void run() {
        // setup() runs the activity through creation, start and resume, which gives the views a
        // live context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle(TITLE);
        preference.setChecked(true);
        View view = bind(activity, preference);
        TextView title = view.findViewById(android.R.id.title);
        CheckBox checkBox = view.findViewById(android.R.id.checkbox);
        // The results are printed, not asserted, so the test passes whatever they show.
        System.out.println("title: " + title.getText());
        System.out.println("held to one line: " + title.isSingleLine() + ", checked: " + checkBox.isChecked());
    }
}
