/*
 * Shows a small popup list under an anchor view, with rows taken from SendConstants.defaultList. A
 * tap reports the row's label and position to a ProgressCallback. Each call to show3 builds a new
 * PopupWindow, RecyclerView adapter and content view, and tells the ArrowStateListener when the
 * popup opens and closes. dismiss3 closes the popup built last. Village mode, read once in the
 * constructor, drops the last list entry.
 */
package com.valdanor.station.send;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.R;
import com.valdanor.station.biztools.utils.IntentSender;
import com.valdanor.station.send.config.SendConfig;

public class DropDownMenu {
    /**
     * Row holder that looks up the label TextView once, so binding only sets its text.
     */
    public class MenuItemHolder extends RecyclerView.ViewHolder {
        private final TextView label;

        public MenuItemHolder(View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.menu_item_label);
        }

        public void bindLabel(String label) {
            NullSafeOps.safeSetText(this.label, label);
        }
    }

    /**
     * Adapter over SendConstants.defaultList. The click listener installed per row passes that
     * row's label and position to the callback given in setListener.
     */
    public class MenuAdapter extends RecyclerView.Adapter {
        private final LayoutInflater inflater;
        private ProgressCallback listener;


        public MenuAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
        }

        /**
         * Returns the patched count when the patch proxy intercepts. Otherwise it returns the list
         * length, minus one when hideLastItem is set, so a five-entry list shows four rows in
         * village mode.
         */
        @Override
        public int getItemCount() {
            PatchResult patchResult = EfixPatchProxy.proxy(this, 2528);
            if (patchResult.isIntercepted) {
                return (Integer) patchResult.result;
            }
            if (hideLastItem) {
                return SendConstants.defaultList.length - 1;
            }
            return SendConstants.defaultList.length;
        }

        /**
         * Giving every position its own view type hands the position to onCreateViewHolder. A
         * holder is then only reused for the same row, which keeps its captured click index
         * correct.
         */
        @Override
        public int getItemViewType(int i) {
            return i;
        }

        /**
         * Inflates one row without attaching it to the parent, and binds a click listener to this
         * row's index.
         */
        public MenuItemHolder createItemView(ViewGroup viewGroup, int i) {
            View view = inflater.inflate(R.layout.menu_single_item, viewGroup, false);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // the view type equals the position, see getItemViewType
                    listener.onProgress(SendConstants.defaultList[i], i);
                }
            });
            MenuItemHolder holder = new MenuItemHolder(view);
            return holder;
        }

        public void bindItemView(MenuItemHolder menuItemHolder, int i) {
            menuItemHolder.bindLabel(SendConstants.defaultList[i]);
        }

        public void setListener(ProgressCallback listener) {
            this.listener = listener;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            this.bindItemView((MenuItemHolder) viewHolder, i);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return this.createItemView(viewGroup, i);
        }
    }

    /**
     * Set from SendConfig.isVillageMode in the constructor. It stays false when the patch proxy
     * intercepts there.
     */
    private boolean hideLastItem = false;
    /**
     * Popup from the latest show3 call; dismiss3 acts on it and does nothing before the first
     * show3.
     */
    private PopupWindow popupWindow;

    public DropDownMenu() {
        if (EfixPatchProxy.proxy(this, 2466).isIntercepted) {
            return;
        }
        hideLastItem = SendConfig.isVillageMode();
    }

    /**
     * Builds the popup from the application context. The arrow listener is told the menu expanded
     * only after the window is shown.
     */
    public void show3(View view, Activity activity, ProgressCallback callback, SendSearchAcitvity.ArrowStateListener arrowStateListener) {
        Context context = activity.getApplicationContext();
        this.popupWindow = new android.widget.PopupWindow(context) {
            // Because the collapse is reported inside dismiss, outside touches and dismiss3 both
            // flip the arrow back before the window closes.
            @Override
            public void dismiss() {
                arrowStateListener.onCollapsed();
                super.dismiss();
            }
        };
        LayoutInflater inflater = LayoutInflater.from(context);
        // -2 is ViewGroup.LayoutParams.WRAP_CONTENT, so the height follows the rows while the
        // width is fixed at 104dp.
        this.popupWindow.setHeight(-2);
        this.popupWindow.setWidth(ScreenUtil.dip2px(104.0F));
        this.popupWindow.setClippingEnabled(false);
        MenuAdapter adapter = new MenuAdapter(context);
        adapter.setListener(callback);
        View contentView = inflater.inflate(R.layout.drop_down_menu, null);
        RecyclerView body = contentView.findViewById(R.id.body);
        if (body != null) {
            // 2 is View.OVER_SCROLL_NEVER, so the list shows no overscroll effect.
            body.setOverScrollMode(2);
            body.setLayoutManager(new LinearLayoutManager(context));
            body.setAdapter(adapter);
        }

        this.popupWindow.setContentView(contentView);
        // A background together with outside-touchable and focusable lets a touch outside the
        // popup close it.
        this.popupWindow.setBackgroundDrawable(new ColorDrawable());
        this.popupWindow.setOutsideTouchable(true);
        this.popupWindow.setFocusable(true);
        // Anchors the popup to view with offsets of 48dp and -5dp.
        IntentSender.showDropDownWithOffset(this.popupWindow, view, ScreenUtil.dip2px(48.0F), ScreenUtil.dip2px(-5.0F));
        arrowStateListener.onExpanded();
    }

    /**
     * Goes through the overridden dismiss, so the arrow listener also hears about this close.
     */
    public void dismiss3() {
        if (this.popupWindow != null) {
            this.popupWindow.dismiss();
        }


    }
}
