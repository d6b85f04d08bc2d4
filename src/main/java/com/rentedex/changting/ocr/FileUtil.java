/*
 * Builds the path pic.jpg in the app's private files directory; every call returns that same path.
 */
package com.rentedex.changting.ocr;

import android.content.Context;

import java.io.File;

/** The one picture file the OCR camera writes and the ID card screen reads back and uploads. */
public class FileUtil {
    public static File getSaveFile(Context context) {
        return new File(context.getFilesDir(), "pic.jpg");
    }
}
