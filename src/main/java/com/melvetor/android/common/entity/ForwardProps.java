/*
 * Holds a url, type and props string triple. It can cross process or component boundaries as a
 * Parcel or through Java serialization, and it can be rendered as a JSONObject. The Parcel
 * constructor and writeToParcel must handle the three fields in the same order. toString() builds
 * on toJsonObject().
 */
package com.melvetor.android.common.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ForwardProps implements Parcelable, Serializable {
    private static final long serialVersionUID = -2884830987064076542L;
    private String url;
    private String type;
    private String props;

    /**
     * Reads the fields in the order writeToParcel writes them: url, type, props. Changing the
     * order on one side only would shift every value into the wrong field.
     */
    protected ForwardProps(Parcel in) {
        url = in.readString();
        type = in.readString();
        props = in.readString();
    }

    public ForwardProps(String url) {
        // An empty or null url leaves the field null rather than storing "".
        if (!TextUtils.isEmpty(url)) {
            setUrl(url);
        }
    }

    public String getProps() {
        return props;
    }

    public String getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }

    public void setProps(String props) {
        this.props = props;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public static final Creator<ForwardProps> CREATOR = new Creator<ForwardProps>() {
        @Override
        public ForwardProps createFromParcel(Parcel in) {
            return new ForwardProps(in);
        }

        @Override
        public ForwardProps[] newArray(int size) {
            return new ForwardProps[size];
        }
    };

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(type);
        dest.writeString(props);
    }

    public JSONObject toJsonObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so unset fields are simply absent
            // from the result.
            jsonObject.put("url", getUrl());
            jsonObject.put("type", getType());
            jsonObject.put("props", getProps());
        } catch (JSONException e) {
            // On a JSON error the partly filled object is still returned rather than null.
            Logger.e("ForwardProps", e);
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        try {
            // Indents four spaces per nesting level. The fixed text is returned only when JSON
            // rendering throws.
            return toJsonObject().toString(4);
        } catch (JSONException e) {
            return "ForwardProps toString";
        }
    }
}
