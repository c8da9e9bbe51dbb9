/*
 * Report record made of three Gson-mapped maps: string tags (m_tags), string fields (m_fields,
 * field fileds) and long values (m_values).
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public class TitanTaskReportStructure {

    @SerializedName("m_tags")
    public HashMap<String, String> tags;
    @SerializedName("m_fields")
    public HashMap<String, String> fileds;
    @SerializedName("m_values")
    public HashMap<String, Long> values;
}
