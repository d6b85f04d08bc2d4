/*
 * Extends CountDownTimer: each tick disables the view and relabels it, and the finish restores it
 * for another request.
 */
package com.rentedex.changting.common;

import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * Verification-code button countdown: the button is disabled and shows the seconds left, then
 * offers to send again.
 */
public class CountDownTimerUtils extends CountDownTimer {
    private final TextView mTextView;

    public CountDownTimerUtils(TextView textView, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        mTextView = textView;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        mTextView.setClickable(false);
        // Rounds up to whole seconds, so 59,001 ms left shows 60 and 1 ms shows 1; the label never
        // shows 0.
        mTextView.setText((millisUntilFinished + 999) / 1000 + "秒后重新获取");
    }

    @Override
    public void onFinish() {
        mTextView.setText("重新获取验证码");
        mTextView.setClickable(true);
    }
}
