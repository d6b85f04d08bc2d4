package com.rentedex.changting;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rentedex.changting.common.Util;

/**
 * Base of the screens with a title bar: back on the left (finishes the screen unless a subclass
 * sets its own listener), the title in the middle, and an action text on the right that is hidden
 * until a screen shows it. The bar is the action bar's custom view, built in onCreate, so the
 * screen's own layout from setContentView sits under it and setTitle works before that.
 */
public class TitleActivity extends AppCompatActivity {

    private TextView titleView;
    private TextView back;
    private TextView ext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout bar = new RelativeLayout(this);
        int pad = Util.dip2px(this, 12);
        back = barText("< 返回", RelativeLayout.ALIGN_PARENT_LEFT, pad);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView = barText(getTitle(), RelativeLayout.CENTER_IN_PARENT, 0);
        titleView.setTextSize(18);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        ext = barText(null, RelativeLayout.ALIGN_PARENT_RIGHT, pad);
        ext.setVisibility(View.GONE);
        bar.addView(back);
        bar.addView(titleView);
        bar.addView(ext);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(bar, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            if (bar.getParent() instanceof Toolbar) ((Toolbar) bar.getParent()).setContentInsetsAbsolute(0, 0);
        }
    }

    private TextView barText(CharSequence text, int rule, int pad) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(15);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(pad, 0, pad, 0);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        lp.addRule(rule);
        tv.setLayoutParams(lp);
        return tv;
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (titleView != null) titleView.setText(title);
    }

    public View getBack() {
        return back;
    }

    public TextView getExt() {
        return ext;
    }
}
