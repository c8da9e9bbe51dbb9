/*
 * Plain holder for a mobile number, its verification code and an encrypted password.
 */
package com.valdanor.station.login.entity;

public class FindPwdEntity {

  public String mobile;
  public String mobileVerifyCode;
  public String encryptedPassword;
}
