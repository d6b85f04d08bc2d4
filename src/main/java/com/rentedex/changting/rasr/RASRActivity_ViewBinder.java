/*
 * Creates a RASRActivity_ViewBinding for the given activity and source, and returns it as the
 * Unbinder that later clears those bindings.
 */
package com.rentedex.changting.rasr;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

public final class RASRActivity_ViewBinder implements ViewBinder<RASRActivity> {
  @Override public Unbinder bind(Finder finder, RASRActivity target, Object source) {
    return new RASRActivity_ViewBinding<>(target, finder, source);
  }
}
