/*
 * Describes a rich-text message as a version, a template name and a list of RichTextItem entries,
 * with checks that decide whether it can be handled. The version must be below 2.0, and the
 * template must equal one of the two constants.
 */
package com.valdanor.pinduoduo.entity.chat;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RichText {
    private static final long serialVersionUID = -5308753385561736729L;
    public static final String TEXT_WITH_MENU_ITEMS = "text_with_menu_items";
    public static final String SINGLE_ELEMENT = "single_element";

    private float version;
    private String template;
    private List<RichTextItem> content;

    public void setVersion(int version) {
        this.version = version;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public List<RichTextItem> getContent() {
        if (content == null) {
            content = new ArrayList<>(0);
        }
        return content;
    }

    public void setContent(List<RichTextItem> content) {
        this.content = content;
    }

    public boolean isSupportVersion() {
        // The bound is exclusive, so a version of 1 passes and 2 fails.
        return version < 2.0f;
    }

    public boolean isSupportTemplate() {
        return SafeCalls.equals(TEXT_WITH_MENU_ITEMS, (Object) template) || SafeCalls.equals(SINGLE_ELEMENT, (Object) template);
    }

    /**
     * Scans items in order and stops at the first whose click action is named pop_phone_call; null
     * or empty content returns false without creating a list.
     */
    public boolean containsCallPhone() {
        if (content != null && SafeCalls.size(content) > 0) {
            Iterator<RichTextItem> it = SafeCalls.iterator(content);
            while (it.hasNext()) {
                RichTextItem item = it.next();
                ClickAction clickAction;
                if ((clickAction = item.getClick_action()) != null && SafeCalls.equals("pop_phone_call", (Object) clickAction.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

}
