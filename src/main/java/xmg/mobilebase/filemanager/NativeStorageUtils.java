/*
 * Static entry point that passes a file path to FileAccessGuard's delete-interception check and
 * returns its answer.
 */
package xmg.mobilebase.filemanager;

public final class NativeStorageUtils {
   private NativeStorageUtils() {
   }

   public static boolean shouldInterceptDeleteFile(String filePath) {
      return FileAccessGuard.getInstance().shouldInterceptDelete(filePath);
   }
}
