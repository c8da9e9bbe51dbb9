/*
 * Plain holder for whether a package was returned, with its message and reason text.
 */
package com.valdanor.station.pop_repo.entity;

public class PopReturnStatus {

  public boolean returned;

  public String message;

  public String reason;
}
