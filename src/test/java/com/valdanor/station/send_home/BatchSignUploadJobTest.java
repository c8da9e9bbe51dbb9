package com.valdanor.station.send_home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valdanor.station.R;
import com.valdanor.station.send_home.batch_sign.BatchSignStore;
import com.valdanor.station.send_home.batch_sign.BatchSignUploadActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The batch-sign upload list (route batch_sign_upload): a batch of two signed parcels, archived
 * as batch sign archives it, shows on the waiting tab as one batch.
 */
@RunWith(RobolectricTestRunner.class)
public class BatchSignUploadJobTest {

    private static SendHomeData.PackageItem signed(String waybill) {
        SendHomeData.PackageItem item = new SendHomeData.PackageItem();
        item.packageId = "P" + waybill;
        item.waybillCode = waybill;
        item.savePath = "/sdcard/sign/" + waybill + ".jpg";
        return item;
    }

    @Test
    public void archivedBatchWaitsForUpload() throws Exception {
        BatchSignStore store = BatchSignStore.getInstance();
        store.updateOrAddPackage(signed("YT6000001"), 0);
        store.updateOrAddPackage(signed("YT6000002"), 0);
        store.archiveCurrentBatch(false, "本人");

        BatchSignUploadActivity page = Robolectric.buildActivity(BatchSignUploadActivity.class).setup().get();
        RecyclerView list = page.findViewById(R.id.single_pic_recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());

        // The batch's time is the clock's (today), not the milliseconds read as seconds.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        TextView time = list.getChildAt(0).findViewById(R.id.tv_time);
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
        assertTrue(time.getText().toString(), time.getText().toString().startsWith(today));
    }
}
