/*
 * Gson mapping of a filter dictionary response: result holds a list of dictionaries, each with a
 * name, a type and its selectable options as RuralFilterStringEntity items.
 */
package com.valdanor.station.rural.foundation.Filter;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.List;

public class RuralFilterEntity extends StationBaseHttpEntity {
  @SerializedName("result")
  public FilterDictResult result;

  public static class FilterDictResult {
    @SerializedName("constant_dicts")
    public List<ConstantDict> constantDicts;

    public static class ConstantDict {
      @SerializedName("name")
      public String dictName;

      @SerializedName("type")
      public String dictType;

      @SerializedName("constant_dict_info_list")
      public List<RuralFilterStringEntity> constantDictInfoList;
    }
  }
}
