package tv.danmaku.ijk.media.player.util;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;

import java.net.MalformedURLException;
import java.net.URL;

public class PlayerFormatUtils {

  private static final String TAG = "PlayerFormatUtils";

  /**
   * True only when the URL path ends in ".m3u8"; query strings are excluded because getPath drops
   * them, so "a.m3u8?x=1" still matches.
   */
  public static boolean isHLS(String url) {
    if (!TextUtils.isEmpty(url)) {
      try {
        URL videoRefURL = new URL(url);
        String path = videoRefURL.getPath();
        // The match is case-sensitive, so ".M3U8" is not treated as HLS.
        if (path.endsWith(".m3u8"))
          return true;
      } catch (MalformedURLException e) {
        Logger.info(TAG, "Exception check m3u8: " + url);
        // Unparsable URLs count as not HLS rather than throwing.
        return false;
      }
    }
    return false;
  }
}
