/*
 * Script controls for video components. Each function checks that the first argument resolves to a
 * VideoComponent, then forwards to its seek, play, pause, stop, release or state getters. A wrong
 * or missing target gives undefined instead of an error. Most functions log a null argument array,
 * but seek and getCurrentTime check only the length.
 */
package xmg.mobilebase.lego.c_m2.bezier;

import com.valdanor.pinduoduo.lego.v8.component.VideoComponent;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

import xmg.mobilebase.lego.c_m2.VMState;
import xmg.mobilebase.lego.c_m2.VMTValue;

public class VideoHandler {

    /**
     * args must not be null here, since only the length is checked.
     */
    public static VMTValue seek(VMState state, VMTValue[] args) {
        if (args.length == 0) {
            return VMTValue.undefined(state);
        }
        if (!(args[0].getObject(state) instanceof VideoComponent)) {
            return VMTValue.undefined(state);
        }
        // seek reads the position from args[1]; a single argument gives undefined.
        if (args.length < 2) {
            return VMTValue.undefined(state);
        }
        // asInt truncates the script number before it is passed to seekTo.
        int value = args[1].asInt();
        ((VideoComponent) args[0].getObject(state)).seekTo(value);
        return VMTValue.undefined(state);
    }


    /**
     * Returns undefined, not false, when the target is not a video, so scripts have to test for
     * that case.
     */
    public static VMTValue isPaused(VMState state, VMTValue[] args) {
        LegoContext legoContext = state.getContext();
        if (args == null) {
            legoContext.getLogger().e("CM2Video", "DomHandler_isPaused args is null");
            return VMTValue.undefined(state);
        }
        if (args.length == 0) {
            return VMTValue.undefined(state);
        }
        VMTValue domValue = args[0];
        if (!(domValue.getObject(state) instanceof VideoComponent)) {
            return VMTValue.undefined(state);
        }
        // The component is fetched again with getObject for the call rather than reused from the
        // check.
        return VMTValue.fromBoolean(state, ((VideoComponent) domValue.getObject(state)).isPaused());
    }

    /**
     * Returns undefined in every case; play, pause, stop and release below follow the same
     * pattern.
     */
    public static VMTValue play(VMState state, VMTValue[] args) {
        LegoContext legoContext = state.getContext();
        if (args == null) {
            legoContext.getLogger().e("CM2Video", "DomHandler_play args is null");
            return VMTValue.undefined(state);
        }
        if (args.length == 0) {
            return VMTValue.undefined(state);
        }
        VMTValue domValue = args[0];
        if (!(domValue.getObject(state) instanceof VideoComponent)) {
            return VMTValue.undefined(state);
        }
        ((VideoComponent) domValue.getObject(state)).play();
        return VMTValue.undefined(state);
    }

    public static VMTValue pause(VMState state, VMTValue[] args) {
        LegoContext legoContext = state.getContext();
        if (args == null) {
            legoContext.getLogger().e("CM2Video", "DomHandler_pause args is null");
            return VMTValue.undefined(state);
        }
        if (args.length == 0) {
            return VMTValue.undefined(state);
        }
        VMTValue domValue = args[0];
        if (!(domValue.getObject(state) instanceof VideoComponent)) {
            return VMTValue.undefined(state);
        }
        ((VideoComponent) domValue.getObject(state)).pause();
        return VMTValue.undefined(state);
    }

    /**
     * Same rules as isPaused: the result is a boolean only for a video target.
     */
    public static VMTValue isMuted(VMState state, VMTValue[] args) {
        LegoContext legoContext = state.getContext();
        if (args == null) {
            legoContext.getLogger().e("CM2Video", "DomHandler_isMuted args is null");
            return VMTValue.undefined(state);
        }
        if (args.length == 0) {
           return VMTValue.undefined(state);
        }
        VMTValue domValue = args[0];
        if (!(domValue.getObject(state) instanceof VideoComponent)) {
            return VMTValue.undefined(state);
        }
        return VMTValue.fromBoolean(state, ((VideoComponent) domValue.getObject(state)).isMuted());
    }

    public static VMTValue stop(VMState state, VMTValue[] args) {
        LegoContext legoContext = state.getContext();
        if (args == null) {
            legoContext.getLogger().e("CM2Video", "DomHandler_stop args is null");
            return VMTValue.undefined(state);
        }
        if (args.length == 0) {
            return VMTValue.undefined(state);
        }
        VMTValue domValue = args[0];
        if (!(domValue.getObject(state) instanceof VideoComponent)) {
            return VMTValue.undefined(state);
        }
        ((VideoComponent) domValue.getObject(state)).stop();
        return VMTValue.undefined(state);
    }

    /**
     * Forwards to the component's release and does nothing more.
     */
    public static VMTValue release(VMState state, VMTValue[] args) {
        LegoContext legoContext = state.getContext();
        if (args == null) {
            legoContext.getLogger().e("CM2Video", "DomHandler_release args is null");
            return VMTValue.undefined(state);
        }
        if (args.length == 0) {
            return VMTValue.undefined(state);
        }
        VMTValue domValue = args[0];
        if (!(domValue.getObject(state) instanceof VideoComponent)) {
            return VMTValue.undefined(state);
        }
        ((VideoComponent) domValue.getObject(state)).release();
        return VMTValue.undefined(state);
    }

    /**
     * args must not be null; the current time comes back as an int.
     */
    public static VMTValue getCurrentTime(VMState state, VMTValue[] args) {
        if (args.length == 0) {
            return VMTValue.undefined(state);
        }
        VMTValue domValue = args[0];
        if (!(domValue.getObject(state) instanceof VideoComponent)) {
            return VMTValue.undefined(state);
        }
        return VMTValue.fromInt(state, ((VideoComponent) domValue.getObject(state)).getCurrentTime());
    }

}
