/*
 * Receives the outcome of a cached image lookup: identifier, success flag, URL and bitmap.
 */
package garnolix.provider;

import android.graphics.Bitmap;

public interface CacheImageCallback {
  void onCacheImageLoaded(
          int identifier, boolean success, String url, Bitmap bitmap);
}
