package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <h1>凭证重分录简要处理util</h1>
 */
public class ReClassUtils {

    /**
     * <h1>属性转换</h1>
     * @param entityName 实体名
     * @param numbers number
     * @param filters 附加过滤条件
     * @return number 到 id 的映射
     */
    public static Map<String, Long> numbersToIds(String entityName, Set<String> numbers, List<QFilter> filters) {
        // The number filter goes into this new list, so the caller's filter list is never changed.
        List<QFilter> qFilters = new ArrayList<>();
        if (filters != null && !filters.isEmpty()){
            qFilters.addAll(filters);
        }
        //创建返回数据
        Map<String, Long> numberToIdMap = new HashMap<>();
        //numbers 有值,则添加number in numbers 过滤条件
        if (numbers!=null && numbers.size()>0){
            // With numbers null or empty, no number filter is added, so every row matching the
            // other filters is mapped.
            QFilter filter = new QFilter("number", "in", numbers);
            qFilters.add(filter);
        }
        //取得数据
        DataSet querySet = ReClassUtils.queryDataSet(entityName, "number, id", qFilters);
        //生成返回map
        for (Row row : querySet) {
            // If several rows share a number, the row read last wins. No sort order is requested,
            // so which row wins is not fixed.
            numberToIdMap.put(row.getString("number"), row.getLong("id"));
        }
        querySet.close();
        return numberToIdMap;
    }

    /**
     * <h1>属性转换</h1>
     * @param entityName 实体名
     * @param numbers number
     * @param filters 附加过滤条件
     * @return number 到 masterid 的映射
     */
    public static Map<String, Long> numbersToMasterids(String entityName, Set<String> numbers, List<QFilter> filters) {
        List<QFilter> qFilters = new ArrayList<>();
        if (filters != null && !filters.isEmpty()){
            qFilters.addAll(filters);
        }
        //创建返回数据
        Map<String, Long> numberToMasterIdMap = new HashMap<>();
        //numbers 有值,则添加number in numbers 过滤条件
        if (numbers!=null && numbers.size()>0){
            QFilter filter = new QFilter("number", "in", numbers);
            qFilters.add(filter);
        }
        //取得数据
        DataSet querySet = ReClassUtils.queryDataSet(entityName, "number, masterid", qFilters);
        //生成返回map
        for (Row row : querySet) {
            // If several rows share a number, the row read last wins. No sort order is requested,
            // so which row wins is not fixed.
            numberToMasterIdMap.put(row.getString("number"), row.getLong("masterid"));
        }
        querySet.close();
        return numberToMasterIdMap;
    }

    /**
     * <h1>根据filter获取DataSet</h1>
     * @param entityName    实体名称 entityName
     * @param selFields     查询字段
     * @param filters       过滤条件
     * @return              filter中指定字段的数据
     */
    public static DataSet queryDataSet(String entityName, String selFields, List<QFilter> filters) {
        // The filters list must not be null.
        return QueryServiceHelper.queryDataSet(
                "ReClassUtils.queryDataSet", entityName, selFields, filters.toArray(new QFilter[0]), null);
    }

}
