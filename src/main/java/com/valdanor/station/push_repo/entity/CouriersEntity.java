/*
 * Serializable pair of a numeric courier id and its display name.
 */
package com.valdanor.station.push_repo.entity;

import java.io.Serializable;

public class CouriersEntity implements Serializable {
    public long courier_id;
    public String courier_name;
}
