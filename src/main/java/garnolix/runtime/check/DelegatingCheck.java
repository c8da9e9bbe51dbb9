/*
 * Forwards isReady to the Flag given at construction, returning false when that Flag is null.
 */
package garnolix.runtime.check;

import com.android.config.Flag;

public class DelegatingCheck implements Flag {
    private Flag delegate;

    public DelegatingCheck(Flag delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean isReady() {
        return delegate != null ? delegate.isReady() : false;
    }
}
