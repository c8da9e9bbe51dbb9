package com.valdanor.station.rural.foundation.UiComponent.image;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.valdanor.router.Router;
import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.rural.RuralStation;
import com.valdanor.station.rural.foundation.UiComponent.Detail.WatermarkResponse;
import com.valdanor.station.stub.ApiBackend;
import com.valdanor.station.stub.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;

/**
 * The review of an operation's pictures (route rural_pic_detail, as a parcel's operation log
 * opens it): it shows the count, the page and the first picture's watermark lines, and paging
 * moves both on to the next picture.
 */
@RunWith(RobolectricTestRunner.class)
public class RuralImageReviewJobTest {

    private StationServer server;

    @Before
    public void setUp() throws Exception {
        server = ApiBackend.start();
        RuralStation.signIn(server);
    }

    @After
    public void tearDown() {
        ApiBackend.stop(server);
    }

    private WatermarkResponse.WatermarkImage picture(String id, String... lines) {
        WatermarkResponse.WatermarkImage image = new WatermarkResponse.WatermarkImage();
        image.imageId = id;
        image.watermarkUrl = server.baseUrl() + "/img/" + id + ".jpg";
        image.waterMarkContentList = Arrays.asList(lines);
        return image;
    }

    @Test
    public void picturesArePagedWithTheirWatermarks() throws Exception {
        WatermarkResponse.WatermarkResult result = new WatermarkResponse.WatermarkResult();
        result.imageInfoList = Arrays.asList(picture("P1", "2026-12-13 09:00", "Village Station"), picture("P2", "2026-12-13 09:05"));
        Bundle bundle = new Bundle();
        bundle.putSerializable("pic_response", result);
        bundle.putString("action_type", "sign");
        MainActivity home = RuralStation.openHome();
        Router.build("rural_pic_detail").with(bundle).go(home);
        RuralImageReviewActivity page = RuralStation.next(home, RuralImageReviewActivity.class);

        RecyclerView lines = page.findViewById(R.id.rv_right_mask);
        assertEquals("2", ((TextView) page.findViewById(R.id.cl_total_count)).getText().toString());
        assertEquals("1", ((TextView) page.findViewById(R.id.cl_image_index)).getText().toString());
        assertEquals(2, lines.getAdapter().getItemCount());

        ((ViewPager) page.findViewById(R.id.image_viewpager)).setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        assertEquals("2", ((TextView) page.findViewById(R.id.cl_image_index)).getText().toString());
        assertEquals(1, lines.getAdapter().getItemCount());
    }
}
