package com.valdanor.station.uikit.dialog;

import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.xml.sax.XMLReader;

/**
 * Html tag handler that applies a size attribute on a named tag as an absolute text size span.
 */
public class FontTagHandler implements Html.TagHandler {
    private int startIndex = 0;
    private int endIndex = 0;
    /**
     * Attributes are cleared when a handled tag closes, so values do not carry over to later tags.
     */
    final HashMap<String, String> attributes = new HashMap<>();
    private String tagName;

    public FontTagHandler(String str) {
        this.tagName = str;
    }

    // Copies the current element's attributes out of the parser's internal fields
    private void readAttributes(XMLReader xMLReader) {
        try {
            // Reaches into the parser's private fields by name; any missing field or type mismatch
            // is swallowed and leaves attributes unchanged.
            Field declaredField = xMLReader.getClass().getDeclaredField("theNewElement");
            declaredField.setAccessible(true);
            Object obj = declaredField.get(xMLReader);
            Field declaredField2 = obj.getClass().getDeclaredField("theAtts");
            declaredField2.setAccessible(true);
            Object obj2 = declaredField2.get(obj);
            Field declaredField3 = obj2.getClass().getDeclaredField("data");
            declaredField3.setAccessible(true);
            int i = 0;
            String[] strArr = (String[]) declaredField3.get(obj2);
            Field declaredField4 = obj2.getClass().getDeclaredField("length");
            declaredField4.setAccessible(true);
            int intValue = ((Integer) declaredField4.get(obj2)).intValue();
            while (i < intValue) {
                // Attributes are stored five strings per entry, with the name at offset 1 and the
                // value at offset 4; e.g. the second attribute uses indices 6 and 9.
                this.attributes.put(strArr[(i * 5) + 1], strArr[(i * 5) + 4]);
                i++;
            }
        } catch (Exception ignored) {
        }
    }

    public void onOpenTag(String str, Editable editable, XMLReader xMLReader) {
        this.startIndex = editable.length();
    }

    public void onCloseTag(String str, Editable editable, XMLReader xMLReader) {
        this.endIndex = editable.length();
        String[] safeStringSplit = NullSafeOps.safeStringSplit((String) NullSafeOps.safeHashMapGet(this.attributes, "size"), "px");
        // A size like "16px" becomes 16, converted from dp to pixels; flag 33 makes the span
        // exclusive at both ends.
        if (!TextUtils.isEmpty(safeStringSplit[0])) {
            editable.setSpan(new AbsoluteSizeSpan(ScreenUtil.dip2px(SafeCalls.parseIntSafely(safeStringSplit[0]))), this.startIndex, this.endIndex, 33);
        }
        this.attributes.clear();
    }

    @Override
    public void handleTag(boolean z, String str, Editable editable, XMLReader xMLReader) {
        // Only the configured tag name, ignoring case, is handled; other tags fall through to
        // default Html handling.
        if (NullSafeOps.safeStringEqualsIgnoreCase(str, this.tagName)) {
            readAttributes(xMLReader);
            if (z) {
                onOpenTag(str, editable, xMLReader);
            } else {
                onCloseTag(str, editable, xMLReader);
            }
        }
    }
}
