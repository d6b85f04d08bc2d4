/*
 * Subclasses call super.onCreate first, which inflates the bar and installs it as the action bar's
 * custom view. Any later setTitle reaches the bar's text through onTitleChanged. Screens change
 * the back and action views through getBack and getExt.
 */
package com.rentedex.changting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Base of the screens with a title bar: back on the left (finishes the screen unless a subclass
 * sets its own listener), the title in the middle, and an action text on the right that is hidden
 * until a screen shows it. The bar is the action bar's custom view, inflated in onCreate, so the
 * screen's own layout from setContentView sits under it and setTitle works before that. Its views
 * are in res/layout/title_bar.xml.
 */
public class TitleActivity extends AppCompatActivity {

    private TextView titleView;
    private TextView back;
    private TextView ext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflated without a parent, so the layout parameters come from setCustomView below.
        View bar = LayoutInflater.from(this).inflate(R.layout.title_bar, null);
        back = bar.findViewById(R.id.title_back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView = bar.findViewById(R.id.title_text);
        // Takes the title already known from the activity label before any subclass calls
        // setTitle.
        titleView.setText(getTitle());
        ext = bar.findViewById(R.id.title_ext);
        ActionBar actionBar = getSupportActionBar();
        // Without a support action bar, the bar views are still created but never shown.
        if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(bar, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            // The support toolbar keeps a start inset for custom views; zeroing it lets the bar
            // use the full width.
            if (bar.getParent() instanceof Toolbar) ((Toolbar) bar.getParent()).setContentInsetsAbsolute(0, 0);
        }
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // titleView is still null for title changes that arrive before onCreate has inflated the
        // bar.
        if (titleView != null) titleView.setText(title);
    }

    public View getBack() {
        return back;
    }

    public TextView getExt() {
        return ext;
    }
}
