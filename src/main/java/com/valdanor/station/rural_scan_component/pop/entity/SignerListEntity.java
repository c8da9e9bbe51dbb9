/*
 * Gson model for the pickup-person list, holding signer names as strings.
 */
package com.valdanor.station.rural_scan_component.pop.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.List;

/**
 * description:取件人员列表
 */
public class SignerListEntity extends StationBaseHttpEntity {

	/**
	 * Not annotated, so Gson matches the JSON key "result" by field name.
	 */
	public Result result;

	public class Result{

		@SerializedName("signer_list")
		public List<String> signerList;
	}
}
