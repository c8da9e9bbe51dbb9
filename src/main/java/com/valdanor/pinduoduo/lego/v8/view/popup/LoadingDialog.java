/*
 * Full-screen dialog that shows one component's view inside a Yoga container it builds in
 * onCreate. The component can be set before or after creation, since refreshContentView runs from
 * whichever side finds both present. onCreate reads the window settings, such as dim and
 * translucent bars, from fields, so the overlay setters take effect only before the first show. An
 * interceptor can veto dismissal, and dismissNow bypasses it.
 */
package com.valdanor.pinduoduo.lego.v8.view.popup;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;

import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.lego.v8.component.BaseComponent;
import com.valdanor.pinduoduo.lego.v8.utils.DisplayUtil;
import com.valdanor.pinduoduo.lego.v8.view.yoga.YogaFlexLayout;
import com.valdanor.pinduoduo.lego.v8.yoga.YogaLayoutV8;
import com.valdanor.station.R;

public class LoadingDialog extends Dialog {

    private YogaLayoutV8 container;
    private boolean overlayStatusBar = true;
    private boolean overlayNavigationBar = true;
    private float dimAmount;
    private BaseComponent component;
    private Predicate interceptor;


    public LoadingDialog(Context context, float dimAmount) {
        super(context, R.style.lego_transparentBackgroundDialog);
        this.dimAmount = dimAmount;
    }

    private void refreshContentView() {
        if (container == null || component == null || component.getView() == null) {
            return;
        }
        ViewParent viewParent = component.getView().getParent();
        // A view that already has a parent, including one already in this container, is left where
        // it is, since adding it again would throw.
        if (viewParent != null) {
            return;
        }
        container.removeAllViews();
        YogaFlexLayout.FlexLayoutParams layoutParams = component.getCacheLayoutParams();
        applyDefaultSize(layoutParams);
        container.addView(component.getView(), layoutParams);
    }

    private void applyDefaultSize(YogaFlexLayout.FlexLayoutParams layoutParams) {
        // A missing width or height is filled with "100%", so the component fills the full-screen
        // container.
        if (!layoutParams.hasWidth()) {
            layoutParams.putString(55, "100%");
        }

        if (!layoutParams.hasHeight()) {
            layoutParams.putString(20, "100%");
        }
    }

    public void setOverlayStatusBar(boolean overlayStatusBar) {
        this.overlayStatusBar = overlayStatusBar;
    }

    public void setOverlayNavigationBar(boolean overlayNavigationBar) {
        this.overlayNavigationBar = overlayNavigationBar;
    }

    public void setDimAmount(float amount) {
        // The amount is stored even without a window, so onCreate can apply it; a failing window
        // call is only logged.
        this.dimAmount = amount;
        Window window = getWindow();
        if (window == null) {
            return;
        }
        try {
            window.setDimAmount(dimAmount);
        } catch (Exception e) {
            LegoLog.info("LegoDialog", "setDimAmount failed");
        }
    }

    public void setComponent(BaseComponent component) {
        this.component = component;
        if (container != null) {
            refreshContentView();
        }
    }

    @Override
    public void dismiss() {
        // With no interceptor, or one returning false, the dialog closes; a true result keeps it
        // open.
        if (interceptor == null) {
            super.dismiss();
            return;
        }
        if (interceptor.intercept()) {
            return;
        }
        super.dismiss();
    }

    /**
     * Closes without consulting the interceptor.
     */
    public void dismissNow() {
        super.dismiss();
    }

    public void setDismissInterceptor(Predicate interceptor) {
        this.interceptor = interceptor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        container = new YogaLayoutV8(getContext());
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Covers a component that was set before the dialog was created.
        if (component != null) {
            refreshContentView();
        }
        setContentView(container);
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Full screen width and height, no window animations, and on KitKat and later the
            // translucent flags let content extend under the status and navigation bars.
            lp.width = DisplayUtil.getScreenWidth(getContext());
            window.setWindowAnimations(0);
            window.setDimAmount(dimAmount);
            if (overlayStatusBar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
            if (overlayNavigationBar && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }
        }
        setCanceledOnTouchOutside(false);
    }

    public interface Predicate {

        boolean intercept();
    }
}
