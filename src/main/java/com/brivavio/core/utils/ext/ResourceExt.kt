/*
 * Top-level helpers that turn resource IDs into drawables, colors, strings, arrays and dimensions
 * through the shared appContext, so callers need no Context of their own.
 */
package com.brivavio.core.utils.ext

import android.graphics.drawable.Drawable
import androidx.annotation.ArrayRes
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat

/**
 * Nullable because ContextCompat.getDrawable itself returns Drawable?.
 */
fun getResourceDrawable(@DrawableRes id: Int): Drawable? = ContextCompat.getDrawable(appContext, id)

fun getResourceColor(@ColorRes id: Int) = ContextCompat.getColor(appContext, id)

fun getResourceString(@StringRes id: Int) = appContext.resources.getString(id)

fun getResourceStringArray(@ArrayRes id: Int) = appContext.resources.getStringArray(id)

fun getResourceIntArray(@ArrayRes id: Int) = appContext.resources.getIntArray(id)

/**
 * Yields a Float in pixels, already scaled by the current display metrics.
 */
fun getResourceDimension(@DimenRes id: Int) = appContext.resources.getDimension(id)
