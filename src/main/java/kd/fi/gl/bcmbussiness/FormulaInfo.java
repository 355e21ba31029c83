/*
 * Parses one cash-flow formula into per-dimension member sets and per-dimension group sets, and
 * keeps the raw formula list for reading the calculation type and the cash item number. All
 * parsing happens once in the constructor, and the two maps are filled only there. The getters
 * then hand out the instance's own maps, so any change a caller makes is seen by every later
 * caller.
 */
package kd.fi.gl.bcmbussiness;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 一条acctcf取数公式：[组织, 账簿类型, "项目|核算维度|成员|核算维度|标准#分组", LJ|FS, 年, 期间, ...]
 */
public class FormulaInfo {

    private final List<String> formulaStr;

    private final String key;

    private final String formulaId;

    /**
     * 核算维度编码 -> 成员编码（公式中的每个核算维度都有一项，没有成员时为空集合）
     */
    private final Map<String, Set<String>> assistNumValsMap = new HashMap<>();

    /**
     * 核算维度编码 -> 分组标准编码 -> 分组编码
     */
    private final Map<String, Map<String, Set<String>>> groupValsMap = new HashMap<>();

    /**
     * The formula list needs at least three elements here, and getCalType later reads a fourth.
     * For example, "CF01|dept|D1,D2|proj|std#G1" gives assistNumValsMap {dept=[D1,D2], proj=[]}
     * and groupValsMap {proj={std=[G1]}}.
     */
    public FormulaInfo(List<String> formula, String key, String formulaId) {
        this.formulaStr = formula;
        this.key = key;
        this.formulaId = formulaId;
        // Same parse as the callers: odd segments name an assist, the even segment after one holds
        // its members "m1,m2" or its groups "standard#g1,g2"; an empty assist segment keeps the
        // previous assist, and values before any assist are dropped.
        String[] acctStrs = formula.get(2).split("\\|");
        String assistNum = null;
        for (int i = 1; i < acctStrs.length; i++) {
            if (StringUtils.isEmpty(acctStrs[i])) {
                continue;
            }
            if (i % 2 != 0) {
                assistNum = acctStrs[i];
                assistNumValsMap.computeIfAbsent(assistNum, k -> new HashSet<>());
            } else if (assistNum != null) {
                String[] valueStrings = acctStrs[i].split("#");
                if (valueStrings.length == 1) {
                    for (String member : valueStrings[0].split(",")) {
                        assistNumValsMap.get(assistNum).add(member);
                    }
                } else if (valueStrings.length == 2) {
                    Set<String> groups = groupValsMap.computeIfAbsent(assistNum, k -> new HashMap<>())
                            .computeIfAbsent(valueStrings[0], k -> new HashSet<>());
                    for (String group : valueStrings[1].split(",")) {
                        groups.add(group);
                    }
                }
            }
        }
    }

    public String getFormulaId() {
        return formulaId;
    }

    public String getCalType() {
        return formulaStr.get(3);
    }

    public String getCashItemNum() {
        // This is the text before the first "|", or the whole segment when it has no "|".
        return formulaStr.get(2).split("\\|")[0];
    }

    public Map<String, Set<String>> getAssistNumValsMap() {
        return assistNumValsMap;
    }

    public Map<String, Map<String, Set<String>>> getGroupValsMap() {
        return groupValsMap;
    }

    public List<String> getFormulaStr() {
        return formulaStr;
    }
}
