/*
 * Global service contract that builds a support Fragment from a route string and decides whether a
 * Context with a Bundle is intercepted.
 */
package com.valdanor.pinduoduo.common.router.intercepte;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.valdanor.router.GlobalService;

public interface IRouterFragmentFactory extends GlobalService {

    String TAG_VM_PLUGIN = "ms_tag_fragment_factory_vm_plugin";

    Fragment create(Context context, String route);

    boolean intercept(Context context, Bundle bundle);

}
