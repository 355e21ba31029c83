/*
 * Flattens the per-account dimension values from assistToAcctMap into one value set per dimension
 * in assistToAcctMapEntry. It also adds every dimension name seen to allFlexs, which getRowAcctIds
 * later checks.
 */
package kd.fi.gl.acct.buildparam;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 初始化辅助资料集合：合并各科目的维度值（展开集合），并记下公式的全部核算维度。
 */
public class InitAssistToAcctMapEntry extends AbstractBuildParamMapAction {

    public InitAssistToAcctMapEntry(BuildParamMapContext ctx) {
        super(ctx);
    }

    @Override
    protected void action() {
        Map<String, Set<Object>> entry = ctx.getAssistToAcctMapEntry();
        for (Map<String, Set<Object>> assistMap : ctx.getAssistToAcctMap().values()) {
            for (Map.Entry<String, Set<Object>> assist : assistMap.entrySet()) {
                // computeIfAbsent creates the key even when the account lists no values, so the
                // dimension still reaches allFlexs. CombinationAssistMap then drops it for having
                // an empty set.
                Set<Object> valIds = entry.computeIfAbsent(assist.getKey(), k -> new HashSet<>());
                for (Object valId : assist.getValue()) {
                    // A value that is itself a collection is flattened. For example, values {5,
                    // [7, 8]} end up as {5, 7, 8}.
                    if (valId instanceof Collection) {
                        valIds.addAll((Collection<?>) valId);
                    } else {
                        valIds.add(valId);
                    }
                }
            }
        }
        ctx.getAllFlexs().addAll(entry.keySet());
    }
}
