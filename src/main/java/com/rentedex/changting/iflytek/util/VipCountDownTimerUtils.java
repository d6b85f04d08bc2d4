/*
 * CountDownTimer that shows the seconds left in a VIP trial on the given TextView and ends speech
 * conversion when time runs out. Each tick rewrites the text and colours all of it red. onFinish
 * asks the IflytekRasrService to stop recording for the stored business type without saving files,
 * then shows an end message. The countdown begins only once the inherited start() is called.
 */
package com.rentedex.changting.iflytek.util;

import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import com.rentedex.changting.iflytek.IflytekRasrService;

public class VipCountDownTimerUtils extends CountDownTimer {
    private TextView mTextView;
    private IflytekRasrService iflytekRasrService;
    private String businessType;

    public VipCountDownTimerUtils(TextView textView, long millisInFuture, long countDownInterval, IflytekRasrService iflytekRasrService, String businessType) {
        super(millisInFuture, countDownInterval);
        mTextView = textView;
        this.iflytekRasrService = iflytekRasrService;
        this.businessType = businessType;
    }

    /**
     * 计时过程显示
     */
    @Override
    public void onTick(long millisUntilFinished) {
        // Integer division truncates, so 4999 ms left shows as 4 seconds.
        mTextView.setText("VIP体验剩余"+millisUntilFinished / 1000+"秒");
        SpannableString spannableString = new SpannableString(mTextView.getText().toString());
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.RED);
        // The span length is built from the same string just set, so the red colour covers the
        // whole text.
        spannableString.setSpan(colorSpan, 0, ("VIP体验剩余"+millisUntilFinished / 1000+"秒").length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        mTextView.setText(spannableString);
    }

    /**
     * 计时完毕的方法
     */
    @Override
    public void onFinish() {
        // Stops recording for the business type passed to the constructor, discarding the recorded
        // files.
        iflytekRasrService.stopRecorderNotSaveFiles(businessType);
        mTextView.setText("VIP体验结束,停止语音转换!");
    }
}
