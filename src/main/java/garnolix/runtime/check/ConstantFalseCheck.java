package garnolix.runtime.check;

import com.android.config.c;

/**
 * Always answers false, with no state and no delegation.
 */
public class ConstantFalseCheck implements c {
    @Override
    public boolean a() {
        return false;
    }
}
