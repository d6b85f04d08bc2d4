package com.rentedex.standin;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/**
 * Host setup (registered in robolectric.properties for every run): a shadow of TabHost.TabSpec
 * that shadows nothing, so the real TabSpec gives TabHost its indicator and content.
 */
@Implements(TabHost.TabSpec.class)
public class DeviceTabSpec {
}
