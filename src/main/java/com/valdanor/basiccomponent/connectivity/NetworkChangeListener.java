/*
 * Callback contract with one method signalling a network change.
 */
package com.valdanor.basiccomponent.connectivity;

/**
 * 网络状态监听者
 **/
public interface NetworkChangeListener {
    void onNetworkChanged();
}
