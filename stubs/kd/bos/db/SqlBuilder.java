/* Stand-in for the host platform's SQL builder: parts joined by a space, values bound as parameters. */
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SqlBuilder {
    private final List<String> parts = new ArrayList<>();
    private final List<Object> params = new ArrayList<>();

    public SqlBuilder append(String sql, Object... values) {
        parts.add(sql);
        params.addAll(Arrays.asList(values));
        return this;
    }

    public SqlBuilder appendIn(String prefix, Object[] values) {
        return appendIn(prefix, Arrays.asList(values));
    }

    public SqlBuilder appendIn(String prefix, List<?> values) {
        parts.add(prefix + " IN (" + String.join(",", Collections.nCopies(values.size(), "?")) + ")");
        params.addAll(values);
        return this;
    }

    public String getSQL() {
        return String.join(" ", parts);
    }

    public Object[] getParams() {
        return params.toArray();
    }
}
