/*
 * Shows a list of string items in a dialog, either centered at a fixed width or docked at the
 * given gravity across the full window width. The constructor inflates the layout and picks the
 * style and background from the gravity, and onCreate then sizes and places the window using that
 * same gravity. setItems rebuilds the rows, and tapping a row cancels the dialog before passing
 * the row index to the listener from setOnClickListener. The close view only cancels.
 */
package com.qiyukf.unicorn.ysfkit.unicorn.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.qiyukf.unicorn.ysfkit.R;

public class CategoryDialog extends Dialog implements View.OnClickListener {

    /**
     * Kept from the constructor so onCreate can apply it to the window; any value other than
     * Gravity.CENTER selects the popup style, white background and full width.
     */
    private int gravity;

    private UnicornDialog.OnClickListener listener;

    private View titleLayout;
    private View vClose;
    private TextView tvTitle;
    private LinearLayout container;

    public CategoryDialog(Context context, int gravity) {
        // The style must be chosen in the super call, before the field is set, so the gravity
        // check is repeated here.
        super(context, gravity == Gravity.CENTER ? R.style.ysf_dialog_default_style : R.style.ysf_popup_dialog_style);
        this.gravity = gravity;

        // Inflated with no parent; setContentView attaches it to the dialog window.
        View view = LayoutInflater.from(context).inflate(R.layout.ysf_dialog_category, null);
        if (gravity == Gravity.CENTER) {
            view.setBackgroundResource(R.drawable.ysf_dialog_bg);
        } else {
            view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.ysf_white));
        }

        titleLayout = view.findViewById(R.id.ysf_dialog_category_title_layout);
        vClose = view.findViewById(R.id.ysf_dialog_category_close);
        tvTitle = view.findViewById(R.id.ysf_dialog_category_title);
        container = view.findViewById(R.id.ysf_dialog_category_item_container);
        // Only the close view routes to this class's onClick, since item rows get their own
        // listeners in setItems.
        vClose.setOnClickListener(this);
        setContentView(view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // A non-centered dialog spans the full window width. A centered one gets the fixed dialog
        // width.
        lp.width = gravity == Gravity.CENTER ? getContext().getResources().getDimensionPixelSize(R.dimen.ysf_dialog_width) : WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // For example, Gravity.BOTTOM with MATCH_PARENT width docks the list along the bottom
        // edge.
        lp.gravity = gravity;
        getWindow().setAttributes(lp);
    }

    public void setOnClickListener(UnicornDialog.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void setTitle(CharSequence title) {
        // Only null hides the title bar, so an empty string leaves it visible with blank text.
        titleLayout.setVisibility(title == null ? View.GONE : View.VISIBLE);
        tvTitle.setText(title);
    }

    public void setItems(final String[] items) {
        // Clearing first makes repeated calls replace the rows instead of appending to them, and
        // an empty array leaves the list empty.
        container.removeAllViews();

        for (int i= 0; i < items.length; i++) {
            // Copied into a final local so each anonymous listener captures its own index.
            final int position = i;

            View view = LayoutInflater.from(getContext()).inflate(R.layout.ysf_dialog_category_item, container, false);
            TextView tvName = view.findViewById(R.id.ysf_dialog_category_item_name);
            View divider = view.findViewById(R.id.ysf_dialog_category_item_divider);
            tvName.setText(items[i]);
            // The last row hides its divider: with three items, rows 0 and 1 show it and row 2
            // does not.
            divider.setVisibility(i == items.length - 1 ? View.GONE : View.VISIBLE);
            view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Cancelling before the callback means the dialog is already dismissed when
                    // the listener runs.
                    cancel();

                    if (listener != null) {
                        listener.onClick(position);
                    }
                }
            });

            container.addView(view);
        }
    }

    @Override
    public void onClick(View v) {
        // Row clicks never reach here, so only the close view is matched.
        if (v == vClose) {
            cancel();
        }
    }
}
