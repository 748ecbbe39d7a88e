/*
 * Static helpers that read values from a context's theme. They resolve an attribute to a resource
 * id, wrap a context in another theme, and read colours from it, including a faded variant of a
 * colour. Each TypedArray is recycled as soon as its single value has been read.
 */
package com.mivorio.dev442089.app485010;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours and themes read from the current theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource that attr points to in the context's theme, 0 when it is unset. */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so an attribute that points to another attribute is followed to its
        // final resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context with the theme themeRes laid over its own. */
    static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The theme's primary text colour. */
    static int getPrimaryColor(Context themed) {
        return getThemeColor(themed, android.R.attr.textColorPrimary);
    }

    /** activeColor faded by the theme's disabledAlpha. */
    static int getInactiveColor(Context themed, int activeColor) {
        TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        // If the theme sets no disabledAlpha, half opacity is used instead.
        float alpha = a.getFloat(0, 0.5f);
        a.recycle();
        // The colour's own alpha is scaled rather than replaced. For example, 0xFF202020 with
        // disabledAlpha 0.5 gives round(127.5) = 128, which is 0x80202020.
        return ColorUtils.setAlphaComponent(activeColor, Math.round(Color.alpha(activeColor) * alpha));
    }

    /** The colour attr gives in the context's theme, 0 when it is unset. */
    static int getThemeColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        // The TypedArray has to be recycled after reading, so the colour is copied out first.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
