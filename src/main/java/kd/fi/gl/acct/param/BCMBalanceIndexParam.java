/*
 * Builds the catalog once, in a static initializer. amount and qty register each fetch type under
 * several keys: the index for the local and the original currency, the field list for each, and
 * the flag sets. Query code reads the field lists to choose columns, and reads the indexes with
 * rowCountByFetchType to add up signed column values. All getters return the same static mutable
 * collections, so a change made through one is seen by every caller.
 */
package kd.fi.gl.acct.param;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;

/**
 * 取数类型目录：每个取数类型取哪些余额字段、怎样算一行的金额，以及重分类、贷方、借贷方向、倒减损益的类型集合。
 * 与 BCMAcctFiled 的编码和字段一致。索引不含 dc：方向由公式借贷方向（_y 类型）或重分类规则（JC/DC、JY/DY、JFCY/DFCY）处理。
 * 本位币索引的键为 "类型_L"（*local 字段），原币索引的键为 "类型"（*for 字段）；数量类型两者都取 *qty 字段。
 * 前缀 L 的类型（如 LY）取原币余额的本位币金额，FormulaParam 去掉 L 后按 "类型_L" 取索引。
 */
public class BCMBalanceIndexParam {

    /**
     * Types flagged R, together with their L-prefixed forms.
     */
    private static final Set<String> FETCH_TYPE_RECLASS = new HashSet<>();
    /**
     * Types flagged D, together with their L-prefixed forms.
     */
    private static final Set<String> FETCH_TYPE_D = new HashSet<>();
    /**
     * Types flagged Y, together with their L-prefixed forms.
     */
    private static final Set<String> FETCH_TYPE_Y = new HashSet<>();
    /**
     * Types flagged P, together with their L-prefixed forms.
     */
    private static final Set<String> SUB_PL_FETCH_TYPE = new HashSet<>();
    /**
     * Fetch type to column names for the local currency. L-prefixed types also have entries here.
     */
    private static final Map<String, List<String>> FETCH_TYPE_FIELD = new HashMap<>();
    /**
     * Fetch type to column names for the original currency. L-prefixed types map to the local
     * columns here too.
     */
    private static final Map<String, List<String>> FETCH_TYPE_FOR_FIELD = new HashMap<>();
    // 索引：字段名与符号交替，如 {"debitlocal", 1, "creditlocal", -1}
    private static final Map<String, Object[]> FETCH_TYPE_INDEX = new HashMap<>();

    static {
        // 类型, 标记(R 重分类, D 贷方, Y 乘借贷方向, P 倒减损益), 字段前缀与符号...
        amount("C", "Y", "begin", 1);
        amount("Y", "Y", "end", 1);
        amount("JF", "", "debit", 1);
        amount("DF", "", "credit", 1);
        amount("JL", "", "yeardebit", 1);
        amount("DL", "", "yearcredit", 1);
        // Worked example. Here "CY_L" becomes
        // {"endlocal",1,"yeardebitlocal",-1,"yearcreditlocal",1} and "CY" gets the same with the
        // "for" suffix. FETCH_TYPE_FIELD "CY" is [endlocal, yeardebitlocal, yearcreditlocal]. Both
        // field maps get "LCY" with the local columns, and flag Y puts "CY" and "LCY" in
        // FETCH_TYPE_Y.
        amount("CY", "Y", "end", 1, "yeardebit", -1, "yearcredit", 1);
        amount("JFCY", "R", "end", 1, "yeardebit", -1, "yearcredit", 1);
        // Flags are tested with contains, so "RD" puts the type in both the reclass set and the D
        // set. Likewise "PY" further down sets both P and Y.
        amount("DFCY", "RD", "end", 1, "yeardebit", -1, "yearcredit", 1);
        amount("JC", "R", "begin", 1);
        amount("DC", "RD", "begin", 1);
        amount("JY", "R", "end", 1);
        amount("DY", "RD", "end", 1);
        amount("FS", "Y", "debit", 1, "credit", -1);
        amount("SY", "PY", "debit", 1, "credit", -1);
        amount("LJ", "Y", "yeardebit", 1, "yearcredit", -1);
        amount("SL", "PY", "yeardebit", 1, "yearcredit", -1);
        // Quantity types get no flags and no L-prefixed entries.
        qty("QC", "begin");
        qty("QY", "end");
        qty("QJF", "debit");
        qty("QDF", "credit");
        qty("QJL", "yeardebit");
        qty("QDL", "yearcredit");
    }

    private static void amount(String type, String flags, Object... cols) {
        // Each call makes a separate copy of cols with the suffix applied, so the local and
        // original indexes do not share an array.
        Object[] local = index(cols, "local");
        Object[] original = index(cols, "for");
        FETCH_TYPE_INDEX.put(type + "_L", local);
        FETCH_TYPE_INDEX.put(type, original);
        FETCH_TYPE_FIELD.put(type, fields(local));
        FETCH_TYPE_FOR_FIELD.put(type, fields(original));
        // L 前缀：两种币别都取本位币字段
        FETCH_TYPE_FIELD.put("L" + type, fields(local));
        FETCH_TYPE_FOR_FIELD.put("L" + type, fields(local));
        for (String t : new String[] {type, "L" + type}) {
            if (flags.contains("R")) {
                FETCH_TYPE_RECLASS.add(t);
            }
            if (flags.contains("D")) {
                FETCH_TYPE_D.add(t);
            }
            if (flags.contains("P")) {
                SUB_PL_FETCH_TYPE.add(t);
            }
            if (flags.contains("Y")) {
                FETCH_TYPE_Y.add(t);
            }
        }
    }

    private static void qty(String type, String col) {
        // A quantity has a single column with sign 1, and the same array is stored under both
        // index keys.
        Object[] index = {col + "qty", 1};
        FETCH_TYPE_INDEX.put(type + "_L", index);
        FETCH_TYPE_INDEX.put(type, index);
        FETCH_TYPE_FIELD.put(type, fields(index));
        FETCH_TYPE_FOR_FIELD.put(type, fields(index));
    }

    private static Object[] index(Object[] cols, String suffix) {
        // The clone leaves the caller's array unchanged. Only even positions (column names) get
        // the suffix; the Integer signs at odd positions stay as they are.
        Object[] index = cols.clone();
        for (int i = 0; i < index.length; i += 2) {
            index[i] = index[i] + suffix;
        }
        return index;
    }

    private static List<String> fields(Object[] index) {
        // The index alternates name and sign, so the number of names is half the array length. For
        // example, 6 entries give 3 fields.
        String[] fields = new String[index.length / 2];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = (String) index[i * 2];
        }
        // Arrays.asList gives a fixed-size list, so these lists cannot grow.
        return Arrays.asList(fields);
    }

    /** 需要借贷重分类的取数类型 */
    public static Set<String> getFetchTypeReclass() {
        return FETCH_TYPE_RECLASS;
    }

    /** 取贷方余额的重分类类型 */
    public static Set<String> getFetchTypeD() {
        return FETCH_TYPE_D;
    }

    /** 结果乘以公式借贷方向的类型 */
    public static Set<String> getFetchType_y() {
        return FETCH_TYPE_Y;
    }

    /** 倒减损益的类型（损益实际发生额） */
    public static Set<String> getSubPlFetchType() {
        return SUB_PL_FETCH_TYPE;
    }

    public static Map<String, List<String>> getFetchTypeField() {
        return FETCH_TYPE_FIELD;
    }

    public static Map<String, List<String>> getFetchTypeForField() {
        return FETCH_TYPE_FOR_FIELD;
    }

    public static Map<String, Object[]> getFetchTypeIndex() {
        return FETCH_TYPE_INDEX;
    }

    /**
     * 一行余额按索引计算的金额：各字段乘符号之和，空值按 0。
     */
    public static BigDecimal rowCountByFetchType(Row row, Object[] index) {
        // Worked example: index {"endlocal",1,"yeardebitlocal",-1,"yearcreditlocal",1} with the
        // row values 100, 30 and null gives 100 − 30 + 0 = 70.
        BigDecimal amount = BigDecimal.ZERO;
        for (int i = 0; i < index.length; i += 2) {
            BigDecimal value = row.getBigDecimal((String) index[i]);
            if (value != null) {
                // Each sign entry must be an Integer for this cast to work.
                amount = amount.add(value.multiply(BigDecimal.valueOf((Integer) index[i + 1])));
            }
        }
        return amount;
    }
}
