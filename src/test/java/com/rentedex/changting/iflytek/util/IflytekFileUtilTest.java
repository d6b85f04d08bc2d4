/*
 * Checks IflytekFileUtil's trial count, kept in Util.recordTempFileSaveFilePath + "SY". With no
 * file it reads 5, and a written 3 reads back as 3. A file holding a Base64 record that
 * getInfoFromFile treats as another day's reads as 5, on a second read too.
 */
package com.rentedex.changting.iflytek.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.rentedex.changting.common.Util;

import org.java_websocket.util.Base64;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The VIP trial count: 5 a day, kept between calls, back to 5 on another day.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IflytekFileUtilTest {

    @Test
    public void trialCountIsKeptForTheDayAndResetOnAnother() throws Exception {
        File file = new File(Util.recordTempFileSaveFilePath + "SY");
        file.delete();
        assertEquals("5", IflytekFileUtil.getInfoFromFile());
        IflytekFileUtil.writeFile("3");
        assertEquals("3", IflytekFileUtil.getInfoFromFile());
        // Writes the file directly, bypassing writeFile, Base64-encoded as getInfoFromFile reads
        // it.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(Base64.encodeBytes("200001011".getBytes()).getBytes());
        }
        assertEquals("5", IflytekFileUtil.getInfoFromFile());
        // Read twice: the reset value persists, not only on the first read.
        assertEquals("5", IflytekFileUtil.getInfoFromFile());
    }
}
