/*
 * Pairs a fresh MultiActiveInfo with an ExpDetailModel reference that starts null.
 */
package com.valdanor.pinduoduo.net_base.hera.model;

import com.valdanor.pinduoduo.net_base.hera.model.multiactive.MultiActiveInfo;

public class MultiActiveHolder {
    public MultiActiveInfo multiActiveInfo = new MultiActiveInfo();
    public ExpDetailModel expDetail ;
}
