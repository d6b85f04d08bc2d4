/*
 * Edits a piece of evaluation text in a non-cancelable dialog with close and submit controls.
 * setContent seeds the field and records the starting text, and a text watcher keeps submit
 * enabled only while the trimmed text is non-empty. When a listener is set, submit passes the
 * trimmed text to onComplete and cancels. Close cancels and, if the trimmed text differs from the
 * starting text, opens a two-button confirmation whose choice either reports onCloseDialog or
 * shows this dialog again. cancel hides the keyboard before dismissing.
 */
package com.qiyukf.unicorn.ysfkit.unicorn.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.qiyukf.unicorn.ysfkit.R;
import com.qiyukf.unicorn.ysfkit.unicorn.theme.ThemeManager;
import com.qiyukf.unicorn.ysfkit.unicorn.theme.DrawableFactory;
import com.qiyukf.unicorn.ysfkit.unicorn.util.KeyboardUtils;

public class InputEvaluationDialog extends Dialog implements View.OnClickListener {

    private View vClose;
    private EditText etContent;
    private Button btnSubmit;

    /**
     * Starting text for the unsaved-edit check. It stays null until setContent is called, and
     * since equals(null) is false, closing before then always prompts.
     */
    private String origContent;
    private OnCompleteListener onCompleteListener;

    public InputEvaluationDialog(Context context) {
        super(context, R.style.ysf_dialog_default_style);
        // A throwaway LinearLayout parent lets the root's layout params resolve without attaching
        // the view to it.
        View view = LayoutInflater.from(context).inflate(R.layout.ysf_dialog_input_evaluation, new LinearLayout(context), false);
        setContentView(view);
        // Back presses and outside touches do nothing, so only the close view and submit leave the
        // dialog.
        setCancelable(false);

        vClose = view.findViewById(R.id.ysf_dialog_input_close);
        etContent = view.findViewById(R.id.ysf_dialog_input_edit);
        btnSubmit = view.findViewById(R.id.ysf_dialog_input_submit);
        // A custom theme color replaces the submit button's layout background.
        if (ThemeManager.getInstance().hasCustomTheme()) {
            btnSubmit.setBackgroundDrawable(DrawableFactory.createDrawable(ThemeManager.getInstance().getTheme().getColor()));
        }

        vClose.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
        etContent.addTextChangedListener(textWatcher);
    }

    public InputEvaluationDialog setContent(String content, String hint) {
        // Null becomes empty so the later equals compares two strings. The stored value is
        // untrimmed while getContent trims, so seeded text " ok" compares as "ok" against " ok"
        // and counts as changed.
        this.origContent = content == null ? "" : content;
        etContent.setText(origContent);
        etContent.setHint(hint);
        // Puts the cursor after the seeded text.
        etContent.setSelection(etContent.length());
        return this;
    }

    public InputEvaluationDialog setOnCompleteListener(OnCompleteListener onCompleteListener) {
        this.onCompleteListener = onCompleteListener;
        return this;
    }

    @Override
    public void onClick(View v) {
        if (v == vClose) {
            // Dismissed before the prompt. Choice 1 shows this same instance again with its text
            // still in the field.
            cancel();

            if (!getContent().equals(origContent)) {
                UnicornDialog.showDoubleBtnDialog(getContext(), null, "确定放弃编辑吗？", false, new UnicornDialog.OnClickListener() {

                    @Override
                    public void onClick(int which) {
                        if (which == 0 && onCompleteListener != null) {
                            // 关闭输入框
                            onCompleteListener.onCloseDialog();
                        }
                        if (which == 1) {
                            // 继续输入
                            show();
                        }
                    }
                });
            } else {
                if (onCompleteListener != null) {
                    // 关闭输入框
                    onCompleteListener.onCloseDialog();
                }
            }
        } else if (v == btnSubmit) {
            // Without a listener the dialog stays open and the text is not delivered.
            if (onCompleteListener != null) {
                onCompleteListener.onComplete(getContent());
                cancel();
            }
        }
    }

    @Override
    public void cancel() {
        // Runs on every dismissal path here (close, submit, and the discard prompt), so the
        // keyboard is hidden first.
        KeyboardUtils.hideKeyboard(etContent);
        super.cancel();
    }

    private String getContent() {
        return etContent.getText().toString().trim();
    }

    public interface OnCompleteListener {

        void onComplete(String content);

        void onCloseDialog();
    }

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Trims before measuring, so input of only spaces keeps submit disabled; the setText
            // in setContent also fires this, so seeding text updates the button.
            btnSubmit.setEnabled(getContent().length() > 0);
        }
    };
}
