/*
 * Response body whose result field carries a single string from the server.
 */
package com.valdanor.station.push_repo.entity;

import com.valdanor.station.entity.StationBaseHttpEntity;

public class BillDetailResponse extends StationBaseHttpEntity {

    public String result;

}
