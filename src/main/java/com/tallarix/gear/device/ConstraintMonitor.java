package com.tallarix.gear.device;

import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.gear.param.Constraint;
import com.tallarix.gear.param.IConstraintChangeListener;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Watches a constraint a view uses in place of its param's own. When the constraint is replaced
 * (e.g. a named {@code <constraint>} defined again), the listener gets the new one.
 */
public class ConstraintMonitor implements IMustBeClosed {
    private static final List<ConstraintMonitor> monitors = new CopyOnWriteArrayList<>();

    private volatile Constraint constraint;
    private final IConstraintChangeListener listener;

    public ConstraintMonitor(Constraint c, Param<?> param, IConstraintChangeListener listener) {
        this.constraint = c;
        this.listener = listener;
        monitors.add(this);
    }

    public Constraint getConstraint() {
        return constraint;
    }

    @Override
    public void close() {
        monitors.remove(this);
    }

    /**
     * Moves every monitor of the old constraint to the new one and tells its listener.
     */
    public static void constraintReplaced(Constraint oldConstraint, Constraint newConstraint) {
        for (ConstraintMonitor m : monitors) {
            if (m.constraint == oldConstraint) {
                m.constraint = newConstraint;
                m.listener.replaceConstraint(oldConstraint, newConstraint);
            }
        }
    }

    /**
     * A constraint read from an external object.
     */
    public static class ConstraintFetchResult {
        private final Constraint constraint;
        private final ObjectID source;

        public ConstraintFetchResult(Constraint constraint, ObjectID source) {
            this.constraint = constraint;
            this.source = source;
        }

        public Constraint getConstraint() {
            return constraint;
        }

        /**
         * The external object the constraint was read from.
         */
        public ObjectID getSource() {
            return source;
        }
    }
}
