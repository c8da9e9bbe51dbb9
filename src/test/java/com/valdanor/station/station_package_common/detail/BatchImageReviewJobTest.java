package com.valdanor.station.station_package_common.detail;

import static com.valdanor.station.push_repo.StationHome.advanceUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.valdanor.router.Router;
import com.valdanor.station.MainActivity;
import com.valdanor.station.R;
import com.valdanor.station.push_repo.StationHome;
import com.valdanor.station.push_repo.batch.BatchPackageListEntity;
import com.valdanor.station.push_repo.batch.PushRepoBatchActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import me.drakeet.multitype.MultiTypeAdapter;

/**
 * Batch scan-in's picture of a waiting parcel (route batch_pic_detail, opened from a row of the
 * batch's list): the row's picture opens the review with the parcel's waybill and addressee; a
 * parcel without a picture is told so and opens nothing. The batch page's hint arrow never stops,
 * so the looper's clock is moved on step by step.
 */
@RunWith(RobolectricTestRunner.class)
public class BatchImageReviewJobTest {

    private StationHome station;

    @Before
    public void setUp() throws IOException {
        station = StationHome.start();
        candidate(1, "YT6300001", "http://127.0.0.1:1/waybill.jpg");
        candidate(2, "YT6300002", null);
    }

    @After
    public void tearDown() {
        station.stop();
    }

    private void candidate(long id, String waybill, String imageUrl) {
        JsonObject c = new JsonObject();
        c.addProperty("package_id", id);
        c.addProperty("waybill_code", waybill);
        c.addProperty("mobile", "13900001234");
        c.addProperty("customer_name", "Li Lei");
        c.addProperty("shelf_number", "A1");
        c.addProperty("pickup_code", "A1-000" + id);
        c.addProperty("wp_name", "Express");
        if (imageUrl != null) {
            c.addProperty("image_url", imageUrl);
        }
        station.server.table("candidates").put(String.valueOf(id), c);
    }

    private static RecyclerView batchList(View view) {
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() instanceof MultiTypeAdapter) {
            for (Object item : ((MultiTypeAdapter) ((RecyclerView) view).getAdapter()).getItems()) {
                if (item instanceof BatchPackageListEntity) {
                    return (RecyclerView) view;
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = batchList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Whether the page shows the text (its toasts are views on the page). */
    private static boolean shows(PushRepoBatchActivity page, String text) {
        ArrayList<View> found = new ArrayList<>();
        page.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /** Taps the picture entry of the batch row that shows the waybill, as bound by the list's own adapter. */
    @SuppressWarnings("unchecked")
    private static void tapPicture(RecyclerView list, String waybill) throws InterruptedException {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(row, i);
            if (waybill.equals(((TextView) row.itemView.findViewById(R.id.waybill_code_text)).getText().toString())) {
                // the list's taps ignore a second one within 500 ms
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                Thread.sleep(600);
                row.itemView.findViewById(R.id.detail_text).performClick();
                return;
            }
        }
        throw new AssertionError("no row for " + waybill);
    }

    @Test
    public void rowPictureOpensTheReview() throws Exception {
        MainActivity main = station.home();
        Router.build("batch_in_stock").go(main);
        ShadowLooper.idleMainLooper();
        Intent open = Shadows.shadowOf(main).getNextStartedActivity();
        ShadowChoreographer.setPaused(true);
        PushRepoBatchActivity page = Robolectric.buildActivity(PushRepoBatchActivity.class, open).setup().get();
        RecyclerView[] list = new RecyclerView[1];
        advanceUntil(() -> (list[0] = batchList(page.getWindow().getDecorView())) != null);
        assertNotNull("no batch list", list[0]);

        tapPicture(list[0], "YT6300002");
        advanceUntil(() -> shows(page, "没有找到包裹图片"));
        assertTrue("no picture not told", shows(page, "没有找到包裹图片"));
        assertNull(Shadows.shadowOf(page).getNextStartedActivity());

        tapPicture(list[0], "YT6300001");
        Intent[] review = new Intent[1];
        advanceUntil(() -> (review[0] = Shadows.shadowOf(page).getNextStartedActivity()) != null);
        assertNotNull("review not opened", review[0]);
        assertEquals(BatchImageReviewActivity.class.getName(), review[0].getComponent().getClassName());
        BatchImageReviewActivity pictures = Robolectric.buildActivity(BatchImageReviewActivity.class, review[0]).setup().get();
        assertEquals("1", ((TextView) pictures.findViewById(R.id.tv_total)).getText().toString());
        assertEquals("1", ((TextView) pictures.findViewById(R.id.tv_select)).getText().toString());
        assertEquals("YT6300001", ((TextView) pictures.findViewById(R.id.tv_sign_code)).getText().toString());
    }
}
