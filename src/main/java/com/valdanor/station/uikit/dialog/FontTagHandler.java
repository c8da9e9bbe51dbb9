/*
 * Html.TagHandler that turns one custom tag, named at construction and matched case-insensitively,
 * into an AbsoluteSizeSpan over the text written between its opening and closing. On each matching
 * tag, handleTag first copies the element's attributes into the map by reflection. On opening it
 * records the editable's length as the span start; on closing it records the end, reads the size
 * attribute and clears the map. Only one start/end pair is held, so an instance serves one parse
 * at a time.
 */
package com.valdanor.station.uikit.dialog;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.xml.sax.XMLReader;

public class FontTagHandler implements Html.TagHandler {
    /**
     * Editable length at the most recent opening of the tag, paired with endIndex when the tag
     * closes.
     */
    private int startIndex = 0;
    private int endIndex = 0;
    /**
     * Attributes are cleared when a handled tag closes, so values do not carry over to later tags.
     */
    final HashMap<String, String> attributes = new HashMap<>();
    private String tagName;

    public FontTagHandler(String tagName) {
        this.tagName = tagName;
    }

    // Copies the current element's attributes out of the parser's internal fields
    private void readAttributes(XMLReader xmlReader) {
        try {
            // The field names read here belong to the parser's private implementation. If any
            // lookup or cast fails, the exception is swallowed and the map keeps whatever it
            // already held.
            Field elementField = xmlReader.getClass().getDeclaredField("theNewElement");
            elementField.setAccessible(true);
            Object element = elementField.get(xmlReader);
            Field attsField = element.getClass().getDeclaredField("theAtts");
            attsField.setAccessible(true);
            Object atts = attsField.get(element);
            Field dataField = atts.getClass().getDeclaredField("data");
            dataField.setAccessible(true);
            int i = 0;
            String[] data = (String[]) dataField.get(atts);
            Field lengthField = atts.getClass().getDeclaredField("length");
            lengthField.setAccessible(true);
            int count = ((Integer) lengthField.get(atts)).intValue();
            // The attribute array uses the SAX AttributesImpl layout of five slots per attribute:
            // slot 1 is the local name and slot 4 the value. So an attribute size="16px" puts size
            // → 16px.
            while (i < count) {
                this.attributes.put(data[(i * 5) + 1], data[(i * 5) + 4]);
                i++;
            }
        } catch (Exception ignored) {
        }
    }

    public void onOpenTag(String tag, Editable editable, XMLReader xmlReader) {
        this.startIndex = editable.length();
    }

    public void onCloseTag(String tag, Editable editable, XMLReader xmlReader) {
        this.endIndex = editable.length();
        String[] sizeParts = NullSafeOps.safeStringSplit((String) NullSafeOps.safeHashMapGet(this.attributes, "size"), "px");
        // A size like "16px" becomes 16, converted from dp to pixels; the span is exclusive
        // at both ends.
        if (!TextUtils.isEmpty(sizeParts[0])) {
            editable.setSpan(new AbsoluteSizeSpan(ScreenUtil.dip2px(SafeCalls.parseIntSafely(sizeParts[0]))), this.startIndex, this.endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        this.attributes.clear();
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable editable, XMLReader xmlReader) {
        // Unknown tags with any other name are left untouched.
        if (NullSafeOps.safeStringEqualsIgnoreCase(tag, this.tagName)) {
            readAttributes(xmlReader);
            if (opening) {
                onOpenTag(tag, editable, xmlReader);
            } else {
                onCloseTag(tag, editable, xmlReader);
            }
        }
    }
}
