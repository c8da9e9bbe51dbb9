/*
 * Wraps a list of push business entries so Gson can map it and a Parcel can carry it. Each entry
 * is written and rebuilt through TitanPushBizInfo's own Parcel code.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TitanPushBizList implements Parcelable {
  @SerializedName("push_biz_infos_list")
  ArrayList<TitanPushBizInfo> pushBizInfosList;

  public TitanPushBizList(ArrayList<TitanPushBizInfo> pushBizInfosList) {
    this.pushBizInfosList = pushBizInfosList;
  }

  public TitanPushBizList(Parcel in) {
    // Rebuilds the list through TitanPushBizInfo.CREATOR; a list written as null comes back as
    // null, not as an empty list.
    pushBizInfosList = in.createTypedArrayList(TitanPushBizInfo.CREATOR);
  }

  public ArrayList<TitanPushBizInfo> getPushBizInfosList() {
    return pushBizInfosList;
  }

  @Override public String toString() {
    return "TitanPushBizList{"
            + "pushBizInfosList="
            + pushBizInfosList
            + '}';
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The Parcel constructor's createTypedArrayList is the exact counterpart of this call.
    dest.writeTypedList(pushBizInfosList);
  }

  public static final Creator<TitanPushBizList> CREATOR = new Creator<TitanPushBizList>() {
    @Override
    public TitanPushBizList createFromParcel(Parcel in) {
      return new TitanPushBizList(in);
    }

    @Override
    public TitanPushBizList[] newArray(int size) {
      return new TitanPushBizList[size];
    }
  };
}
