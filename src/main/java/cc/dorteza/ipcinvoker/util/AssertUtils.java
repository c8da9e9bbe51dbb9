/*
 * Throws a RuntimeException when a checked reference is null; a given message follows "assert:",
 * otherwise the text is just "assert".
 */
package cc.dorteza.ipcinvoker.util;

public class AssertUtils {

    public static void assertNotNull(Object object) {
        assertNotNullWithMessage(null, object);
    }

    public static void assertNotNullWithMessage(String msg, Object object) {
        if (object != null) {
            return;
        }

        if (msg == null) {
            throw new RuntimeException("assert");
        } else {
            throw new RuntimeException("assert:" + msg);
        }
    }

}
