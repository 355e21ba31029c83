/*
 * Groups AcctMapContexts by their set of dimension field names and keeps a counter of the fetch
 * entries added.
 */
package kd.fi.gl.acct.context;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * 按公式的全部核算维度分组的查询任务，并计数已加入的取数分录。
 */
public class AssistAcctGroupMapContext {

    /**
     * The key is a set, so the order of dimension names does not matter. Key sets must not be
     * changed after they are inserted.
     */
    private final Map<Set<String>, AcctMapContext> groupMap = new HashMap<>(16);
    private int size;

    public Map<Set<String>, AcctMapContext> getGroupMap() {
        return groupMap;
    }

    public int getSize() {
        return size;
    }

    /**
     * The counter only changes through autoIncrease and clear; nothing here ties it to the groups.
     */
    public void autoIncrease() {
        size++;
    }

    public void clear() {
        // Resets both the groups and the counter, so they start over together.
        groupMap.clear();
        size = 0;
    }
}
