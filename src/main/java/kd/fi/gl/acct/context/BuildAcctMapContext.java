/*
 * Per-book context for one fetch run: its grouped query tasks, and a result map from formula key
 * to a small map holding "v" and "type".
 */
package kd.fi.gl.acct.context;

import java.util.HashMap;
import java.util.Map;

/**
 * 一个账簿取数任务的上下文：查询任务分组和公式结果（公式键 -> {"v", "type"}）。
 */
public class BuildAcctMapContext {

    private final AssistAcctGroupMapContext assistAcctGroupMapContext = new AssistAcctGroupMapContext();
    /**
     * LoopExcuteAcctMapBalanceQueryHandle fills this map, one entry per formula key.
     */
    private final Map<String, Map<String, Object>> resultMap = new HashMap<>(64);

    public AssistAcctGroupMapContext getAssistAcctGroupMapContext() {
        return assistAcctGroupMapContext;
    }

    public Map<String, Map<String, Object>> getResultMap() {
        return resultMap;
    }
}
