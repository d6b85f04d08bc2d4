// Stand-in for the Baidu OCR SDK (com.baidu.ocr.sdk.OCR): instead of Baidu's cloud it hands the
// picture to Debian's tesseract (chi_sim+eng) and fills the fields from the text it reads.
// Written from its callers (ocr.IDCardActivity, ocr.RecognizeService). Results arrive on the main
// thread.
package com.baidu.ocr.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.baidu.ocr.sdk.model.GeneralBasicParams;
import com.baidu.ocr.sdk.model.GeneralResult;
import com.baidu.ocr.sdk.model.IDCardParams;
import com.baidu.ocr.sdk.model.IDCardResult;
import com.baidu.ocr.sdk.model.Word;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OCR {
    private static final int ERROR_NO_ENGINE = 283501;
    private static final int ERROR_READ_IMAGE = 283502;

    private static OCR instance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private String license;
    private AccessToken accessToken;

    private OCR() {
    }

    public static synchronized OCR getInstance(Context context) {
        if (instance == null) {
            instance = new OCR();
        }
        return instance;
    }

    private static String tesseract() {
        return "tesseract";
    }

    /** License mode: the "licence" is the local engine; the token names its version. */
    public void initAccessToken(final OnResultListener<AccessToken> listener, Context context) {
        run(new Runnable() {
            @Override
            public void run() {
                try {
                    // The token here is only the first line of "tesseract --version", read with no
                    // network call, not a token issued by Baidu's server; a missing or failing
                    // tesseract becomes an onError with ERROR_NO_ENGINE.
                    String version = exec(tesseract(), "--version").trim().split("\n")[0];
                    synchronized (OCR.this) {
                        license = version;
                        accessToken = new AccessToken(version);
                    }
                    deliver(listener, accessToken);
                } catch (IOException e) {
                    fail(listener, new OCRError(ERROR_NO_ENGINE, "OCR引擎不可用: " + e.getMessage()));
                }
            }
        });
    }

    public synchronized String getLicense() {
        return license;
    }

    public void recognizeIDCard(final IDCardParams params, final OnResultListener<IDCardResult> listener) {
        run(new Runnable() {
            @Override
            public void run() {
                try {
                    // Recognition runs the local tesseract over the file, with no upload; a
                    // missing picture or a tesseract failure ends in onError with
                    // ERROR_READ_IMAGE.
                    List<String> lines = readLines(params.getImageFile());
                    IDCardResult result = IDCardParams.ID_CARD_SIDE_BACK.equals(params.getIdCardSide())
                            ? parseBack(lines) : parseFront(lines);
                    result.setIdCardSide(params.getIdCardSide());
                    deliver(listener, result);
                } catch (IOException e) {
                    fail(listener, new OCRError(ERROR_READ_IMAGE, "图片识别失败: " + e.getMessage()));
                }
            }
        });
    }

    public void recognizeGeneralBasic(final GeneralBasicParams params, final OnResultListener<GeneralResult> listener) {
        run(new Runnable() {
            @Override
            public void run() {
                try {
                    List<String> lines = readLines(params.getImageFile());
                    JSONArray array = new JSONArray();
                    for (String line : lines) {
                        array.put(new JSONObject().put("words", line));
                    }
                    // log_id is the current time, not an id from a server, and each non-empty line
                    // read becomes one words_result entry holding only its words.
                    JSONObject json = new JSONObject().put("log_id", System.currentTimeMillis())
                            .put("words_result_num", lines.size()).put("words_result", array);
                    deliver(listener, new GeneralResult(json.toString()));
                } catch (IOException | JSONException e) {
                    fail(listener, new OCRError(ERROR_READ_IMAGE, "图片识别失败: " + e.getMessage()));
                }
            }
        });
    }

    /**
     * Pending tasks on the old executor may still finish and deliver; the token is cleared but the
     * license string stays as it was.
     */
    public synchronized void release() {
        executor.shutdown();
        executor = Executors.newSingleThreadExecutor();
        accessToken = null;
    }

    private synchronized void run(Runnable task) {
        executor.execute(task);
    }

    private <T> void deliver(final OnResultListener<T> listener, final T result) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(result);
            }
        });
    }

    private <T> void fail(final OnResultListener<T> listener, final OCRError error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onError(error);
            }
        });
    }

    /** The text tesseract reads, one entry per non-empty line, spaces removed (Chinese is read with spaces between characters). */
    static List<String> readLines(File image) throws IOException {
        if (image == null || !image.isFile()) {
            throw new IOException("no picture: " + image);
        }
        String text = exec(tesseract(), image.getAbsolutePath(), "stdout", "-l", "chi_sim+eng");
        List<String> lines = new ArrayList<>();
        for (String line : text.split("\n")) {
            String compact = line.replaceAll("\\s+", "");
            if (!compact.isEmpty()) {
                lines.add(compact);
            }
        }
        return lines;
    }

    private static String exec(String... command) throws IOException {
        Process process = new ProcessBuilder(command).redirectErrorStream(false).start();
        process.getOutputStream().close();
        byte[] out = readAll(process.getInputStream());
        byte[] err = readAll(process.getErrorStream());
        try {
            int code = process.waitFor();
            if (code != 0) {
                throw new IOException(new String(err, StandardCharsets.UTF_8).trim());
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return new String(out, StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            bytes.write(buf, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }

    /**
     * Parsing is line-based and local: for example, a line "出生1990年1月5日" gives birthday
     * "19900105", since month and day are padded to two digits, and an address keeps collecting
     * the following lines until an 18-character id number or a line containing "公民身份" appears.
     */
    static IDCardResult parseFront(List<String> lines) {
        IDCardResult result = new IDCardResult();
        StringBuilder address = null;
        for (String line : lines) {
            Matcher m;
            if ((m = Pattern.compile("\\d{17}[\\dXx]").matcher(line)).find()) {
                result.setIdNumber(new Word(m.group().toUpperCase()));
                address = null;
                continue;
            }
            if ((m = Pattern.compile("姓名(.+)").matcher(line)).find()) {
                result.setName(new Word(m.group(1)));
            }
            if ((m = Pattern.compile("性别(男|女)").matcher(line)).find()) {
                result.setGender(new Word(m.group(1)));
            }
            if ((m = Pattern.compile("民族(.+)").matcher(line)).find()) {
                result.setEthnic(new Word(m.group(1)));
            }
            if ((m = Pattern.compile("(\\d{4})年(\\d{1,2})月(\\d{1,2})日").matcher(line)).find()) {
                result.setBirthday(new Word(String.format("%s%02d%02d", m.group(1),
                        Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)))));
            }
            if ((m = Pattern.compile("住址(.+)").matcher(line)).find()) {
                address = new StringBuilder(m.group(1));
            } else if (address != null && !line.contains("公民身份")) {
                address.append(line);
            }
            if (address != null) {
                result.setAddress(new Word(address.toString()));
            }
        }
        return result;
    }

    static IDCardResult parseBack(List<String> lines) {
        IDCardResult result = new IDCardResult();
        for (String line : lines) {
            Matcher m;
            if ((m = Pattern.compile("签发机关(.+)").matcher(line)).find()) {
                result.setIssueAuthority(new Word(m.group(1)));
            }
            // For example, "2015.03.01-2035.03.01" gives sign date 20150301 and expiry 20350301,
            // while "2015.03.01-长期" keeps "长期" as the expiry text.
            if ((m = Pattern.compile("(\\d{4})[.\\-](\\d{2})[.\\-](\\d{2})[-—~至]+(长期|(\\d{4})[.\\-](\\d{2})[.\\-](\\d{2}))").matcher(line)).find()) {
                result.setSignDate(new Word(m.group(1) + m.group(2) + m.group(3)));
                result.setExpiryDate(new Word(m.group(5) == null ? m.group(4) : m.group(5) + m.group(6) + m.group(7)));
            }
        }
        return result;
    }
}
