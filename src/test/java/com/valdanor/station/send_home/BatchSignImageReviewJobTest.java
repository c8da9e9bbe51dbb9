package com.valdanor.station.send_home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.send_home.batch_sign.BatchSignImageReviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/**
 * Batch sign's photo review (route batch_sign_pic, with the photo list as the batch sign list
 * hands it on): a waybill photo shows its parcel, addressee and signer; paging to a surroundings
 * photo hides the waybill and the contact action.
 */
@RunWith(RobolectricTestRunner.class)
public class BatchSignImageReviewJobTest {

    private static String text(BatchSignImageReviewActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void pagesFromTheWaybillPhotoToTheSurroundings() {
        SendHomeData.PackageItem waybill = new SendHomeData.PackageItem();
        waybill.waybillCode = "YT6200001";
        waybill.customerName = "Li Lei";
        waybill.mobile = "13800001111";
        waybill.signer = "门卫";
        waybill.savePath = "/sdcard/none/waybill.jpg";
        SendHomeData.PackageItem surroundings = new SendHomeData.PackageItem();
        surroundings.env = true;
        surroundings.savePath = "/sdcard/none/env.jpg";
        Bundle bundle = new Bundle();
        bundle.putBoolean("is_upload", true);
        bundle.putInt("index", 0);
        bundle.putString("info_list", JSONFormatUtils.toJson(Arrays.asList(waybill, surroundings)));
        Application app = RuntimeEnvironment.getApplication();
        Router.build("batch_sign_pic").with(bundle).go(app);
        ShadowLooper.idleMainLooper();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(BatchSignImageReviewActivity.class.getName(), open.getComponent().getClassName());
        BatchSignImageReviewActivity page = Robolectric.buildActivity(BatchSignImageReviewActivity.class, open).setup().get();

        assertEquals("面单照片", text(page, R.id.title));
        assertEquals("运单号：YT6200001", text(page, R.id.tv_waybill));
        assertEquals("Li Lei", text(page, R.id.tv_customer_name));
        assertEquals("13800001111", text(page, R.id.tv_pickup_address));
        assertEquals("门卫", text(page, R.id.tv_time));
        assertEquals(View.VISIBLE, page.findViewById(R.id.btn_action).getVisibility());

        ((ViewPager) page.findViewById(R.id.sign_view_pager)).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals("环境照片", text(page, R.id.title));
        assertEquals(View.GONE, page.findViewById(R.id.tv_waybill).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.btn_action).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.tv_customer_name).getVisibility());
    }
}
