package androidx.appcompat.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stand-in for androidx.appcompat's AppCompatImageView (AndroidX AppCompat, not served from Maven
 * Central): the superclass of the bundled lottie's LottieAnimationView. A plain ImageView without
 * AppCompat's tinting and vector-drawable support.
 */
public class AppCompatImageView extends ImageView {
    public AppCompatImageView(Context context) {
        super(context);
    }

    public AppCompatImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppCompatImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
