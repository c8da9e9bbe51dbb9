package com.valdanor.station.station_package_common.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.biztools.entity.RecordListResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * A parcel's sign pictures (route pic_detail, with the sign records as the parcel's detail page
 * hands them on): one page per record; paging shows each record's waybill and signer, and a record
 * without a picture offers taking one.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageReviewJobTest {

    private static RecordListResponse.SignRecord record(String waybill, String signer, String imageUrl) {
        RecordListResponse.SignRecord r = new RecordListResponse.SignRecord();
        r.setWaybillCode(waybill);
        r.setCustomerName("Li Lei");
        r.setImageUrl(imageUrl);
        r.signer = signer;
        r.allowRemedy = true;
        return r;
    }

    private static String text(ImageReviewActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void pagesThroughTheSignRecords() {
        List<RecordListResponse.SignRecord> records = new ArrayList<>();
        records.add(record("YT7000001", "门卫", null));
        records.add(record("YT7000002", "", "http://127.0.0.1:1/sign.png"));
        RecordListResponse response = new RecordListResponse();
        response.setResultList(records);
        Bundle bundle = new Bundle();
        bundle.putSerializable("pic_response", response);
        Application app = RuntimeEnvironment.getApplication();
        Router.build("pic_detail").with(bundle).go(app);
        ShadowLooper.idleMainLooper();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(ImageReviewActivity.class.getName(), open.getComponent().getClassName());
        ImageReviewActivity page = Robolectric.buildActivity(ImageReviewActivity.class, open).setup().get();

        assertEquals("2", text(page, R.id.tv_pic_total));
        assertEquals("1", text(page, R.id.tv_pic_index));
        assertEquals("YT7000001", text(page, R.id.tv_buyer_name));
        assertEquals("门卫", text(page, R.id.tv_label));
        assertEquals(View.VISIBLE, page.findViewById(R.id.tv_no_sign_pic_1).getVisibility());
        assertTrue(page.findViewById(R.id.tv_take_pic).isClickable());

        ((ViewPager) page.findViewById(R.id.vp_pic)).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        assertEquals("2", text(page, R.id.tv_pic_index));
        assertEquals("YT7000002", text(page, R.id.tv_buyer_name));
        assertEquals(View.GONE, page.findViewById(R.id.ll_mark).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.tv_no_sign_pic_1).getVisibility());
        assertFalse(page.findViewById(R.id.tv_take_pic).isClickable());
    }
}
