/*
 * Gson model of the reply to an OCR scan during scan-in. PrepareResult holds the matched waybills
 * with a more-pages flag and counts, and labels and a pick code. It also carries the carrier name,
 * code and icon, print data, candidate packages and customer info. Boolean flags control the
 * floating layers, pre-query and a no-customer prompt.
 */
package com.valdanor.station.rural_scan_component.scanIn.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.rural.foundation.label.RuralLabelDtoEntity;
import com.valdanor.station.rural_scan_component.entity.RuralCustomerInfo;
import com.valdanor.station.rural_scan_component.entity.ScanUploadItemEntity;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class ScanInOcrScanResponse extends StationBaseHttpEntity{

	@SerializedName("result")
	public PrepareResult result;

	/**
	 * Implements Serializable, so Java serialization succeeds only if every element type used in
	 * its lists and map is also serializable.
	 */
	public static class PrepareResult implements Serializable {

		/**
		 * The JSON key "has_next" differs from the field name. The annotation must stay if the
		 * field is renamed.
		 */
		@SerializedName("has_next")
		public boolean hasMore;

		@SerializedName("waybill_list")
		public List<ScanUploadItemEntity> waybillList;

		@SerializedName("total")
		public int total;

		@SerializedName("desc")
		public String desc;

		@SerializedName("wait_pick_count")
		public int waitPickCount;

		@SerializedName("image_id")
		public String imageId;

		@SerializedName("label_list")
		public List<RuralLabelDtoEntity> labelList;

		@SerializedName("pick_code")
		public String pickCode;

		@SerializedName("ocr_mobile_sub_title")
		public String ocrMobileSubTitle;

		/**
		 * Gson reads this as a JSON array of number arrays, one int[] per element.
		 */
		@SerializedName("mobile_position_list")
		public List<int[]> mobilePositionList;

		@SerializedName("shipping_name")
		public String shippingName;

		@SerializedName("shipping_code")
		public String shippingCode;

		@SerializedName("shipping_icon")
		public String shippingIcon;

		@SerializedName("print_data")
		public String printData;

		/**
		 * Gson leaves these flags false when their keys are missing.
		 */
		@SerializedName("candidate_package")
		public boolean candidatePackage;

		@SerializedName("candidate_package_list")
		public List<ScanInPackageEntity> candidatePackageList;

		@SerializedName("show_floating_layer")
		public boolean showFloatingLayer;

		@SerializedName("show_edit_floating_layer")
		public boolean showEditFloatingLayer;

		@SerializedName("customer_info_list")
		public List<RuralCustomerInfo> customerInfoList;

		@SerializedName("tracking_number")
		public String trackingNumber;

		/**
		 * Read as long and left at 0 when absent.
		 */
		@SerializedName("package_id")
		public long packageId;

		@SerializedName("additional_info")
		public String additionalInfo;

		@SerializedName("allow_pre_query")
		public boolean allowPreQuery;

		@SerializedName("play_customer_none")
		public boolean playCustomerNone;

		/**
		 * Values are parsed as Long, so a non-numeric value makes Gson fail to parse the response.
		 */
		@SerializedName("extra_info")
		public Map<String,Long> extraInfo;
	}
}
