/*
 * Deletes the file with File.delete unless FileAccessGuard says a delete of its absolute path
 * should be intercepted, in which case it returns false.
 */
package xmg.mobilebase.filemanager;

import java.io.File;

public class FileDeleter {
   public static boolean deleteUnlessBlocked(File file) {
      return isGuarded(file) ? false : file.delete();
   }

   private static boolean isGuarded(File file) {
      FileAccessGuard guard = FileAccessGuard.getInstance();
      String path = file.getAbsolutePath();
      return guard.shouldInterceptDelete(path);
   }
}
