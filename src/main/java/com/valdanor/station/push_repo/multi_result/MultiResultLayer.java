/*
 * Full-screen overlay that lists OCR-parsed customer candidates so the user can pick one or fall
 * back to manual input. It is itself a RecyclerView whose outer adapter always shows one item, the
 * inflated dialog. That item hosts an inner list driven by MultiResultAdapter. Callers set the
 * camera parameters, data, a selection listener and a dismiss callback. setData renumbers the
 * candidates and triggers a rebind, and each bind fills the titles, the list and cropped phone
 * images. Confirm or manual input notifies the listener and then dismisses the layer.
 */
package com.valdanor.station.push_repo.multi_result;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.ImageUtils;
import com.valdanor.station.R;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.MobileValidator;
import com.valdanor.station.push_repo.entity.OcrParseEntity;
import com.valdanor.station.scan_component.util.BitmapProcessorUtils;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MultiResultLayer extends RecyclerView {

    /**
     * Receives the outcome: a chosen candidate from confirm, or a manual-input request from the
     * other button.
     */
    public interface ResultSelectedListener {
        void onResultSelected(OcrParseEntity item);
        void onManualInput();
    }

    /**
     * Called after the layer has been hidden and detached from its parent.
     */
    public interface DismissCallback {
        void onDismiss();
    }

    private static final String TAG = "MultiResultLayer";

    /**
     * Set by setData and read on each bind; when it is null or has no customer list, the bind
     * leaves the dialog unfilled.
     */
    private MultiResultData resultData;

    /**
     * Index 0 is a rotation in degrees, negated for rotateAndScale and added to crop rotations.
     * Indices 1 and 2 go to rotateAndScale only when exactly three values are present.
     */
    private List<Integer> cameraParams;
    /**
     * Null until the outer adapter creates its view holder; onInterceptTouchEvent checks it before
     * measuring bounds.
     */
    private RecyclerView resultRecycler;

    /**
     * Holds the candidates and the current selection; it is created once and attached to each
     * inflated inner list.
     */
    private MultiResultAdapter resultAdapter;

    private ResultSelectedListener resultSelectedListener;

    private DismissCallback dismissCallback;

    /**
     * Each constructor returns early when EfixPatchProxy reports the call as supported. Otherwise
     * it creates an empty camera-parameter list and builds the views.
     */
    public MultiResultLayer(Context context) {
        super(context);
        if (EfixPatchProxy.proxyWithOneArg(context, this, 1378).isSupported) {
            return;
        }
        cameraParams = new ArrayList<>();
        setupViews(context);
    }

    public MultiResultLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (EfixPatchProxy.proxyWithTwoArgs(context, attrs, this, 1379).isSupported) {
            return;
        }
        cameraParams = new ArrayList<>();
        setupViews(context);
    }

    public MultiResultLayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (EfixPatchProxy.proxyWithThreeArgs(context, attrs, defStyle, this, 1381).isSupported) {
            return;
        }
        cameraParams = new ArrayList<>();
        setupViews(context);
    }

    /**
     * Clickable and focusable, so the layer takes touches over the views beneath it; it fills its
     * parent with a dark backdrop and installs a one-item outer adapter.
     */
    private void setupViews(Context context) {
        setClickable(true);
        setFocusable(true);
        setFocusableInTouchMode(true);

        resultAdapter = new MultiResultAdapter(context, this);

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setBackgroundColor(getResources().getColor(R.color.station_black_80));

        setAdapter(new Adapter() {
            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                PatchResult patchResult = EfixPatchProxy.proxyWithTwoArgs(parent, viewType, this, 1376);
                if (patchResult.isSupported) {
                    return (ViewHolder) patchResult.result;
                }
                // With attachToRoot false, the RecyclerView attaches the inflated dialog itself.
                View itemView = LayoutInflater.from(context).inflate(R.layout.station_scan_in_multi_result_dialog, parent, false);

                resultRecycler = itemView.findViewById(R.id.result_recycler);

                if (resultRecycler != null) {
                    resultRecycler.setAdapter(resultAdapter);
                    resultRecycler.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
                }

                TextView confirmBtn = itemView.findViewById(R.id.confirm);
                confirmBtn.setOnClickListener(v -> onConfirmClicked(context, v));

                TextView manualInputBtn = itemView.findViewById(R.id.manual_input);
                manualInputBtn.setOnClickListener(v -> onManualInputClicked(v));

                // RecyclerView.ViewHolder is abstract, so an anonymous subclass wraps the dialog
                // view.
                return new ViewHolder(itemView) {
                    @Override
                    public String toString() {
                        return super.toString();
                    }
                };
            }

            @Override
            public void onBindViewHolder(ViewHolder viewHolder, int position) {
                // Every bind refreshes the dialog from resultData, so the notifyDataSetChanged in
                // setData is what pushes new data in.
                if (EfixPatchProxy.proxyWithTwoArgs(viewHolder, position, this, 1377).isSupported) {
                    return;
                }
                updateTitleViews(viewHolder.itemView);
            }

            @Override
            public int getItemCount() {
                // Always one item, so the dialog shell shows even before data arrives.
                return 1;
            }

            private void onConfirmClicked(Context context, View v) {
                // Rapid repeat taps are dropped; with no listener the tap is ignored and the layer
                // stays.
                if (ClickThrottle.isThrottled()) return;

                if (resultSelectedListener == null) return;

                OcrParseEntity item = resultAdapter.getSelectedItem();

                // With a selection, the listener is notified first and the layer is dismissed
                // after. Without one, a toast asks the user to choose or type a number, but only
                // when the context is an Activity.
                if (item != null) {
                    // 如果选中的是异形号码组件支持编辑输入的号码，且是合法号码，则使用该号码
                    if (item.isEditing && MobileValidator.isValidMobile(item.curText)) {
                        item.mobile = item.curText;
                    }
                    PLog.i(TAG, "select item, number = " + item.mobile);
                    resultSelectedListener.onResultSelected(item);
                    dismissLayer();
                } else {
                    PLog.i(TAG, "not select item, show toast");
                    if (context instanceof Activity) {
                        ToastUtil.showInActivity((Activity) context, "请选择或手动输入");
                    }
                }
            }

            private void onManualInputClicked(View view) {
                PLog.i(TAG, "manual input");
                if (resultSelectedListener != null) {
                    resultSelectedListener.onManualInput();
                }
                // Manual input always dismisses, even when there is no listener, unlike confirm.
                dismissLayer();
            }
        });
        // reverseLayout is true, so the single dialog item is laid out from the bottom of the
        // layer.
        setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, true));
    }

    /**
     * Fills the dialog from resultData. The candidates go to the inner adapter, and the title and
     * confirm text switch between single and multiple results. The subtitle shows only when it is
     * non-empty, and the phone images are rebuilt.
     */
    private void updateTitleViews(View itemView) {
        if (resultData == null || resultData.customerList == null) return;

        // Each outer bind resets the inner list to the current customer list.
        resultAdapter.replaceItems(resultData.customerList);
        resultAdapter.notifyDataSetChanged();

        // title text
        TextView recognizeText = itemView.findViewById(R.id.recognized_title_text);
        NullSafeOps.safeSetText(recognizeText, resultAdapter.isSingleItem() ? "图片识别结果" : "图片识别到多个结果");

        TextView ocrTitle = itemView.findViewById(R.id.ocr_title);
        if (!TextUtils.isEmpty(resultData.ocr_mobile_sub_title)){
            PLog.i(TAG,"subtitle = "+resultData.ocr_mobile_sub_title);
            NullSafeOps.safeSetText(ocrTitle, resultData.ocr_mobile_sub_title);
            ocrTitle.setVisibility(View.VISIBLE);
        }else{
            PLog.i(TAG,"no subtitle");
            ocrTitle.setVisibility(View.GONE);
        }

        // phone pic
        LinearLayout phoneLayout = itemView.findViewById(R.id.phone_layout);
        showPhoneRects(phoneLayout);

        // confirm button
        TextView confirmBtn = itemView.findViewById(R.id.confirm);
        NullSafeOps.safeSetText(confirmBtn, resultAdapter.isSingleItem() ? "选择此号码" : "确认选择");
    }

    /**
     * Crops up to two mobile-number regions from the captured bitmap and stacks them in
     * phoneLayout. A missing position list, or a null or recycled bitmap, leaves the layout
     * cleared and hidden.
     */
    private void showPhoneRects(LinearLayout phoneLayout) {
        phoneLayout.removeAllViews(); // 清空布局
        phoneLayout.setVisibility(View.GONE); // 默认关键图片为关闭状态

        if (resultData == null || resultData.phonePositionList == null || NullSafeOps.safeListSize(resultData.phonePositionList) <= 0) {
            return;
        }

        // With exactly three camera params, the bitmap goes through rotateAndScale with the
        // negated rotation; otherwise it is cropped as it is.
        Bitmap rotateBitmap = null;
        try {
            if (resultData.bitmap == null || resultData.bitmap.isRecycled()) {
                return;
            }
            if (cameraParams != null && cameraParams.size() == 3) {
                rotateBitmap = BitmapProcessorUtils.rotateAndScale(resultData.bitmap,
                        resultData.bitmap.getWidth(),
                        resultData.bitmap.getHeight(),
                        cameraParams.get(1),
                        cameraParams.get(2),
                        -cameraParams.get(0), false);
            } else {
                rotateBitmap = resultData.bitmap;
            }
        } catch (Exception e) {
            PLog.i(TAG, NullSafeOps.safeExceptionMessage(e));
        }

        // 最多展示前两个号码位置
        for (int i = 0; i < NullSafeOps.safeListSize(resultData.phonePositionList) && i < 2; i++) {
            // Each rect is x, y, width, height for Bitmap.createBitmap; a rect skipped for a wrong
            // length still uses one of the two slots.
            int[] rect = NullSafeOps.safeListGet(resultData.phonePositionList, i);

            if (rect == null || rect.length != 4) {
                continue;
            }
            PLog.i(TAG, "show Ocr Pic, rect = " + NullSafeOps.safeIntArrayGet(rect, 0) + " " + NullSafeOps.safeIntArrayGet(rect, 1) +
                    " " + NullSafeOps.safeIntArrayGet(rect, 2) + " " + NullSafeOps.safeIntArrayGet(rect, 3));
            ImageView phoneImageView = new ImageView(getContext());

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            phoneImageView.setAdjustViewBounds(true);
            phoneImageView.setLayoutParams(lp);
            phoneImageView.setScaleType(ImageView.ScaleType.FIT_XY);

            Matrix matrix = new Matrix();
            // Rotation starts from camera param 0, and a per-position degree is added when
            // present. Otherwise a tall rect (width < height) gets 90 when the rotation is 0 or
            // 180, and 90 or 270 is kept. A wide rect keeps 180 and drops anything else to 0. For
            // example, camera 270 plus degree 90 gives 360, and camera 180 with a 40x120 rect
            // gives 90.
            int rotate = 0;
            if (cameraParams != null && NullSafeOps.safeListSize(cameraParams) > 0) {
                rotate = UnboxGuard.unboxInteger(((Integer) NullSafeOps.safeListGet(cameraParams, 0)));
            }
            if (resultData.positionDegreeList != null && NullSafeOps.safeListSize(resultData.positionDegreeList) > i) {
                rotate = rotate + UnboxGuard.unboxInteger(((Integer) NullSafeOps.safeListGet(resultData.positionDegreeList, i)));
            } else if (NullSafeOps.safeIntArrayGet(rect, 2) < NullSafeOps.safeIntArrayGet(rect, 3)) {// 竖图
                rotate = rotate % 180 == 0 ? 90 : rotate; // 拍照参数（0，90,180,270)，90/270不重复加
            } else {
                rotate = rotate == 180 ? 180 : 0; //横图180需要翻转
            }

            matrix.setRotate(rotate);

            try {
                if (rotateBitmap != null && !rotateBitmap.isRecycled()) {
                    // The matrix rotates the crop. A rect reaching outside the bitmap makes
                    // createBitmap throw, so the catch logs it and that view is not added.
                    phoneImageView.setImageBitmap(Bitmap.createBitmap(rotateBitmap,
                            NullSafeOps.safeIntArrayGet(rect, 0),
                            NullSafeOps.safeIntArrayGet(rect, 1),
                            NullSafeOps.safeIntArrayGet(rect, 2),
                            NullSafeOps.safeIntArrayGet(rect, 3), matrix, false));
                }
                phoneLayout.addView(phoneImageView);
                phoneLayout.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                PLog.i(TAG, NullSafeOps.safeExceptionMessage(e));
            }
        }
        // Recycling happens only on the three-param path; otherwise rotateBitmap is
        // resultData.bitmap and is left alone.
        if (cameraParams != null && NullSafeOps.safeListSize(cameraParams) == 3) {
            ImageUtils.recycleBitmap(rotateBitmap); // 如果有旋转，旋转后的图需要回收
        }
    }

    /**
     * Hides the layer, detaches it when the parent is a ViewGroup, and only then calls the dismiss
     * callback.
     */
    private void hideAndNotifyDismiss(MultiResultLayer layerView) {
        setVisibility(View.GONE);

        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }

        if (dismissCallback != null) {
            dismissCallback.onDismiss();
        }
    }

    /**
     * Hands this layer to ConsumerUtil.acceptOnUiThread, which passes it on to
     * hideAndNotifyDismiss.
     */
    public void dismissLayer() {
        ConsumerUtil.acceptOnUiThread(this, this::hideAndNotifyDismiss);
    }

    /**
     * Touches whose raw screen y falls within the attached inner list's vertical span are not
     * intercepted, so the inner list gets them. For example, a list at y 400 with height 600 keeps
     * y 400 to 1000. Elsewhere the default interception applies.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        PatchResult patchResult = EfixPatchProxy.proxyWithOneArg(ev, this, 1385);
        if (patchResult.isSupported) {
            return (Boolean) patchResult.result;
        }
        if (resultRecycler != null && resultRecycler.getParent() != null) {
            int[] loc = new int[2];

            resultRecycler.getLocationOnScreen(loc);

            int y = (int) ev.getRawY();

            if (y >= NullSafeOps.safeIntArrayGet(loc, 1) && y <= NullSafeOps.safeIntArrayGet(loc, 1) + resultRecycler.getHeight()) {
                return false;
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Replaces the constructor's list; null is treated as having no camera params. The change
     * takes effect on the next bind.
     */
    public void setCameraParams(List<Integer> cameraParams) {
        this.cameraParams = cameraParams;
    }

    /**
     * Numbers the non-null candidates in list order, skipping nulls, then asks the outer adapter
     * to rebind. For example, [A, null, B] gives A index 0 and B index 1.
     */
    public void setData(MultiResultData resultData) {
        this.resultData = resultData;

        if (resultData != null && resultData.customerList != null) {
            int index = 0;
            Iterator iterator = NullSafeOps.safeListIterator(resultData.customerList);
            while (iterator.hasNext()) {
                OcrParseEntity item = (OcrParseEntity) iterator.next();
                if (item != null) {
                    item.index = index;
                    index++;
                }
            }
        }

        if (getAdapter() != null) {
            getAdapter().notifyDataSetChanged();
        }
    }

    public void setDismissCallback(DismissCallback dismissCallback) {
        this.dismissCallback = dismissCallback;
    }

    /**
     * Without a listener, confirm taps do nothing and manual input only dismisses the layer.
     */
    public void setResultSelectedListener(ResultSelectedListener listener) {
        this.resultSelectedListener = listener;
    }
}
