/*
 * Collects the debit/credit direction of every formula account into the shared dcSet and sets the
 * formula direction only when they all agree.
 */
package kd.fi.gl.acct.buildparam;

import java.util.Map;

/**
 * 公式借贷方向：公式科目的方向都相同时取该方向，否则保持 "1"。
 */
public class FormulaDc extends AbstractBuildParamMapAction {

    public FormulaDc(BuildParamMapContext ctx) {
        super(ctx);
    }

    @Override
    protected void action() {
        Map<Long, String> dcMap = ctx.getNumberIDParam().getAcctIdToDcMap();
        for (Long acctId : ctx.getAssistToAcctMap().keySet()) {
            // An account missing from dcMap adds null to the set, and null counts as a direction
            // of its own.
            ctx.getDcSet().add(dcMap.get(acctId));
        }
        // Mixed directions, or an empty set, leave formulaDc untouched.
        if (ctx.getDcSet().size() == 1) {
            ctx.setFormulaDc(ctx.getDcSet().iterator().next());
        }
    }
}
