package cc.dorteza.ipcinvoker.k.b;

/**
 * Key-value storage the IPC layer keeps its small state in (strings by key).
 */
public interface b_2 {

    /** Stores the value; @return whether it was written */
    boolean a(String key, String value);

    /** @return the stored value, or defValue when there is none */
    String b(String key, String defValue);
}
