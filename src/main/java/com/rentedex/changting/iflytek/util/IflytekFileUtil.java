/*
 * Keeps a per-day remaining count in a small file in the temp record directory, stored as Base64
 * of the eight-digit day (yyyyMMdd) followed by the count. getInfoFromFile creates the directory
 * and either writes and returns the default "5" when the file is absent, or hands off to readFile.
 * readFile returns the stored count only if its day is today; otherwise it rewrites the file with
 * "5" under today's day. writeFile always stamps the current day, so a caller saving a new count
 * also renews the day.
 */
package com.rentedex.changting.iflytek.util;

import com.rentedex.changting.common.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.java_websocket.util.Base64;

public class IflytekFileUtil {

    /**
     * Shared by writeFile and readFile so the stored day and today's day are formatted
     * identically, which the equality check in readFile depends on.
     */
    private static DateFormat df = new SimpleDateFormat("yyyyMMdd");

    public static String getInfoFromFile(){
        File fileDir = new File(Util.recordTempFileSaveFilePath);
        if(!fileDir.exists()){
            fileDir.mkdirs();
        }
        File file = new File(Util.recordTempFileSaveFilePath + "SY");
        String remainingNumber = "5";
        if(!file.exists()){
            writeFile(remainingNumber);
            return remainingNumber;
        } else {
            return readFile(file);
        }
    }

    public static void  writeFile(String remainingNumber){
        File file = new File(Util.recordTempFileSaveFilePath + "SY");
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            String recordDate = df.format(new Date());
            String recordInfoString = recordDate + remainingNumber;
            // Encodes the day plus count, for example the eight day digits followed by "3", so the
            // file never holds the plain text.
            byte[] baseReocrdInfo = Base64.encodeBytes(recordInfoString.getBytes()).getBytes();
            outputStream.write(baseReocrdInfo);
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String readFile(File file){
        String data = "5";
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);

                // available() is used as the whole file size, so the file is read in one call.
                byte[] bytes = new byte[inputStream.available()];
                inputStream.read(bytes);
                String readRecordInfo = new String(Base64.decode(bytes));
                // Everything except the last character is taken as the day, so the count is
                // exactly one character; a decoded "<day>3" yields day "<day>" and count "3".
                String readRecordDate = readRecordInfo.substring(0, readRecordInfo.length()-1);
                String toDayDate = df.format(new Date());
                if(toDayDate.equals(readRecordDate)){
                    data = readRecordInfo.substring(readRecordInfo.length()-1);
                }else{
                    // On a new day the file is reset to the default count and today's day, and the
                    // method returns "5".
                    writeFile(data);
                }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return data;

    }
}
