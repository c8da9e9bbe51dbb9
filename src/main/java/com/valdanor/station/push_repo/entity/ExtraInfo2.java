/*
 * Options holder whose booleans start false and strings start empty; the extras map stays null
 * until assigned.
 */
package com.valdanor.station.push_repo.entity;

import java.util.Map;

public class ExtraInfo2 {
    public boolean enabled = false;
    public boolean offline = false;
    public Map<String, Object> extras;
    public String sourceTag = "";
    public String remark = "";
    public boolean ignoreCase = false;
}
