/*
 * Response body whose result field carries a single boolean from the server.
 */
package com.valdanor.station.push_repo.entity;

import com.valdanor.station.entity.StationBaseHttpEntity;

public class ArrearsResponse extends StationBaseHttpEntity {

    public boolean result;

}
