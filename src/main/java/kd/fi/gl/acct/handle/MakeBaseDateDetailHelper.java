/*
 * Resolves base data numbers to master ids through the query service. When the entity has a parent
 * field, it also walks down the hierarchy level by level and adds the master ids of all
 * descendants. The caller's filters are applied to every query.
 */
package kd.fi.gl.acct.handle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 基础资料明细：按编码取基础资料的主数据id，分级基础资料（有上级）再加上其下级明细的主数据id
 */
public class MakeBaseDateDetailHelper {

    /**
     * 编码 -> 该基础资料及其下级明细的主数据id；找不到的编码不在结果中
     */
    public Map<String, Set<Long>> getDetailAssists(String entityId, Set<String> numbers, List<QFilter> filters) {
        Map<String, Set<Long>> numberToIdsMap = new HashMap<>(8);
        // The caller's list is copied, so the number filter does not leak into it. The original
        // filters are passed unchanged to the child lookups.
        List<QFilter> qFilters = new ArrayList<>(filters);
        qFilters.add(new QFilter("number", "in", numbers));
        // Checked once per call instead of once per row.
        boolean hasParent = hasParent(entityId);
        DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), entityId, "id,masterid,number",
                qFilters.toArray(new QFilter[0]), null);
        for (Row row : dataSet) {
            // Rows with the same number share one set, so their ids are merged.
            Set<Long> ids = numberToIdsMap.computeIfAbsent(row.getString("number"), k -> new HashSet<>(8));
            ids.add(row.getLong("masterid"));
            if (hasParent) {
                for (Object detailId : getDetailAssisttContinueNumbers(entityId,
                        Collections.singleton(row.getLong("id")), filters)) {
                    ids.add((Long) detailId);
                }
            }
        }
        return numberToIdsMap;
    }

    /**
     * 基础资料是否分级（有上级字段）
     */
    public boolean hasParent(String entityId) {
        // Builds an empty object of the entity only to check whether its type has a parent
        // property.
        return BusinessDataServiceHelper.newDynamicObject(entityId).containsProperty("parent");
    }

    /**
     * 给定基础资料下所有下级的主数据id
     */
    public Set<Object> getDetailAssisttContinueNumbers(String entityId, Set<Object> ids, List<QFilter> filters) {
        // Breadth first: each pass queries the children of the current level and makes them the
        // next level. The loop ends when a level returns no rows. For example, if A has children B
        // and C, and B has child D, starting from A gives the master ids of B, C and D, but not
        // A's own.
        Set<Object> detailIds = new HashSet<>(8);
        Set<Object> parentIds = ids;
        while (!parentIds.isEmpty()) {
            List<QFilter> qFilters = new ArrayList<>(filters);
            qFilters.add(new QFilter("parent", "in", parentIds));
            Set<Object> childIds = new HashSet<>(8);
            DataSet dataSet = QueryServiceHelper.queryDataSet(getClass().getName(), entityId, "id,masterid",
                    qFilters.toArray(new QFilter[0]), null);
            for (Row row : dataSet) {
                // The id is kept to find the next level; the masterid is what goes into the
                // result.
                childIds.add(row.getLong("id"));
                detailIds.add(row.getLong("masterid"));
            }
            parentIds = childIds;
        }
        return detailIds;
    }
}
