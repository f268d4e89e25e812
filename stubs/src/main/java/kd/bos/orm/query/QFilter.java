// Stand-in for the host platform: a query condition, evaluated for real over the in-memory store.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.Values;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Pattern ATOM = Pattern.compile(
            "\\s*([\\w.]+)\\s*(is not null|is null|not in|not like|like|in|>=|<=|!=|<>|=|>|<)\\s*(\\?|'[^']*'|[-\\w.]+)?\\s*",
            Pattern.CASE_INSENSITIVE);
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    /** The properties this condition and the conditions joined to it test. */
    public String[] getProperties() {
        List<String> properties = new ArrayList<>();
        properties.add(property);
        for (Object[] nest : nests) {
            properties.addAll(Arrays.asList(((QFilter) nest[1]).getProperties()));
        }
        return properties.toArray(new String[0]);
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        if (filter == null) {
            return this;
        }
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter == null) {
            return this;
        }
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** A new filter with this one's condition and joined conditions; joining to it leaves this one as it is. */
    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        copy.nests.addAll(nests);
        return copy;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public static QFilter like(String property, String value) {
        return new QFilter(property, "like", value);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    /** A condition written as text: atoms joined by and/or, with ? taking the next parameter. */
    public static QFilter of(String expression, Object... params) {
        String[] parts = expression.split("(?i)\\s+(?=(and|or)\\s)");
        QFilter result = null;
        int next = 0;
        for (String part : parts) {
            String joiner = "and";
            String atom = part.trim();
            if (result != null) {
                joiner = atom.substring(0, atom.indexOf(' ')).toLowerCase();
                atom = atom.substring(joiner.length()).trim();
            }
            Matcher m = ATOM.matcher(atom);
            if (!m.matches()) {
                throw new IllegalArgumentException("QFilter.of cannot read: " + atom);
            }
            Object v = null;
            String raw = m.group(3);
            if ("?".equals(raw)) {
                v = params[next++];
            } else if (raw != null) {
                v = raw.startsWith("'") ? raw.substring(1, raw.length() - 1) : raw;
            }
            QFilter atomFilter = new QFilter(m.group(1), m.group(2), v);
            result = result == null ? atomFilter : ("or".equals(joiner) ? result.or(atomFilter) : result.and(atomFilter));
        }
        return result;
    }

    /** Whether the values the getter finds for each property path meet this condition. */
    public boolean test(Function<String, List<Object>> getter) {
        // Each and/or joins the condition built so far with the nested one: a.or(b).and(c) is (a or b) and c.
        boolean result = testAtom(getter);
        for (Object[] nest : nests) {
            boolean v = ((QFilter) nest[1]).test(getter);
            result = "and".equals(nest[0]) ? result && v : result || v;
        }
        return result;
    }

    private boolean testAtom(Function<String, List<Object>> getter) {
        List<Object> found = property.matches("-?\\d+") ? Collections.singletonList(property) : getter.apply(property);
        switch (cp) {
            case "!=":
            case "<>":
                return !anyMatch(found, "=");
            case "not in":
                return !anyMatch(found, "in");
            case "not like":
                return !anyMatch(found, "like");
            case "is not null":
                return !anyMatch(found, "is null");
            case "is null":
                return found.isEmpty() || anyMatch(found, "is null");
            default:
                return anyMatch(found, cp);
        }
    }

    private boolean anyMatch(List<Object> found, String op) {
        for (Object v : found) {
            if (matches(v, op)) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object v, String op) {
        switch (op) {
            case "is null":
                return v == null || "".equals(v) || (property.endsWith("id") && Values.compare(v, 0) == 0);
            case "in":
                return valuesOf(value).stream().anyMatch(x -> Values.compare(v, x) == 0);
            case "like":
            case "ftlike":
                String pattern = ("ftlike".equals(op) ? "%" + value + "%" : String.valueOf(value))
                        .replace(".", "\\.").replace("%", ".*").replace("_", ".");
                return v != null && Values.show(v).matches("(?s)" + pattern);
            default:
                if (v == null || value == null) {
                    return "=".equals(op) && v == value;
                }
                int c = Values.compare(v, value);
                switch (op) {
                    case "=":
                        return c == 0;
                    case ">":
                        return c > 0;
                    case ">=":
                        return c >= 0;
                    case "<":
                        return c < 0;
                    case "<=":
                        return c <= 0;
                    default:
                        throw new UnsupportedOperationException("QFilter operator " + op);
                }
        }
    }

    private static Collection<?> valuesOf(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            List<Object> list = new ArrayList<>();
            for (long l : (long[]) value) {
                list.add(l);
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    /** The conditions joined to this one by and/or (with theirs, when deep). */
    public List<QFilterNest> getNests(boolean deep) {
        List<QFilterNest> list = new ArrayList<>();
        for (Object[] nest : nests) {
            QFilter f = (QFilter) nest[1];
            list.add(new QFilterNest((String) nest[0], f));
            if (deep) {
                list.addAll(f.getNests(true));
            }
        }
        return list;
    }

    /** One condition joined to a filter, with its joining operator. */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + (value == null ? "" : " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value)));
        for (Object[] nest : nests) {
            sb.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return sb.toString();
    }

    /** The filter as text that can travel in a form's parameters (Java serialization, Base64). */
    public String toSerializedString() {
        try (java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
             java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bytes)) {
            out.writeObject(this);
            out.flush();
            return java.util.Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The filter from its serialized text; null for empty text. */
    public static QFilter fromSerializedString(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(
                new java.io.ByteArrayInputStream(java.util.Base64.getDecoder().decode(text)))) {
            return (QFilter) in.readObject();
        } catch (java.io.IOException | ClassNotFoundException e) {
            throw new IllegalArgumentException("not a serialized filter", e);
        }
    }
}
