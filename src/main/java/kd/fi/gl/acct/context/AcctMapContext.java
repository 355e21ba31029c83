/*
 * Holds query tasks in buckets, one bucket per fetch-type-and-currency pair; within a bucket,
 * tasks are keyed by AcctMapContextKey. getQueryTasks flattens all buckets for execution.
 */
package kd.fi.gl.acct.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.fi.gl.acct.action.QueryTask;

/**
 * 一组核算维度下的查询任务，按取数类型和币别分桶。
 */
public class AcctMapContext {

    private final Map<String, Map<AcctMapContextKey, QueryTask>> taskMap = new HashMap<>(16);

    /**
     * 取数类型 + 币别对应的查询任务集合，没有时新建。
     */
    public Map<AcctMapContextKey, QueryTask> getAcctKeyObjectObjectMap(String fetchType, long currencyId) {
        // The bucket key is fetchType + "," + currencyId, for example "Y,1", and the bucket is
        // created the first time it is asked for.
        return taskMap.computeIfAbsent(fetchType + "," + currencyId, k -> new HashMap<>(16));
    }

    public List<QueryTask> getQueryTasks() {
        // A new list is returned on each call. Its order follows HashMap iteration, so it has no
        // fixed order.
        List<QueryTask> tasks = new ArrayList<>();
        for (Map<AcctMapContextKey, QueryTask> map : taskMap.values()) {
            tasks.addAll(map.values());
        }
        return tasks;
    }
}
