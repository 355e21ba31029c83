package kd.fi.gl.acct;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.gl.acct.param.ReClassNumberIDParam;

/**
 * ACCT 公式的科目与核算维度解析、重分类方式处理。无状态，各账簿任务共用一个实例。
 */
public class AcctUtil {

    /**
     * 重分类方式 1..6 的规则，每种三段：选了核算维度 / 未选且科目无核算项 / 未选且科目有核算项。
     * 每段两个字符：取数科目（S 本科目，D 直接下级，A 全部末级）和方式（1 按科目，2 按维度值，3 按核算组）。
     */
    private static final String[] RECLASS_RULES = {"S2D1A3", "A2A3A3", "D2D1D3", "A2A1A1", "D2D1D1", "A2S1S1"};

    /**
     * 解析 "科目|核算维度|值|核算维度|值..."：科目为逗号分隔的编码、范围（[a,b] 或含 #），或为空（取带这些核算维度的科目）；
     * 值为逗号分隔的编码、范围，或为空（全部值）。返回科目ID -> {维度字段 -> 值ID集合}，所有科目共用同一个维度映射；解析不到科目时为空。
     */
    public Map<Long, Map<String, Set<Object>>> parseAcctAssistList(String acctToAssistList, ReClassNumberIDParam numberIDParam, String formulaKey) {
        Map<Long, Map<String, Set<Object>>> acctIdToAssistMap = new HashMap<>();
        if (StringUtils.isEmpty(acctToAssistList)) {
            Map<String, Object> message = new HashMap<>(8);
            message.put("type", -1);
            message.put("v", ResManager.loadKDString("公式科目数参数为空", "AcctUtil_0", "fi-gl-mservice", new Object[0]));
            numberIDParam.getErrorInfoMap().put(formulaKey, message);
            return acctIdToAssistMap;
        }
        Map<String, Set<Object>> asstMap = new HashMap<>();
        String acctsStr = parseAssistStr(acctToAssistList, asstMap, numberIDParam);
        Set<Long> acctIds = new HashSet<>();
        if (isContinueNumber(acctsStr)) {
            acctIds = numberIDParam.getAcctRangeKeyToIdsMap().get(acctsStr);
        } else if (StringUtils.isEmpty(acctsStr)) {
            acctIds = numberIDParam.getFlexsToAcctIdsMap().get(ReClassNumberIDParam.flexsKey(asstMap.keySet()));
        } else {
            for (String acctNumber : acctsStr.split(",")) {
                Long acctId = numberIDParam.getAcctNumberToIdsMap().get(acctNumber);
                if (acctId != null) {
                    acctIds.add(acctId);
                }
            }
        }
        if (acctIds != null) {
            for (Long acctId : acctIds) {
                acctIdToAssistMap.put(acctId, asstMap);
            }
        }
        return acctIdToAssistMap;
    }

    /**
     * 同时含 "[" 和 "]"，或含 "#" 的编码为范围。
     */
    public static boolean isContinueNumber(String number) {
        return (number.contains("[") && number.contains("]")) || number.contains("#");
    }

    /**
     * 填充维度映射并返回科目部分；维度与值不成对时返回 ""，维度映射为空。未知的值编码加入 null。
     */
    private String parseAssistStr(String accountStr, Map<String, Set<Object>> asstMap, ReClassNumberIDParam numberIDParam) {
        // 每个 "|" 后补空格，保留末尾的空值
        String[] values = accountStr.replaceAll("\\|", "\\| ").split("\\|");
        if ((values.length - 1) % 2 != 0) {
            return "";
        }
        for (int i = 1; i < values.length; i += 2) {
            String assistNumber = values[i].trim();
            String flex = numberIDParam.getAssistToFlexMap().get(assistNumber);
            if (StringUtils.isBlank(flex)) {
                continue;
            }
            Set<Object> valIds = new HashSet<>();
            String valStr = values[i + 1].trim();
            if (isContinueNumber(valStr)) {
                // 范围内没有值时加入 null，不当作全部值
                valIds.addAll(numberIDParam.getassistValRangeNumberToObjsMap().getOrDefault(assistNumber + "*" + valStr, Collections.singleton(null)));
            } else if (!valStr.isEmpty()) {
                for (String valNumber : valStr.split(",")) {
                    valIds.add(numberIDParam.getassistValNumberToObjMap().get(assistNumber + "*" + valNumber));
                }
            }
            asstMap.put(flex, valIds);
        }
        return values[0];
    }

    /**
     * 按重分类方式填充每个科目的取数科目（acctToRCAcctIdsMap）和方式（acctToAssistStyleMap）。其他方式不填。
     */
    public void acctReClassDeal(int acctReClass, Map<Long, Map<String, Set<Object>>> assistToAcctMap, Map<Long, Integer> acctToAssistStyleMap,
        Map<Long, Set<Long>> acctToRCAcctIdsMap, ReClassNumberIDParam numberIDParam) {
        if (acctReClass < 1 || acctReClass > RECLASS_RULES.length) {
            return;
        }
        String rule = RECLASS_RULES[acctReClass - 1];
        for (Map.Entry<Long, Map<String, Set<Object>>> entry : assistToAcctMap.entrySet()) {
            Long acctId = entry.getKey();
            Set<String> flexs = numberIDParam.getAcctToFlexsMap().get(acctId);
            int part = !entry.getValue().isEmpty() ? 0 : (flexs == null || flexs.isEmpty() ? 1 : 2);
            char target = rule.charAt(part * 2);
            Set<Long> rcAcctIds;
            if (target == 'S') {
                rcAcctIds = new HashSet<>();
                rcAcctIds.add(acctId);
            } else if (target == 'D') {
                rcAcctIds = numberIDParam.getAcctToDirectLeafMap().get(acctId);
            } else {
                rcAcctIds = numberIDParam.getAcctToAllLeafMap().get(acctId);
            }
            acctToRCAcctIdsMap.put(acctId, rcAcctIds);
            acctToAssistStyleMap.put(acctId, rule.charAt(part * 2 + 1) - '0');
        }
    }
}
