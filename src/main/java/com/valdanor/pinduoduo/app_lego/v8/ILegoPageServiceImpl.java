/*
 * Implements ILegoPageService with a preload that does nothing.
 */
package com.valdanor.pinduoduo.app_lego.v8;

import com.valdanor.pinduoduo.lego.service.ILegoPageService;

public class ILegoPageServiceImpl implements ILegoPageService {
    @Override
    public void preload(String url) {

    }
}
