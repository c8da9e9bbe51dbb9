package com.valdanor.pinduoduo.service.message;

/**
 * A chat user's details handed to IMsgExternalService.refreshUserInfo. This app reads none of its
 * fields.
 */
public class UserInfoEntity {
}
