package com.melvetor.android.common.session;

/**
 * Login state of the current account.
 */
public interface SessionController {
    /**
     * 设置 登录状态
     *
     * @param loggedIn 是否登录
     */
    void setLoggedIn(boolean loggedIn);

    /**
     * 当前用户的登录状态
     *
     * @return 登录状态
     */
    int getLoginState();

    /**
     * 判断{@code transId}、{@code token}是否是当前登录的账户
     *
     * @param transId trans id
     * @param token   token
     * @return true if 是当前账户
     */
    boolean matchesAccount(String transId, String token);

    /**
     * 账号是否ready
     */
    boolean isReady();
}
