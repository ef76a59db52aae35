/*
 * Stand-in for the host platform's query filter: =, !=, in, is null, is not null, joined left to
 * right by and/or. A nested object compares by its id, numbers by value; a path through an entry
 * collection matches when any of its rows does.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{Boolean.TRUE, filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{Boolean.FALSE, filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public boolean test(DynamicObject object) {
        boolean result = testSelf(object);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(object);
            result = (Boolean) nest[0] ? result && next : result || next;
        }
        return result;
    }

    public static boolean testAll(QFilter[] filters, DynamicObject object) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(object)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject object) {
        List<Object> found = new ArrayList<>();
        collect(object, property, found);
        switch (cp) {
            case "is null":
                return found.isEmpty() || found.contains(null);
            case "is not null":
                return found.stream().anyMatch(v -> v != null);
            case "=":
                return found.stream().anyMatch(v -> same(v, value));
            case "!=":
                return found.stream().anyMatch(v -> v != null && !same(v, value));
            case "in":
                Collection<?> options = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
                return found.stream().anyMatch(v -> options.stream().anyMatch(o -> same(v, o)));
            // Any other compare type throws here, while the platform's filter also accepts others
            // such as >, < and like.
            default:
                throw new IllegalArgumentException("unsupported compare type " + cp);
        }
    }

    /** Every value the path reaches, one per entry row on the way; objects as their ids. */
    public static void collect(Object current, String path, List<Object> out) {
        if (current instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) current) {
                collect(row, path, out);
            }
        } else if (path == null) {
            out.add(current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current);
        } else if (!(current instanceof DynamicObject)) {
            out.add(current != null && "id".equals(path) ? current : null);
        } else {
            int dot = path.indexOf('.');
            DynamicObject object = (DynamicObject) current;
            if (dot < 0 || object.getValues().containsKey(path)) {
                collect(object.get(path), null, out);
            } else {
                collect(object.get(path.substring(0, dot)), path.substring(dot + 1), out);
            }
        }
    }

    private static boolean same(Object left, Object right) {
        if (left instanceof DynamicObject) {
            left = ((DynamicObject) left).getPkValue();
        }
        if (right instanceof DynamicObject) {
            right = ((DynamicObject) right).getPkValue();
        }
        if (left == null || right == null) {
            return left == right;
        }
        if (left instanceof Number && right instanceof Number) {
            return new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString())) == 0;
        }
        return left.toString().equals(right.toString());
    }
}
