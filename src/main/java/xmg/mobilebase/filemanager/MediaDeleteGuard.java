/*
 * Wraps ContentResolver.delete so that a media delete can be refused, returning 0 rows without
 * calling the resolver. The URI is classified by prefix against the external images, video and
 * audio content URIs, or by a "media" host, and that class picks which FileAccessGuard check
 * decides.
 */
package xmg.mobilebase.filemanager;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

public class MediaDeleteGuard {
   private static final String IMAGE_URI_PREFIX;
   private static final String VIDEO_URI_PREFIX;
   private static final String AUDIO_URI_PREFIX;

   public static int guardedDelete(ContentResolver resolver, Uri uri, String selection, String[] selectionArgs) {
      int type = classifyMediaUri(uri, "delete");
      return shouldBlockDelete(type, uri) ? 0 : resolver.delete(uri, selection, selectionArgs);
   }

   static boolean isHostBlocked(String host) {
      return FileAccessGuard.getInstance().isMediaBlocked(host);
   }

   static {
      // The prefixes are read once at class load; startsWith also matches item URIs that append an
      // id to them.
      IMAGE_URI_PREFIX = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString();
      VIDEO_URI_PREFIX = MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString();
      AUDIO_URI_PREFIX = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString();
   }

   // 1 = images, 2 = video, 3 = audio, 4 = other "media" authority, 0 = anything else.
   private static int classifyMediaUri(Uri uri, String method) {
      if (uri != null) {
         String uriStr = uri.toString();
         if (uriStr.startsWith(IMAGE_URI_PREFIX)) {
            return 1;
         }

         if (uriStr.startsWith(VIDEO_URI_PREFIX)) {
            return 2;
         }

         if (uriStr.startsWith(AUDIO_URI_PREFIX)) {
            return 3;
         }

         if (hasHost(uri, "media")) {
            return 4;
         }
      }

      return 0;
   }

   private static boolean hasHost(Uri uri, String host) {
      return uri != null && TextUtils.equals(uri.getHost(), host);
   }

   /**
    * Types 1 to 4 are refused whenever the policy is enabled, including when no Policy is set. For
    * type 0, a non-null URI is refused unless its host is media-blocked. With the policy off,
    * isMediaBlocked returns true and isPolicyEnabled false, so nothing is refused.
    */
   private static boolean shouldBlockDelete(int type, Uri uri) {
      FileAccessGuard guard = FileAccessGuard.getInstance();
      if (type != 1 && type != 2 && type != 3 && type != 4) {
         return uri != null && !isHostBlocked(uri.getHost());
      } else {
         return guard.isPolicyEnabled();
      }
   }
}
