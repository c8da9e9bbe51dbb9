/*
 * Response to the package-edit request: the common StationBaseHttpEntity fields plus a result
 * holding the edited package's waybill, order, customer, type, modification flag and remark.
 */
package com.valdanor.station.rural.foundation.entity;

import com.valdanor.station.entity.StationBaseHttpEntity;

/**
 * 修改包裹信息接口响应
 */
public class EditPackgeInfoResponse extends StationBaseHttpEntity {

    public class EditResult {

        public String wp_code;

        public String way_bill_code;

        public String site_order_sn;

        public String customer_name;

        public String mobile;

        public int new_package_type;

        public boolean can_modify_sp;

        public String remark;

        public String wp_name;
    }

    public EditResult result;
}
