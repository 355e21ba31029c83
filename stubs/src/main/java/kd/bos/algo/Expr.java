package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in helper: turns a data set expression into H2 SQL. Column names become quoted references, "==" becomes
 * "=", "= null" / "!= null" become IS (NOT) NULL, a long literal 123L becomes 123, a double-quoted text becomes a
 * SQL string, and "in var" takes its values from the given map as parameters.
 */
final class Expr {

    private static final Pattern AS_ALIAS = Pattern.compile("(?is)^(.*\\S)\\s+as\\s+([A-Za-z_][\\w.]*)$");
    private static final Pattern BARE_ALIAS = Pattern.compile("(?s)^(.*[\\w)'\"])\\s+([A-Za-z_]\\w*)$");
    private static final Pattern KEYWORD_END =
        Pattern.compile("(?is).*\\b(then|else|when|case|and|or|not|in|is|like|end)$");

    private Expr() {
    }

    /** Splits a comma-separated list at top level. */
    static List<String> split(String list) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        char quote = 0;
        int start = 0;
        for (int i = 0; i < list.length(); i++) {
            char c = list.charAt(i);
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                items.add(list.substring(start, i).trim());
                start = i + 1;
            }
        }
        if (!list.substring(start).trim().isEmpty()) {
            items.add(list.substring(start).trim());
        }
        return items;
    }

    /** A select item as {expression, alias}; an item without alias is named as written. */
    static String[] item(String item) {
        String s = item.trim();
        Matcher m = AS_ALIAS.matcher(s);
        if (m.matches()) {
            return new String[] {m.group(1), m.group(2)};
        }
        m = BARE_ALIAS.matcher(s);
        if (m.matches() && !KEYWORD_END.matcher(m.group(1)).matches()) {
            return new String[] {m.group(1), m.group(2)};
        }
        return new String[] {s, s};
    }

    static String quote(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    /**
     * Translates an expression. columns maps lower-case column names to their SQL reference; vars (may be null)
     * holds the values of "in var" lists, whose parameters are appended to params.
     */
    static String translate(String expr, Map<String, String> columns, Map<String, Object> vars, List<Object> params) {
        StringBuilder out = new StringBuilder();
        int n = expr.length();
        int i = 0;
        while (i < n) {
            char c = expr.charAt(i);
            if (c == '\'') {
                int j = i + 1;
                while (j < n && !(expr.charAt(j) == '\'' && (j + 1 >= n || expr.charAt(j + 1) != '\''))) {
                    j += expr.charAt(j) == '\'' ? 2 : 1;
                }
                out.append(expr, i, Math.min(j + 1, n));
                i = j + 1;
            } else if (c == '"') {
                int j = expr.indexOf('"', i + 1);
                j = j < 0 ? n : j;
                out.append('\'').append(expr.substring(i + 1, j).replace("'", "''")).append('\'');
                i = j + 1;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i;
                while (j < n && (Character.isLetterOrDigit(expr.charAt(j)) || expr.charAt(j) == '_'
                    || expr.charAt(j) == '.' && j + 1 < n && Character.isLetter(expr.charAt(j + 1)))) {
                    j++;
                }
                String word = expr.substring(i, j);
                int k = skipSpace(expr, j);
                String lower = word.toLowerCase();
                if (k < n && expr.charAt(k) == '(') {
                    out.append(word);
                } else if (columns.containsKey(lower)) {
                    out.append(columns.get(lower));
                } else if (lower.equals("in") && vars != null) {
                    int e = k;
                    while (e < n && (Character.isLetterOrDigit(expr.charAt(e)) || expr.charAt(e) == '_')) {
                        e++;
                    }
                    String var = expr.substring(k, e);
                    if (!var.isEmpty() && vars.containsKey(var)) {
                        out.append("IN ").append(inList(vars.get(var), params));
                        j = e;
                    } else {
                        out.append(word);
                    }
                } else {
                    out.append(word);
                }
                i = j;
            } else if (Character.isDigit(c)) {
                int j = i;
                while (j < n && (Character.isDigit(expr.charAt(j)) || expr.charAt(j) == '.')) {
                    j++;
                }
                out.append(expr, i, j);
                if (j < n && (expr.charAt(j) == 'L' || expr.charAt(j) == 'l')) {
                    j++;
                }
                i = j;
            } else if (c == '=' || c == '!' && i + 1 < n && expr.charAt(i + 1) == '='
                || c == '<' && i + 1 < n && expr.charAt(i + 1) == '>') {
                boolean not = c != '=';
                int j = i + (c == '=' && (i + 1 >= n || expr.charAt(i + 1) != '=') ? 1 : 2);
                int k = skipSpace(expr, j);
                if (expr.regionMatches(true, k, "null", 0, 4)
                    && (k + 4 >= n || !Character.isLetterOrDigit(expr.charAt(k + 4)))) {
                    out.append(not ? " IS NOT NULL" : " IS NULL");
                    i = k + 4;
                } else {
                    out.append(not ? "<>" : "=");
                    i = j;
                }
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    private static int skipSpace(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        return i;
    }

    private static String inList(Object value, List<Object> params) {
        Collection<?> values = value instanceof Collection ? (Collection<?>) value
            : value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : Collections.singletonList(value);
        if (values.isEmpty()) {
            return "(NULL)";
        }
        params.addAll(values);
        return "(" + String.join(",", Collections.nCopies(values.size(), "?")) + ")";
    }
}
