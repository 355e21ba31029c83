/*
 * Builds one AcctParam per formula account. Each fetch account is expanded to its row accounts,
 * and every row account number is paired with every assist combination. The step reads the
 * combinations that CombinationAssistMap puts in the context, so it must run after that step.
 */
package kd.fi.gl.acct.buildparam;

import java.util.Map;
import java.util.Set;

import kd.fi.gl.acct.param.AcctParam;
import kd.fi.gl.acct.param.DetailAcctParam;

/**
 * 计算取数分录：每个公式科目的每个取数科目（有核算维度时为其末级）与每个维度值组合一条。
 */
public class BuildAcctParams extends AbstractBuildParamMapAction {

    public BuildAcctParams(BuildParamMapContext ctx) {
        super(ctx);
    }

    @Override
    protected void action() {
        Map<Long, String> numberMap = ctx.getNumberIDParam().getAcctIdToNumberMap();
        for (Set<Long> rcAcctIds : ctx.getAcctToRCAcctIdsMap().values()) {
            AcctParam acctParam = new AcctParam();
            for (Long rcAcctId : rcAcctIds) {
                // The number of entries multiplies out. For example, 2 fetch accounts with 3
                // leaves each and 2 assist combinations give one AcctParam 2 × 3 × 2 = 12
                // DetailAcctParam entries.
                for (Long acctId : getRowAcctIds(rcAcctId)) {
                    for (Map<String, Object> assistGroup : ctx.getSingleAssistMapCol()) {
                        acctParam.getDetailAcctPatams().add(new DetailAcctParam(numberMap.get(acctId), assistGroup));
                    }
                }
            }
            // One AcctParam is added per formula account, even when its loops added no entries.
            ctx.getAcctParams().add(acctParam);
        }
    }
}
