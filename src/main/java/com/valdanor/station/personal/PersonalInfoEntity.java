/*
 * Gson model of a personal-menu response. Its result carries a title, a menu type and two lists of
 * form templates, one flat and one grouped under a main type. Each TemplateItem describes one
 * entry by id, type, tips and content, lists its fill items, and may ask for proof images through
 * ProveInfo. Most fields are private and read through getters. TemplateItem.type is the only field
 * with a setter. ProveInfo, proveInfo and FillItem.wordsLimited are public.
 */
package com.valdanor.station.personal;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.List;

public class PersonalInfoEntity extends StationBaseHttpEntity {

    @SerializedName("result")
    private PersonalMenu result;

    public static class PersonalMenu {
        @SerializedName("title")
        private String title;
        /**
         * Primitive fields such as menuType, id and FillItem.type stay 0 when the JSON omits them.
         */
        @SerializedName("menu_type")
        private int menuType;
        /**
         * Flat list of templates; compoundTemplateList holds the same TemplateItem type grouped by
         * main type. Either list is null when absent from the JSON.
         */
        @SerializedName("template_list")
        private List<TemplateItem> templateList;
        @SerializedName("compound_template_list")
        private List<TemplateGroup> compoundTemplateList;

        public String getTitle() {
            return title;
        }

        public int getMenuType() {
            return menuType;
        }

        public List<TemplateItem> getTemplateList() {
            return templateList;
        }

        public List<TemplateGroup> getCompoundTemplateList() {
            return compoundTemplateList;
        }
    }

    public static class TemplateGroup {
        @SerializedName("main_type")
        private String mainType;
        @SerializedName("templates")
        private List<TemplateItem> templates;

        public String getMainType() {
            return mainType;
        }

        public List<TemplateItem> getTemplates() {
            return templates;
        }
    }

    public static class TemplateItem {
        @SerializedName("id")
        private int id;
        @SerializedName("type")
        private String type;
        @SerializedName("tips")
        private String tips;
        @SerializedName("content")
        private String content;
        @SerializedName("fill_list")
        private List<FillItem> fillList;
        /**
         * Null when the response has no prove_info object, so callers must check it before reading
         * necessary or proveTips.
         */
        @SerializedName("prove_info")
        public ProveInfo proveInfo;

        public static class ProveInfo {
            /**
             * 是否需要凭证图片
             */
            @SerializedName("is_necessary")
            public boolean necessary;

            /**
             * 凭证图片描述
             */
            @SerializedName("prove_tips")
            public String proveTips;

        }

        public String getTips() {
            return tips;
        }

        public String getContent() {
            return content;
        }

        public int getId() {
            return id;
        }

        public String getType() {
            return type;
        }

        public List<FillItem> getFillList() {
            return fillList;
        }

        /**
         * The only setter in the model; it lets callers change an item's type after parsing.
         */
        public void setType(String type) {
            this.type = type;
        }
    }

    public class FillItem {
        /**
         * Public and also returned by getWordsLimited, so it can be read or changed directly.
         */
        @SerializedName("words_limited")
        public int wordsLimited;
        @SerializedName("type")
        private int type;
        @SerializedName("fill")
        private String fill;
        @SerializedName("default_fill")
        private String defaultFill;
        @SerializedName("default_padding")
        private String defaultPadding;
        @SerializedName("options")
        private String options;

        public String getOptions() {
            return options;
        }

        public String getDefaultFill() {
            return defaultFill;
        }

        public String getDefaultPadding() {
            return defaultPadding;
        }

        public String getFill() {
            return fill;
        }

        public int getType() {
            return type;
        }

        public int getWordsLimited() {
            return wordsLimited;
        }
    }

    public PersonalMenu getResult() {
        return result;
    }
}
