package meco.webkit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.util.AttributeSet;
import android.view.View;

import com.android.config.ConfigMarker;
import com.android.config.Flag;

/**
 * Stand-in for the meco kernel's WebView (the meco kernel, a downloaded Chromium build, can't be
 * had here): a platform android.webkit.WebView under the meco names, so the kernel wrapper
 * (InternalWebViewImpl, garnolix' WebViewWrapper) runs on the platform engine. The meco clients,
 * settings and listeners are adapted to the platform ones; the meco-only extras answer "not
 * there" (settings flag not ready, no extension).
 */
@SuppressWarnings("deprecation")
public class WebView extends android.webkit.WebView {
    private WebSettings settings;

    public WebView(Context context) {
        super(context);
    }

    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public WebSettings getSettings() {
        if (settings == null) {
            settings = new WebSettings(super.getSettings());
        }
        return settings;
    }

    @Override
    public HitTestResult getHitTestResult() {
        android.webkit.WebView.HitTestResult engineResult = super.getHitTestResult();
        HitTestResult result = new HitTestResult();
        if (engineResult != null) {
            result.setType(engineResult.getType());
            result.setExtra(engineResult.getExtra());
        }
        return result;
    }

    public void setPictureListener(final PictureListener listener) {
        super.setPictureListener(listener == null ? null : new android.webkit.WebView.PictureListener() {
            @Override
            public void onNewPicture(android.webkit.WebView view, Picture picture) {
                listener.onNewPicture(WebView.this, picture);
            }
        });
    }

    /**
     * The whole page as the platform engine records it, between the callback's begin and end.
     */
    public void captureWholePicture(CapturePictureCallback callback) {
        callback.beginCapture(this);
        callback.endCapture(capturePicture());
    }

    /**
     * What the view shows now, drawn once into a Picture of its size.
     */
    public Picture captureViewportPicture() {
        Picture picture = new Picture();
        Canvas canvas = picture.beginRecording(Math.max(getWidth(), 1), Math.max(getHeight(), 1));
        draw(canvas);
        picture.endRecording();
        return picture;
    }

    /**
     * The meco kernel's own settings are not there: never ready.
     */
    public Flag getMecoSettings() {
        return new Flag() {
            @Override
            public boolean isReady() {
                return false;
            }
        };
    }

    /**
     * The meco kernel's extension interface is not there.
     */
    public ConfigMarker getMecoExtension() {
        return null;
    }

    public static class HitTestResult extends android.webkit.WebView.HitTestResult {
    }

    public interface FindListener extends android.webkit.WebView.FindListener {
    }

    public interface PictureListener {
        void onNewPicture(WebView view, Picture picture);
    }

    public abstract static class VisualStateCallback extends android.webkit.WebView.VisualStateCallback {
    }

    public interface CapturePictureCallback {
        void beginCapture(View view);

        void endCapture(Picture picture);
    }
}
