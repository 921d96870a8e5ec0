/*
 * Image button whose icon set comes from an XML selector resource named by its "icons" attribute:
 * the constructor parses each item's android:drawable id into mIcons and shows the first.
 * Selection and enabled state are tracked here and mapped to one of the fixed background
 * drawables. changeIcon swaps the visible image only to ids from that loaded set. The icon array
 * is fixed at construction, so every later call indexes or searches the same list.
 */
package com.zennolor.MobileSoftphone;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MultiIconsButton extends ImageButton {
    private static final String Tag = "MultiIconsButton";
    /**
     * Indexed by NORMAL, PRESSED and SELECTED; mBackgrounds refers to this shared array.
     */
    private static final int[] Backgrounds = new int[] { R.drawable.bgm_normal, R.drawable.bgm_pressed, R.drawable.bgm_selected };
    public static final int NORMAL = 0;
    public static final int PRESSED = 1;
    public static final int SELECTED = 2;
    public static final int DISABLE = 3;
    int[] mBackgrounds;
    int[] mIcons;
    int mIndex;
    int mDisabledIcon;
    boolean mSelected;
    View.OnClickListener mClickListener;

    protected void trace(String str) {
    }
    
    public MultiIconsButton(Context context, AttributeSet attrs) throws IOException, XmlPullParserException {
        this(context, attrs, 0);
    }

    public MultiIconsButton(Context context, AttributeSet attrs, int defStyle) throws IOException, XmlPullParserException {
        super(context, attrs, defStyle);
        // Read with no namespace, so the layout attribute carries no prefix; -1 is the default
        // when it is absent.
        int icons = attrs.getAttributeResourceValue(null, "icons", -1);
        trace(">> MultiIconsButton");
        
        mBackgrounds = Backgrounds;
        mIndex = 0;
        mSelected = false;
        mIcons = loadIcons(context, icons);
        // A selector with no item carrying a drawable id yields null from loadIcons, so
        // construction fails here rather than at the first icon lookup.
        if (mIcons == null || mIcons.length <= 0) {
            throw new RuntimeException("icons are not defined");
        }
                
        setImageResource(mIcons[mIndex]);
        
        setTag(Integer.valueOf(mIcons[mIndex]));
        trace("<< MultiIconsButton");
    }

    private int[] loadIcons(Context context, int icons) throws XmlPullParserException, IOException {
        // Walks the XML events until END_DOCUMENT; once a selector start tag is seen, the inner
        // loop takes over the same parser and collects every item start tag after it.
        XmlResourceParser xrp = context.getResources().getXml(icons);
        List<Integer> ids = new ArrayList<Integer>();
        for (int type = xrp.getEventType(); type != XmlPullParser.END_DOCUMENT; type = xrp.next()) {
            switch (type) {
            case XmlPullParser.START_TAG:
                String tag = xrp.getName();
                if ("selector".equals(tag)) {
                    for (type = xrp.getEventType(); type != XmlPullParser.END_DOCUMENT; type = xrp.next()) {
                        switch (type) {
                        case XmlPullParser.START_TAG:
                            String tag2 = xrp.getName();
                            if ("item".equals(tag2)) {
                                final String namespace = "http://schemas.android.com/apk/res/android";
                                final String name = "drawable";
                                // Resource id from android:drawable, or -1 when the item lacks it,
                                // and such items are skipped. For example, three items of which
                                // one has no drawable give an array of two ids in document order.
                                int value = xrp.getAttributeResourceValue(namespace, name, -1);
                                if (value < 0) {
                                    trace("  - drawable = -1");
                                } else {
                                    ids.add(value);
                                }
                            }
                            break;
                        }
                    }
                }
                break;
            }
        }
        
        int[] iconIds;
        // Null, not an empty array, signals that nothing was found.
        if (ids.isEmpty()) {
            iconIds = null;
        } else {
            iconIds = new int[ids.size()];
            for (int i = 0, size = ids.size(); i < size; i++) {
                iconIds[i] = ids.get(i);
            }
        }
        return iconIds;
    }

    @Override
    public void setEnabled(boolean enabled) {
        trace("setEnabled >>");
        // Re-enabling restores the icon at mIndex and the background for the current selection;
        // disabling shows mDisabledIcon and forces the normal background.
        if (enabled) {
            setImageResource(mIcons[mIndex]);
            updateReleasedBackgrounds();
        } else {
            if (mDisabledIcon >= 0) {
                setImageResource(mDisabledIcon);
            }
            setBackgroundResource(mBackgrounds[NORMAL]);
        }
        super.setEnabled(enabled);
    }

    @Override
    public boolean isSelected() {
        return mSelected;
    }

    @Override
    public void setSelected(boolean selected) {
        trace("setSelected >>");
        mSelected = selected;
        updateReleasedBackgrounds();
    }

    private void updateReleasedBackgrounds() {
        trace("updateReleasedBackgrounds >>");
        setBackgroundResource(mBackgrounds[mSelected ? SELECTED : NORMAL]);
    }

    /**
     * Only ids already in mIcons are accepted; any other id throws IllegalArgumentException and
     * leaves the image unchanged.
     */
    public void changeIcon(int icon) {
        trace("changeIcon >>");
        boolean found = false;
        for (int id : mIcons) {
            if (id == icon) {
                found = true;
                break;
            }
        }
        if (!found) {
            throw new IllegalArgumentException("Icon resource id is required.");
        } else {
            setImageResource(icon);
        }
    }
    
    public int[] getIcons() {
        return mIcons;
    }
}
