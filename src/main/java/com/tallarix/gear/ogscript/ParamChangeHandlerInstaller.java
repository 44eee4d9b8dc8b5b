package com.tallarix.gear.ogscript;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.oglml.context.IStyledElementContext;
import com.tallarix.common.oglml.ogscript.IOGScriptHandlerProcessor;
import com.tallarix.common.oglml.ogscript.OGScriptStatics;
import com.tallarix.common.util.IMustBeClosed;
import com.tallarix.common.util.stringfixers.StringFixerRegistry;
import com.tallarix.gear.dashlight.contexts.DefaultParamSource;
import com.tallarix.gear.param.ArrayParamListener;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamListener;
import com.tallarix.gear.param.structs.ISubParam;
import com.tallarix.gear.param.structs.ParamStruct;
import com.tallarix.gear.param.util.IParamListenerOwner;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import org.mozilla.javascript.Function;
import org.w3c.dom.Element;

/**
 * The "onchange" handler processor: runs an ogScript handler, with 'this' the param wrapper,
 * whenever the watched param element changes value.
 */
@SuppressWarnings("rawtypes")
public class ParamChangeHandlerInstaller implements IOGScriptHandlerProcessor {

    public ParamChangeHandlerInstaller() {
    }

    /**
     * Installs {@code onchange} of an element other than {@code param} (which its own factory
     * handles) that names a param by "oid", and optionally "element" (index, default 0).
     */
    @Override
    public boolean installHandler(IStyledElementContext<?> context, Element element, Object target, String script) {
        if ("param".equals(element.getTagName()) || !element.hasAttribute("oid")) {
            return false;
        }
        StringFixerRegistry fixer = StringFixerRegistry.getSingleton();
        Param<?> p = DefaultParamSource.getParamSource().getParam(context,
                OIDUtils.getFrom(fixer.fixID(element.getAttribute("oid"), context)));
        if (p == null) {
            return false;
        }
        int index = element.hasAttribute("element") ? StringParseUtils.parseIntSafe(fixer.fixID(element.getAttribute("element"), context)) : 0;
        install(context, p::addParamListener, p::removeParamListener, p.getOid(), index, p.getValue(index), script, false,
                "true".equals(fixer.fixID(element.getAttribute("skipuithread"), context)),
                "true".equals(fixer.fixID(element.getAttribute("alwaysnotify"), context)));
        return true;
    }

    /**
     * Runs script whenever element index of the owner's param changes.
     *
     * @param currentValue the value now shown, so only later changes notify
     * @param allElements true to notify on changes of any element
     * @param skipUIThread true to run on the notifying thread instead of the Swing thread
     * @param alwaysNotify true to run even when the value did not change
     */
    public static void addOnChange(IStyledElementContext context, IParamListenerOwner owner, ObjectID oid, int index,
            Object currentValue, String script, boolean allElements, boolean skipUIThread, boolean alwaysNotify) {
        install(context, owner::addParamListener, owner::removeParamListener, oid, index, currentValue, script, allElements,
                skipUIThread, alwaysNotify);
    }

    private static void install(final IStyledElementContext<?> context, Consumer<ParamListener> add, final Consumer<ParamListener> remove,
            ObjectID oid, final int index, final Object currentValue, String script, final boolean allElements,
            final boolean skipUIThread, final boolean alwaysNotify) {
        final Function f = OGScriptStatics.compileHandler(context, script, "onchange of " + oid);
        if (f == null) {
            return;
        }
        final ArrayParamListener l = new ArrayParamListener() {
            private Object last = currentValue;
            private ParamScriptable thisObj;

            @Override
            public void paramChanged(Param<?> p) {
                changed(p, -1);
            }

            @Override
            public void paramChanged(Param<?> p, int i) {
                changed(p, i);
            }

            private void changed(Param<?> p, int i) {
                if (context.isClosed() || (!allElements && i >= 0 && i != index) || index >= p.getElementCount()) {
                    return;
                }
                final ParamScriptable t;
                synchronized (this) {
                    Object v = allElements ? p.getValue() : p.getValue(index);
                    if (!alwaysNotify && Objects.deepEquals(v, last)) {
                        return;
                    }
                    last = v;
                    if (thisObj == null || thisObj.getRawParam() != p) {
                        thisObj = new ParamScriptable(context, p, index);
                    }
                    t = thisObj;
                }
                if (skipUIThread || SwingUtilities.isEventDispatchThread()) {
                    OGScriptStatics.callHandler(context, f, t);
                } else {
                    SwingUtilities.invokeLater(() -> OGScriptStatics.callHandler(context, f, t));
                }
            }
        };
        add.accept(l);
        context.addElementToCleanUp(() -> remove.accept(l));
    }

    /**
     * A param listener for script callbacks that watches one element (or all, when the index is
     * null). It registers itself on the param (and for cleanup with the context) when created and
     * unregisters in close().
     */
    public abstract static class CombinedParamListener implements ArrayParamListener, IMustBeClosed {

        private final Integer index;
        private final Param<?> param;

        public CombinedParamListener(IStyledElementContext context, Integer index, Param<?> param) {
            this.index = index;
            this.param = param;
            param.addParamListener(this);
            if (context != null) {
                context.addElementToCleanUp(this);
            }
        }

        public Integer getIndex() {
            return index;
        }

        @Override
        public void paramChanged(Param<?> p) {
            paramChanged(p, null, false);
        }

        @Override
        public void paramChanged(Param<?> p, int changedIndex) {
            if (index == null || changedIndex < 0 || index.intValue() == changedIndex) {
                paramChanged(p, Integer.valueOf(changedIndex), false);
            }
        }

        /**
         * @param changedIndex the changed element, or null when the whole param may have changed
         * @param force true when the listener must run even without a value change
         */
        public abstract void paramChanged(Param<?> p, Integer changedIndex, boolean force);

        @Override
        public void close() {
            param.removeParamListener(this);
        }
    }

    /**
     * Listens to value changes of the members of a struct param, for one row (or all rows when
     * the row index is null). It registers itself when created (following rows as they are added
     * or removed) and unregisters in close().
     */
    public abstract static class StructParamListener implements ArrayParamListener, IMustBeClosed {

        private final ParamStruct param;
        private final Integer rowIndex;
        private final Map<Param<?>, ISubParam> members = new IdentityHashMap<>();

        private final ArrayParamListener memberListener = new ArrayParamListener() {
            @Override
            public void paramChanged(Param<?> p) {
                paramChanged(p, -1);
            }

            @Override
            public void paramChanged(Param<?> p, int index) {
                ISubParam sp;
                synchronized (members) {
                    sp = members.get(p);
                }
                if (sp != null) {
                    subParamChanged(sp, sp.getRow(), sp.getSubOid(), p, index);
                }
            }
        };

        public StructParamListener(IStyledElementContext context, ParamStruct param, Integer rowIndex) {
            this.param = param;
            this.rowIndex = rowIndex;
            attach();
            param.addParamListener(this);
            if (context != null) {
                context.addElementToCleanUp(this);
            }
        }

        private void attach() {
            synchronized (members) {
                members.keySet().forEach(m -> m.removeParamListener(memberListener));
                members.clear();
                for (int r = 0; r < param.getElementCount(); r++) {
                    if (rowIndex == null || rowIndex.intValue() == r) {
                        for (ISubParam sp : param.getSubParams(r)) {
                            members.put(sp.getParam(), sp);
                            sp.getParam().addParamListener(memberListener);
                        }
                    }
                }
            }
        }

        /** The watched row, or null for all rows. */
        public Integer getIndex() {
            return rowIndex;
        }

        /** True to get one call with index -1 for a whole-array change instead of one per element. */
        public boolean isSingleNotification() {
            return false;
        }

        /**
         * @param subParam the changed member of the struct
         * @param rowIndex the struct row
         * @param subOid the member's OID within the row
         * @param changedParam the member param that changed
         * @param index the changed element of changedParam, or -1 for all
         */
        public abstract void subParamChanged(ISubParam subParam, int rowIndex, String subOid, Param<?> changedParam, int index);

        /** Rows were added or removed: follows the new members and reports them all as changed. */
        @Override
        public void paramChanged(Param<?> p) {
            attach();
            List<ISubParam> changed;
            synchronized (members) {
                changed = new ArrayList<>(members.values());
            }
            for (ISubParam sp : changed) {
                subParamChanged(sp, sp.getRow(), sp.getSubOid(), sp.getParam(), -1);
            }
        }

        /** Row changes are reported by the members themselves. */
        @Override
        public void paramChanged(Param<?> p, int index) {
        }

        @Override
        public void close() {
            param.removeParamListener(this);
            synchronized (members) {
                members.keySet().forEach(m -> m.removeParamListener(memberListener));
                members.clear();
            }
        }
    }
}
