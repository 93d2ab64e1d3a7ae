package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups several titled actions behind one control; subclasses decide how one of them is picked.
 */
public abstract class CompositeListener implements Executor {

    /**
     * The order here is the order titles are shown in, and indexes are picked by it.
     */
    private final List<TitledExecutor> executors = new ArrayList<>();

    /**
     * Appends an action; actions keep the order they were added in.
     */
    public CompositeListener add(TitledExecutor executor) {
        executors.add(executor);
        // Returns this so several adds can be chained.
        return this;
    }

    protected List<TitledExecutor> getExecutors() {
        // Returns the live list, not a copy, so later additions are seen.
        return executors;
    }
}
