// Stand-in for Android-PickerView (com.contrarywind:Android-PickerView, not served here), under the
// shrunk names the app's callers use: b.a_2 is the custom-layout listener, handed the picker's own
// layout once it is inflated so the caller can bind its buttons.
package com.bigkoo.pickerview.b;

import android.view.View;

public interface a_2 {

    void a(View view);
}
