/*
 * Merges the per-dimension value sets from the context into assist combinations. It adds every
 * combination to singleAssistMapCol and adds the set of dimension names that actually have values
 * to valFlexsSet.
 */
package kd.fi.gl.acct.buildparam;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.fi.gl.acct.combination.AssistCombination;

/**
 * 合并相同辅助资料：有取值的维度构成取值维度集合，其值的笛卡尔积为维度值组合（没有取值维度时为一个空组合）。
 */
public class CombinationAssistMap extends AbstractBuildParamMapAction {

    public CombinationAssistMap(BuildParamMapContext ctx) {
        super(ctx);
    }

    @Override
    protected void action() {
        Map<String, Set<Object>> valDims = new HashMap<>();
        for (Map.Entry<String, Set<Object>> entry : ctx.getAssistToAcctMapEntry().entrySet()) {
            // A dimension with an empty value set is left out, because it would make the Cartesian
            // product empty and drop every fetch entry.
            if (!entry.getValue().isEmpty()) {
                valDims.put(entry.getKey(), entry.getValue());
            }
        }
        Set<Map<String, Object>> combinations = new HashSet<>();
        // AssistCombination.parts produces nothing for an empty map, so one empty combination is
        // added here. This way each row account still gets one entry with no dimension values.
        if (valDims.isEmpty()) {
            combinations.add(new HashMap<>());
        }
        AssistCombination.parts(valDims, combinations::add);
        // A copy of the key set is stored, so valDims does not leak into the context.
        ctx.getValFlexsSet().add(new HashSet<>(valDims.keySet()));
        ctx.getSingleAssistMapCol().addAll(combinations);
    }
}
