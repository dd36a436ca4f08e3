package com.rennono.zombiesounds;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and themes from theme attributes.
 */
final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /** The resource id an attribute of the context's theme points at, or 0. */
    static int getAttrResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // With resolveRefs false, a reference yields the id it points at; an attribute without one
        // yields its raw data.
        if (context.getTheme().resolveAttribute(attr, value, false))
            return value.resourceId != 0 ? value.resourceId : value.data;
        return 0;
    }

    static int getAttrColor(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        // References are followed to the final value; an attribute that does not resolve leaves
        // data at 0.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /** The context's theme with the style applied over it. */
    static Resources.Theme getTheme(Context context, int styleResId)
    {
        Resources.Theme theme = context.getResources().newTheme();
        // Working on a copy leaves the context's theme unchanged; force true lets the style
        // override attributes already set.
        theme.setTo(context.getTheme());
        theme.applyStyle(styleResId, true);
        return theme;
    }

    /** The theme's primary text colour. */
    static int getTextColor(Resources.Theme theme)
    {
        TypedArray array = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        // White when the theme sets no primary text colour.
        int color = array.getColor(0, Color.WHITE);
        array.recycle();
        return color;
    }

    /** The colour of an inactive indicator: the active colour at the theme's disabled alpha. */
    static int getInactiveColor(Resources.Theme theme, int activeColor)
    {
        TypedArray array = theme.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        // Half alpha when the theme sets none; an opaque colour at 0.5 gives round(255 × 0.5) =
        // 128.
        float alpha = array.getFloat(0, 0.5f);
        array.recycle();
        return Color.argb(Math.round(Color.alpha(activeColor) * alpha), Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
    }
}
