/*
 * Loading indicator toggled by the search models around each request.
 */
package com.valdanor.station.rural.home.search.pure;

public interface LoadingView {

    void showLoading();

    void hideLoading();

}
