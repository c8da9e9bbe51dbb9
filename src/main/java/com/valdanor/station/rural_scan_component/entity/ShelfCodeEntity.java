/*
 * Value type for a shelf code made of a shelf number and an optional level number, usable as a
 * hash key and passable through a Parcel. Null and empty parts count as equal, a code is valid
 * only with a non-empty shelf, and the display and list forms fill the gaps.
 */
package com.valdanor.station.rural_scan_component.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * @Description 货架码实体类 （货架+层）
 */
public class ShelfCodeEntity implements Parcelable {
    /**
     * 货架号
     */
    public String shelfNum;
    /**
     * 层号
     */
    public String levelNum;

    public ShelfCodeEntity(String shelfNum, String levelNum) {
        this.shelfNum = shelfNum;
        this.levelNum = levelNum;
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj)  return true;
        if(obj == null || getClass() != obj.getClass()) return false;
        ShelfCodeEntity that = (ShelfCodeEntity)obj;
        // Each part matches when the strings are equal or both are null or empty, so ("A", null)
        // equals ("A", "") but ("A", "1") does not equal ("A", "2").
        return (Objects.equals(shelfNum, that.shelfNum)
                || (TextUtils.isEmpty(shelfNum) && TextUtils.isEmpty(that.shelfNum)))
                && (Objects.equals(levelNum, that.levelNum)
                || (TextUtils.isEmpty(levelNum) && TextUtils.isEmpty(that.levelNum)));
    }

    @Override
    public int hashCode() {
        // Null and empty strings hash the same, matching equals.
        return Objects.hash(TextUtils.isEmpty(this.shelfNum) ? "" : this.shelfNum,
                TextUtils.isEmpty(this.levelNum) ? "" : this.levelNum);
    }

    /**
     * 最后展示的货架码
     */
    @Override
    public String toString() {
        if (!isValid()) {
            return "";
        }
        // The level is appended only when present: ("A", "3") shows "A - 3", ("A", null) shows
        // "A", and (null, "3") shows "" because it fails isValid.
        if (!TextUtils.isEmpty(levelNum)) {
            return shelfNum +  " - " + levelNum;
        }
        return shelfNum;
    }

    /**
     * 货架有效性检查
     * @return true 有效
     */
    public boolean isValid () {
        return !TextUtils.isEmpty(shelfNum);
    }

    /**
     * 返回list
     * @return List<String>
     */
    public List<String> toList () {
        // Always two entries, shelf then level, with null turned into "" so callers can index 0
        // and 1 without null checks.
        List<String> list = new ArrayList<>();
        list.add(shelfNum == null ? "" : shelfNum);
        list.add(levelNum == null ? "" : levelNum);
        return list;
    }


    @Override
    public int describeContents() {
        return 0;
    }


    /**
     * Reads in the same order writeToParcel writes; changing only one of the two orders would swap
     * shelf and level.
     */
    protected ShelfCodeEntity(Parcel in) {
        shelfNum = in.readString();
        levelNum = in.readString();
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(shelfNum);
        dest.writeString(levelNum);
    }

    public static final Creator<ShelfCodeEntity> CREATOR = new Creator<ShelfCodeEntity>() {
        @Override
        public ShelfCodeEntity createFromParcel(Parcel in) {
            return new ShelfCodeEntity(in);
        }

        @Override
        public ShelfCodeEntity[] newArray(int size) {
            return new ShelfCodeEntity[size];
        }
    };
}
