/*
 * Connects RASRActivity to its layout for ButterKnife. It finds the views with ids rasr_shengbo,
 * switchbtn, status, play and share, stores four of them in the activity's fields, and routes
 * clicks on all but status to target.click. Each click listener is ButterKnife's debouncing kind,
 * which drops repeat clicks fired in quick succession. unbind reverses all of this and may be
 * called only once.
 */
package com.rentedex.changting.rasr;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;

import com.rentedex.changting.R;

public class RASRActivity_ViewBinding<T extends RASRActivity> implements Unbinder {
  /**
   * Set to null by unbind, which is how a second unbind is detected.
   */
  protected T target;

  private View shengboClickView;

  private View switchClickView;

  private View playClickView;

  private View shareClickView;

  /**
   * findRequiredView throws if a view is missing from source, so the layout must contain all five
   * ids; the text argument names the field or method in that error.
   */
  public RASRActivity_ViewBinding(final T target, Finder finder, Object source) {
    this.target = target;

    View view;
    view = finder.findRequiredView(source, R.id.rasr_shengbo, "field 'shengbotu' and method 'click'");
    target.shengbotu = finder.castView(view, R.id.rasr_shengbo, "field 'shengbotu'", ImageView.class);
    shengboClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.click(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.switchbtn, "field 'switchBtn' and method 'click'");
    target.switchBtn = finder.castView(view, R.id.switchbtn, "field 'switchBtn'", ImageView.class);
    switchClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.click(p0);
      }
    });
    target.status = finder.findRequiredViewAsType(source, R.id.status, "field 'status'", TextView.class);
    view = finder.findRequiredView(source, R.id.play, "field 'playBtn' and method 'click'");
    target.playBtn = finder.castView(view, R.id.play, "field 'playBtn'", ImageView.class);
    playClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.click(p0);
      }
    });
    // share gets a click handler but no field in the activity.
    view = finder.findRequiredView(source, R.id.share, "method 'click'");
    shareClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.click(p0);
      }
    });
  }

  @Override
  public void unbind() {
    T target = this.target;
    // A second call fails here instead of clearing the bindings again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.shengbotu = null;
    target.switchBtn = null;
    target.status = null;
    target.playBtn = null;

    shengboClickView.setOnClickListener(null);
    shengboClickView = null;
    switchClickView.setOnClickListener(null);
    switchClickView = null;
    playClickView.setOnClickListener(null);
    playClickView = null;
    shareClickView.setOnClickListener(null);
    shareClickView = null;

    this.target = null;
  }
}
