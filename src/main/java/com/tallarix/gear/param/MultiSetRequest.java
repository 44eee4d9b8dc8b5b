package com.tallarix.gear.param;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A batch of param changes that an owner applies together in one execute() call. A later change
 * of the same OID and index replaces the earlier one.
 */
public class MultiSetRequest {
    /** One queued change; a null index means the whole array. */
    public static final class Change {
        private final ObjectID oid;
        private final Integer index;
        private final Object value;

        Change(ObjectID oid, Integer index, Object value) {
            this.oid = oid;
            this.index = index;
            this.value = value;
        }

        public ObjectID getOid() {
            return oid;
        }

        public Integer getIndex() {
            return index;
        }

        public Object getValue() {
            return value;
        }
    }

    private final List<Change> changes = new ArrayList<Change>();

    public MultiSetRequest() {
    }

    public synchronized void requestParamChange(ObjectID oid, Object[] values) {
        add(new Change(oid, null, values));
    }

    public synchronized void requestParamChange(ObjectID oid, Integer index, Object value) {
        add(new Change(oid, index, value));
    }

    private void add(Change c) {
        // A whole-array change supersedes every queued change of that OID.
        changes.removeIf(o -> o.oid.equals(c.oid) && (c.index == null || Objects.equals(o.index, c.index)));
        changes.add(c);
    }

    /** The queued changes in request order. */
    public synchronized List<Change> getChanges() {
        return Collections.unmodifiableList(new ArrayList<Change>(changes));
    }
}
