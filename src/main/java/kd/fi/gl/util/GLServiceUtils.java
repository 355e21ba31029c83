/*
 * Turns each account's required assist combinations into one DataSet that lists every matching hg
 * id with the value of each assist field, and maps the accounts to their master ids.
 * getAssFilterAndAssDs calls parseAccountFlexField once per account. That method loads
 * gl_assist_bd rows per field through queryFlexfieldToAssist and joins them per combination. The
 * per-account results are then padded to a common column list and unioned. Results pass between
 * methods in maps keyed by names such as resultDs, resultAssIds, assIds and assDs.
 */
package kd.fi.gl.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class GLServiceUtils {



	/**
	 * 解析处理科目核算维度，把科目核算维度转化AssgrpDs,生成组合过滤项目
	 *
	 * @return 核算组合过滤条件
	 */
	public static Map<String, Object> getAssFilterAndAssDs(Map<Long, List<Map<String, Long>>> accountAssgrp,String entityId) {
		// A null map is treated as empty. That gives a null assDs and empty assIds and flexFields,
		// while idToMasterIDMap still runs with an empty id list.
		if (accountAssgrp == null) {
			accountAssgrp = new HashMap<Long, List<Map<String, Long>>>();
		}
		Set<Long> allAssIds = new HashSet<Long>();
		DataSet resultDs = null;
		List<String> flexFields = new ArrayList<String>();
		List<Long> acctIds = new ArrayList<Long>(accountAssgrp.size());
		Set<String> flexSet = new HashSet<String>();
		Map<Long, DataSet> acctDsMap = new HashMap<Long, DataSet>(accountAssgrp.size());
		for (Map.Entry<Long, List<Map<String, Long>>> entry : accountAssgrp.entrySet()) {
			//解析科目获取组合核算项目集合
			//resultMap包含 key: resultDs 科目对应的核算组合数据; key: resultAssIds 核算项值id
			Map<String, Object> resultMap = parseAccountFlexField(entry.getValue());
			DataSet accountResultDs = (DataSet)resultMap.get("resultDs");
			// flexSet gathers the column names of all accounts, including the id column that each
			// account dataset carries.
			flexSet.addAll(getFieldsByDs(accountResultDs));
			//记录科目对应的核算组合结果
			acctDsMap.put(entry.getKey(), accountResultDs);
			acctIds.add(entry.getKey());
			//设置核算项值id
			allAssIds.addAll((Set<Long>)resultMap.get("resultAssIds"));
		}
		flexFields.addAll(flexSet);

		//设置科目关联id
		Map<Long, Long> acctIdToMasterIdMap = idToMasterIDMap(acctIds,entityId);

		if (!flexFields.isEmpty()) {
			for (Map.Entry<Long, DataSet> acctDsMapEntry : acctDsMap.entrySet()) {
				Long accountId = acctDsMapEntry.getKey();
				DataSet acctDs = acctDsMapEntry.getValue();
				// Each account dataset is padded with null columns for the fields it lacks and
				// then selected in the same flexFields order, so the union lines up column by
				// column.
				List<String> acctFields = getFieldsByDs(acctDs);
				List<String> acctFlexFields = new ArrayList<String>();
				acctFlexFields.addAll(flexFields);
				// acctFlexFields ，flexfields,差集
				acctFlexFields.removeAll(acctFields);
				// A null acctDs, from an account whose combination list was null or held only
				// empty maps, adds nothing to the union.
				if (acctDs != null) {
					//补全科目缺少的核算项（置空），select：返回的列名顺序
					acctDs = acctDs.addNullField(acctFlexFields.toArray(new String[0])).select(flexFields.toArray(new String[0])).addField(accountId+"L","aliasAcct").addField(acctIdToMasterIdMap.get(accountId)+"L","masterid");
					resultDs = resultDs == null ? acctDs : resultDs.union(acctDs);
				}
			}
			// id stays in the dataset but is dropped from the returned field list, so callers get
			// only the assist field names.
			flexFields.removeIf(x -> x.equalsIgnoreCase("id"));
		}

		Map<String, Object> resultMap = new HashMap<String, Object>();
		//涉及核算项id
		resultMap.put("assIds", allAssIds);
		//核算项值对照关系
		resultMap.put("assDs", resultDs);
		resultMap.put("flexFields", flexFields);
		resultMap.put("acctIdToMasterId",acctIdToMasterIdMap);

		return resultMap;
	}

	/**
	 * 根据科目的核算组合过滤条件查询所有核算项包含的核算项id
	 *
	 * @return 包含key：resultDs,value为下拉值；key：resultAssIds,vale:核算项值id
	 */
	private static Map<String, Object> parseAccountFlexField(List<Map<String, Long>> mapList) {
		// Each map in mapList is one combination of assist field -> required value id, where a
		// null value accepts any value of that field.
		Set<Long> assIds = new HashSet<Long>();
		List<String> flexValFields = new ArrayList<String>();
		List<String> flexEmptyValFields = new ArrayList<String>();
		List<Long> assVals = new ArrayList<Long>();
		// First pass: a field moves to flexEmptyValFields as soon as any combination leaves it
		// null, and stays there; otherwise it goes to flexValFields. Example: [{a:1, b:null},
		// {a:2, b:5}] gives flexValFields [a], flexEmptyValFields [b] and assVals [1, 2, 5].
		if (mapList != null) {
			for (Map<String, Long> map : mapList) {
				for (Map.Entry<String, Long> mapEntry : map.entrySet()) {
					String flexField = mapEntry.getKey();
					if (!flexValFields.contains(flexField) && !flexEmptyValFields.contains(flexField)) {
						flexValFields.add(flexField);
					}
					if (mapEntry.getValue() != null) {
						if (!assVals.contains(mapEntry.getValue())) {
							assVals.add(mapEntry.getValue());
						}
					} else {
						if (!flexEmptyValFields.contains(flexField)) {
							flexEmptyValFields.add(flexField);
							flexValFields.removeIf(x -> x.equals(flexField));
						}
					}
				}
			}
		}
		//每个核算项字段下拉，及其值
		Map<String, DataSet> mapDs = queryFlexfieldToAssist(flexValFields, flexEmptyValFields, assVals);

		DataSet resultDs = null;
		if (mapList != null) {
			for (Map<String, Long> map : mapList) {
				// Second pass, run per combination: each field's rows are inner-joined on id, so
				// result holds only the hg ids that have every required value, with one column per
				// field.
				DataSet result = null;
				for (Map.Entry<String, Long> mapEntry : map.entrySet()) {
					String flexField = mapEntry.getKey();
					// Works on a copy so the per-field DataSet in mapDs stays available to later
					// fields and combinations.
					DataSet assValDs = mapDs.get(flexField).copy();
					//判断是否包含核算项值
					if (mapEntry.getValue() != null) {
						// assVals mixed the values of all fields in the query; here only this
						// field's exact required value is kept.
						assValDs = assValDs.filter("assval=" + mapEntry.getValue());
					}
					assValDs = assValDs.select(new String[]{"id", "assval " + flexField});
					List<String> resultFields = getFieldsByDs(result);
					// The first field starts the result; each later field joins on id, keeping the
					// columns gathered so far plus its own value column.
					result = result == null ? assValDs : result.join(assValDs, JoinType.INNER).on("id", "id").select(resultFields.toArray(new String[0]), new String[]{flexField}).finish();
				}
				if (result != null) {
					// 核算项值id
					for (Row row : result.copy()) {
						assIds.add(row.getLong("id"));
					}
					List<String> fields = getFieldsByDs(result);
					List<String> addNullField = new ArrayList<String>();
					addNullField.addAll(flexValFields);
					addNullField.addAll(flexEmptyValFields);
					// Fields this combination did not mention become null columns, and every
					// combination is selected in the same order (flexValFields,
					// flexEmptyValFields, id) so the union lines up.
					addNullField.removeAll(fields);
					//下拉值
					fields.clear();
					fields.addAll(flexValFields);
					fields.addAll(flexEmptyValFields);
					fields.add("id");
					result = result.addNullField(addNullField.toArray(new String[0])).select(fields.toArray(new String[0]));
					resultDs = resultDs == null ? result : resultDs.union(result);
				}
			}
		}
		Map<String, Object> resultMap = new HashMap<String, Object>();
		//核算项下拉
		resultMap.put("resultDs", resultDs);
		//核算项值id
		resultMap.put("resultAssIds", assIds);
		return resultMap;
	}
	/**
	 * 返回数据集的字段别名
	 */
	public static List<String> getFieldsByDs(DataSet dataSet) {
		// Returns column aliases in row-meta order, or an empty list for a null DataSet, so
		// callers may pass a result that is not built yet.
		List<String> fieldNames = new ArrayList<String>();
		if (dataSet != null) {
			RowMeta rowMeta = dataSet.getRowMeta();
			Field[] fields = rowMeta.getFields();
			for (Field field : fields) {
				String fieldAlias = field.getAlias();
				fieldNames.add(fieldAlias);
			}
		}
		return fieldNames;
	}

	/**
	 * 查询科目id=科目masterid
	 * @param acctIds 科目id
	 * @param entityId 科目实体
	 * @return 科目id到masterid的映射
	 */
	public static Map<Long,Long> idToMasterIDMap(List<Long> acctIds, String entityId){
		Map<Long,Long> acctToMasterMap = new HashMap<Long,Long>( );
		// Account ids not found in entityId are absent from the returned map.
		QFilter fid = new QFilter("id","in",acctIds);
		DataSet acctSet = QueryServiceHelper.queryDataSet("acctIdToMasterIDMap", entityId, "id,masterid", new QFilter[] { fid }, null);

		for (Row row : acctSet) {
			long masterId = row.getLong("masterid");
			long id =  row.getLong("id");
			acctToMasterMap.put(id,masterId);
		}

		return  acctToMasterMap;
	}
	/**
	 * 查询每个核算项字段下拉，及其值；有值的核算项按核算组合的所有核算项值过滤，空值的核算项不过滤值
	 *
	 * @return 每个核算字段下拉，及其组合核算项值
	 */
	private static Map<String, DataSet> queryFlexfieldToAssist(List<String> flexValFields, List<String> flexEmptyValFields,
         List<Long> assVals) {
		Map<String, DataSet> mapDs = new HashMap<String, DataSet>();
		QFilter fasstype = null;
		QFilter fassval = null;
		// hg is aliased as id, the join key used by parseAccountFlexField.
		String selectFields = "hg id, asstype, assval";
		// Fields with a value in every combination are loaded in one query, limited to those
		// fields and to all collected value ids. Fields left null somewhere are loaded in a second
		// query with no value limit, so every value of those fields is available.
		if (!flexValFields.isEmpty()) {
			fasstype = new QFilter("asstype", "in", flexValFields);
			if (!assVals.isEmpty()) {
				fassval = new QFilter("assval", "in", assVals);
			}
			DataSet assValSet = QueryServiceHelper.queryDataSet("GLServiceUtils.queryFlexfieldToAssist", "gl_assist_bd", selectFields,
					fasstype.and(fassval).toArray(), null);
			// Each field gets its own filtered view of the single query result, keyed by the field
			// name.
			for (String flexfield : flexValFields) {
				mapDs.put(flexfield, assValSet.filter("asstype='" + flexfield + "'"));
			}
		}
		if (!flexEmptyValFields.isEmpty()) {
			fasstype = new QFilter("asstype", "in", flexEmptyValFields);
			DataSet assEmptyValSet = QueryServiceHelper.queryDataSet("GLServiceUtils.queryFlexfieldToAssist", "gl_assist_bd", selectFields,
					fasstype.toArray(), null);
			for (String flexfield : flexEmptyValFields) {
				mapDs.put(flexfield, assEmptyValSet.filter("asstype='" + flexfield + "'"));
			}

        }
        return mapDs;
	}

}
