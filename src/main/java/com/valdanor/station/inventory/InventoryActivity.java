/*
 * Hosts a single inventory fragment in the fl_content container. The fragment is created with the
 * activity, configured from the launching intent in beforeContentLoad, and then placed in that
 * container; replaceFragment lets later screens stack on top of it with back navigation. Methods
 * that call EfixPatchProxy skip their own body when that call reports handled.
 */
package com.valdanor.station.inventory;

import android.content.Intent;

import com.android.efix.EfixPatchProxy;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.base.fragment.PDDStationFragment;
import com.valdanor.station.biztools.ocr.OcrListener;

public class InventoryActivity extends BaseStationActivity implements OcrListener {

    private InventoryMainFragment inventoryFragment;

    /**
     * The fragment is built here rather than in beforeContentLoad, so the same instance is
     * configured and shown there; beforeContentLoad relies on this field being set.
     */
    public InventoryActivity() {
        if (EfixPatchProxy.invoke1(this, 519).handled) {
            return;
        }
        inventoryFragment = new InventoryMainFragment();
    }

    @Override
    public int getLayoutId() {
        return R.layout.station_activity_inventory;
    }

    @Override
    public void initViews() {}

    @Override
    public void beforeContentLoad() {
        if (EfixPatchProxy.invoke1(this, 524).handled) {
            return;
        }
        // The mode comes from the "inventoryType" int extra, falling back to 1 when the extra is
        // absent; with no intent at all, setInventoryMode is not called.
        Intent intent = getIntent();
        if (intent != null) {
            inventoryFragment.setInventoryMode(intent.getIntExtra("inventoryType", 1));
        }
        // The transaction is not added to the back stack, so back navigation does not pop this
        // root content.
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_content, inventoryFragment).commit();
    }

    public void replaceFragment(PDDStationFragment f) {
        if (EfixPatchProxy.invoke2(f, this, 527).handled) {
            return;
        }
        // Adding to the back stack with a null name lets Back pop f and restore the previous
        // fragment in fl_content.
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_content, f).addToBackStack(null).commit();
    }

    @Override
    public boolean needCreatePhoneOcr() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        return false;
    }
}
