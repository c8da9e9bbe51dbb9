/*
 * Base for reporters that gather keyed string, long and float values. upload sends them through
 * uploadAll only while AnalysisReport is enabled, and otherwise does nothing.
 */
package com.valdanor.pinduoduo.pddxing.report;

public abstract class Reporter {
    public abstract void addString(String key, String val);

    public abstract void addLong(String key, long val);

    public abstract void addFloat(String key, float val);

    protected abstract void uploadAll();

    public void upload() {
        if (AnalysisReport.isEnabled()) {
            uploadAll();
        }
    }

    public abstract void clear();

    public interface Builder {
        Reporter build(int groupId);
    }
}
