/*
 * Describes one pushed business message: id, raw byte payload with its declared length, offset,
 * sub type and timestamp. Gson names map it to JSON, and it travels through a Parcel.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class TitanPushBizInfo implements Parcelable {
  /**
   * The message Id.
   */
  @SerializedName("msgid")
  String msgId;
  @SerializedName("payloadLength")
  int payloadLength;
  /**
   * The message content.
   */
  @SerializedName("payload")
  byte[] payload;
  @SerializedName("offset")
  long offset = 0;
  @SerializedName("sub_type")
  int subType =0;

  @SerializedName("timestamp")
  long timestamp = 0;

  /**
   * Reads fields in writeToParcel's order. Payload bytes are present in the Parcel only when the
   * written length was positive, so a zero or negative length becomes 0 with a null payload.
   * readByteArray needs an array of the exact written size, so on the writing side payloadLength
   * must equal the payload's real length.
   */
  public TitanPushBizInfo(Parcel in) {
    msgId = in.readString();
    payloadLength = in.readInt();
    if (payloadLength > 0) {
      payload = new byte[payloadLength];
      in.readByteArray(payload);
    } else {
      payloadLength = 0;
      payload = null;
    }
    offset = in.readLong();
    subType = in.readInt();
    timestamp = in.readLong();
  }

  public TitanPushBizInfo(String tmsgId, int tpayloadLength, byte[] tpayload, long toffset, int tsubType, long ttimestamp) {
    this.msgId = tmsgId;
    this.payloadLength = tpayloadLength;
    this.payload = tpayload;
    this.offset = toffset;
    this.subType = tsubType;
    this.timestamp = ttimestamp;
  }

  public String getMsgId() {
    return msgId;
  }

  public byte[] getPayload() {
    return payload;
  }

  public int getPayloadLength() {
    return payloadLength;
  }

  public long getOffset() {
    return offset;
  }

  public int getSubType() {
    return subType;
  }

  public long getTimestamp() {
    return timestamp;
  }

  /**
   * Prints only whether a payload is present, never its bytes.
   */
  @Override public String toString() {
    return "TitanPushBizInfo{"
            + "msgId='"
            + msgId
            + '\''
            + "paloadLength='"
            + payloadLength
            + '\''
            + ", payload='"
            + (payload != null)
            + '\''
            + ", offset="
            + offset
            + ", subType="
            + subType
            + ", timestamp="
            + timestamp
            + '}';
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(msgId);
    dest.writeInt(payloadLength);
    // Bytes are written only for a positive length, which is why the reader checks the same
    // condition before reading; the two checks must stay identical.
    if (payloadLength > 0) {
      dest.writeByteArray(payload);
    }
    dest.writeLong(offset);
    dest.writeInt(subType);
    dest.writeLong(timestamp);
  }

  public static final Creator<TitanPushBizInfo> CREATOR = new Creator<TitanPushBizInfo>() {
    @Override
    public TitanPushBizInfo createFromParcel(Parcel in) {
      return new TitanPushBizInfo(in);
    }

    @Override
    public TitanPushBizInfo[] newArray(int size) {
      return new TitanPushBizInfo[size];
    }
  };
}
