/*
 * Tracks the light bar code bound to the current inbound scan and decides whether waybill scans
 * may go ahead without one. Scanner input reaches getResult, which throttles and deduplicates
 * codes before scanLightBar posts them to the server. A successful reply stores the returned code
 * and label, and refreshTips then redraws either the PDA status views or the camera preview
 * overlay. checkLightBar and onScanResult use that stored code to gate waybill handling, while the
 * popup behind the toolbar button writes the light bar and continuous bulky-item switches to the
 * shared settings. Several paths cast the context to Activity or FragmentActivity, so it must be
 * one.
 */
package com.valdanor.station.rural_scan_component.common;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.config.Configuration;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.station.R;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.audio.AudioManager2;
import com.valdanor.station.audio.StationAudioPlayer;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.baseSetting.RuralBaseSettingManager;
import com.valdanor.station.biztools.ocr.OcrConfig;
import com.valdanor.station.biztools.ocr.ScanResult2;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.entity.common.SuccessToast;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.rural.foundation.UiComponent.RuralGlobalToastUtils;
import com.valdanor.station.rural_scan_component.RuralCameraPreView;
import com.valdanor.station.scan_component.entity.LightBarScanEntity;
import com.valdanor.station.scan_component.light.widget.LightMenuPopup;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.station.uikit.util.UiThreadHelper;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;
import java.util.Map;

public class RuralLightBarComponent {

	private static final String TAG = "RuralLightBarComponent";

	/**
	 * 上一次扫描灯条码的时间
	 */
	private long lastScanTime;
	/**
	 * 上一次提示扫描灯条码的时间
	 */
	private long lastOcrPromptTime;

	/**
	 * Empty when no light bar is bound; checkLightBar, onScanResult and refreshTips all treat an
	 * empty value as unbound.
	 */
	private String lightSn = "";
	/**
	 * Label shown for the bound light bar; it is set and cleared together with lightSn.
	 */
	private String lightContent = "";
	private LightMenuPopup lightBarWidget = null;
	private View lightBarButton;
	private View statusLayout;
	private View bottomLayout;
	private TextView titleView;
	private TextView tipView;
	/**
	 * Read once from the gray-release setting in the constructor and never refreshed, unlike
	 * isLightBarEnabled, which rereads the settings on each call; it drives button visibility,
	 * isLightBarRequired and isLightBarConfirmed.
	 */
	private boolean lightBarEnabled;

	private Context context;
	private RuralCameraPreView cameraPreView;

	private OnScanStateListener stateListener;

	/**
	 * Both layouts start hidden until updateView shows them in light mode. The title and tip views
	 * are looked up only when statusLayout is given, so updateView does nothing without it.
	 */
	public RuralLightBarComponent(Context context, View parent, View statusLayout, View bottomLayout, RuralCameraPreView cameraPreView, OnScanStateListener l) {
		this.context = context;
		this.statusLayout = statusLayout;
		this.bottomLayout = bottomLayout;
		this.cameraPreView = cameraPreView;
		this.lightBarButton = parent;
		this.stateListener = l;

		if (statusLayout != null) {
			titleView = statusLayout.findViewById(R.id.rl_scan_title);
			tipView = statusLayout.findViewById(R.id.tv_scan_tip);
			NullSafeOps.safeSetVisibility(statusLayout, View.GONE);
		}
		if (bottomLayout != null) {
			NullSafeOps.safeSetVisibility(bottomLayout, View.GONE);
		}

		lightBarEnabled = RuralBaseSettingManager.getInstance().isLightHeavyPackageModeGray();

		if (lightBarButton != null) {
			lightBarButton.setOnClickListener(this::onButtonClick);
		}
	}

	/**
	 * The popup is created once and reused, but a fresh callback is attached on each show. Both
	 * callbacks invert the popup's state before passing it on, so onSelected(false) becomes
	 * onLightBarSwitched(true), which turns binding off.
	 */
	private void openLightBarWidget() {
        if (lightBarWidget == null) {
            lightBarWidget = new LightMenuPopup();
        }
        LightMenuPopup.OnToggleListener callback = new LightMenuPopup.OnToggleListener() {
            @Override
            public void onSelected(boolean inverseState) {
				onLightBarSwitched(!inverseState);
            }

            @Override
            public void onDeselected(boolean inverseState) {
                onBigContinueChanged(!inverseState);
            }
        };
        lightBarWidget.show(lightBarButton, (Activity) context, callback);
	}

	/**
	 * A true argument turns the light bar setting off and false turns it on. Both branches save
	 * the setting first, then call refreshState so OCR mode, tips and the button follow it, then
	 * report the new status as 1 for open or 0 for closed.
	 */
	private void onLightBarSwitched(boolean checked) {
		if (checked) {
			PLog.i(TAG, "iLightBarSwitcher ensure close");
			RuralBaseSettingManager.getInstance().setRuralLightBarOpen(false);
			refreshState();
			trackStatus(false);
			StandardNormalDialog dialog = new StandardNormalDialog();
			dialog.setContentWithSplit("关闭入库绑定灯条", "已关闭入库绑定灯条，后续入库包裹将不再需要扫描灯条。若后续入库包裹需绑定灯条，可重新开启此设置进行恢复", "我知道了", null, true);
			// The explanatory dialog appears only when the context is a FragmentActivity; the
			// setting has already been saved either way.
			if (context instanceof FragmentActivity) {
				dialog.show(((FragmentActivity) context).getSupportFragmentManager(), "iLightBarSwitcher");
			}
		} else {
			RuralBaseSettingManager.getInstance().setRuralLightBarOpen(true);
			refreshState();
			trackStatus(true);
		}
	}

	/**
	 * On a PDA the status views show the state. Otherwise the camera preview gets the label and an
	 * edit state whose second argument is true once a light bar is bound or binding is off. It
	 * also gets a prompt: scan the waybill once bound, scan the light bar while binding is on and
	 * nothing is bound, and scan the waybill otherwise.
	 */
	private void refreshTips() {
		boolean hasLight = !TextUtils.isEmpty(lightSn);
		if (AppInfo.isPda()) {
			updateView(lightContent, hasLight);
		} else if (cameraPreView != null) {
			cameraPreView.setTopTips(lightContent, hasLight);
			cameraPreView.setEditState(true, hasLight || !isLightBarEnabled());
			if (hasLight) {
				cameraPreView.setTips("请扫描运单");
			} else if (isLightBarEnabled()) {
				cameraPreView.setTips("请扫描灯条码");
			} else {
				cameraPreView.setTips("请扫描运单");
			}
		}
	}

	private void trackStatus (boolean open) {
		if (context instanceof BaseStationActivity) {
			HashMap<String, String> data = new HashMap<>();
			NullSafeOps.safeMapPut(data, "status", open ? "1" : "0");
			EventTracker.track("9331614", ((BaseStationActivity) context).getPageParams(), data, true);
		}
	}

	/**
	 * Toast plus a named sound, played through AudioManager2 when the audio-optimization switch is
	 * on and through StationAudioPlayer otherwise.
	 */
	private void showScanLightTip() {
		ToastUtil.showShort("请先扫描灯条码");
		if (AbUtils.isAudioPlayOpt()) {
			AudioManager2.getInstance().playByName(context, "scan_light_bar");
		} else {
			StationAudioPlayer.getInstance().playByName(context, "scan_light_bar");
		}
	}

	private void dismissWidget() {
		if (lightBarWidget != null) {
			lightBarWidget.dismiss2();
		}
	}

	private void onButtonClick(View v) {
		openLightBarWidget();
	}

	/**
	 * Inverted like onLightBarSwitched: true turns continuous bulky inbound off silently, while
	 * false shows the notice and then turns it on. The setting is saved even when the dialog
	 * cannot be shown.
	 */
	public void onBigContinueChanged(boolean checked) {
		if (checked) {
			RuralBaseSettingManager.getInstance().setRuralBigContinueOpen(false);
		} else {
			StandardNormalDialog dialog = new StandardNormalDialog();
			dialog.setContentWithSplit(
							"连续入库大件",
							"您已开启“连续入库大件”，后续所有入库包裹将会标记为“大件”。若不需要入库大件，请关闭此设置后再扫描包裹入库", "我知道了", null, true);
			if (context instanceof FragmentActivity) {
				dialog.show(((FragmentActivity) context).getSupportFragmentManager(), "BigContinueSwitcher");
			}
			RuralBaseSettingManager.getInstance().setRuralBigContinueOpen(true);
		}

	}

	/**
	 * 检验包件是否有绑定灯条
	 * @return 无需绑定或已经绑定时为 true
	 */
	public boolean checkLightBar() {
		// Blocks only when binding is on and nothing is bound, prompting with the same toast and
		// sound as showScanLightTip.
		if (isLightBarEnabled() && TextUtils.isEmpty(lightSn)) {
			ToastUtil.showShort("请先扫描灯条码");
			if (AbUtils.isAudioPlayOpt()) {
				AudioManager2.getInstance().playByName(context, "scan_light_bar");
			} else {
				StationAudioPlayer.getInstance().playByName(context, "scan_light_bar");
			}
			return false;
		}
		return true;
	}

	/**
	 * 扫描一次灯条
	 * @param sn 灯条码
	 * @param extMap 附加请求参数
	 */
	public void scanLightBar(String sn, Map<String, Object> extMap) {
		// Extra parameters are applied after light_sn, so an extMap entry with that key replaces
		// it; confirm retries pass the toast's parameters here.
		Map<String, Object> params = new HashMap<>();
		NullSafeOps.safeMapPut(params, "light_sn", sn);
		if (extMap != null) {
			params.putAll(extMap);
		}
		// The listener is told that scanning started. Every completion path below reports false,
		// except a blocking toast, which leaves that report to the toast callbacks.
		if (stateListener != null) {
			stateListener.onScanningChanged(true);
		}
		RequestUtil.postJsonMap("/logistics/codelivery/light/scan", null, params, new JsonCallback<LightBarScanEntity>() {

			// Set once a toast button is handled, so onCancel does not report the end of scanning
			// a second time.
			private boolean flag = false;

			@Override
			public void onFailure(int code, String errMsg) {
				super.onFailure(code, errMsg);
				ToastUtil.showInActivity((Activity) context, errMsg);
				if (stateListener != null) {
					stateListener.onScanningChanged(false);
				}
			}

			@Override
			public void onSuccess(int code, LightBarScanEntity entity) {
				handleSuccess(code, (LightBarScanEntity) entity);
			}

			public void handleSuccess(int code, LightBarScanEntity entity) {
				super.onSuccess(code, entity);
				// A null body ends the scan without touching the bound code.
				if (entity == null) {
					if (stateListener != null) {
						stateListener.onScanningChanged(false);
					}
					return;
				}
				RuralGlobalToastUtils.showToastCallback(entity, (FragmentActivity) context, new RuralGlobalToastUtils.ToastCallback() {
					@Override
					public void accept(Object o) {
						handleButton((SuccessToast.Button) o);
					}

					public void handleButton(SuccessToast.Button button) {
						flag = true;
						if (stateListener != null) {
							stateListener.onScanningChanged(false);
						}
						if (button == null) {
							return;
						}
						// Event type 1 opens the button's schema route. Types 1001 and 1011 resend
						// the same code with the confirm parameters parsed from the toast, which
						// repeats this whole flow.
						switch (button.event_type) {
							case 1:
								RouteNavigator.getInstance().navigateByUrl(context, button.schema);
								break;
							case 1001:
							case 1011:
								if (entity.toast != null) {
									scanLightBar(sn, entity.toast.parseExtConformParams());
								}
								break;
							default:
								break;
						}
					}

					@Override
					public void onCancel() {
						if (stateListener != null && !flag) {
							stateListener.onScanningChanged(false);
						}
					}
				});
				//拦截并且全局弹窗
				if (entity.toast != null && entity.toast.need_block) {
					// A blocking toast keeps the previous binding and leaves the scanning-state
					// report to the toast's button or cancel callback.
					return;
				}
				// Only a successful reply that carries a result replaces the bound code; an
				// unsuccessful reply keeps the old one.
				if (entity.success && entity.result != null) {
					lightSn = entity.result.lightSn;
					lightContent = entity.result.content;
					refreshTips();
				}
				if (stateListener != null) {
					stateListener.onScanningChanged(false);
				}
			}

		});
	}

	/**
	 * 获取扫描结果
	 * 0 数据为空, 1 已发起请求, 2 间隔过短, 3 重复, 4 开关未开
	 * @param data 灯条码
	 * @return 扫描结果
	 */
	public int getResult(String data) {
		// Any open popup is dismissed on the UI thread as soon as a code arrives.
		if (lightBarWidget != null) {
			UiThreadHelper.post(this::dismissWidget);
		}
		if (!TextUtils.isEmpty(data)) {
			PLog.i(TAG, "getResult lightBar." + data);
			if (isLightBarEnabled()) {
				//X秒内连续扫描忽略
				long timeDiff = lastScanTime > 0 ? System.currentTimeMillis() - lastScanTime : 0;
				// The interval comes from configuration and defaults to 2000 ms. If the last
				// accepted scan was at 10000 and a new one comes at 11500, the 1500 ms gap returns
				// 2 without moving lastScanTime. A first scan has lastScanTime 0, so timeDiff is 0
				// and the scan passes.
				if (timeDiff > 0 && timeDiff < NumberUtils2.parseIntOrDefault(Configuration.getInstance().getConfiguration("station_ocr.scan_light_time", "2000"), 2000)) {
					return 2;
				}
				// The time is recorded before the duplicate check, so a repeat of the bound code
				// also restarts the window.
				lastScanTime = System.currentTimeMillis();
				//绑定相同的灯条码不再发请求
				if (TextUtils.equals(lightSn, data)) {
					return 3;
				}
				// Returns 1 as soon as the request is posted; the binding changes only when the
				// reply arrives.
				scanLightBar(data, null);
				return 1;
			} else {
				return 4;
			}
		}
		return 0;
	}

	/**
	 * 刷新灯条状态，视觉识别状态
	 */
	public void refreshState() {
		// Visual recognition runs only when binding is on and the device is not a PDA.
		if (isLightBarEnabled() && !AppInfo.isPda()) {
			OcrConfig.setScanning(true);
		} else {
			OcrConfig.setScanning(false);
		}
		refreshTips();
		if (lightBarButton != null) {
			// The button is hidden when the constructor-time flag is off, or when neither the
			// light zone nor the light config result is set.
			NullSafeOps.safeSetVisibility(lightBarButton, (!lightBarEnabled || (!RuralBaseSettingManager.getInstance().isLightZoneEnabled() && !RuralBaseSettingManager.getInstance().isLightConfigResult())) ? View.GONE : View.VISIBLE);
		}
	}

	/**
	 * 接收识别的OCR结果
	 * @param result 识别结果
	 * @return 识别结果是否在此处被拦截
	 */
	public boolean onScanResult(ScanResult2 result) {
		//灯条码未绑定。识别的单号不再处理。
		if (result != null && result.ocrResult != null && !TextUtils.isEmpty(result.ocrResult.waybillCode) && isLightBarEnabled()) {
			// Whenever binding is on, a waybill code equal to the shelf code is swallowed, even
			// with a light bar bound.
			if (TextUtils.equals(result.ocrResult.shelfCode, result.ocrResult.waybillCode)) {
				return true;
			}
			// While unbound, every waybill is swallowed, but the prompt fires at most once per
			// configured interval (default 2000 ms). The first prompt always fires because
			// lastOcrPromptTime starts at 0.
			if (TextUtils.isEmpty(lightSn)) {
				//提示
				long timeDiff = lastOcrPromptTime > 0 ? System.currentTimeMillis() - lastOcrPromptTime : 0;
				if (timeDiff <= 0 || timeDiff >= NumberUtils2.parseIntOrDefault(Configuration.getInstance().getConfiguration("station_ocr.scan_light_time", "2000"), 2000)) {
					((Activity) context).runOnUiThread(this::showScanLightTip);
					lastOcrPromptTime = System.currentTimeMillis();
				}
				return true;
			}
		}
		// Returning false lets the caller handle the result: binding is off, there is no waybill,
		// or a light bar is already bound.
		return false;
	}

	/**
	 * 包裹灯条码开关
	 * @return true=打开状态，false=关闭状态
	 */
	public boolean isLightBarEnabled() {
		//灯仓模式
		if (RuralBaseSettingManager.getInstance().isLightMode()) {
			// In light mode, the user's switch counts only when the light config result is set;
			// otherwise binding is forced on. Outside light mode, binding is always off.
			if (RuralBaseSettingManager.getInstance().isLightConfigResult()) {
				return RuralBaseSettingManager.getInstance().isRuralLightBarOpen();
			} else {
				return true;
			}
		} else { //非灯仓模式
			return false;
		}
	}

	/**
	 * 是否要求绑定灯条码
	 * @return 是否必须绑定
	 */
	public boolean isLightBarRequired() {
	    //未开启灯区，无需绑定
		if (!RuralBaseSettingManager.getInstance().isLightZoneEnabled()) {
		    return false;
        }
		// Uses the constructor-time flag, not isLightBarEnabled.
		return lightBarEnabled ? true : false;
	}

	/**
	 * 是否连续入库大件
	 * @return 是否开启连续入库大件
	 */
	public boolean isLightBarConfirmed() {
		// Reports the continuous bulky inbound setting, and only when the light zone is on and the
		// constructor-time flag is set.
		if (!RuralBaseSettingManager.getInstance().isLightZoneEnabled() || !lightBarEnabled) {
			return false;
		}
		return RuralBaseSettingManager.getInstance().isRuralBigContinueOpen();
	}

	public String getLightSn() {
		return lightSn;
	}

	public void updateView(String title, boolean hadLight) {
		// refreshTips calls this only on a PDA, and it needs all four views to be present.
		if (statusLayout == null || bottomLayout == null || titleView == null || tipView == null) {
			return;
		}
		//灯条码模式
		if (RuralBaseSettingManager.getInstance().isLightMode()) {
			NullSafeOps.safeSetVisibility(bottomLayout, View.VISIBLE);
			NullSafeOps.safeSetVisibility(statusLayout, View.VISIBLE);
			//已扫描灯条, 展示标题, 隐藏提示文字
			if (hadLight) {
				NullSafeOps.safeSetText(titleView, title);
				titleView.setVisibility(View.VISIBLE);
				tipView.setVisibility(View.GONE);
			} else { //未扫描灯条, 依据灯条的开启状态展示文本, 隐藏标题
				if (isLightBarEnabled()) {
					NullSafeOps.safeSetText(tipView, "请扫描灯条码");
				} else {
					NullSafeOps.safeSetText(tipView, "请扫描运单号");
				}
				tipView.setVisibility(View.VISIBLE);
				titleView.setVisibility(View.GONE);
			}

		} else { //非灯条码模式, 不展示灯条码相关状态
			NullSafeOps.safeSetVisibility(bottomLayout, View.GONE);
			NullSafeOps.safeSetVisibility(statusLayout, View.GONE);
		}
	}

	/**
	 * 数据清除
	 */
	public void clearData() {
		// With the experiment on (its default), an unbound state returns early without logging or
		// redrawing. With it off, the tips are redrawn on every call.
		if (AbTest.isTrue("ab_pro_lightbar_cleardata_31800", true)) {
			//无需要清除的数据
			if (TextUtils.isEmpty(lightSn)) {
				return;
			}
		}
		PLog.i(TAG, "clearData");
		lightSn = "";
		lightContent = "";
		refreshTips();
	}

	/**
	 * Receives true when a light bar request starts and false when it ends.
	 */
	public interface OnScanStateListener {
		void onScanningChanged(boolean isScanning);
	}

}
