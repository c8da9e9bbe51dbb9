/*
 * Covers the player with a still image on certain internal play events and removes it on others,
 * driven by the controller's listener. displayState picks the mode. In state 2 a fresh snapshot is
 * taken on event 1012 and hidden on 1011. In state 1 a first frame or cover image is captured on
 * event 1023, shown on 1015 and hidden on 1002. Any other state ignores all events.
 * attachContainer must have run before showSnapshot can place the image view, and release undoes
 * the listener and view wiring.
 */
package com.valdanor.pdd_av_foundation.playcontrol.manager;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valdanor.pdd_av_foundation.pdd_media_core_api.AVCommonShell;
import com.valdanor.pdd_av_foundation.pddplayerkit.playerchecker.PlayerSession;
import com.valdanor.pdd_av_foundation.playcontrol.controller.InnerPlayController;
import com.valdanor.pdd_av_foundation.playcontrol.listener.PlayCallbackAdapter;
import com.valdanor.pdd_av_fundation.pddplayer.render.VideoSnapShotListener;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.lang.ref.WeakReference;

public class SnapshotController {
    private String logTag = "" + NullSafeOps.safeObjectHashCode(this);
    private int displayState;
    /**
     * Created once per instance from the shared application context and moved between containers
     * as needed.
     */
    private ImageView snapshotView;
    private FrameLayout snapshotContainer;
    /**
     * Holds the state-1 image between capture on event 1023 and display on 1015; may be null when
     * neither a first frame nor a cover image exists.
     */
    private Bitmap firstFrame;

    /**
     * Weak, so this class does not keep the play controller reachable; every use checks for null.
     */
    private WeakReference<InnerPlayController> sessionRef;
    public SnapshotController(InnerPlayController innerPlayController) {
        this.sessionRef = new WeakReference<>(innerPlayController);
        this.snapshotView = new ImageView(AVCommonShell.getInstance().getContext());
        // eventListener is already assigned here, because instance field initializers run before
        // the constructor body regardless of their position in the class.
        innerPlayController.addInternalPlayListener(eventListener);
    }

    private PlayCallbackAdapter eventListener = new PlayCallbackAdapter() {

        @Override
        public void onPlayerEvent(int what, Bundle extra) {
            switch (what) {
                case 1015:
                    if (displayState == 1) {
                        PlayerLogger.i("ControlerContainer", logTag, "destroy show snapshot");
                        showSnapshot();
                    }
                    break;
                case 1012:
                    if (displayState == 2) {
                        PlayerLogger.i("ControlerContainer", logTag, "pause show snapshot");
                        showSnapshot();
                    }
                    break;
                case 1011:
                    if (displayState == 2) {
                        PlayerLogger.i("ControlerContainer", logTag, "start hide snapshot");
                        hideSnapshot();
                    }
                    break;
                case 1002:
                    if (displayState == 1) {
                        PlayerLogger.i("ControlerContainer", logTag, "renderstart hide snapshot");
                        hideSnapshot();
                    }
                    break;
                case 1023:
                    if (displayState == 1) {
                        PlayerLogger.i("ControlerContainer", logTag, "will destroy get fst frame");
                        captureFirstFrame();
                    }
                    break;
                default:
                    break;
            }

        }
    };

    private void captureFirstFrame() {
        InnerPlayController controller = sessionRef.get();
        if (null == controller) {
            return;
        }
        // Anything other than a Bitmap under this key, including null, falls through to the cover
        // image.
        Object obj = controller.getProperty(1073).getObject("obj_fst_frame");
        if (obj instanceof Bitmap) {
            PlayerLogger.i("ControlerContainer", logTag, "get first frame before release: " + obj);
            this.firstFrame = (Bitmap) obj;
        } else {
            // fall back to the player's cover image
            PlayerSession corePlayer = controller.getCorePlayer();
            if (corePlayer != null && null != corePlayer.getCoverImage()) {
                firstFrame = corePlayer.getCoverImage();
            } else {
                this.firstFrame = null;
            }
            PlayerLogger.i("ControlerContainer", logTag, "can not get first frame before release, may use cover image: " + this.firstFrame);
        }
    }

    public void setDisplayState(int displayState) {
        this.displayState = displayState;
    }

    /**
     * Ensures the snapshot container sits in rootView. An attached container with a different
     * parent is removed and replaced by a new one, and one already in rootView is kept. A missing
     * or detached container is created and added.
     */
    public ViewGroup attachContainer(ViewGroup rootView) {
        ViewParent curParent = null != snapshotContainer ? snapshotContainer.getParent() : null;
        if (curParent instanceof ViewGroup) {
            if (curParent != rootView) {
                PlayerLogger.i("ControlerContainer", logTag, "updateSnapShotContainer remove old container and add snapshot container");
                ((ViewGroup) curParent).removeView(snapshotContainer);
                // A fresh container is made rather than reusing the removed one, so the image view
                // stays in the old container until showSnapshot moves it.
                createContainer(rootView);
                // With a null rootView the container is built from the application context and
                // returned unattached.
                if (rootView != null) {
                    rootView.addView(snapshotContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
            } else {
                PlayerLogger.i("ControlerContainer", logTag, "updateSnapShotContainer equal");
            }
        } else {
            PlayerLogger.i("ControlerContainer", logTag, "updateSnapShotContainer add snapshot container");
            createContainer(rootView);
            if (rootView != null) {
                rootView.addView(snapshotContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
        return snapshotContainer;
    }

    private void createContainer(ViewGroup rootView) {
        if (rootView != null) {
            this.snapshotContainer = new FrameLayout(rootView.getContext());
        } else {
            this.snapshotContainer = new FrameLayout(AVCommonShell.getInstance().getContext());
        }
    }

    public void showSnapshot() {
        PlayerLogger.i("ControlerContainer", logTag, "showSnapShot");
        // First make sure snapshotView lives in the current container, taking it out of any other
        // parent, since a view can have only one parent.
        ViewParent curParent = snapshotView.getParent();
        if (curParent instanceof ViewGroup) {
            ViewGroup originView = (ViewGroup) curParent;
            if (originView != snapshotContainer) {
                PlayerLogger.i("ControlerContainer", logTag, "updateSnapShotImageView remove old container and add snapshot container");
                originView.removeView(snapshotView);
                // Without a prior attachContainer call the container is null and the view stays
                // detached, so nothing becomes visible.
                if (snapshotContainer != null) {
                    snapshotContainer.addView(snapshotView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                }
            } else {
                PlayerLogger.i("ControlerContainer", logTag, "updateSnapShotImageView equal");
            }
        } else {
            PlayerLogger.i("ControlerContainer", logTag, "updateSnapShotImageView add snapshot container");
            if (snapshotContainer != null) {
                snapshotContainer.addView(snapshotView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }

        InnerPlayController controller = sessionRef.get();
        if (null == controller) {
            return;
        }
        final PlayerSession session = controller.corePlayer;
        // State 2 grabs a new frame asynchronously; the callback drops a null bitmap or one
        // arriving after playback resumed, so a late result cannot cover running video.
        if (displayState == 2) {
            session.snapshot(new VideoSnapShotListener() {
                @Override
                public void getBitmap(Bitmap bitmap) {
                    PlayerLogger.i("ControlerContainer", logTag, "snapshot got: " + bitmap);
                    if (null != bitmap && !session.isPlaying2()) {
                        snapshotView.setImageBitmap(bitmap);
                        NullSafeOps.safeSetImageVisibility(snapshotView, View.VISIBLE);
                    }
                }
            }, 0);
        } else if (displayState == 1) {
            // State 1 sets the stored frame even when null, which clears the image; visibility
            // changes only when a frame exists and the player is not playing.
            snapshotView.setImageBitmap(this.firstFrame);
            if (null != this.firstFrame && !session.isPlaying2()) {
                NullSafeOps.safeSetImageVisibility(snapshotView, View.VISIBLE);
            }
        }
    }

    public void hideSnapshot() {
        PlayerLogger.i("ControlerContainer", logTag, "hideSnapShot");
        // Clearing the bitmap drops the view's reference to it, not just its visibility.
        snapshotView.setImageBitmap(null);
        NullSafeOps.safeSetImageVisibility(snapshotView, View.GONE);
    }

    /**
     * Removes the listener first so no further events can show or capture images, then detaches
     * the container and clears stored images.
     */
    public void release() {
        InnerPlayController controller = sessionRef.get();
        if (null != controller) {
            controller.removeInternalPlayListener(eventListener);
        }
        if (null != this.snapshotContainer && snapshotContainer.getParent() instanceof ViewGroup) {
            ((ViewGroup) snapshotContainer.getParent()).removeView(snapshotContainer);
        }
        cleanDisplay();
    }

    /**
     * Drops the stored frame and the displayed bitmap but leaves the view's visibility as it is.
     */
    public void cleanDisplay() {
        PlayerLogger.i("ControlerContainer", logTag, "cleanDisplay");
        this.firstFrame = null;
        snapshotView.setImageBitmap(null);
    }
}
