/*
 * Checks AppCompatColorStateListInflater against the platform inflater under Robolectric. Each
 * selector is inflated both ways, and the colors are compared over a fixed set of states: the
 * empty set, negated and plain single states, and one two-state combination. A theme-resolved
 * alpha is checked separately. The last test feeds a layout resource, whose root is not selector,
 * and expects it to be refused.
 */
package android.support.v7.content.res;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.R;
import android.content.res.ColorStateList;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParserException;

/** Parses the platform's own selector files and compares with the platform's inflater. */
@RunWith(RobolectricTestRunner.class)
public class ColorStateListParseTest {
    /**
     * The empty set matches only items that require no state, so it exercises each list's
     * catch-all item.
     */
    static final int[][] STATES = {{}, {-R.attr.state_enabled}, {R.attr.state_enabled},
            {R.attr.state_enabled, R.attr.state_pressed}, {-R.attr.state_window_focused}};

    void assertParsesLikeThePlatform(int id, Resources.Theme theme) throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        ColorStateList parsed = AppCompatColorStateListInflater.createFromXml(resources, resources.getXml(id), theme);
        ColorStateList expected = resources.getColorStateList(id, theme);
        for (int[] state : STATES) {
            // Compared as hex strings so that a failure shows both colors in a readable form.
            assertEquals(Integer.toHexString(expected.getColorForState(state, 0)),
                    Integer.toHexString(parsed.getColorForState(state, 0)));
        }
    }

    @Test
    public void itemsGiveColourAlphaAndNegatedStates() throws Exception {
        // States with false values and plain colours.
        assertParsesLikeThePlatform(R.color.primary_text_dark, null);
        // android:alpha from a theme attribute scales the colour's alpha.
        Resources.Theme theme = RuntimeEnvironment.getApplication().getResources().newTheme();
        theme.applyStyle(R.style.Theme_Material, true);
        // Looked up by name at run time, not through a constant.
        int id = Resources.getSystem().getIdentifier("primary_text_material_dark", "color", "android");
        assertParsesLikeThePlatform(id, theme);
        ColorStateList parsed = AppCompatColorStateListInflater.createFromXml(theme.getResources(),
                theme.getResources().getXml(id), theme);
        // The top byte of the color is its alpha. A value below 0xFF shows the theme-resolved
        // android:alpha was applied to the disabled color.
        assertTrue(parsed.getColorForState(new int[] {-R.attr.state_enabled}, 0) >>> 24 < 0xFF);
    }

    @Test(expected = XmlPullParserException.class)
    public void aRootOtherThanSelectorIsRefused() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        AppCompatColorStateListInflater.createFromXml(resources, resources.getXml(R.layout.simple_list_item_1), null);
    }
}
