/*
 * Contract that maps an original host to its list of redirect hosts.
 */
package com.valdanor.pinduoduo.arch.quickcall;

import java.util.List;

public interface IRedirectHostCollector {
    List<String> getRedirectHostList(String originalHost);
}
