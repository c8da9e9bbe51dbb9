/*
 * Mutable holder for the outcome of one connection attempt: an error code, handshake cost, three
 * ground flags, host and address strings, IP and proxy type codes, and a string map for extra data
 * that starts null.
 */
package com.valdanor.pinduoduo.basiccomponent.pquic.report;

import java.util.HashMap;

public class PQuicConnectProfile {
  private static final String TAG = "PQuicConnectProfile";

  /**
   * These constants are the values errcode can take: zero means success and negative values mean
   * failures. errcode starts at CONNECT_SUCCESS.
   */
  public static final int CONNECT_SUCCESS = 0;
  public static final int CONNECT_TIMEOUT = -1;
  public static final int CONNECT_SOCKET_ERROR = -2;
  public int errcode = 0;
  public long handshakeCost = 0;

  public HashMap<String, String> novaExtraData;

  public boolean startGround = false;
  public boolean endGround = false;
  public boolean foreground = false;
  public String host = "";
  public String responseCip = "";
  public String vip = "";
  public int ipType = 0;
  public int proxyType = 0;
}
