/*
 * Adds a PnetDetailModel field, null by default, to the request detail.
 */
package com.valdanor.pinduoduo.net_base.hera.model;

import com.valdanor.pinduoduo.net_base.hera.model.pnet.PnetDetailModel;

public class PnetRequestModel extends RequestDetailModel {
    public PnetDetailModel pnetDetail ;
}
