/*
 * Turns each detail account param into a query task, so that details with the same book type,
 * period range and account table share one task. The AcctMapContext is found or created in the
 * group map under the allFlexs set, and a task map is then taken from it per fetch type and
 * currency. Each detail adds the FormulaParam under its own account key and records its org,
 * currency, account number, fetch type and value flexes on the task. After the loops, the leaf
 * accounts of every acctToRCAcctIdsMap key go to the last task touched.
 */
package kd.fi.gl.acct.buildparam;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.gl.acct.action.QueryTask;
import kd.fi.gl.acct.context.AcctKeyObject;
import kd.fi.gl.acct.context.AcctMapContext;
import kd.fi.gl.acct.context.AcctMapContextKey;
import kd.fi.gl.acct.context.AssistAcctGroupMapContext;
import kd.fi.gl.acct.param.AcctParam;
import kd.fi.gl.acct.param.DetailAcctParam;
import kd.fi.gl.acct.param.FormulaParam;
import kd.fi.gl.acct.param.ReClassNumberIDParam;

public class BuildQueryTask extends AbstractBuildParamMapAction {

    public BuildQueryTask(BuildParamMapContext ctx) {
        super(ctx);
    }

    @Override
    protected void action() {

        AssistAcctGroupMapContext assistAcctGroupMapContext = ctx.getBuildAcctMapContext().getAssistAcctGroupMapContext();

        Map<Set<String>, AcctMapContext> groupMap = assistAcctGroupMapContext.getGroupMap();

        List<AcctParam> acctParams = ctx.getAcctParams();

        Set<String> allFlexs = ctx.getAllFlexs();

        FormulaParam formulaParam = ctx.getFormulaParam();

        List<Set<String>> valFlexsSet = ctx.getValFlexsSet();

        long orgId = ctx.getOrgId();

        long currencyId = ctx.getCurrencyId();

        String fetchType = ctx.getFetchType();

        long bookTypeId = ctx.getBookTypeId();

        Long startPeriodId = ctx.getStartPeriodId();

        Long endPeriodId = ctx.getEndPeriodId();

        long acctTableId = ctx.getAcctTableId();

        ReClassNumberIDParam numberIDParam = ctx.getNumberIDParam();

        int acctReClass = ctx.getAcctReClass();

        // Declared outside the loops, so afterwards it holds the task of the last detail handled,
        // or null when there were none.
        QueryTask queryTask = null;

        for (AcctParam acctParam : acctParams) {
            List<DetailAcctParam> detailAcctPatams = acctParam.getDetailAcctPatams();
            for (DetailAcctParam detailAcctPatam : detailAcctPatams) {

                Map<String, Object> singleAssistMap = detailAcctPatam.getAssistGroup();
                //科目编码
                String acctNumber = detailAcctPatam.getAcctNumber();

                AcctMapContext acctMapContext = null;

                // The key does not depend on the detail, so the first detail creates the context
                // and later ones reuse it. allFlexs must not change once stored, or hash lookups
                // miss it.
                if (groupMap.containsKey(allFlexs)) {
                    acctMapContext = groupMap.get(allFlexs);
                } else {
                    acctMapContext = new AcctMapContext();
                    groupMap.put(allFlexs, acctMapContext);
                }

                Map<AcctMapContextKey, QueryTask> acctMap = acctMapContext.getAcctKeyObjectObjectMap(fetchType, currencyId);

                Map<AcctKeyObject, Set<FormulaParam>> fomulaMap = null;

                // Example: two details with numbers 1001 and 1002 under the same book type,
                // periods and table give one task whose map has two account keys.
                AcctMapContextKey acctMapContextKey = new AcctMapContextKey(bookTypeId, startPeriodId, endPeriodId, acctTableId);
                AcctKeyObject acctObject = new AcctKeyObject(orgId, currencyId, acctNumber, singleAssistMap);

                if (acctMap.containsKey(acctMapContextKey)) {
                    queryTask = acctMap.get(acctMapContextKey);
                    fomulaMap = queryTask.getMap();
                    // Formula params are kept in a set, so adding the same object twice for one
                    // account key keeps one entry.
                    fomulaMap.computeIfAbsent(acctObject, p -> new HashSet<>(10))
                        .add(formulaParam);
                } else {
                    Set<FormulaParam> formulaParams = new HashSet<>(10);
                    formulaParams.add(formulaParam);
                    fomulaMap = new HashMap<>(16);
                    fomulaMap.put(acctObject, formulaParams);
                    queryTask = new QueryTask(bookTypeId, startPeriodId, endPeriodId, acctTableId, fomulaMap, numberIDParam,
                        allFlexs);
                }
                // Builds a set from the list, so equal flex sets collapse: [{a},{a},{b}] gives
                // {{a},{b}}.
                queryTask = addQueryTaskPropertyVal(queryTask, orgId, currencyId, acctNumber, fetchType, valFlexsSet);
                acctMap.put(acctMapContextKey, queryTask);
                // Counts once per detail, whether the task was new or reused.
                assistAcctGroupMapContext.autoIncrease();

            }
        }

        //汇总所有科目的叶子科目，一次性加入最后的查询任务
        Set<Long> acctIds = ctx.getAcctToRCAcctIdsMap().keySet();
        // Leaf ids are unioned: accounts mapping to {10, 11} and {11, 12} give {10, 11, 12}.
        Map<Long, Set<Long>> acctToLeafAcctMap = numberIDParam.getAcctToAllLeafMap();
        Set<Long> allLeafIds = new HashSet<>();
        for (Long acctId : acctIds) {
            allLeafIds.addAll(acctToLeafAcctMap.get(acctId));
        }
        if (queryTask == null) {
            return;
        }
        queryTask.addLeafAcctIds(allLeafIds);
    }

    private QueryTask addQueryTaskPropertyVal(QueryTask queryTask, long orgId, long currencyId, String acctNumber, String fetchType,
        List<Set<String>> valFlexsSet) {

        queryTask.addOrgIds(orgId);
        queryTask.addCurrencyIds(currencyId);
        queryTask.addAcctIds(acctNumber);
        queryTask.addFetchTypes(fetchType);
        queryTask.addValFlexsSet(new HashSet<>(valFlexsSet));

        return queryTask;

    }
}
