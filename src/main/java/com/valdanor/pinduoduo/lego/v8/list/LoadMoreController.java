/*
 * Contract for a load-more footer: show, hide and query its loading state, show a message, and
 * report whether more data remains.
 */
package com.valdanor.pinduoduo.lego.v8.list;

public interface LoadMoreController {
    void showLoading();

    void hideLoading();

    boolean isLoading();

    void showMessage(String message);

    boolean hasMore();
}
