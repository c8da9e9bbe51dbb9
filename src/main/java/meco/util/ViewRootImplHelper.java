/*
 * Finds a view's ViewRootImpl and calls its hidden functor methods by reflection. getViewRootImpl
 * prefers an object supplied through ViewRootImplExtension and otherwise calls the view's
 * getViewRootImpl reflectively, giving null on failure. canInvokeDrawGlFunctor and detachFunctor
 * depend on that lookup. invokeFunctor calls the static ViewRootImpl.invokeFunctor on Android N
 * and later, and the instance method on the view's root below N.
 */
package meco.util;

import android.os.Build;
import android.view.View;

import com.android.meco.common.util.FaceRecorder;
import com.android.common.util.ReflectionUtil;

import java.lang.reflect.InvocationTargetException;

import meco.logger.MLog;
import meco.webkit.WebView;

public class ViewRootImplHelper {

  public static final String GET_VIEW_ROOT_IMPL = "getViewRootImpl";

  protected static final String ANDROID_VIEW_VIEW_ROOT_IMPL = "android.view.ViewRootImpl";
  protected static final String INVOKE_FUNCTOR = "invokeFunctor";
  protected static final String DETACH_FUNCTOR = "detachFunctor";

  private static final String TAG = "Meco.ViewRootImplHelper";

  /**
   * Static, so it needs no helper instance. The three reflective exceptions are logged and become
   * null, but anything thrown by getViewRootImplExtension propagates.
   */
  public static Object getViewRootImpl(View containerView) {
    if (containerView == null) {
      MLog.w(TAG, "getViewRootImpl: null arg");
      return null;
    }

    // A null from the extension falls through to the reflective lookup.
    if (containerView instanceof ViewRootImplExtension) {
      Object viewRootImplExtension =
          ((ViewRootImplExtension) containerView).getViewRootImplExtension();
      if (viewRootImplExtension != null) {
        MLog.i(TAG, "getViewRootImpl: get from getViewRootImplExtension");
        return viewRootImplExtension;
      }
    }

    Object viewRootImpl = null;
    try {
      viewRootImpl =
          ReflectionUtil.invokeMethod(
              containerView,
              containerView.getClass(),
              GET_VIEW_ROOT_IMPL,
              null,
              null);
    } catch (NoSuchMethodException e) {
      MLog.e(TAG, "canInvokeDrawGlFunctor: ", e);
    } catch (InvocationTargetException e) {
      MLog.e(TAG, "canInvokeDrawGlFunctor: ", e);
    } catch (IllegalAccessException e) {
      MLog.e(TAG, "canInvokeDrawGlFunctor: ", e);
    }

    return viewRootImpl;
  }

  /**
   * 能取到 containerView 的 ViewRootImpl 对象时才认为可以调用 invokeFunctor
   * */
  public boolean canInvokeDrawGlFunctor(View containerView) {
    if (containerView == null) {
      MLog.w(TAG, "canInvokeDrawGlFunctor: arg containerView is null");
      return false;
    }

    Object viewRootImpl = getViewRootImpl(containerView);
    return viewRootImpl != null;
  }

  public void detachFunctor(View containerView, long nativeFunctor) throws
      IllegalAccessException, NoSuchMethodException, InvocationTargetException {
    Object viewRootImpl = getViewRootImpl(containerView);
    // A zero functor or missing root is logged and ignored. Failures of the reflected detach call
    // itself propagate as the declared exceptions.
    if (nativeFunctor == 0 || viewRootImpl == null) {
      MLog.w(
          TAG,
          "detachFunctor: illegal args containerView %s, functor %s",
          FaceRecorder.describe(containerView),
          FaceRecorder.describe(nativeFunctor));
      return;
    }

    ReflectionUtil.invokeMethod(
        viewRootImpl,
        viewRootImpl.getClass(),
        DETACH_FUNCTOR,
        new Class[]{long.class},
        new Object[]{nativeFunctor});
  }

  public void invokeFunctor(View containerView, long nativeFunctor, boolean waitForCompletion) throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
    // From N the method is static, so containerView is not consulted. ViewRootImpl is loaded
    // through the loader that loaded WebView.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      Class<?> clzViewRootImpl =
          WebView.class.getClassLoader().loadClass(ANDROID_VIEW_VIEW_ROOT_IMPL);
      ReflectionUtil.invokeMethod(
            null,
            clzViewRootImpl,
            INVOKE_FUNCTOR,
            new Class[]{long.class, boolean.class},
            new Object[]{nativeFunctor, waitForCompletion});
    } else {
      Object viewRootImpl = getViewRootImpl(containerView);
      if (viewRootImpl == null) {
        // Below N the instance call needs the root, so a missing one throws instead of being
        // skipped as in detachFunctor.
        throw new IllegalStateException(
            "can't find ViewRootImpl object below Android N is fatal");
      }

      ReflectionUtil.invokeMethod(
          viewRootImpl,
          viewRootImpl.getClass(),
          INVOKE_FUNCTOR,
          new Class[]{long.class, boolean.class},
          new Object[]{nativeFunctor, waitForCompletion}
      );
    }
  }

}
