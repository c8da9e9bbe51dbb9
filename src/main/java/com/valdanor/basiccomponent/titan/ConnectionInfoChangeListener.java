package com.valdanor.basiccomponent.titan;

/**
 * Adds connection details to the status callbacks, so an implementer must also handle
 * onConnectionChanged and onLocalSocketChanged.
 */
public interface ConnectionInfoChangeListener extends ConnectionStatusChangeListener {

    /**
     * 连接信息改变<br/>
     *
     * @param host 域名
     * @param port 端口号
     * @param ip   IP
     * @param type 连接类型
     */
    public void onInfoChanged(String host, int port, String ip, String type);
}
