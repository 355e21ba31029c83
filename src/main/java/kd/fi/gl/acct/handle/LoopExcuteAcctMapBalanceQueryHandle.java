/*
 * Runs every query task of one AcctMapContext and collects the FormulaParams attached to the
 * tasks. It then reads each formula's amount once and stores it with a status type in the
 * BuildAcctMapContext result map.
 */
package kd.fi.gl.acct.handle;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import kd.fi.gl.acct.action.QueryTask;
import kd.fi.gl.acct.context.AcctMapContext;
import kd.fi.gl.acct.context.BuildAcctMapContext;
import kd.fi.gl.acct.param.FormulaParam;

/**
 * 执行一组查询任务，再把每个公式的结果写入结果集（type 1：金额，-1：提示）。
 * FormulaParam.getAmtResult 不能重复调用，所以每个公式只取一次结果。
 */
public class LoopExcuteAcctMapBalanceQueryHandle {

    public void handle(BuildAcctMapContext buildAcctMapContext, AcctMapContext acctMapContext) {
        // An identity set holds each FormulaParam object once, even when several tasks or keys
        // refer to it, whatever its equals method does. This keeps getAmtResult to a single call
        // per formula.
        Set<FormulaParam> formulas = Collections.newSetFromMap(new IdentityHashMap<>());
        for (QueryTask task : acctMapContext.getQueryTasks()) {
            // Each task runs before its map is read, because the formulas are collected from the
            // task after execution.
            task.execute();
            for (Set<FormulaParam> params : task.getMap().values()) {
                formulas.addAll(params);
            }
        }
        for (FormulaParam formula : formulas) {
            Map<String, Object> result = new HashMap<>(4);
            // 没有余额行时为 null
            result.put("v", formula.getAmtResult());
            // type is 1 when the formula has no error message and -1 when it has one.
            result.put("type", formula.getErrorMsg() == null ? 1 : -1);
            // A later formula with the same key replaces the earlier entry in the result map.
            buildAcctMapContext.getResultMap().put(formula.getKey(), result);
        }
    }
}
