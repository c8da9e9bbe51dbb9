/*
 * Request subtype carrying a list of confirm items, each pairing a bizType with a msgid, plus a
 * payload string.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

import java.util.List;

public class TitanAppConfirmRequest extends TitanRequest {
    public static class TitanAppConfirmItem {
        public int		bizType;
        public String	msgid;
    }

    public List<TitanAppConfirmItem>    confirmItemlist;
    public String                       payload;
}
