package com.valdanor.basiccomponent.titan;

/**
 * Base listener for connection state; ConnectionInfoChangeListener extends it with onInfoChanged.
 */
public interface ConnectionStatusChangeListener {

    /**
     * 连接状态改变<br/>
     *
     * @param status 状态
     */
    public void onConnectionChanged(int status);

    /**
     * 本地socket连接改变<br/>
     *
     * @param IP   IP
     * @param port 端口号
     */
    public void onLocalSocketChanged(String IP, int port);
}
