/*
 * Holds mutable CPU usage control settings with built-in defaults: a frozen count limit and a
 * frozen time at the top level, plus two nested groups, one limiting call frequency and one
 * limiting time cost. Synchronized getters create the nested groups lazily, so those getters never
 * return null. The int fields and their accessors have no locking. No setter checks the range of
 * its value.
 */
package com.valdanor.almighty.bean;

/**
 * 配置项：Plugin 执行 cpu 控制配置
 */
public class ContainerCpuUsageControlConfig {

    /**
     * Frequency group: by default it allows at most 300 calls within a period of 5000 (5 * 1000).
     */
    public static class CpuUsageControlFrequency {
        /**
         * Cpu 调用频率限制：最大调用次数
         */
        private int countLimit = 300;
        /**
         * Cpu 调用频率限制：指定时间段
         */
        private int period = 5 * 1000;

        public int getCountLimit() {
            return countLimit;
        }

        public void setCountLimit(int countLimit) {
            this.countLimit = countLimit;
        }

        public int getPeriod() {
            return period;
        }

        public void setPeriod(int period) {
            this.period = period;
        }

        @Override
        public String toString() {
            return "CpuUsageControlFrequency{" +
                    "countLimit=" + countLimit +
                    ", period=" + period +
                    '}';
        }
    }

    /**
     * Time-cost group: by default it uses a period of 10000, a timeout of 1000 and a timeoutLimit
     * of 3 within each period.
     */
    public static class CpuUsageControlTimeCost {
        /**
         * Cpu 耗时限制：指定某个周期
         */
        private int period = 10 * 1000;
        /**
         * Cpu 耗时限制：在所在周期限制内最大耗时
         */
        private int timeout = 1000;
        /**
         * Cpu 耗时限制：周期内最大超过 timeout 限制的次数
         */
        private int timeoutLimit = 3;

        public int getPeriod() {
            return period;
        }

        public void setPeriod(int period) {
            this.period = period;
        }

        public int getTimeout() {
            return timeout;
        }

        public void setTimeout(int timeout) {
            this.timeout = timeout;
        }

        public int getTimeoutLimit() {
            return timeoutLimit;
        }

        public void setTimeoutLimit(int timeoutLimit) {
            this.timeoutLimit = timeoutLimit;
        }

        @Override
        public String toString() {
            return "CpuUsageControlTimeCost{" +
                    "period=" + period +
                    ", timeout=" + timeout +
                    ", timeoutLimit=" + timeoutLimit +
                    '}';
        }
    }

    /**
     * 冻结次数限制
     */
    private int frozenCountLimit = 3;
    /**
     * 冻结时间
     */
    private int frozenTime = 10 * 60 * 1000;
    /**
     * 调用频率控制
     */
    private CpuUsageControlFrequency frequency;
    /**
     * 调用耗时控制
     */
    private CpuUsageControlTimeCost timecost;

    public int getFrozenCountLimit() {
        return frozenCountLimit;
    }

    public void setFrozenCountLimit(int frozenCountLimit) {
        this.frozenCountLimit = frozenCountLimit;
    }

    /**
     * Defaults to 600000, which is 10 * 60 * 1000.
     */
    public int getFrozenTime() {
        return frozenTime;
    }

    public void setFrozenTime(int frozenTime) {
        this.frozenTime = frozenTime;
    }

    /**
     * Creates a default group on first access under the object's lock, so threads that race here
     * share one instance. After setFrequency(null), the next call builds a fresh default instead
     * of returning null.
     */
    public synchronized CpuUsageControlFrequency getFrequency() {
        if (frequency == null) {
            frequency = new CpuUsageControlFrequency();
        }

        return frequency;
    }

    public synchronized void setFrequency(CpuUsageControlFrequency frequency) {
        this.frequency = frequency;
    }

    /**
     * Uses the same lazy default and the same lock as getFrequency, so a null timecost is replaced
     * by a new default group.
     */
    public synchronized CpuUsageControlTimeCost getTimecost() {
        if (timecost == null) {
            timecost = new CpuUsageControlTimeCost();
        }

        return timecost;
    }

    public synchronized void setTimecost(CpuUsageControlTimeCost timecost) {
        this.timecost = timecost;
    }


    /**
     * Reads the nested fields directly. A group that was never fetched or set prints as null, and
     * printing never creates one.
     */
    @Override
    public String toString() {
        return "CpuUsageControl{" +
                "frozenCountLimit=" + frozenCountLimit +
                ", frozenTime=" + frozenTime +
                ", frequency=" + frequency +
                ", timecost=" + timecost +
                '}';
    }
}
