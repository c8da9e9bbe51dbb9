/*
 * Supplies the request handler that the CdnClient uses for image downloads. When isPNetEnabled is
 * on, BusinessProxy.getCdnSource may supply a ready handler or only a source label. Otherwise a
 * new CdnDataFetcher is built with a label.
 */
package com.valdanor.pinduoduo.glide.component;

import android.util.Pair;

import com.valdanor.basiccomponent.cdn.fetch.CdnRequestHandler;
import com.valdanor.basiccomponent.cdn.fetch.CdnRequestHandlerProvider;
import com.valdanor.pinduoduo.glide.business.BusinessProxy;
import com.valdanor.pinduoduo.glide.cdn.CdnDataFetcher;
import com.valdanor.pinduoduo.glide.config.ImageConfigManager;

public class ComponentCdnProvider implements CdnRequestHandlerProvider {

    @Override
    public CdnRequestHandler getHandler() {
        // This label stays when the switch is off, when getCdnSource returns null, or when both
        // members of the pair are null.
        String grayCdnSource = "okhttp_for_pnet_no_hit_gray";
        if(ImageConfigManager.getInstance().isPNetEnabled()){
            Pair<CdnRequestHandler, String> data = BusinessProxy.getCdnSource();
            if(data != null && data.first != null) {
                return data.first;
            }else if(data != null && data.second != null){
                grayCdnSource = data.second;
            }
        }

        return new CdnDataFetcher(grayCdnSource);
    }
}
