package com.valdanor.pinduoduo.glide.monitor;

/**
 * The report ids used while no monitor class is registered (BusinessRegistry.monitorClass): every
 * id is 0, which ImageReportUtil treats as invalid, so nothing is reported.
 */
public class ImageTask implements CacheStrategyProvider, CacheStrategy {

    @Override
    public CacheStrategy getCacheStrategy() {
        return this;
    }

    @Override
    public int getReportIdA() {
        return 0;
    }

    @Override
    public int getReportIdB() {
        return 0;
    }

    @Override
    public int getReportIdC() {
        return 0;
    }

    @Override
    public int getReportIdD() {
        return 0;
    }

    @Override
    public int getReportIdE() {
        return 0;
    }

    @Override
    public int getReportIdF() {
        return 0;
    }
}
