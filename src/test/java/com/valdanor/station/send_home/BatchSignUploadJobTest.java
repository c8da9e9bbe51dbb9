package com.valdanor.station.send_home;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import com.valdanor.station.R;
import com.valdanor.station.send_home.batch_sign.BatchSignStore;
import com.valdanor.station.send_home.batch_sign.BatchSignUploadActivity;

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
    }
}
