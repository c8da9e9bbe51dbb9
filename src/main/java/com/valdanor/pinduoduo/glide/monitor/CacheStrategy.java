package com.valdanor.pinduoduo.glide.monitor;

/**
 * The report ids under which image monitoring reports, as a business supplies them through its
 * {@link CacheStrategyProvider}.
 */
public interface CacheStrategy {
    int getReportIdA();

    int getReportIdB();

    int getReportIdC();

    int getReportIdD();

    int getReportIdE();

    int getReportIdF();
}
