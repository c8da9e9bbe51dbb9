package garnolix.runtime.check;

import com.android.config.c;

public class DelegatingCheck implements c {
    private c delegate;

    public DelegatingCheck(c delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean a() {
        // A null delegate answers false instead of throwing.
        return delegate != null ? delegate.a() : false;
    }
}
