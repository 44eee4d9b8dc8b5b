package com.tallarix.gear.param.structs;

import com.tallarix.gear.param.ArrayParamListener;
import com.tallarix.gear.param.IUpdateSource;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;
import com.tallarix.gear.param.Param;
import com.tallarix.gear.param.ParamOwner;
import com.tallarix.gear.param.ParameterEncodingException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A param whose elements are rows of member params (sub-params), each row mapping sub-OIDs (e.g.
 * "2") to its members; a member may itself be a struct. As a value (setValue, requestChange,
 * toSimpleArray) a row is a Map from sub-OID to the member's value (one element or an array).
 * Member changes are reported as changes of their row.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class ParamStruct extends Param<Map<String, Param<?>>> {
    /** Client property of a member param holding its {@link ISubParam}. */
    private static final String MEMBER_KEY = "structMember";

    private volatile List<Map<String, Param<?>>> rows = new ArrayList<Map<String, Param<?>>>();

    private MemberLink memberLink = new MemberLink();

    /**
     * @param rows one map per row from sub-OID to member param; the members' OIDs are normally
     *        this OID plus "." plus the sub-OID.
     */
    public ParamStruct(ParamOwner owner, ObjectID oid, String name, int type, List<Map<String, Param<?>>> rows) {
        super(owner, oid, name, type, new Map[0], null);
        setRows(rows);
    }

    /** True when the param is a member of a struct. */
    public static boolean isInStruct(Param<?> p) {
        return p != null && p.getClientProperty(MEMBER_KEY) instanceof SubParam;
    }

    /** The struct directly enclosing the param, or null. */
    public static ParamStruct getStructure(Param<?> p) {
        Object s = p == null ? null : p.getClientProperty(MEMBER_KEY);
        return s instanceof SubParam ? ((SubParam) s).struct : null;
    }

    private void setRows(List<Map<String, Param<?>>> newRows) {
        for (int r = newRows.size(); r < rows.size(); r++) {
            for (Param<?> m : rows.get(r).values()) {
                m.removeParamListener(memberLink);
                m.putClientProperty(MEMBER_KEY, null);
            }
        }
        List<Map<String, Param<?>>> normal = new ArrayList<Map<String, Param<?>>>();
        for (int r = 0; r < newRows.size(); r++) {
            Map<String, Param<?>> row = new LinkedHashMap<String, Param<?>>();
            for (Map.Entry<String, Param<?>> e : newRows.get(r).entrySet()) {
                String sub = normalise(e.getKey());
                row.put(sub, e.getValue());
                e.getValue().putClientProperty(MEMBER_KEY, new SubParam(this, r, sub, e.getValue()));
                e.getValue().addParamListener(memberLink);
            }
            normal.add(row);
        }
        rows = normal;
    }

    /** Sub-OIDs in their normal OID form, so "0x2" and "2" name the same member. */
    private static String normalise(String subOid) {
        ObjectID o = OIDUtils.getFrom(subOid);
        return o == null ? subOid : o.toString();
    }

    /**
     * The member at a dotted sub-OID ("5", or "2.5" for member 5 of struct member 2) of a row.
     *
     * @param row the row, null for the first.
     * @return null when there is no such member.
     */
    public ISubParam getParam(Integer row, String subOid) {
        Map<String, Param<?>> r = getValue(row == null ? 0 : row);
        if (r == null || subOid == null) {
            return null;
        }
        subOid = normalise(subOid);
        Param<?> m = r.get(subOid);
        if (m != null) {
            return (ISubParam) m.getClientProperty(MEMBER_KEY);
        }
        int dot = subOid.indexOf('.');
        m = dot > 0 ? r.get(subOid.substring(0, dot)) : null;
        return m instanceof ParamStruct ? ((ParamStruct) m).getParam(null, subOid.substring(dot + 1)) : null;
    }

    /** The members of a row; empty for a row out of range. */
    public List<ISubParam> getSubParams(int row) {
        List<ISubParam> list = new ArrayList<ISubParam>();
        Map<String, Param<?>> r = getValue(row);
        if (r != null) {
            for (Param<?> m : r.values()) {
                list.add((ISubParam) m.getClientProperty(MEMBER_KEY));
            }
        }
        return list;
    }

    @Override
    public int getElementCount() {
        return rows.size();
    }

    @Override
    public Map<String, Param<?>> getValue(int index) {
        List<Map<String, Param<?>>> r = rows;
        return index >= 0 && index < r.size() ? r.get(index) : null;
    }

    @Override
    public Map<String, Param<?>>[] getValue() {
        return rows.toArray(new Map[0]);
    }

    /** A row as a map from sub-OID to the member's simple value (an array for array members). */
    @Override
    public Object toSimpleObject(Map<String, Param<?>> row) {
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, Param<?>> e : row.entrySet()) {
            Param m = e.getValue();
            out.put(e.getKey(), m.isArrayParameter() || m instanceof ParamStruct ? m.toSimpleArray(m.getValue()) : m.toSimpleObject(m.getValue(0)));
        }
        return out;
    }

    @Override
    public String getValueAsString(int index) {
        Map<String, Param<?>> r = getValue(index);
        return r == null ? "" : toSimpleObject(r).toString();
    }

    @Override
    protected Map<String, Param<?>> convert(Object element) throws ParameterEncodingException {
        throw new ParameterEncodingException("Struct rows are applied member by member");
    }

    /**
     * Applies rows (an array or collection of row maps). Extra rows are dropped; missing rows are
     * added as copies of the last row before their values are applied.
     */
    @Override
    public void setValue(IUpdateSource src, Object newValue, UpdateType type) throws ParameterEncodingException {
        Object[] in = newValue instanceof Collection ? ((Collection<?>) newValue).toArray()
            : newValue instanceof Object[] ? (Object[]) newValue : new Object[] { newValue };
        int count = rows.size();
        if (in.length != count) {
            List<Map<String, Param<?>>> newRows = new ArrayList<Map<String, Param<?>>>(rows.subList(0, Math.min(count, in.length)));
            for (int r = count; r < in.length && count > 0; r++) {
                Map<String, Param<?>> row = new LinkedHashMap<String, Param<?>>();
                for (Map.Entry<String, Param<?>> e : rows.get(count - 1).entrySet()) {
                    Param<?> m = e.getValue();
                    row.put(e.getKey(), m.copy(m.getParamOwner(), m.getOid(), m.getType()));
                }
                newRows.add(row);
            }
            setRows(newRows);
        }
        for (int r = 0; r < rows.size(); r++) {
            setRow(src, r, in[r], type);
        }
        if (in.length != count) {
            fireValueChange(-1);
        }
    }

    /** Applies one row map; its members report the change. */
    @Override
    public void setValue(IUpdateSource src, Object newValue, int index, UpdateType type) throws ParameterEncodingException {
        if (getValue(index) == null) {
            throw new ParameterEncodingException("Invalid row " + index + " for " + getOid());
        }
        setRow(src, index, newValue, type);
    }

    private void setRow(IUpdateSource src, int row, Object rowValue, UpdateType type) throws ParameterEncodingException {
        if (rowValue == null) {
            return;
        }
        if (!(rowValue instanceof Map)) {
            throw new ParameterEncodingException("A struct row must be a map of sub-OIDs to values: " + rowValue);
        }
        for (Map.Entry<?, ?> e : ((Map<?, ?>) rowValue).entrySet()) {
            ISubParam sp = getParam(row, String.valueOf(e.getKey()));
            if (sp == null) {
                throw new ParameterEncodingException("No member " + e.getKey() + " in " + getOid());
            }
            Object v = e.getValue() instanceof Param ? ((Param<?>) e.getValue()).getValue() : e.getValue();
            sp.getParam().setValue(src, v, type);
        }
    }

    /** Resets every member to its initial value. */
    @Override
    public void resetValue() throws ParameterEncodingException {
        for (Map<String, Param<?>> r : rows) {
            for (Param<?> m : r.values()) {
                m.resetValue();
            }
        }
    }

    /** Copies the struct with copies of all members under the new OID. */
    @Override
    public Param<Map<String, Param<?>>> copy(ParamOwner owner, ObjectID newOid, int type) {
        ParamStruct c = (ParamStruct) super.copy(owner, newOid, type);
        List<Map<String, Param<?>>> newRows = new ArrayList<Map<String, Param<?>>>();
        for (Map<String, Param<?>> r : rows) {
            Map<String, Param<?>> row = new LinkedHashMap<String, Param<?>>();
            for (Map.Entry<String, Param<?>> e : r.entrySet()) {
                Param<?> m = e.getValue();
                row.put(e.getKey(), m.copy(owner, OIDUtils.getFrom(newOid + "." + e.getKey()), m.getType()));
            }
            newRows.add(row);
        }
        c.rows = new ArrayList<Map<String, Param<?>>>();
        c.memberLink = c.new MemberLink();
        c.setRows(newRows);
        return c;
    }

    /** Reports a member's change as a change of its row of this struct. */
    private final class MemberLink implements ArrayParamListener {
        @Override
        public void paramChanged(Param<?> p) {
            Object s = p.getClientProperty(MEMBER_KEY);
            if (s instanceof SubParam && ((SubParam) s).struct == ParamStruct.this) {
                fireValueChange(((SubParam) s).row);
            }
        }

        @Override
        public void paramChanged(Param<?> p, int index) {
            paramChanged(p);
        }
    }

    /** The membership record of one member. */
    private static final class SubParam implements ISubParam {
        private final ParamStruct struct;
        private final int row;
        private final String subOid;
        private final Param<?> param;

        SubParam(ParamStruct struct, int row, String subOid, Param<?> param) {
            this.struct = struct;
            this.row = row;
            this.subOid = subOid;
            this.param = param;
        }

        @Override
        public Param<?> getParam() {
            return param;
        }

        @Override
        public ParamStruct getStructure() {
            return struct;
        }

        @Override
        public int getRow() {
            return row;
        }

        @Override
        public String getSubOid() {
            return subOid;
        }
    }
}
