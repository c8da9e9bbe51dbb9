/*
 * Mutable record of one connection attempt: an error code plus DNS, session and TCP costs, with
 * toString quoting the string fields. String fields start at "0" and "-1" rather than null.
 */
package com.valdanor.basiccomponent.titan;

public class ConnectDetailModel {
    public String errorCode = "0";
    public long tvDnsCost, tvSessionCost, tvTcpCost;
    public String startGround = "-1", endGround = "-1";

    @Override
    public String toString() {
        return "ConnectDetailModel{" +
                "errorCode='" + errorCode + '\'' +
                ", tvDnsCost=" + tvDnsCost +
                ", tvSessionCost=" + tvSessionCost +
                ", tvTcpCost=" + tvTcpCost +
                ", startGround='" + startGround + '\'' +
                ", endGround='" + endGround + '\'' +
                '}';
    }
}
