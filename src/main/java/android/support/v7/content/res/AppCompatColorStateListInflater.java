/*
 * Builds a ColorStateList from a selector XML resource, in the platform's format plus an app-level
 * alpha attribute. createFromXml moves the pull parser to the root tag and checks that it is a
 * selector. createFromXmlInner then reads each direct item child: it resolves the item's color and
 * alpha through the theme when one is given, and turns the item's other attributes into a state
 * spec. Colors and specs go into two parallel arrays indexed by listSize, which are copied to
 * exact-size arrays for the result. On return the parser sits after the selector's end tag, or at
 * the end of the document.
 */
package android.support.v7.content.res;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.appcompat.R;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.Xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class AppCompatColorStateListInflater {
    /**
     * Inflates a ColorStateList from XML; the first start tag must be `selector`, otherwise
     * XmlPullParserException is thrown.
     */
    public static ColorStateList createFromXml(Resources r, XmlPullParser parser, Resources.Theme theme) throws XmlPullParserException, IOException {
        // The AttributeSet is a view backed by the parser, so it always describes the tag the
        // parser is on now. The inner method reads it once for each item tag as that tag is
        // reached.
        AttributeSet attrs = Xml.asAttributeSet(parser);
        int type;
        // skip ahead to the first start tag or the end of the document
        while (true) {
            type = parser.next();
            // A document with no start tag at all fails below.
            if (type == XmlPullParser.START_TAG || type == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        if (type == XmlPullParser.START_TAG) {
            String name = parser.getName();
            if (name.equals("selector")) {
                return createFromXmlInner(r, parser, attrs, theme);
            }
            throw new XmlPullParserException(parser.getPositionDescription() + ": invalid color state list tag " + name);
        }
        throw new XmlPullParserException("No start tag found");
    }

    /**
     * Precondition: the parser is on the selector's start tag, so getDepth() here is the
     * selector's depth.
     */
    private static ColorStateList createFromXmlInner(Resources r, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme) throws XmlPullParserException, IOException {
        // Items must be direct children of the selector, one level deeper; deeper start tags are
        // ignored.
        int innerDepth = parser.getDepth() + 1;
        // Entry i of colorList and entry i of stateSpecList describe the same item. Only the first
        // listSize entries count, and the arrays start with room for 20 whatever the item count.
        int[][] stateSpecList = new int[20][];
        int[] colorList = new int[stateSpecList.length];
        int listSize = 0;
        while (true) {
            // next() also returns text, comments and end tags at item depth. These match neither
            // branch below and are skipped.
            int type = parser.next();
            if (type != XmlPullParser.END_DOCUMENT) {
                int depth = parser.getDepth();
                // An end tag shallower than the items closes the selector and ends parsing.
                if (depth < innerDepth && type == XmlPullParser.END_TAG) {
                    break;
                } else if (type == XmlPullParser.START_TAG && depth <= innerDepth) {
                    // Other tags at item depth are skipped without an error.
                    if (parser.getName().equals("item")) {
                        int[] styleable = R.styleable.ColorStateListItem;
                        TypedArray a;
                        // Without a theme, theme attribute references in the item cannot be
                        // resolved.
                        if (theme == null) {
                            a = r.obtainAttributes(attrs, styleable);
                        } else {
                            a = theme.obtainStyledAttributes(attrs, styleable, 0, 0);
                        }
                        // An item without android:color gets Color.MAGENTA (0xFFFF00FF) instead of
                        // failing.
                        int color = a.getColor(R.styleable.ColorStateListItem_android_color, Color.MAGENTA);
                        float alpha = 1.0f;
                        // android:alpha takes precedence over the app's own alpha attribute when
                        // both are set.
                        if (a.hasValue(R.styleable.ColorStateListItem_android_alpha)) {
                            alpha = a.getFloat(R.styleable.ColorStateListItem_android_alpha, 1.0f);
                        } else if (a.hasValue(R.styleable.ColorStateListItem_alpha)) {
                            alpha = a.getFloat(R.styleable.ColorStateListItem_alpha, 1.0f);
                        }
                        // The typed array is recycled before the raw attributes are scanned for
                        // state flags.
                        a.recycle();
                        int numAttrs = attrs.getAttributeCount();
                        // Sized for every attribute as an upper bound, because color and alpha are
                        // not states and are left out.
                        int[] stateSpec = new int[numAttrs];
                        int stateCount = 0;
                        // every attribute besides color and alpha is a state; a false value negates it
                        for (int idx = 0; idx < numAttrs; idx++) {
                            // Attributes are compared by resource id, so the XML namespace prefix
                            // written in the file does not matter.
                            int stateResId = attrs.getAttributeNameResource(idx);
                            if (stateResId != android.R.attr.color && stateResId != android.R.attr.alpha
                                    && stateResId != R.attr.alpha) {
                                int nextCount = stateCount + 1;
                                if (!attrs.getAttributeBooleanValue(idx, false)) {
                                    // A negative id means the state must be absent. For example,
                                    // android:state_enabled="false" becomes -state_enabled, which
                                    // a ColorStateList matches only when enabled is not set.
                                    stateResId = -stateResId;
                                }
                                stateSpec[stateCount] = stateResId;
                                stateCount = nextCount;
                            }
                        }
                        // Drops the unused tail, e.g. five attributes with color and alpha among
                        // them leave three states.
                        stateSpec = StateSet.trimStateSet(stateSpec, stateCount);
                        // The item alpha scales the color's own alpha: 255 with alpha 0.5 gives
                        // round(127.5) = 128.
                        colorList = GrowingArrayUtils.append(colorList, listSize, ColorUtils.setAlphaComponent(color, Math.round(((float) Color.alpha(color)) * alpha)));
                        stateSpecList = GrowingArrayUtils.append(stateSpecList, listSize, stateSpec);
                        // listSize is both the item count so far and the index where the next item
                        // is written.
                        listSize++;
                    }
                }
            } else {
                // Reaching the end of the document without closing the selector still returns the
                // items read so far.
                int[] colors = new int[listSize];
                int[][] stateSpecs = new int[listSize][];
                System.arraycopy(colorList, 0, colors, 0, listSize);
                System.arraycopy(stateSpecList, 0, stateSpecs, 0, listSize);
                return new ColorStateList(stateSpecs, colors);
            }
        }
        // Copies exactly listSize entries, so the ColorStateList keeps item order; its first
        // matching state wins.
        int[] colors2 = new int[listSize];
        int[][] stateSpecs2 = new int[listSize][];
        System.arraycopy(colorList, 0, colors2, 0, listSize);
        System.arraycopy(stateSpecList, 0, stateSpecs2, 0, listSize);
        return new ColorStateList(stateSpecs2, colors2);
    }
}
