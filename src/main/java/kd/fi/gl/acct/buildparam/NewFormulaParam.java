/*
 * Builds the FormulaParam from the context's current values and stores it back, so it must run
 * before BuildQueryTask reads it.
 */
package kd.fi.gl.acct.buildparam;

import kd.fi.gl.acct.param.FormulaParam;

public class NewFormulaParam extends AbstractBuildParamMapAction {

    public NewFormulaParam(BuildParamMapContext ctx) {
        super(ctx);
    }

    @Override
    protected void action() {
        // A currency id of zero becomes the true flag here.
        FormulaParam formulaParam = new FormulaParam(ctx.getFormulaKey(), ctx.getFetchType(), ctx.getAcctReClass(),
            ctx.getFormulaDc(), ctx.getAllFlexs(), ctx.getLeafAcctToStyleMap(), ctx.getCurrencyId() == 0L,
            ctx.getContraAccount());
        ctx.setFormulaParam(formulaParam);
    }
}
