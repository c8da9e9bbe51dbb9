/*
 * Holds CPU-usage control settings for a container: a frozen-count limit and frozen time at the
 * top level, plus a frequency group (count limit and period) and a time-cost group (period,
 * timeout and timeout limit). The two nested groups are created lazily under the instance lock, so
 * their getters never return null, even after a setter stored null, because they build a default
 * group in that case. Setters replace a whole group at once, and no value is range-checked.
 */
package com.valdanor.almighty.client.bean;

public class ContainerCpuUsageControlConfig {
    /**
     * Defaults to 3.
     */
    private int frozenCountLimit = 3;
    /**
     * Defaults to 600 * 1000 = 600000 and is kept as an int.
     */
    private int frozenTime = 600 * 1000;
    private CpuUsageControlFrequency frequency;
    private CpuUsageControlTimeCost timecost;

    public int getFrozenCountLimit() {
        return frozenCountLimit;
    }

    public void setFrozenCountLimit(int frozenCountLimit) {
        this.frozenCountLimit = frozenCountLimit;
    }

    public int getFrozenTime() {
        return frozenTime;
    }

    public void setFrozenTime(int frozenTime) {
        this.frozenTime = frozenTime;
    }

    /**
     * The check and the creation run under the object's lock, so two threads calling this at once
     * get the same instance and not two separate defaults.
     */
    synchronized public CpuUsageControlFrequency getFrequency() {
        if (frequency == null) {
            frequency = new CpuUsageControlFrequency();
        }
        return frequency;
    }

    synchronized public void setFrequency(CpuUsageControlFrequency frequency) {
        this.frequency = frequency;
    }

    /**
     * Works the same way as getFrequency: if the group is absent, a default one is created under
     * the lock and kept.
     */
    synchronized public CpuUsageControlTimeCost getTimecost() {
        if (timecost == null) {
            timecost = new CpuUsageControlTimeCost();
        }
        return timecost;
    }

    synchronized public void setTimecost(CpuUsageControlTimeCost timecost) {
        this.timecost = timecost;
    }

    @Override
    public String toString() {
        // Reads the fields directly instead of calling the getters, so a group that has not been
        // created yet prints as null and is not created here.
        return "CpuUsageControl{" +
                "frozenCountLimit=" + frozenCountLimit +
                ", frozenTime=" + frozenTime +
                ", frequency=" + frequency +
                ", timecost=" + timecost +
                '}';
    }

    /**
     * A fresh instance defaults to a count limit of 300 and a period of 5 * 1000 = 5000.
     */
    public static class CpuUsageControlFrequency {
        private int countLimit = 300;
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
     * A fresh instance defaults to a period of 10 * 1000 = 10000, a timeout of 1000 and a timeout
     * limit of 3.
     */
    public static class CpuUsageControlTimeCost {
        private int period = 10 * 1000;
        private int timeout = 1000;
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
}
