package com.tallarix.common.oglml.format.swing;

import com.tallarix.common.oglml.format.GenericControlFormatter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A formatter that applies each command itself, else through its registered sub-formatters,
 * else through its parent formatter (so a child context also knows its parents' commands).
 */
public abstract class ExtensibleControlFormatter<T> extends GenericControlFormatter<T> {

    /** A pluggable handler of format commands. */
    public interface ISubFormatter<T> {

        /** Applies the command to the control; returns false when it is not this one's command. */
        boolean applyCommand(GenericControlFormatter<T> formatter, String command, T control);
    }

    private final ExtensibleControlFormatter<T> parent;
    private final List<ISubFormatter<T>> subFormatters = new CopyOnWriteArrayList<>();

    protected ExtensibleControlFormatter(ExtensibleControlFormatter<T> parent) {
        this.parent = parent;
    }

    public void registerSubFormatter(ISubFormatter<T> subFormatter) {
        subFormatters.add(subFormatter);
    }

    /** Applies one built-in command; returns false when it is not a built-in one. */
    protected abstract boolean applyBuiltInCommand(String command, T control);

    /** Applies one command through this formatter, its sub-formatters and its parents. */
    protected boolean applyCommand(String command, T control) {
        if (applyBuiltInCommand(command, control)) {
            return true;
        }
        for (ISubFormatter<T> sub : subFormatters) {
            if (sub.applyCommand(this, command, control)) {
                return true;
            }
        }
        return parent != null && parent.applyCommand(command, control);
    }

    @Override
    public Object getCache() {
        Object c = super.getCache();
        return c == null && parent != null ? parent.getCache() : c;
    }
}
