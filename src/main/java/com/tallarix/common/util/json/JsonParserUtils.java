/*
 * Converts Rhino script values to plain Java data, and plain data to JSON text. unwrap recursively
 * turns script arrays into Object[] and other script objects into LinkedHashMaps keyed by property
 * id. serializeJSON runs write over the value: write unwraps script values first, recurses into
 * maps and sequences, and escapes strings through quote. jsonToMap parses with Rhino's JsonParser
 * inside an entered Context and then unwraps the result the same way.
 */
package com.tallarix.common.util.json;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.Wrapper;
import org.mozilla.javascript.json.JsonParser;

/**
 * Converts script (Rhino) values into plain Java data, and plain Java data to and from JSON text.
 * Script arrays become {@code Object[]}, script objects become ordered {@code Map}s.
 */
public class JsonParserUtils {
    private static final JsonParserUtils instance = new JsonParserUtils();

    public static JsonParserUtils getDefault() {
        return instance;
    }

    /** Returns the plain Java form of a script value; non-script values are returned as is. */
    public Object unwrap(Object value) {
        // Undefined and NOT_FOUND both become null, so missing script properties and array holes
        // read as absent values.
        if (value == null || value instanceof Undefined || value == Scriptable.NOT_FOUND) {
            return null;
        }
        // This test comes before the Scriptable branch because wrapped Java objects are Scriptable
        // too; without it they would be turned into maps.
        if (value instanceof Wrapper) {
            return ((Wrapper) value).unwrap();
        }
        if (value instanceof CharSequence) {
            return value.toString();
        }
        if (value instanceof NativeArray) {
            NativeArray a = (NativeArray) value;
            // An index that holds no element gives NOT_FOUND from get, which the recursive call
            // turns into null.
            Object[] out = new Object[(int) a.getLength()];
            for (int i = 0; i < out.length; i++) {
                out[i] = unwrap(a.get(i, a));
            }
            return out;
        }
        if (value instanceof Scriptable) {
            Scriptable s = (Scriptable) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Object id : s.getIds()) {
                // Ids are either Integers (index-like keys) or Strings, and each needs its own get
                // overload. All keys end up as strings, so key 1 becomes "1".
                Object v = id instanceof Integer ? s.get((Integer) id, s) : s.get(id.toString(), s);
                map.put(id.toString(), unwrap(v));
            }
            return map;
        }
        return value;
    }

    /** Serializes maps, collections, arrays, numbers, booleans, strings and script values. */
    public String serializeJSON(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, value);
        return sb.toString();
    }

    private void write(StringBuilder sb, Object v) {
        if (v instanceof Scriptable || v instanceof Wrapper) {
            // After unwrapping, a script array or object reaches the array or map branch below.
            v = unwrap(v);
        }
        if (v == null) {
            sb.append("null");
        }
        else if (v instanceof Boolean || v instanceof Integer || v instanceof Long || v instanceof Short
                || v instanceof Byte) {
            sb.append(v);
        }
        else if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                sb.append("null");
            }
            else if (d == Math.rint(d) && Math.abs(d) < 1e15) {
                sb.append((long) d);
            }
            else {
                sb.append(d);
            }
        }
        else if (v instanceof Map) {
            sb.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                sb.append(sep);
                quote(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
                sep = ",";
            }
            sb.append('}');
        }
        else if (v instanceof Collection || v.getClass().isArray()) {
            // A collection is copied to an array once. Other arrays, primitive ones included, are
            // read through reflection, so int[]{1,2} is written as [1,2].
            Object[] items = v instanceof Collection ? ((Collection<?>) v).toArray() : null;
            int n = items != null ? items.length : Array.getLength(v);
            sb.append('[');
            for (int i = 0; i < n; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                write(sb, items != null ? items[i] : Array.get(v, i));
            }
            sb.append(']');
        }
        else {
            // Every other value, including characters and enums, is written as its quoted
            // toString.
            quote(sb, v.toString());
        }
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    }
                    else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
    }

    /**
     * Parses a JSON object into a map (nested objects are maps, arrays are {@code Object[]}).
     *
     * @return null when the text is not a JSON object
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> jsonToMap(String json) {
        Context cx = Context.enter();
        try {
            // initSafeStandardObjects gives the parser a scope to create objects in. Context.exit
            // in the finally block pairs with this enter even when parsing fails.
            Object parsed = new JsonParser(cx, cx.initSafeStandardObjects()).parseValue(json);
            Object value = unwrap(parsed);
            // Valid JSON that is not an object, such as an array or a number, also yields null.
            return value instanceof Map ? (Map<String, Object>) value : null;
        }
        catch (JsonParser.ParseException e) {
            return null;
        }
        finally {
            Context.exit();
        }
    }
}
