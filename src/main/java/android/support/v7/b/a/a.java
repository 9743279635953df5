package android.support.v7.b.a;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.a.a_2;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.Xml;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class a {
    /**
     * Inflates a ColorStateList from XML; the first start tag must be `selector`, otherwise
     * XmlPullParserException is thrown.
     */
    public static ColorStateList a(Resources r, XmlPullParser parser, Resources.Theme theme) throws XmlPullParserException, IOException {
        AttributeSet attrs = Xml.asAttributeSet(parser);
        int type;
        // skip ahead to the first start tag or the end of the document
        while (true) {
            type = parser.next();
            // 2 is START_TAG and 1 is END_DOCUMENT; a document with no start tag at all fails
            // below.
            if (type == 2 || type == 1) {
                break;
            }
        }
        if (type == 2) {
            String name = parser.getName();
            if (name.equals("selector")) {
                return a(r, parser, attrs, theme);
            }
            throw new XmlPullParserException(parser.getPositionDescription() + ": invalid color state list tag " + name);
        }
        throw new XmlPullParserException("No start tag found");
    }

    private static ColorStateList a(Resources r, XmlPullParser parser, AttributeSet attrs, Resources.Theme theme) throws XmlPullParserException, IOException {
        // Items must be direct children of the selector, one level deeper; deeper start tags are
        // ignored.
        int innerDepth = parser.getDepth() + 1;
        int[][] stateSpecList = new int[20][];
        int[] colorList = new int[stateSpecList.length];
        int listSize = 0;
        while (true) {
            int type = parser.next();
            if (type != 1) {
                int depth = parser.getDepth();
                // 3 is END_TAG; an end tag shallower than the items closes the selector and ends
                // parsing.
                if (depth < innerDepth && type == 3) {
                    break;
                } else if (type == 2 && depth <= innerDepth) {
                    if (parser.getName().equals("item")) {
                        int[] styleable = android.support.v7.a.a.j.ColorStateListItem;
                        TypedArray a;
                        // Without a theme, theme attribute references in the item cannot be
                        // resolved.
                        if (theme == null) {
                            a = r.obtainAttributes(attrs, styleable);
                        } else {
                            a = theme.obtainStyledAttributes(attrs, styleable, 0, 0);
                        }
                        int color = a.getColor(android.support.v7.a.a.j.ColorStateListItem_android_color, -65281);
                        float alpha = 1.0f;
                        // android:alpha takes precedence over the app's own alpha attribute when
                        // both are set.
                        if (a.hasValue(android.support.v7.a.a.j.ColorStateListItem_android_alpha)) {
                            alpha = a.getFloat(android.support.v7.a.a.j.ColorStateListItem_android_alpha, 1.0f);
                        } else if (a.hasValue(android.support.v7.a.a.j.ColorStateListItem_alpha)) {
                            alpha = a.getFloat(android.support.v7.a.a.j.ColorStateListItem_alpha, 1.0f);
                        }
                        // The typed array is recycled before the raw attributes are scanned for
                        // state flags.
                        a.recycle();
                        int numAttrs = attrs.getAttributeCount();
                        int[] stateSpec = new int[numAttrs];
                        int stateCount = 0;
                        // every attribute besides color and alpha is a state; a false value negates it
                        for (int idx = 0; idx < numAttrs; idx++) {
                            int stateResId = attrs.getAttributeNameResource(idx);
                            if (stateResId != android.R.attr.color && stateResId != android.R.attr.alpha
                                    && stateResId != android.support.v7.a.a.a_2.alpha) {
                                int nextCount = stateCount + 1;
                                if (!attrs.getAttributeBooleanValue(idx, false)) {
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
                        colorList = c.a(colorList, listSize, a_2.b(color, Math.round(((float) Color.alpha(color)) * alpha)));
                        stateSpecList = c.a(stateSpecList, listSize, stateSpec);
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
