package com.rentedex.standin;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host setup (registered in robolectric.properties for every run): a shadow of TabHost that
 * shadows nothing, in place of Robolectric's own, so android.widget.TabHost's code runs as on a
 * device (its TabWidget found in its own views, tabs switching their content). It extends the
 * ViewGroup shadow only because a view's shadow must.
 */
@Implements(TabHost.class)
public class DeviceTabHost extends ShadowViewGroup {
}
