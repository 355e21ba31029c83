package kd.fi.gl.acct.buildparam;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 合并相同辅助资料：有取值的维度构成取值维度集合，其值的笛卡尔积为维度值组合（没有取值维度时为一个空组合）。
 */
public class CombinationAssistMap extends AbstractBuildParamMapAction {

    public CombinationAssistMap(BuildParamMapContext ctx) {
        super(ctx);
    }

    @Override
    protected void action() {
        Set<String> valFlexs = new HashSet<>();
        Set<Map<String, Object>> combinations = new HashSet<>();
        combinations.add(new HashMap<>());
        for (Map.Entry<String, Set<Object>> entry : ctx.getAssistToAcctMapEntry().entrySet()) {
            if (entry.getValue().isEmpty()) {
                continue;
            }
            valFlexs.add(entry.getKey());
            Set<Map<String, Object>> next = new HashSet<>();
            for (Map<String, Object> combination : combinations) {
                for (Object valId : entry.getValue()) {
                    Map<String, Object> map = new HashMap<>(combination);
                    map.put(entry.getKey(), valId);
                    next.add(map);
                }
            }
            combinations = next;
        }
        ctx.getValFlexsSet().add(valFlexs);
        ctx.getSingleAssistMapCol().addAll(combinations);
    }
}
