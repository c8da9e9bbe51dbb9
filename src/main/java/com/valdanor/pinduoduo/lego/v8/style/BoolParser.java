package com.valdanor.pinduoduo.lego.v8.style;

public interface BoolParser {
    // 0 is false; 1 and any value above 500 are true; everything else is false.
    static boolean toBool2(int trueFalseUnknown) {
        // Values from 2 to 500 and all negatives count as false.
        if (trueFalseUnknown == 0) return false;
        else if (trueFalseUnknown == 1) return true;
        else if (trueFalseUnknown > 500) return true;
        else return false;
    }

}
