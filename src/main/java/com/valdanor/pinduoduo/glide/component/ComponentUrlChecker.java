/*
 * Used as the CdnClient fetch policy to decide which URLs it accepts. With isPNetEnabled on,
 * BusinessProxy.isValidUrl decides; otherwise CdnDomainDetector.isCdnHost does.
 */
package com.valdanor.pinduoduo.glide.component;

import com.valdanor.basiccomponent.cdn.fetch.CdnUrlFilter;
import com.valdanor.pinduoduo.glide.business.BusinessProxy;
import com.valdanor.pinduoduo.glide.cdn.CdnDomainDetector;
import com.valdanor.pinduoduo.glide.config.ImageConfigManager;

public class ComponentUrlChecker implements CdnUrlFilter {
    @Override
    public boolean accept(String url) {
        if(ImageConfigManager.getInstance().isPNetEnabled()){
            return BusinessProxy.isValidUrl(url);
        }
        return CdnDomainDetector.isCdnHost(url);
    }
}
