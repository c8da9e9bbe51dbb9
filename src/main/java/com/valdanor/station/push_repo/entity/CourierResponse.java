/*
 * Response body whose result field carries a list of courier entries, each holding an id and a
 * name.
 */
package com.valdanor.station.push_repo.entity;

import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.List;

public class CourierResponse extends StationBaseHttpEntity {

    public List<CouriersEntity> result;
}
