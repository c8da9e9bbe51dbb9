package com.melvetor.android.common.mvp;

/**
 * Interface that defines the methods that must be implemented from every Presenter used
 * on a MVP architecture.
 *
 */
public interface MvpBasePresenter<V extends MvpView> {

  /**
   * Method that control the lifecycle of the view.
   */
  void detachView(boolean retainInstance);

  /**
   * Set or attach the view to this presenter.
   */
  void attachView(V view);
}
