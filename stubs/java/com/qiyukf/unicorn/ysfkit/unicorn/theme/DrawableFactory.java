// Stand-in for the qiyu SDK's DrawableFactory (com.qiyukf.unicorn.ysfkit.unicorn.theme): a button
// background in the theme colour.
package com.qiyukf.unicorn.ysfkit.unicorn.theme;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public class DrawableFactory {
    public static Drawable createDrawable(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        return drawable;
    }
}
