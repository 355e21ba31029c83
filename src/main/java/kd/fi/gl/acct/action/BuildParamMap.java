/*
 * Turns the caller's account maps and scalar fetch parameters into one shared
 * BuildParamMapContext, then runs seven build steps on it in a fixed order, from setting up the
 * assist-data entries through to building the query tasks. Afterwards it checks the grouped
 * account-map context held in buildAcctMapContext. Once that holds at least DEFAULT_SPLIT_SIZE
 * groups, it runs a balance query for every group and clears them, so groups build up across calls
 * until the threshold is reached.
 */
package kd.fi.gl.acct.action;

import java.util.Map;
import java.util.Set;

import kd.fi.gl.acct.buildparam.BuildAcctParams;
import kd.fi.gl.acct.buildparam.BuildParamMapContext;
import kd.fi.gl.acct.buildparam.BuildQueryTask;
import kd.fi.gl.acct.buildparam.CombinationAssistMap;
import kd.fi.gl.acct.buildparam.CombinationLeafAcctToStyle;
import kd.fi.gl.acct.buildparam.FormulaDc;
import kd.fi.gl.acct.buildparam.InitAssistToAcctMapEntry;
import kd.fi.gl.acct.buildparam.NewFormulaParam;
import kd.fi.gl.acct.context.AcctMapContext;
import kd.fi.gl.acct.context.AssistAcctGroupMapContext;
import kd.fi.gl.acct.context.BuildAcctMapContext;
import kd.fi.gl.acct.handle.LoopExcuteAcctMapBalanceQueryHandle;
import kd.fi.gl.acct.param.ReClassNumberIDParam;

public class BuildParamMap {

    /**
     * Group count at which buildContext runs the queued balance queries. Below it, groups stay in
     * buildAcctMapContext for later calls.
     */
    public static final int DEFAULT_SPLIT_SIZE = 100000;

    public void buildContext(BuildAcctMapContext buildAcctMapContext, Map<Long, Map<String, Set<Object>>> assistToAcctMap, Map<Long, Integer> acctToAssistStyleMap, Map<Long, Set<Long>> acctToRCAcctIdsMap,
        ReClassNumberIDParam numberIDParam, String fetchType, long currencyId, long orgId, String formulaKey, long bookTypeId, long acctTableId, Long startPeriodId, Long endPeriodId, int acctReClass,
        String contraAccount) {
        // Every step below gets this same context, so each step reads what the earlier steps wrote
        // into it.
        BuildParamMapContext ctx = new BuildParamMapContext();
        ctx.init(buildAcctMapContext, assistToAcctMap, acctToAssistStyleMap, acctToRCAcctIdsMap, numberIDParam, fetchType, currencyId, orgId, formulaKey, bookTypeId, acctTableId, startPeriodId, endPeriodId, acctReClass,
            contraAccount);
        // 初始化辅助资料集合
        new InitAssistToAcctMapEntry(ctx).excute();
        // 合并相同辅助资料
        new CombinationAssistMap(ctx).excute();
        // 合并叶子科目和函数
        new CombinationLeafAcctToStyle(ctx).excute();
        // 计算取数分录集合
        new FormulaDc(ctx).excute();
        // 计算取数辅助资料参数
        new NewFormulaParam(ctx).excute();
        // 计算账簿、会计期间等参数
        new BuildAcctParams(ctx).excute();
        // 构建查询任务
        new BuildQueryTask(ctx).excute();

        AssistAcctGroupMapContext assistAcctGroupMapContext = buildAcctMapContext.getAssistAcctGroupMapContext();
        Map<Set<String>, AcctMapContext> groupMap = assistAcctGroupMapContext.getGroupMap();
        // 分组数量达到阈值时，逐组执行余额查询并清空分组
        if (assistAcctGroupMapContext.getSize() >= DEFAULT_SPLIT_SIZE) {
            // Each group's AcctMapContext is handled together with the shared buildAcctMapContext.
            // clear runs only after the loop, so every group is queried before it is dropped.
            for (Map.Entry<Set<String>, AcctMapContext> setAcctMapContextEntry : groupMap.entrySet()) {
                AcctMapContext contextValue = setAcctMapContextEntry.getValue();
                new LoopExcuteAcctMapBalanceQueryHandle().handle(buildAcctMapContext, contextValue);
            }
            assistAcctGroupMapContext.clear();
        }
    }
}
