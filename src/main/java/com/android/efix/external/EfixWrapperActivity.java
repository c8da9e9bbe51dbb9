/*
 * Base activity that decides in onCreate whether its asset and resource lookups also go through
 * the callback from ResourceCallbackHolder. checkResEnable sets efixResEnable from
 * PatchRunningInfo's activity-name and page-type arrays; NewPageActivity is also matched on the
 * ForwardProps page type in its launch extras. While the flag and the resources-patch switch are
 * both on, getAssets and getResources notify the callback before returning the superclass values.
 * Any throwable is logged and ignored.
 */
package com.android.efix.external;

import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.melvetor.android.common.entity.ForwardProps;
import com.android.efix.PatchRunningInfo;
import com.valdanor.core.log.Logger;

public class EfixWrapperActivity extends FragmentActivity {
    public boolean efixResEnable = false;

    private void checkResEnable() {
        if (PatchRunningInfo.RES_ACTIVITY_NAME_ARRAY == null) {
            return;
        }

        String simpleName = getClass().getSimpleName();
        if (!contains(PatchRunningInfo.RES_ACTIVITY_NAME_ARRAY, simpleName)) {
            return;
        }

        if (TextUtils.equals("NewPageActivity", simpleName)) {
            if (contains(PatchRunningInfo.RES_PAGE_TYPE_ARRAY,
                    "efix_all")) {
                Logger.i("EfixWrapperActivity", "enable efix res for all page");
                efixResEnable = true;
                return;
            }

            // For NewPageActivity without the "efix_all" entry, the flag turns on only if the
            // "props" extra is a ForwardProps whose type is listed; missing extras or another
            // object type leave it false.
            Intent intent = getIntent();
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                return;
            }
            Object object = bundle.getSerializable("props");
            if (object instanceof ForwardProps) {
                ForwardProps forwardProps = (ForwardProps) object;
                String type = forwardProps.getType();
                if (contains(PatchRunningInfo.RES_PAGE_TYPE_ARRAY, type)) {
                    Logger.i("EfixWrapperActivity", "enable efix res for page: %s", type);
                    efixResEnable = true;
                }
            }
        } else {
            Logger.i("EfixWrapperActivity", "enable efix res for activity: %s", this);
            efixResEnable = true;
        }
    }

    /**
     * A null array or null key gives false, and TextUtils.equals compares the strings by content.
     */
    private static boolean contains(String[] array, String key) {
        if (array == null || key == null) {
            return false;
        }

        for (String item : array) {
            if (TextUtils.equals(item, key)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public AssetManager getAssets() {
        if (efixResEnable
                && PatchRunningInfo.HAS_RESOURCES_PATCH) {
            try {
                AssetManager result = super.getAssets();
                // The callback gets the superclass Resources together with the fetched
                // AssetManager; if it throws, the catch falls through and super.getAssets() is
                // called a second time.
                ResourceCallbackHolder.getCallback()
                        .onActivityGetAssets(super.getResources(), result);
                return result;
            } catch (Throwable t) {
                Logger.e("EfixWrapperActivity", t);
            }
        }

        return super.getAssets();
    }

    @Override
    public Resources getResources() {
        if (efixResEnable
                && PatchRunningInfo.HAS_RESOURCES_PATCH) {
            try {
                Resources result = super.getResources();
                // The callback returns nothing, so after it runs the method still returns
                // super.getResources().
                ResourceCallbackHolder.getCallback().onActivityGetResources(result);
            } catch (Throwable t) {
                Logger.e("EfixWrapperActivity", t);
            }
        }

        return super.getResources();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The check runs before super.onCreate, so the flag is already set when the superclass
        // starts using resources; a throwable from the check is logged and leaves the flag false.
        if (PatchRunningInfo.HAS_RESOURCES_PATCH) {
            try {
                checkResEnable();
            } catch (Throwable t) {
                Logger.e("EfixWrapperActivity", t);
            }
        }

        super.onCreate(savedInstanceState);

    }
}
