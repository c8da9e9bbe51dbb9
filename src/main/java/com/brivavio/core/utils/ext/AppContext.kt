package com.brivavio.core.utils.ext

import android.app.Application
import com.brivavio.core.initializer.AppInitializer

/**
 * The application context that AppInitializer captured when the platform created it.
 */
internal val appContext: Application
    get() = AppInitializer.appContext!!
