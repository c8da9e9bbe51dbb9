/*
 * Base class for player event components that hold their PlayerController only through a weak
 * reference, so a component never keeps the controller alive. The constructor copies the
 * controller's config tag; without a controller the tag stays the string form of this object's
 * hash code. The key and manager are set after construction: DefaultComponentManager assigns both
 * when the component is added. Every protected helper looks up the controller first and does
 * nothing, or returns null, once it is gone.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.event2;

import android.content.Context;
import android.os.Bundle;

import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerReporter;
import com.valdanor.pdd_av_foundation.pddplayerkit.playerchecker.PlayerController;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import java.lang.ref.WeakReference;

public abstract class BasePlayer implements PlayerListener {

    protected String tag = "" + SafeCalls.hashCode(this);
    protected WeakReference<PlayerController> playerRef;
    private Context context;
    private EventSource manager;
    private ReceiverEventListener host;
    private String key;

    public BasePlayer(PlayerController player, Context mContext) {
        if (player != null) {
            playerRef = new WeakReference<>(player);
            tag = player.getConfig().tag;
        }
        context = mContext;
    }

    @Override
    public void onDetach() {
    }

    @Override
    public void onAttach() {

    }

    @Override
    public final void setManager(EventSource sender) {
        manager = sender;
    }

    @Override
    public final void setHost(ReceiverEventListener recv) {
        host = recv;
    }


    /**
     * Package-private, so only classes in this package, such as the manager during attach, can
     * assign the key.
     */
    void setKey(String key) {
        this.key = key;
    }

    @Override
    public final String getKey() {
        return key;
    }

    @Override
    public void release() {
        // Clears only the context; the controller reference, manager and host are left as they
        // are.
        context = null;
    }

    /**
     * Returns null when no controller was given to the constructor or it has been garbage
     * collected, so callers must check before use.
     */
    protected PlayerController getPlayer() {
        return playerRef != null && playerRef.get() != null ? playerRef.get() : null;
    }

    protected void sendMessage(int msg, Bundle bundle) {
        PlayerController player = getPlayer();
        if (player != null) {
            // Forwards with a fixed first argument of 1, arg 0 and no byte data; only the message
            // id and bundle vary.
            player.sendEvent(1, msg, 0, bundle, null);
        }
    }

    protected PlayerReporter getReporter() {
        PlayerController player = getPlayer();
        return player != null ? player.getReporter() : null;
    }


    protected void postToUi(Runnable runnable) {
        PlayerController player = getPlayer();
        if (player != null) {
            player.postToUi(runnable);
        }
    }

    protected void postToWorker(Runnable runnable) {
        PlayerController player = getPlayer();
        if (player != null) {
            player.postToWorker(runnable);
        }
    }
}
