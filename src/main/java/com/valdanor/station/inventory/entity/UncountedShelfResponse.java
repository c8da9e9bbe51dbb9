/*
 * Maps a list of shelves still holding uncounted packages. Each entry gives the shelf number, its
 * uncounted package count and a list of BasePackageEntity.BtnEntity buttons.
 */
package com.valdanor.station.inventory.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.BasePackageEntity;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.ArrayList;
import java.util.List;

public class UncountedShelfResponse extends StationBaseHttpEntity {
    @SerializedName("result")
    private List<UncountedShelfResult> result;

    /**
     * Returns a fresh empty ArrayList when result is null, so callers may add to it, but those
     * additions are not stored back.
     */
    public List<UncountedShelfResult> getResult() {
        return result == null ? new ArrayList<>() : result;
    }

    public static class UncountedShelfResult {
        @SerializedName("shelf_number")
        public String shelf_number; //未盘点货架码
        @SerializedName("package_count")
        public int package_count; //未盘包裹数量

        private List<BasePackageEntity.BtnEntity> btn_list;

        public List<BasePackageEntity.BtnEntity> getBtn_list() {
            return btn_list;
        }

        public void setBtn_list(List<BasePackageEntity.BtnEntity> btn_list) {
            this.btn_list = btn_list;
        }
    }
}
