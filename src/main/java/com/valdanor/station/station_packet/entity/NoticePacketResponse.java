/*
 * Response model for a page of packages: result carries the items in detail plus an integer total.
 */
package com.valdanor.station.station_packet.entity;

import com.valdanor.station.entity.SearchItemEntity;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.List;

public class NoticePacketResponse extends StationBaseHttpEntity {

    public PackageResult result;

    public class PackageResult {

        public List<SearchItemEntity> detail;

        public int total;
    }
}
