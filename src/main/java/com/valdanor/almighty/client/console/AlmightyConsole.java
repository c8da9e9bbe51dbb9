/*
 * Holds one shared console, reached through getInstance, that init prepares from a state and
 * output supplied by the caller. init stores the context in a static field, clears the listener
 * and handler sets, and then records the output and state. Only when the state reports enabled
 * does it add a trace writer, print a startup line and add a session built from the config. The
 * startup print reads output, so init has to assign output before the enabled branch runs.
 */
package com.valdanor.almighty.client.console;

import android.content.Context;

import com.valdanor.almighty.client.console.session.ConsoleSession;
import com.valdanor.almighty.client.console.state.ConsoleState;
import com.valdanor.almighty.client.console.trace.ConsoleTraceWriter;
import com.valdanor.almighty.core.AlmightyClient;
import com.valdanor.almighty.util.LazyHolder;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Singleton entry point of the Almighty console.
 */
public class AlmightyConsole {
    public static Context context;
    /**
     * The holder builds the console through create(), which can reach the private constructor
     * because it is nested inside the class.
     */
    private static final LazyHolder<AlmightyConsole> instanceHolder = new LazyHolder<AlmightyConsole>() {
        @Override
        protected AlmightyConsole create() {
            return new AlmightyConsole();
        }
    };
    private Set<Object> listeners = new CopyOnWriteArraySet<>();
    private Set<Object> handlers = new HashSet<>();
    private List<Runnable> pendingTasks = new CopyOnWriteArrayList<>();
    private ConsoleState state = new ConsoleState();
    private ConsoleOutput output;

    private AlmightyConsole() {
    }

    public static AlmightyConsole getInstance() {
        return instanceHolder.get();
    }

    /**
     * Reads output with no null check, so it must run only after init has assigned it.
     */
    private void logStartup() {
        output.print(SafeCalls.formatSafely("Run Almighty in process %s", "support"));
    }

    /**
     * State and output are required, while config and context may be null; listeners and handlers
     * are cleared on each call, so repeated enabled inits keep only the latest session.
     */
    public void init(AlmightyClient config, Context context, ConsoleState state, ConsoleOutput output) {
        // Both are checked before any field changes, so a rejected call leaves the previous
        // context, sets, output and state as they were.
        if (state == null || output == null) {
            throw new IllegalArgumentException("args can't be null");
        }

        AlmightyConsole.context = context;
        listeners.clear();
        handlers.clear();

        // Assigned ahead of the enabled branch because logStartup prints through it.
        this.output = output;
        setState(state);

        // Building the trace writer acts on the trace file at once. With a disabled state, both
        // sets stay empty after the clears above.
        if (state.isEnabled()) {
            listeners.add(new ConsoleTraceWriter());
            logStartup();
            handlers.add(new ConsoleSession(config));
        }
    }

    public void setState(ConsoleState state) {
        this.state = state;
    }
}
