/*
 * Holds three image URL strings for an icon's normal, highlighted and disabled states, matching
 * the JSON shape shown on the fields. The setters and getters pass the values straight through,
 * and toString prints all three in quotes.
 */
package com.valdanor.pinduoduo.meepo.core.model;

public class NavigationBarIcon {

    /**
     * "navigationBarIcon": {
     * "normal": "<image url>",
     * "highlighted": "<image url>",
     * "disabled": "<image url>"
     * }
     */
    private String normal;
    private String highlighted;
    private String disabled;

    public void setNormal(String normal) {
        this.normal = normal;
    }

    public void setHighlighted(String highlighted) {
        this.highlighted = highlighted;
    }

    public void setDisabled(String disabled) {
        this.disabled = disabled;
    }

    public String getNormal() {
        return normal;
    }

    public String getHighlighted() {
        return highlighted;
    }

    public String getDisabled() {
        return disabled;
    }

    @Override
    public String toString() {
        // A field that was never set prints as the text null inside its quotes, for example
        // normal='null'.
        return "NavigationBarIcon{" +
                "normal='" + normal + '\'' +
                ", highlighted='" + highlighted + '\'' +
                ", disabled='" + disabled + '\'' +
                '}';
    }
}
