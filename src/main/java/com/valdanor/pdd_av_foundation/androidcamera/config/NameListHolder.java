/*
 * Wraps a list of names supplied at construction and hands back that same list reference.
 */
package com.valdanor.pdd_av_foundation.androidcamera.config;

import java.util.List;

public class NameListHolder {
    private List<String> names;

    public NameListHolder(List<String> names) {
        this.names = names;
    }

    public List<String> getNames() {
        return names;
    }
}
