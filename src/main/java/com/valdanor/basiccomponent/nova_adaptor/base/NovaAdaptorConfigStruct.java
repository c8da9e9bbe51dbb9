/*
 * Plain holders for the parsed JSON configs that the config manager builds with Gson and passes
 * toward native code; Gson maps JSON keys to fields by name, so a renamed field stops receiving
 * its value.
 */
package com.valdanor.basiccomponent.nova_adaptor.base;

import java.util.ArrayList;
import java.util.List;

public class NovaAdaptorConfigStruct {
    public static class NovaParamConfig {
        public int gslb_timeout;
        public int httpdns_timeout;
        public int localdns_timeout;

        public NovaParamConfig(int gslb_timeout, int httpdns_timeout, int localdns_timeout) {
            this.gslb_timeout = gslb_timeout;
            this.httpdns_timeout = httpdns_timeout;
            this.localdns_timeout = localdns_timeout;
        }
    }

    public static class NovaAdaptorBaseConfig {
        /**
         * With the constructor, both lists are never null: a null argument becomes a fresh empty
         * list, and otherwise the caller's list is stored as given, not copied.
         */
        public List<String> ipv6BlackHostList = new ArrayList<>();
        public List<String> coreHostReportList = new ArrayList<>();

        public NovaAdaptorBaseConfig(List<String> ipv6BlackHostList, List<String> coreHostReportList) {
            if (ipv6BlackHostList == null) {
                this.ipv6BlackHostList = new ArrayList<>();
            } else {
                this.ipv6BlackHostList = ipv6BlackHostList;
            }

            if (coreHostReportList == null) {
                this.coreHostReportList = new ArrayList<>();
            } else {
                this.coreHostReportList = coreHostReportList;
            }
        }
    }
}
