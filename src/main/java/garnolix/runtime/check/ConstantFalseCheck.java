/*
 * Implements Flag with isReady fixed to false in every case.
 */
package garnolix.runtime.check;

import com.android.config.Flag;

public class ConstantFalseCheck implements Flag {
    @Override
    public boolean isReady() {
        return false;
    }
}
