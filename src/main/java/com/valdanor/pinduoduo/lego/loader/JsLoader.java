/*
 * Builds a chain of bundle loaders for one bundle name and starts loads on its head. The chain is
 * fixed at construction; setListener and setUrl configure only the head loader, and loadScript
 * decides whether the load runs on the caller's thread or on an IO task.
 */
package com.valdanor.pinduoduo.lego.loader;

import android.content.Context;

import com.valdanor.pinduoduo.lego.LegoHandler;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.threadpool.PddHandler;

public class JsLoader {

  private BundleLoader loader;
  private String currentUrl;
  private String bundleName;
  /**
   * One handler per JsLoader, shared by every CallbackWrapper that this instance and its
   * CachedJsLoader create.
   */
  private PddHandler handler = LegoHandler.createLegoHandler();


  public JsLoader(Context context, String bundleName, boolean loadLocal, boolean ignoreVita) {
    this.bundleName = bundleName;
    DownloadLoader downLoader = new DownloadLoader(context);
    // ignoreVita wins over loadLocal: (true, true) gives the download loader alone, (false, true)
    // puts the cache in front of it, and (false, false) adds VitaLoader in front of both.
    if (ignoreVita) {
      loader = downLoader;
    } else if (loadLocal) {
      loader = new CachedJsLoader(context, downLoader, handler);
    } else {
      loader = new VitaLoader(context, new CachedJsLoader(context, downLoader, handler));
    }
  }

  public JsLoader(Context context, String bundleName, int ignore) {
    this.bundleName = bundleName;
    // This form builds a VitaLoader with no parent, so no load falls back to the cache or to a
    // download.
    loader = new VitaLoader(context, null);
  }

  public void setListener(FailListener listener) {
    loader.setCallback(listener);
  }

  public void setUrl(String url) {
    currentUrl = url;
    loader.setHost(url);
  }

  public void loadScript(LoadListener listener) {
    // Only a bare DownloadLoader head is moved to an IO task, with a handler-wrapped listener.
    // Other heads run synchronously here, and CachedJsLoader moves its own parent calls off the
    // main thread.
    if (loader instanceof DownloadLoader) {
      LegoDependency.getHost().runIo("LegoLoaderStartLoadSync",
          new LoadTask(new CallbackWrapper(handler, listener)));
    } else {
      LoadTask loadTask = new LoadTask(listener);
      loadTask.run();
    }
  }

  public void loadScriptNow(LoadListener listener) {
    loadScript(listener);
  }

  private class LoadTask implements Runnable {

    private LoadListener listener;

    LoadTask(LoadListener listener) {
      this.listener = listener;
    }

    @Override
    public void run() {
      loader.load(bundleName, listener);
    }
  }

  public interface LoadListener {

    void onSuccess(String script, String bundleName, int loadType, int duration);

    /**
     * CachedJsLoader passes the bundle name as url, its load type as loadType, and elapsed
     * milliseconds as duration.
     */
    void onError(String url, int loadType, int duration, Exception e);
  }
}
