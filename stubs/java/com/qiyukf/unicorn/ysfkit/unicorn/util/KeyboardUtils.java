// Stand-in for the qiyu SDK's KeyboardUtils (com.qiyukf.unicorn.ysfkit.unicorn.util): hides the soft
// keyboard shown for a view.
package com.qiyukf.unicorn.ysfkit.unicorn.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {
    public static void hideKeyboard(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
