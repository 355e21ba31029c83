/*
 * Turns the account and dimension text of an ACCT formula into account id to (flex field to value
 * ids), and, for a reclassification code, picks the accounts each named account draws from plus a
 * style code. parseAcctAssistList takes its accounts from a range key, a comma list or, when the
 * account part is empty, the dimension set's key in the param. parseAssistStr fills one dimension
 * map that every resulting account shares. acctReClassDeal then reads that result and the lookups
 * of ReClassNumberIDParam and writes into two maps owned by the caller. Every lookup comes from
 * the param, so it must already hold what the text names.
 */
package kd.fi.gl.acct;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.fi.gl.acct.param.ReClassNumberIDParam;

/**
 * ACCT 公式的科目与核算维度解析、重分类方式处理。
 */
public class AcctUtil {

    /**
     * Writes, for each account of acctIdToAssistMap, the accounts it draws from into
     * acctToRCAcctIdsMap and a style code of 1, 2 or 3 into acctToAssistStyleMap. The choice rests
     * on acctReClass, on whether the formula named dimensions for the account, and on whether the
     * account carries flex fields. A code outside 1 to 6 writes nothing. Leaf sets taken from the
     * param are stored as the same instances, and an account absent from them gets null.
     */
    public void acctReClassDeal(int acctReClass, Map<Long, Map<String, Set<Object>>> acctIdToAssistMap, Map<Long, Integer> acctToAssistStyleMap, Map<Long, Set<Long>> acctToRCAcctIdsMap, ReClassNumberIDParam numberIDParam) {
        Map<Long, Set<Long>> directLeafMap = numberIDParam.getAcctToDirectLeafMap();
        Map<Long, Set<Long>> allLeafMap = numberIDParam.getAcctToAllLeafMap();
        Map<Long, Set<String>> acctToFlexMap = numberIDParam.getAcctToFlexsMap();

        Map<Long, Map<String, Set<Object>>> acctIdToAssistMapFor = new HashMap<>();
        acctIdToAssistMapFor.putAll(acctIdToAssistMap);
        switch (acctReClass) {
            // With dimensions named, the account takes only itself, style 2; otherwise an account
            // without flex fields takes its direct leaves, style 1, and one with flex fields takes
            // all its leaves, style 3.
            case 1:
                for (Map.Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMapFor.entrySet()) {
                    long acctId = entry.getKey();
                    boolean isSelectAssist = isSelectAssist(acctIdToAssistMap, acctId);
                    boolean isContainAssist = acctIsContainAssistMap(acctToFlexMap, acctId);
                    if (isSelectAssist) {//情况 1/2：取含辅助带辅助
                        Set<Long> acctIds = new HashSet<>();
                        acctIds.add(acctId);
                        acctToRCAcctIdsMap.put(acctId, acctIds);
                        acctToAssistStyleMap.put(acctId, 2);
                    } else if (!isContainAssist) {//情况1：取含辅助不带辅助
                        Set<Long> directLeafIds = directLeafMap.get(acctId);
                        acctToRCAcctIdsMap.put(acctId, directLeafIds);
                        acctToAssistStyleMap.put(acctId, 1);
                    } else {//情况2：取含辅助不带辅助
                        Set<Long> allLeafIds = allLeafMap.get(acctId);
                        acctToRCAcctIdsMap.put(acctId, allLeafIds);
                        acctToAssistStyleMap.put(acctId, 3);
                    }
                }
                break;
            // Every account takes all its leaves; style 2 with dimensions named, otherwise 3
            // whether or not the account has flex fields.
            case 2:
                for (Map.Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMap.entrySet()) {
                    long acctId = entry.getKey();
                    boolean isSelectAssist = isSelectAssist(acctIdToAssistMap, acctId);
                    boolean isContainAssist = acctIsContainAssistMap(acctToFlexMap, acctId);
                    if (isSelectAssist) {
                        Set<Long> allLeafIds = allLeafMap.get(acctId);
                        acctToRCAcctIdsMap.put(acctId, allLeafIds);
                        acctToAssistStyleMap.put(acctId, 2);
                    } else if (!isContainAssist) {//情况1：取含本级不带辅助
                        Set<Long> allLeafIds = allLeafMap.get(acctId);
                        acctToRCAcctIdsMap.put(acctId, allLeafIds);
                        acctToAssistStyleMap.put(acctId, 3);
                    } else {
                        Set<Long> allLeafIds = allLeafMap.get(acctId);
                        acctToRCAcctIdsMap.put(acctId, allLeafIds);
                        acctToAssistStyleMap.put(acctId, 3);
                    }
                }
                break;
            // Every account takes its direct leaves; style 2 with dimensions named, 1 without flex
            // fields, 3 otherwise.
            case 3:
                for (Map.Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMap.entrySet()) {
                    long acctId = entry.getKey();
                    boolean isSelectAssist = isSelectAssist(acctIdToAssistMap, acctId);
                    boolean isContainAssist = acctIsContainAssistMap(acctToFlexMap, acctId);
                    Set<Long> directLeafIds = directLeafMap.get(acctId);
                    if (isSelectAssist) {//情况1={取带辅助} 情况2={取带辅助}
                        acctToRCAcctIdsMap.put(acctId, directLeafIds);
                        acctToAssistStyleMap.put(acctId, 2);
                    } else if (!isContainAssist) {//情况1:不含辅助不带辅助
                        acctToRCAcctIdsMap.put(acctId, directLeafIds);
                        acctToAssistStyleMap.put(acctId, 1);
                    } else {//情况2：不含辅助不带辅助
                        acctToRCAcctIdsMap.put(acctId, directLeafIds);
                        acctToAssistStyleMap.put(acctId, 3);
                    }
                }
                break;
            // Every account takes all its leaves; style 2 with dimensions named, otherwise 1.
            case 4:
                for (Map.Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMap.entrySet()) {
                    long acctId = entry.getKey();
                    boolean isSelectAssist = isSelectAssist(acctIdToAssistMap, acctId);
                    boolean isContainAssist = acctIsContainAssistMap(acctToFlexMap, acctId);
                    Set<Long> allLeafIds = allLeafMap.get(acctId);
                    acctToRCAcctIdsMap.put(acctId, allLeafIds);
                    if (isSelectAssist) {//情况1=取带辅助 情况2=取带辅助
                        acctToAssistStyleMap.put(acctId, 2);
                    } else if (!isContainAssist) {//情况1：不含辅助不带辅助
                        acctToAssistStyleMap.put(acctId, 1);
                    } else {//情况2：取含辅助不带辅助
                        acctToAssistStyleMap.put(acctId, 1);
                    }
                }
                break;
            // Every account takes its direct leaves; style 2 with dimensions named, otherwise 1.
            case 5:
                for (Map.Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMap.entrySet()) {
                    long acctId = entry.getKey();
                    boolean isContainAssist = acctIsContainAssistMap(acctToFlexMap, acctId);
                    boolean isSelectAssist = isSelectAssist(acctIdToAssistMap, acctId);
                    Set<Long> directLeafIds = directLeafMap.get(acctId);
                    if (isSelectAssist) {//情况1={取带辅助} 情况2={取带辅助}
                        acctToRCAcctIdsMap.put(acctId, directLeafIds);
                        acctToAssistStyleMap.put(acctId, 2);
                    } else if (!isContainAssist) {//情况1:不含辅助不带辅助
                        acctToRCAcctIdsMap.put(acctId, directLeafIds);
                        acctToAssistStyleMap.put(acctId, 1);
                    } else {//情况2：不含辅助不带辅助
                        acctToRCAcctIdsMap.put(acctId, directLeafIds);
                        acctToAssistStyleMap.put(acctId, 1);
                    }
                }
                break;
            // With dimensions named, the account takes all its leaves, style 2; otherwise it takes
            // only itself, style 1.
            case 6:
                for (Map.Entry<Long, Map<String, Set<Object>>> entry : acctIdToAssistMap.entrySet()) {
                    long acctId = entry.getKey();
                    boolean isContainAssist = acctIsContainAssistMap(acctToFlexMap, acctId);
                    boolean isSelectAssist = isSelectAssist(acctIdToAssistMap, acctId);
                    if (isSelectAssist) {//情况1/2：取含辅助带辅助
                        Set<Long> allLeafIds = allLeafMap.get(acctId);
                        acctToRCAcctIdsMap.put(acctId, allLeafIds);
                        acctToAssistStyleMap.put(acctId, 2);
                    } else if (!isContainAssist) {//情况1：取含辅助不带辅助
                        Set<Long> acctIds = new HashSet<>();
                        acctIds.add(acctId);
                        acctToRCAcctIdsMap.put(acctId, acctIds);
                        acctToAssistStyleMap.put(acctId, 1);
                    } else {//情况2：取含辅助不带辅助
                        Set<Long> acctIds = new HashSet<>();
                        acctIds.add(acctId);
                        acctToRCAcctIdsMap.put(acctId, acctIds);
                        acctToAssistStyleMap.put(acctId, 1);
                    }
                }
                break;
        }
    }

    /**
     * True when the param lists at least one flex field for the account; an account missing from
     * the map counts as having none.
     */
    private boolean acctIsContainAssistMap(Map<Long, Set<String>> acctToFlexMap, long acctId) {
        boolean isContainAssist = true;
        Set<String> flexs = acctToFlexMap.get(acctId);
        if (flexs == null || flexs.size() == 0) {
            isContainAssist = false;
        }
        return isContainAssist;
    }

    /**
     * True when the formula named at least one dimension for the account, even one without values:
     * "6001|DIM|" gives {flex: empty set}, which counts as selected.
     */
    private boolean isSelectAssist(Map<Long, Map<String, Set<Object>>> acctIdToAssistMap, long acctId) {
        Map<String, Set<Object>> assistMap = acctIdToAssistMap.get(acctId);
        boolean isSelectAssist = assistMap != null && !assistMap.isEmpty();
        return isSelectAssist;
    }


    /**
     * 解析例如   6001,6001.*|核算维度编码  例如  6001.01,6001.02    (精确)   6002[0]-[Z] (连续编码)
     */
    public Map<Long, Map<String, Set<Object>>> parseAcctAssistList(String accountListStr, ReClassNumberIDParam numberIDParam, String acctKeyId) {
        Map<String, Long> numberToIdMap = numberIDParam.getAcctNumberToIdsMap();
        Map<String, Set<Long>> rangeNumberToIdsMap = numberIDParam.getAcctRangeKeyToIdsMap();
        // The fault is recorded under acctKeyId with type -1, but parsing still goes on
        // afterwards.
        if (StringUtils.isEmpty(accountListStr)) {
            Map<String, Map<String, Object>> errorMap = numberIDParam.getErrorInfoMap();
            Map<String, Object> message = new HashMap<>(8);
            message.put("type", -1);
            message.put("v", ResManager.loadKDString("公式科目数参数为空", "DataCollectMsServiceImpl_7", "fi-gl-mservice", new Object[0]));
            errorMap.put(acctKeyId, message);
        }
        String[] accountValues = accountListStr.split("\\|");
        String acctsStr = accountValues[0];
        // Only the account part is checked, so brackets in dimension values never make the account
        // part a range.
        boolean isContinueAcct = isContinueNumber(acctsStr);
        Map<Long, Map<String, Set<Object>>> acctIdToAssistMap = new HashMap<>();
        Map<String, Set<Object>> asstMap = new HashMap<>();
        Set<Long> acctIds = new HashSet<>();
        // Fills asstMap in place and returns the untrimmed account part, or "" when the parts
        // don't pair up; this one asstMap is shared by every account put below.
        String accountNumber = parseAssistStr(accountListStr, asstMap, numberIDParam);

        if (isContinueAcct) {
            // The range is looked up whole, as written, e.g. "6001[0]-[Z]"; a range not in the map
            // yields no accounts and no error.
            acctIds = rangeNumberToIdsMap.getOrDefault(accountNumber, acctIds);
            for (long acctId : acctIds) {
                acctIdToAssistMap.put(acctId, asstMap);
            }
        } else if (StringUtils.isEmpty(acctsStr)) {
            // Key example: flex fields f2 and f1 give "f1*f2*"; no dimensions give an empty key.
            StringBuilder flexsStr = new StringBuilder();
            // Sorted, as the keys of getFlexsToAcctIdsMap are built.
            Set<String> flexs = new TreeSet<>(asstMap.keySet());
            for (String flex : flexs) {
                flexsStr = flexsStr.append(flex);
                flexsStr = flexsStr.append("*");
            }
            Map<String, Set<Long>> flexsToAcctIdsMap = numberIDParam.getFlexsToAcctIdsMap();
            acctIds = flexsToAcctIdsMap.getOrDefault(flexsStr.toString(), acctIds);
            for (long acctId : acctIds) {
                acctIdToAssistMap.put(acctId, asstMap);
            }
        } else {
            // Each number is matched exactly and untrimmed; a number not in the map is dropped
            // without an error.
            String[] accountList = acctsStr.split(",");
            for (String acctNumberStr : accountList) {
                Long acctId = numberToIdMap.get(acctNumberStr);
                if (acctId != null) {
                    acctIds.add(acctId);
                    acctIdToAssistMap.put(acctId, asstMap);
                }
            }
        }
        // Empty when no account matched; apart from an empty text, no fault is recorded here.
        return acctIdToAssistMap;

    }

    /**
     * True for any text holding both "[" and "]", or any "#"; only presence is checked, not order
     * or position.
     */
    public static boolean isContinueNumber(String acctAssistListStr) {
        return (acctAssistListStr.contains("[") && acctAssistListStr.contains("]")) || acctAssistListStr.contains("#");
    }

    private String parseAssistStr(String accountStr, Map<String, Set<Object>> asstMap, ReClassNumberIDParam numberIDParam) {
        // A space after each "|" keeps trailing empty parts that String.split would drop:
        // "6001|DIM|" splits to ["6001", " DIM", " "], so the dimension keeps its empty value
        // part; parts are trimmed below.
        accountStr = accountStr.replaceAll("\\|", "\\| ");

        String[] accountValues = accountStr.split("\\|");
        //科目与核算维度不成对时直接退出
        String accountNumber = "";
        // One part means accounts only; an odd count means accounts plus dimension and value
        // pairs; an even count leaves asstMap empty and returns "".
        if (accountValues.length == 1) {
            accountNumber = accountValues[0];
        } else if ((accountValues.length - 1) % 2 == 0) {
            accountNumber = accountValues[0];
        } else {
            return accountNumber;
        }
        Map<String, String> assistNumberToFlexMap = numberIDParam.getAssistToFlexMap();
        Map<String, Object> valNumberToIdsMap = numberIDParam.getassistValNumberToObjMap();

        Map<String, Set<Object>> valRangeNumberToIdsMap = numberIDParam.getassistValRangeNumberToObjsMap();
        for (int i = 1; i < accountValues.length; i += 2) {
            String assistNumber = accountValues[i].trim();
            String flex = assistNumberToFlexMap.get(assistNumber);
            // A dimension number unknown to the param is skipped without an error, so the formula
            // reads as if it were not named.
            if (StringUtils.isBlank(flex)) {
                continue;
            }
            Set<Object> valIds = new HashSet<>();
            if (StringUtils.isNotEmpty(accountValues[i + 1].trim())) {
                String valStr = accountValues[i + 1].trim();
                boolean isContinue = isContinueNumber(valStr);
                // A range is looked up whole under "assistNumber*range" in the range map, each
                // list value under "assistNumber*number"; a list number not in the map adds null.
                if (isContinue) {
                    valIds = valRangeNumberToIdsMap.get(assistNumber + "*" + valStr);
                } else {
                    String[] valList = valStr.split(",");
                    for (String valNumber : valList) {
                        valIds.add(valNumberToIdsMap.get(assistNumber + "*" + valNumber));

                    }
                }

            }
            // An empty value part stores an empty set; if two named dimensions share a flex field,
            // the later one replaces the earlier.
            asstMap.put(flex, valIds);
        }
        return accountNumber;
    }
}
