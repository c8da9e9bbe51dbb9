/*
 * Script hooks into the debug registry. Two of them start or end a UI test suite named by an event
 * id. The third records a view snapshot, with a label, for a component or for the page's content
 * view. Registry exceptions from the suite calls are swallowed, and each hook returns undefined.
 */
package xmg.mobilebase.lego.c_m2.bezier;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.valdanor.pinduoduo.lego.v8.component.BaseComponent;
import com.valdanor.pinduoduo.lego.v8.report.DebugRegistry;

import xmg.mobilebase.lego.c_m2.VMState;
import xmg.mobilebase.lego.c_m2.VMTValue;

public class LegoEventBridge {

    /**
     * args[0] is the event id; the array must have at least one element.
     */
    public static VMTValue registerEvent(VMState state, VMTValue[] args) {
        String eventId = args[0].asString();
        try {
            DebugRegistry.getInstance().startUITestSuite(state.getContext().getContext(), eventId);
        } catch (Exception ignored) {
        }
        return VMTValue.undefined(state);
    }

    public static VMTValue unregisterEvent(VMState state, VMTValue[] args) {
        String eventId = args[0].asString();
        try {
            DebugRegistry.getInstance().endUITestSuite(state.getContext().getContext(), eventId);
        } catch (Exception ignored) {
        }
        return VMTValue.undefined(state);
    }

    /**
     * args[1] is the label; other kinds of first argument record nothing.
     */
    public static VMTValue attachViewEvent(VMState state, VMTValue[] args) {
        if (args[0].getObject(state) instanceof BaseComponent) {
            View view = ((BaseComponent) args[0].getObject(state)).getView();
            DebugRegistry.getInstance().snapRecord(view, args[1].asString(), state.getContext().getContext());
        } else if (args[0].getType() == 0) {
            // page view
            Context context = state.getContext().getContext();
            if (context instanceof Activity) {
                // The activity's content view stands for the whole page; a non-activity context
                // records nothing.
                View view = ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
                if (view != null) {
                    DebugRegistry.getInstance().snapRecord(view, args[1].asString(), state.getContext().getContext());
                }
            }
        }
        return VMTValue.undefined(state);
    }
}
