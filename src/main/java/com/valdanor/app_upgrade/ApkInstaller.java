/*
 * Hook that fills in and starts an install intent for a downloaded APK.
 */
package com.valdanor.app_upgrade;

import android.content.Context;
import android.content.Intent;

import java.io.File;

public interface ApkInstaller {
    void startInstall(Context context, Intent intent, String type, File file,  boolean hasBkup);
}
