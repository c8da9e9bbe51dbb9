package com.valdanor.station.communicated;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.router.Router;
import com.valdanor.station.audio.AudioManager2;
import com.valdanor.station.audio.StationAudioPlayer;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.communicated.api.CommunicateApi;
import com.valdanor.station.communicated.contract.ContractCardCallback;
import com.valdanor.station.communicated.entities.ContractCardEntity;
import com.valdanor.station.communicated.entities.ContractOperateResponse;
import com.valdanor.station.communicated.entities.VirtualPhoneResponse;
import com.valdanor.station.communicated.view.ShowPhoneDialog;
import com.valdanor.station.functional.DeviceUtil2;
import com.valdanor.station.uikit.dialog.GlobalToastUtils;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.toast.ToastUtil;

/**
 * The actions behind a contact card's buttons, done through the package's API for the page that
 * shows the cards. A card whose parcels went in is taken off the page (removeDone) or the page
 * reloads.
 */
public class CommunicateDataSource implements ContractCardListener {

    private static final String TAG = "CommunicateDataSource";

    private final FragmentActivity activity;
    private final ContractCardCallback callback;
    private final boolean removeDone;

    public <A extends FragmentActivity & ContractCardCallback> CommunicateDataSource(A host, boolean removeDone) {
        this.activity = host;
        this.callback = host;
        this.removeDone = removeDone;
    }

    /** Shows the number to call the addressee on, a virtual one the server gives for the card. */
    @Override
    public void onTypeMinus1Click(ContractCardEntity card) {
        CommunicateApi.queryVirtualPhone(card.id, new JsonCallback<VirtualPhoneResponse>() {
            @Override
            public void onSuccess(int status, VirtualPhoneResponse response) {
                super.onSuccess(status, response);
                if (activity.isFinishing() || response == null) {
                    return;
                }
                GlobalToastUtils.show(response, activity);
                VirtualPhoneResponse.VirtualPhoneEntity phone = response.result;
                if (!response.success || phone == null) {
                    return;
                }
                Bundle args = new Bundle();
                args.putString("title", phone.title);
                args.putString("phone", phone.phoneNumber);
                args.putString("note", phone.note);
                args.putString("content", phone.content);
                args.putInt("start", phone.startInx);
                args.putInt("end", phone.endInx);
                ShowPhoneDialog dialog = new ShowPhoneDialog();
                dialog.setArguments(args);
                dialog.show(activity.getSupportFragmentManager(), "ShowPhoneDialog");
            }

            @Override
            public void onFailure(int status, String message) {
                super.onFailure(status, message);
                ToastUtil.showInActivity(activity, message);
            }
        });
    }

    /** Hands the card's first parcel out on the pop page, as one that waits for contact. */
    @Override
    public void onType1Click(ContractCardEntity card) {
        ContractCardEntity.Communicate first = NullSafeOps.safeListGet(card.getCommunicates(), 0);
        if (first == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("id", first.id);
        bundle.putInt("pop_type", 4);
        bundle.putBoolean("need_communicate", true);
        bundle.putInt("page_from", 3);
        Router.build("pop_repo_page").with(bundle).go(activity);
    }

    @Override
    public void onType8Click(ContractCardEntity card) {
        submitIn(card, 1, false);
    }

    @Override
    public void onType9Click(ContractCardEntity card) {
        submitIn(card, 2, false);
    }

    /** Puts the card's parcels in (type 1, or 2 for delivery to the door); a prompt confirmed sends it again. */
    private void submitIn(final ContractCardEntity card, final int type, boolean confirm) {
        CommunicateApi.submitCommunicatedIn(confirm, type, card.id, null, "", DeviceUtil2.getDeviceInfo(), new JsonCallback<ContractOperateResponse>() {
            @Override
            public void onSuccess(int status, ContractOperateResponse response) {
                super.onSuccess(status, response);
                if (activity.isFinishing() || response == null) {
                    return;
                }
                GlobalToastUtils.showWithCallback(response, activity, obj -> submitIn(card, type, true));
                if (!response.success) {
                    PLog.i(TAG, "communicated in refused: " + response.errorMsg);
                    return;
                }
                if (AbUtils.isAudioPlayOpt()) {
                    AudioManager2.getInstance().playByName(activity, "push_success");
                } else {
                    StationAudioPlayer.getInstance().playPushSuccess(activity);
                }
                if (removeDone) {
                    callback.onCardAction(card);
                } else {
                    callback.onCardRefresh();
                }
            }

            @Override
            public void onFailure(int status, String message) {
                super.onFailure(status, message);
                ToastUtil.showInActivity(activity, message);
            }
        });
    }
}
