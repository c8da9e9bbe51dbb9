/*
 * Callbacks FileAccessGuard consults: checkPath for file paths, checkMedia for media URI hosts.
 */
package xmg.mobilebase.filemanager;

public interface PathChecker {
   boolean checkMedia(String path);

   boolean checkPath(String path);
}
