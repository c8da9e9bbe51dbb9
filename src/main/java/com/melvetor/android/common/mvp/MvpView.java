package com.melvetor.android.common.mvp;

/**
 * Marker interface for views used with {@link MvpBasePresenter}.
 */
public interface MvpView {

}
