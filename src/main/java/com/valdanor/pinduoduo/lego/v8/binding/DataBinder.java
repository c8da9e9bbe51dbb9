package com.valdanor.pinduoduo.lego.v8.binding;

import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

/**
 * The data binding of one lego page, made on first use by LegoContext.getDataBinder(); it belongs
 * to its page's context.
 */
public class DataBinder {
    private final LegoContext legoContext;

    public DataBinder(LegoContext legoContext) {
        this.legoContext = legoContext;
    }
}
