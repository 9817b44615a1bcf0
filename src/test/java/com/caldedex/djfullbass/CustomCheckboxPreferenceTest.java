/*
 * Checks how a checkbox preference binds its title, using bare layouts wrapped in a test view
 * holder. One test binds a layout holding a single-line TextView with the platform title id and
 * reads back the text and line limit. The other binds a layout with no title view and passes only
 * if binding throws nothing.
 */
package com.caldedex.djfullbass;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Each call builds a new preference with a title longer than one line, and the caller decides
     * whether the layout has a title view.
     */
    private void bind(LinearLayout layout) {
        final CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to need a second line on a narrow screen");
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(layout));
    }

    @Test
    public void theBoundTitleMayWrap() {
        final LinearLayout layout = new LinearLayout(context);
        final TextView title = new TextView(context);
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        layout.addView(title);
        bind(layout);
        assertEquals("A title long enough to need a second line on a narrow screen", title.getText().toString());
        // Integer.MAX_VALUE is a TextView's limit when lines are unrestricted, so binding replaced
        // the one-line limit set above.
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }

    @Test
    public void aLayoutWithoutATitleIsLeftAlone() {
        // Binding a holder that has no title view must not fail.
        bind(new LinearLayout(context));
    }
}
