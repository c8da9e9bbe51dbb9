/*
 * Callback with two hooks: a refresh request and a chosen SendHomeData package item.
 */
package com.valdanor.station.send_home;

public interface SendHomePageCallback {
    void onRefresh();

    void onItemClicked(SendHomeData.PackageItem packageItem);
}
