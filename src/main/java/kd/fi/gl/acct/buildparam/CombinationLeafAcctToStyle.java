/*
 * Maps each account number that can appear on a balance row to the reclassification style of the
 * formula account it came from. Row accounts are resolved through getRowAcctIds, the same way
 * BuildAcctParams resolves them.
 */
package kd.fi.gl.acct.buildparam;

import java.util.Map;
import java.util.Set;

/**
 * 合并叶子科目和函数：余额行中可能出现的科目编码 -> 所属公式科目的重分类方式。
 */
public class CombinationLeafAcctToStyle extends AbstractBuildParamMapAction {

    public CombinationLeafAcctToStyle(BuildParamMapContext ctx) {
        super(ctx);
    }

    @Override
    protected void action() {
        Map<Long, String> numberMap = ctx.getNumberIDParam().getAcctIdToNumberMap();
        for (Map.Entry<Long, Set<Long>> entry : ctx.getAcctToRCAcctIdsMap().entrySet()) {
            // The style is null when the formula account has no entry in acctToAssistStyleMap.
            Integer style = ctx.getAcctToAssistStyleMap().get(entry.getKey());
            for (Long rcAcctId : entry.getValue()) {
                for (Long acctId : getRowAcctIds(rcAcctId)) {
                    // If one row account is reached from several formula accounts, the last one
                    // iterated overwrites the earlier style.
                    ctx.getLeafAcctToStyleMap().put(numberMap.get(acctId), style);
                }
            }
        }
    }
}
