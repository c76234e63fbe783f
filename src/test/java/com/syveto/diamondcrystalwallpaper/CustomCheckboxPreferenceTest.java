/*
 * Checks under Robolectric that a CustomCheckboxPreference's title is single-line in the row that
 * getView builds, but not once CheckboxExample.bind has bound the same preference, which also
 * keeps the title text and the checked state.
 */
package com.syveto.diamondcrystalwallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
    @Test
    public void aLongTitleIsNotHeldToOneLine() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle(CheckboxExample.TITLE);
        preference.setChecked(true);
        // getView with a null convert view builds a fresh row, and this assertion pins its title
        // as single-line there, so the false result below comes from the binding step rather than
        // from the default layout.
        assertTrue(((TextView) preference.getView(null, new FrameLayout(activity)).findViewById(android.R.id.title)).isSingleLine());

        View view = CheckboxExample.bind(activity, preference);
        TextView title = view.findViewById(android.R.id.title);
        assertEquals(CheckboxExample.TITLE, title.getText().toString());
        assertFalse(title.isSingleLine());
        assertTrue(((CheckBox) view.findViewById(android.R.id.checkbox)).isChecked());
    }
}
