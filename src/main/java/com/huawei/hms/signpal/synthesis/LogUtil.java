/*
 * Android logging helpers that add the "SignPal_" prefix to tags and can mask message text. The
 * error, info and warning methods drop empty messages and log everything else unmasked, because
 * they pass false to formatLog. maskAlternate stars every second matching character, and maskAll
 * stars every even index. logThrowable rebuilds a throwable's cause chain as MaskedException
 * objects, so only masked messages reach the log while the stack traces are kept.
 */
package com.huawei.hms.signpal.synthesis;

import android.text.TextUtils;
import android.util.Log;

import java.util.regex.Pattern;

public class LogUtil {
    public static final Pattern maskPattern = Pattern.compile("[0-9]*[a-z|A-Z]*[\u4e00-\u9fa5]*");

    /**
     * format log
     *
     * @param msg msg
     * @param isAllMask isAllMask
     * @return String
     */
    public static String formatLog(String msg, boolean isAllMask) {
        StringBuilder builder = new StringBuilder(512);
        // A null or empty msg gives "".
        if (!TextUtils.isEmpty(msg)) {
            if (isAllMask) {
                builder.append(maskAlternate(msg));
            } else {
                builder.append(msg);
            }
        }
        return builder.toString();
    }

    public static void logError(String tag, String msg) {
        if (!TextUtils.isEmpty(msg)) {
            Log.e("SignPal_" + tag, formatLog(msg, false));
        }
    }

    public static void logInfo(String tag, String msg) {
        if (!TextUtils.isEmpty(msg)) {
            Log.i("SignPal_" + tag, formatLog(msg, false));
        }
    }

    public static void logWarn(String tag, String msg) {
        if (!TextUtils.isEmpty(msg)) {
            Log.w("SignPal_" + tag, formatLog(msg, false));
        }
    }

    public static String maskAll(String message) {
        if (TextUtils.isEmpty(message)) {
            return message;
        }
        int messageLength = message.length();
        char[] chars = message.toCharArray();

        for (int i = 0; i < messageLength; ++i) {
            if (i % 2 == 0) {
                chars[i] = '*';
            }
        }

        return new String(chars);
    }

    /**
     * 交错打星
     */
    public static String maskAlternate(String message) {
        if (TextUtils.isEmpty(message)) {
            return message;
        }
        int messageLength = message.length();
        // Any one-character message becomes "*", even one the pattern would not match.
        if (1 == messageLength) {
            return String.valueOf('*');
        }
        StringBuilder builder = new StringBuilder(messageLength);
        int counts = 1;//计数，第一个不混淆，后面交错打星
        for (int i = 0; i < messageLength; ++i) {
            char c = message.charAt(i);
            // Characters that do not match are copied unchanged and do not advance counts. So
            // "ab1" gives "a*1", and "a-b" gives "a-*".
            if (maskPattern.matcher(String.valueOf(c)).matches()) {
                char shown = c;
                if (counts % 2 == 0) {
                    shown = '*';
                }
                counts++;
                builder.append(shown);
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    public static void logPlaceholder(String key, String message) {
        // 占位实现
    }

    /**
     * t must be non-null. maskAll returns a null message unchanged.
     */
    public static void logThrowable(String tag, String message, Throwable t) {
        String logTag = "SignPal_" + tag;
        String logMsg = formatLog(message, false);
        MaskedException maskedException = new MaskedException(t);
        maskedException.setStackTrace(t.getStackTrace());
        maskedException.maskedMessage = maskAll(t.getMessage());
        Throwable cause = t.getCause();
        MaskedException preMaskedException = maskedException;
        // Each level gets its own MaskedException linked through nextCause, so the logged chain
        // has the same depth as the original, with messages masked such that "abcd" becomes
        // "*b*d".
        while (cause != null) {
            MaskedException nextException = new MaskedException(cause);
            nextException.setStackTrace(cause.getStackTrace());
            nextException.maskedMessage = maskAll(cause.getMessage());
            preMaskedException.nextCause = nextException;
            cause = cause.getCause();
            preMaskedException = nextException;
        }
        Log.e(logTag, logMsg, maskedException);
    }

    public static class MaskedException extends Throwable {

        public Throwable original;
        public Throwable nextCause;
        public String maskedMessage;

        public MaskedException(Throwable original) {
            this.original = original;
        }

        @Override
        public Throwable getCause() {
            // nextCause starts as null, so the last link of a chain reports no cause.
            return nextCause == this ? null : nextCause;
        }

        @Override
        public String getMessage() {
            return maskedMessage;
        }

        @Override
        public String toString() {
            if (original == null) {
                return "";
            } else {
                String name = original.getClass().getName();
                // A masked message that already begins with "Name: " is used as it is. Otherwise
                // the class name is added in front, and a null message gives just the class name.
                return maskedMessage != null
                        ? (maskedMessage.startsWith(name + ": ") ? maskedMessage : name + ": "
                        + maskedMessage) : name;
            }
        }
    }
}
