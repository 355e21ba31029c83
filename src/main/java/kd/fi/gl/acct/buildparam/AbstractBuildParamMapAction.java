/*
 * Each subclass is one step in building fetch parameters, and callers run it through excute. Steps
 * share data only through the BuildParamMapContext, so they must run in an order where earlier
 * steps fill the parts of the context that later steps read.
 */
package kd.fi.gl.acct.buildparam;

import java.util.Collections;
import java.util.Set;

/**
 * 构建取数参数的一步，读写共享的 BuildParamMapContext。
 */
public abstract class AbstractBuildParamMapAction {

    protected BuildParamMapContext ctx;

    public AbstractBuildParamMapAction(BuildParamMapContext ctx) {
        this.ctx = ctx;
    }

    protected abstract void action();

    public void excute() {
        action();
    }

    /**
     * 取数科目在余额行中出现的科目：没有核算维度时就是它本身（非末级由余额查询汇总），有核算维度时是它的全部末级。
     */
    protected Set<Long> getRowAcctIds(Long rcAcctId) {
        // An empty allFlexs means the formula uses no dimensions, so the account itself is used
        // and the balance query rolls up its children.
        if (ctx.getAllFlexs().isEmpty()) {
            return Collections.singleton(rcAcctId);
        }
        return ctx.getNumberIDParam().getAcctToAllLeafMap().get(rcAcctId);
    }
}
