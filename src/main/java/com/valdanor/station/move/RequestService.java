/*
 * Builds and posts parcel-move requests: transferPackage sends one parcel as a form post,
 * transferBatch sends a list of parcel ids as a JSON body, and the nested classes describe the
 * batch request and its reply. Both send the shelf number and printer; only the single move also
 * sends the device info and an optional mobile. Each reply is delivered to the caller's
 * JsonCallback.
 */
package com.valdanor.station.move;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.entity.common.StringResultEntity;
import com.valdanor.station.functional.DeviceUtil2;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.station.network.RequestUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

/**
 * 快件操作相关接口
 */
public class RequestService {

  private static final String TAG = "RequestService";


  /**
   * 移件
   *
   * @param mobile    手机号，为空时不传
   * @param codeNo    货架号
   * @param packageId 包裹id
   * @param printer   打印机
   * @param callback  回调
   */
  public static void transferPackage(String mobile, String codeNo,
      String packageId, String printer, JsonCallback<StringResultEntity> callback) {
    HashMap<String, String> params = new HashMap<>();
    // A null or empty mobile is left out of the form entirely rather than sent blank.
    if (!TextUtils.isEmpty(mobile)) {
      NullSafeOps.safeMapPut(params, "mobile", mobile);
    }
    NullSafeOps.safeMapPut(params, "shelf_number", codeNo);
    NullSafeOps.safeMapPut(params, "printer", printer);
    NullSafeOps.safeMapPut(params, "package_id", packageId);

    String deviceName = DeviceUtil2.getDeviceInfo();
    NullSafeOps.safeMapPut(params, "device", deviceName);

    RequestUtil.postForm("/api/orion/op/transfer", null, params, callback);
  }

  /**
   * 移件-批量移件
   *
   * @param shelfId  货架号
   * @param params   包裹id集合
   * @param printer  打印机
   * @param callback 回调
   */
  public static void transferBatch(String shelfId, PackageParams params,
      String printer, JsonCallback<MoveBatchEntity> callback) {
    Map<String, Object> map = new HashMap<>();
    NullSafeOps.safeMapPut(map, "shelf_number", shelfId);
    NullSafeOps.safeMapPut(map, "printer", printer);
    // The id list is serialised to JSON text and parsed back into a JSONArray before being put in
    // the body map. If anything here throws, the error is only printed and the request still goes
    // out without package_params.
    try {
      JSONArray jsonArray = new JSONArray(JsonUtil.toJson(params.list));
      map.put("package_params", jsonArray);
      PLog.i(TAG, "confirmMoveBatch " + jsonArray.toString());
    } catch (Exception e) {
      e.printStackTrace();
    }
    RequestUtil.postJsonMap("/api/orion/op/transfer/batch", null, map, callback);
  }

  public static class PackageParams {
    public List<PackageIDEntity> list;

    public static class PackageIDEntity {
      public String package_id;
    }
  }

  /**
   * Reply to a batch move: result splits the parcels into successes, each with print data, and
   * failures, each with an error message.
   */
  public class MoveBatchEntity extends StationBaseHttpEntity {
    public MoveBatchResult result;

    public class MoveBatchResult {

      @SerializedName("success_list")
      public List<MoveSuccessEntity> successList;

      @SerializedName("fail_list")
      public List<MoveFailEntity> failList;

    }

    public class MoveSuccessEntity {
      @SerializedName("package_id")
      public String packageId;
      @SerializedName("success")
      public Boolean success;
      @SerializedName("print_data")
      public String printData;
    }

    public class MoveFailEntity {
      @SerializedName("package_id")
      public String packageId;
      @SerializedName("success")
      public Boolean success;
      @SerializedName("error_msg")
      public String errorMsg;
    }
  }

}
