/*
 * Declares the app's Glide module so Glide's annotation processing generates the app's Glide API.
 */
package com.velsadex.afterthen;

import com.bumptech.glide.module.AppGlideModule;

@com.bumptech.glide.annotation.GlideModule
public final class _AppGlideModule extends AppGlideModule { }
