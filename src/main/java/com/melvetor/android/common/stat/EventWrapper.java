/*
 * IEvent built from an OpType, optionally layered over another event. valueMap starts from the
 * inner event's map and writes this wrapper's op code and sub_op over it, while value() delegates
 * to the inner event. Setters return this for chaining, and toAd uses a wrapper to turn clicks and
 * impressions into their ad forms.
 */
package com.melvetor.android.common.stat;

import android.text.TextUtils;

import com.melvetor.android.common.stat.EventStat.OpType;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class EventWrapper implements IEvent, Serializable {

    private static final long serialVersionUID = 5595510919245402277L;

    private OpType op;
    private String subop;
    private boolean secureReport;
    private IEvent innerEvent;
    private Map<String, String> localExtra;

    public EventWrapper(OpType op) {
        this(null, op);
    }

    public EventWrapper(IEvent innerEvent, OpType op) {
        this.innerEvent = innerEvent;
        this.op = op;
    }

    /**
     * 原子事件，转换为广告行为的打点事件
     * <p>
     * 当前只支持曝光和点击两类行为
     *
     */
    public static IEvent toAd(IEvent event) {
        if (event == null) {
            return null;
        }
        if (!(event.op() instanceof OpType)) {
            throw new UnsupportedOperationException("unsupported op: " + event.op());
        }
        OpType opType = (OpType) event.op();
        // For example, toAd(TrackEvent.SEARCH_GOODS_CLICK) returns a wrapper whose op() is
        // CLICK_AD while its map still has op=click, since both codes are "click". Other ops
        // return the same event object.
        switch (opType) {
            case CLICK:
                opType = OpType.CLICK_AD;
                break;
            case IMPR:
                opType = OpType.IMPR_AD;
                break;
            default:
                //do nothing
                return event;
        }
        // The wrapper does not copy the inner event's localExtra or secureReport; it returns its
        // own, which stay null and false unless set.
        return new EventWrapper(event, opType);
    }

    public static EventWrapper wrap(OpType op) {
        if (op == null) {
            return null;
        }
        return new EventWrapper(op);
    }

    public static EventWrapper wrap(OpType op, boolean secureReport) {
        if (op == null) {
            return null;
        }
        return new EventWrapper(op).secureReport(secureReport);
    }

    public EventWrapper localExtra(Map<String, String> localExtra) {
        this.localExtra = localExtra;
        return this;
    }

    @Override
    public Map<String, String> localExtra() {
        return localExtra;
    }

    @Override
    public OpType op() {
        return op;
    }

    public EventWrapper secureReport(boolean secureReport) {
        this.secureReport = secureReport;
        return this;
    }

    @Override
    public boolean secureReport() {
        return secureReport;
    }

    public EventWrapper subOp(String subOp) {
        subop = subOp;
        return this;
    }

    @Override
    public String value() {
        if (innerEvent != null) {
            return innerEvent.value();
        }
        return "";
    }

    @Override
    public Map<String, String> valueMap() {
        // The inner event's map is modified in place and returned, so its keys survive unless op
        // or sub_op overwrite them; with no inner event or a null map, a new HashMap is used.
        Map<String, String> map = null;
        if (innerEvent != null) {
            map = innerEvent.valueMap();
        }
        if (map == null) {
            map = new HashMap<>();
        }

        NullSafeOps.safeMapPut(map, "op", op.code());
        // sub_op is written only when non-empty, so an empty value leaves any inner sub_op in
        // place.
        if (!TextUtils.isEmpty(subop)) {
            NullSafeOps.safeMapPut(map, "sub_op", subop);
        }
        return map;
    }
}
