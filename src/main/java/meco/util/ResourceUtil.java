/*
 * Looks up resource identifiers: the package id the AssetManager assigned to a named package, and
 * ids of named resources in the android system package. The package ids come from AssetManager's
 * hidden getAssignedPackageIdentifiers, read by reflection.
 */
package meco.util;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.SparseArray;

import com.android.meco.common.util.FaceRecorder;
import com.android.common.util.ReflectionUtil;

import java.lang.reflect.InvocationTargetException;

import meco.logger.MLog;

public class ResourceUtil {

  private static final String TAG = "Meco.ResourceUtil";

  /**
   * Scans the id-to-name SparseArray for appPackageName and returns that entry's key, the first in
   * ascending key order. If reflection fails, the array is empty or no name matches, the result is
   * 0.
   */
  public static int getPackageId(Resources resources, String appPackageName) {
    SparseArray<String> packageIdentifiers = null;
    try {
      packageIdentifiers =
          (SparseArray<String>)
              ReflectionUtil.invokeForResult(
                  resources.getAssets(),
                  AssetManager.class,
                  "getAssignedPackageIdentifiers",
                  null,
                  null);
    } catch (NoSuchMethodException e) {
      MLog.w(TAG, "getPackageId: ", e);
    } catch (InvocationTargetException e) {
      MLog.w(TAG, "getPackageId: ", e);
    } catch (IllegalAccessException e) {
      MLog.w(TAG, "getPackageId: ", e);
    }
    MLog.d(TAG, "getPackageId: %s", FaceRecorder.describe(packageIdentifiers));
    if (packageIdentifiers != null) {
      for (int index = 0; index < packageIdentifiers.size(); index++) {
        if (appPackageName.equals(packageIdentifiers.valueAt(index))) {
            return packageIdentifiers.keyAt(index);
        }
      }
    }
    MLog.w(TAG, "Package not found: %s", appPackageName);

    return 0;
  }

  /**
   * Resources.getIdentifier returns 0 when the android package has no resource of that name and
   * type, and these three helpers pass that 0 through.
   */
  public static int getSystemIdResId(String resName) {
    return Resources.getSystem().getIdentifier(resName, "id", "android");
  }

  public static int getSystemLayoutResId(String resName) {
    return Resources.getSystem().getIdentifier(resName, "layout", "android");
  }

  public static int getSystemStringResId(String resName) {
    return Resources.getSystem().getIdentifier(resName, "string", "android");
  }
}
