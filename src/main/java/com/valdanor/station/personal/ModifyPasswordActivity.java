/*
 * An activity with layout id 0 and an empty initViews, so it sets up no views of its own.
 */
package com.valdanor.station.personal;

import com.valdanor.station.base.activity.BaseStationActivity;

public class ModifyPasswordActivity extends BaseStationActivity{

    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    public void initViews() {

    }
}
