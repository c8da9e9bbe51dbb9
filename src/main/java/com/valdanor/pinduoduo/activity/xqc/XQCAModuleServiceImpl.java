/*
 * Router-facing implementation that forwards each call to the XQCAService singleton and returns
 * its results unchanged; getInstance creates that singleton on the first call.
 */
package com.valdanor.pinduoduo.activity.xqc;

public class XQCAModuleServiceImpl implements IXQCAService {
    @Override
    public void registerListener(XQCListener listener) {
        XQCAService.getInstance().registerListener(listener);
    }

    @Override
    public void unregisterListener(XQCListener listener) {
        XQCAService.getInstance().unregisterListener(listener);
    }

    @Override
    public XQCModel getCurrentXQCModel() {
        return XQCAService.getInstance().getCurrentXQCModel();
    }

    @Override
    public XQCModel getLatestXQCModel() {
        return XQCAService.getInstance().getLatestXQCModel();
    }
}
