// Stand-in for the qiyu SDK's ThemeManager (com.qiyukf.unicorn.ysfkit.unicorn.theme): holds the
// custom theme; the app sets none.
package com.qiyukf.unicorn.ysfkit.unicorn.theme;

public class ThemeManager {
    private static final ThemeManager INSTANCE = new ThemeManager();

    private Theme theme;

    public static ThemeManager getInstance() {
        return INSTANCE;
    }

    public boolean hasCustomTheme() {
        return theme != null;
    }

    public Theme getTheme() {
        return theme;
    }

    /** A custom theme: its main colour (ARGB). */
    public static class Theme {
        private int color;

        public int getColor() {
            return color;
        }
    }
}
