/*
 * Local and remote IP and port of a long link, each starting as an empty string, so toString shows
 * blanks rather than null until a field is set.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

public class LongLinkInfo {
    public String localIP = "";
    public String localPort = "";

    public String remoteIP = "";
    public String remotePort = "";

    @Override
    public String toString() {
        return "local:(" + localIP + ":" + localPort + "), remote:(" + remoteIP + ":" + remotePort + ")";
    }
}
