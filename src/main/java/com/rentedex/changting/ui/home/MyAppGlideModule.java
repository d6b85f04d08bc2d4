/*
 * Registers the app's generated Glide API through an empty AppGlideModule.
 */
package com.rentedex.changting.ui.home;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public final class MyAppGlideModule extends AppGlideModule {
}
