package com.brivavio.core.initializer

import android.app.Application
import android.util.Log
import androidx.core.content.FileProvider

// Declared as a content provider so the application context is captured before Application code runs
internal class AppInitializer : FileProvider() {

    /**
     * Null until the platform calls onCreate on this provider; readers must not run before that.
     */
    companion object{
        internal var appContext: Application? = null
    }

    override fun onCreate(): Boolean {
        Log.i("AppInitializer","初始化")
        // Throws if context is absent.
        appContext = context!!.applicationContext as Application
        return true
    }

}
