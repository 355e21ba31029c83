/*
 * Finds, for each assist item, the records of its value-source entity whose selected fields point
 * at the chosen property values, and indexes the matches under keys whose parts are joined with
 * "*". All the work runs in the constructor as three dependent passes. First, field metadata maps
 * each selected field to a base data entity. Next, the ids behind the chosen value numbers are
 * queried per base entity. Last, the value-source records are loaded and matched. Fields inside
 * entry collections are rewritten as "entry.field", and fields whose base data is in
 * groupEntityList are matched by SQL over group detail tables; the getters return the live result
 * maps.
 */
package kd.fi.gl.acct.param;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.DebugTraceHelper;
import kd.fi.gl.acct.handle.MakeBaseDateDetailHelper;
import kd.fi.gl.util.ReClassUtils;

/**
 * 封装核算维度属性信息
 */
public class AcctPropertyParam {

    private static final Log log = LogFactory.getLog(AcctPropertyParam.class);
    //业务表所有的基础资料值
    private Map<String, Set<String>> entityPropertyMap = new HashMap<>(16);
    //辅助字段对应辅助项的全部或者指定字段属性
    private Map<String, Set<String>> assistFieldToNumbersMap = new HashMap<>(16);

    //辅助项的值对应全部或者指定属性表
    private Map<String, Set<Long>> assistToValIdMap = new HashMap<>(16);

    //辅助项对应字段与字段值对应表
    private Map<String, Set<Long>> assistFieldValToIdMap = new HashMap<>(16);

    //辅助项编码对应辅助字段取值字段（全部、明细、获取的明细辅助项）表
    private Map<String, Set<String>> assistToFiledMap = new HashMap<>(16);

    //辅助项编码对应辅助字段取值字段（分段组）
    private Map<String, Set<String>> assistToFiledGroupMap = new HashMap<>(8);

    //辅助项编号对应辅助项基础资料
    private Map<String, String> assistNnumberToEntityMap = new HashMap<>(16);
    /**辅助项对应明细分组*/
    private Map<String, Long> numberToDetailGroupMap = new HashMap<>(16);

    //辅助项编码对应字段-对应属性值（全部、明细、获取的明细辅助项）表
    private Map<String, Set<String>> assistFieldToPropertyValMap = new HashMap<>(16);

    //账户表对应字段取值基础资料
    private Map<String,String> assistFiledToBasDataMap= new HashMap<>(16);

    /**
     * Base data entity id -> (value number -> ids of records carrying that number), built by
     * initEntityPropertyVal and read whenever a field value is matched against a chosen number.
     */
    private Map<String, Map<String,Set<Long>>> entityPropertyValMap = new HashMap<>(16);

    //记录明细辅助分组ID
    private Set<Long> assistDataGroupIdSet = new HashSet<>(16);

    //类型基础数据OrgId 组织id
    private Long orgId= 0L;

    //辅助数据
    private static final String ASSIST_FIELD_DATA = "bos_assistantdata_detail";

    // assistNumToIdsMap key : assistNumber*number ,value: assistant id
    private Map<String, Object> assistNumToIdsMap = new HashMap<>(16);
    //biz_acctreclass_bcm 表，对应一强 只能保存对应一置  没有爷爷辈 的值
    private Map<String, Set<String>> filedMap = new HashMap<>(8);

    /**
     * Base data entity id -> whether its metadata has a "masterid" property; initEntityPropertyVal
     * unboxes this value, so each entity id in entityPropertyMap needs an entry here first.
     */
    private Map<String, Boolean> hasParent = new HashMap<>(8);

    /**
     * Base data entities whose fields getBaseDataEntity moves from assistToFiledMap into
     * assistToFiledGroupMap, so dealGroupData matches them by SQL instead of tabulateData.
     */
    private static final List<String> groupEntityList = new ArrayList<String>(){{
        add("bd_customergroup");
        add("bd_suppliergroup");
        add("bd_materialgroup");
    }};

    /**
     * Prefix of every log message this class writes.
     */
    private String PRESET_LOG = "Acct_AcctPropertyParam_";

    /**
     * The maps passed in are stored by reference and then changed: group fields are removed from
     * the selected field sets, entry fields are renamed in them, and assistFieldToPropertyValMap
     * gains keys for the renamed fields.
     */
    public AcctPropertyParam(Map<String, Set<String>> assistToFiledMap,Map<String, String> assistNnumberToEntityMap,
                             Map<String, Set<String>> assistFieldToPropertyValMap, Long orgId,Map<String,Long> numberToDetailGroupMap) {
        if(DebugTrace.enable()){
            log.info(PRESET_LOG + "assistToFiledMap : " + DebugTraceHelper.toString(assistToFiledMap) + "====== assistFieldToPropertyValMap： "
                    + DebugTraceHelper.toString(assistFieldToPropertyValMap) + " ##### orgId= " + orgId);
        }
        this.orgId=orgId;
        //重复字段在set中会自动去除，同时还避免了重复封装
        this.assistToFiledMap = assistToFiledMap;
        this.assistNnumberToEntityMap = assistNnumberToEntityMap;
        this.assistFieldToPropertyValMap = assistFieldToPropertyValMap;
        this.numberToDetailGroupMap=numberToDetailGroupMap;

        // Must run first and be assigned to the field, because initEntityPropertyVal reads
        // entityPropertyMap and hasParent rather than taking parameters.
        entityPropertyMap = queryRelateBaseDataType();
        entityPropertyValMap = initEntityPropertyVal();
        // Reads entityPropertyValMap, assistFiledToBasDataMap and assistToFiledGroupMap, all
        // filled by the two calls above.
        packageAssistFieldProperty();
    }


    //会先将辅助项转化成一组映射关系，即各个系统选中的字段以及其所包含的取值，还封装了一些后续公用的基础属性
    private void packageAssistFieldProperty() {
        // Walks every assist item, loads the value-source records that pass getQFilter with id,
        // number and the selected fields, hands them to tabulateData, then lets dealGroupData add
        // the group-based matches.
        long startTime = System.currentTimeMillis();
        //浏览所有辅助核算的属性设置
        for (Map.Entry<String, String> assistNnumberToEntity : assistNnumberToEntityMap.entrySet()) {
            String assistNumber = assistNnumberToEntity.getKey();
            String valueSource = assistNnumberToEntity.getValue();
            //辅助项上选中的字段
            Set<String> fieldsSet = assistToFiledMap.get(assistNumber);
            //如果是存在指定内容的话会存在分段组的数据在fieldsSet中没有，可以在assistToFiledGroupMap中获取
            if(null == fieldsSet || fieldsSet.isEmpty()){
                // Reached when the item had no selected fields or all of them were moved to the
                // group map; only the group SQL can then match records.
                dealGroupData(assistNumber, valueSource);
                continue;
            }
            List<String> assistFields = new ArrayList<>(fieldsSet);
            //生成过滤条件
            QFilter qFilter = getQFilter(valueSource, assistNumber);
            if(DebugTrace.enable()){
                log.info(PRESET_LOG + "AcctPropertyParam_qFilter : " + DebugTraceHelper.toString(qFilter));
            }
            //拼接查询字段
            if (qFilter != null && !assistFields.isEmpty()) {
                // A null filter means no field resolved to base data or no ids were queried, so
                // nothing is loaded, but group fields are still handled below.
                long startQueryTime = System.currentTimeMillis();
                StringBuilder fieldBuilder = new StringBuilder();
                // "id" and "number" are always loaded because tabulateAssist records both for each
                // match.
                fieldBuilder.append("id,number");
                for (String assistField : assistFields) {
                    fieldBuilder.append(",").append(assistField);
                }
                //辅助数据存储值
                Map<Object, DynamicObject> assistValues = BusinessDataServiceHelper.loadFromCache(
                        valueSource, fieldBuilder.toString(),new QFilter[] { qFilter });
                if(DebugTrace.enable()){
                    log.info(PRESET_LOG + valueSource + " query data takes time : "
                            + (System.currentTimeMillis() - startQueryTime));
                    log.info(PRESET_LOG + "assistValues： " + assistValues.size());
                }
                //此处要顾及明细的所有属性进行遍历
                tabulateData(assistNumber, assistFields, assistValues);
            }
            // Also runs for items that have both ordinary and group fields, adding to the same
            // result maps.
            dealGroupData(assistNumber, valueSource);
        }
        if(DebugTrace.enable()){
            log.info(PRESET_LOG + "package_data_takes_time : " + (System.currentTimeMillis() - startTime));
            log.info(PRESET_LOG + "assistFieldToPropertyValMap : " +  DebugTraceHelper.toString(assistFieldToPropertyValMap));
            log.info(PRESET_LOG + "assistFieldToNumbersMap : " +  DebugTraceHelper.toString(assistFieldToNumbersMap));
            log.info(PRESET_LOG + "assistFieldValToIdMap : " +  DebugTraceHelper.toString(assistFieldValToIdMap));
            log.info(PRESET_LOG + "assistNumToIdsMap : " +  DebugTraceHelper.toString(assistNumToIdsMap));
        }
    }


    /**
     * 针对分段组的范例，需要单独处理
     * @param assistNumber
     * @param valueSource
     */
    private void dealGroupData(String assistNumber, String valueSource) {
        // For each group field, collects every group id behind the chosen group numbers, fetches
        // the value-source records in those groups that pass the organisation condition, and
        // records a row once for each chosen number whose group ids include the row's fgroupid.
        Set<String> fieldSet = assistToFiledGroupMap.get(assistNumber);
        if(null != fieldSet){
            List<String> fileds = new ArrayList<>(assistToFiledGroupMap.get(assistNumber));
            for (String filed : fileds) {
                String baseDataEntityId = assistFiledToBasDataMap.get(buildKey(new Object[]{assistNumber,filed}));
                Map<String, Set<Long>> fieldNumToDetailValMap = entityPropertyValMap.get(baseDataEntityId);
                SqlBuilder sqlBuilder=new SqlBuilder();
                // Table names come from the entity ids, e.g. value source "bd_customer" gives
                // "t_bd_customer_u".
                String groupTable = "t_"+baseDataEntityId;
                String uTable = "t_"+valueSource+"_u";
                Set<Long> groupIds = new HashSet<>();
                fieldNumToDetailValMap.values().forEach(x -> groupIds.addAll(x));
                // No group ids means no row could match, so the query is skipped.
                if(groupIds.isEmpty()){
                    continue;
                }
                // Each of the three value sources has its own main table, group detail table and
                // join column.
                switch (valueSource){
                    case "bd_customer":
                        sqlBuilder = buildSql(groupIds,uTable,groupTable,"t_bd_customer","t_bd_customergroupdetail","b.fcustomerid");
                        break;
                    case "bd_supplier":
                        sqlBuilder = buildSql(groupIds,uTable,groupTable,"t_bd_supplier","t_bd_suppliergroupdetail","b.fsupplierid");
                        break;
                    case "bd_material":
                        sqlBuilder = buildSql(groupIds,uTable,groupTable,"t_bd_material","t_bd_materialgroupdetail","b.fmaterialid");
                        break;
                    default:
                        break;
                }
                DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("sys"), sqlBuilder);
                for(Row row:dataSet){
                    // Each row is checked against every group field of this assist item, using the
                    // ids listed under each chosen number of that field.
                    for (String field : fileds) {
                        Set<String> propertyValNumSet = assistFieldToPropertyValMap.get(buildKey(new Object[]{assistNumber,field}));
                        for (String propertyValNum : propertyValNumSet) {
                            Set<Long> propertyVals = fieldNumToDetailValMap.get(propertyValNum);
                            if(null!=propertyVals){
                                // Example: number "G01" maps to group ids {10, 11}; a row with
                                // fgroupid 11, fid 500 and number "C001" adds 500 under
                                // "A1*fld*G01", "C001" under "A1" and "A1*C001" -> 500.
                                if(propertyVals.contains(row.getLong("fgroupid"))){
                                    //辅助字段 维度+字段+值 对应的 辅助项id集合
                                    String assistFieldVal = buildKey(new Object[]{assistNumber, field, propertyValNum});
                                    assistFieldValToIdMap.computeIfAbsent(assistFieldVal, k -> new HashSet<>(16)).add(row.getLong("fid"));
                                    //辅助字段维度 对应的 辅助项编号集合
                                    assistFieldToNumbersMap.computeIfAbsent(assistNumber, k -> new HashSet<>(16)).add(row.getString("number"));
                                    //辅助字段维度 对应的 基础资料的id
                                    assistToValIdMap.computeIfAbsent(assistNumber, k -> new HashSet<>(16)).add(row.getLong("fid"));
                                    //带组维度编码的键值对
                                    assistNumToIdsMap.put(buildKey(new Object[]{assistNumber,row.getString("number")}),row.getLong("fid"));
                                }
                            }
                        }
                    }
                }
                // Frees the query result once every row has been read.
                dataSet.close();
            }
        }
    }


    /**
     * 获取底表所选的分段组数据
     * @param groupIds
     * @param uTable
     * @param groupTable
     * @param mainTable
     * @param subTable
     * @param joinField
     * @return
     */
    private SqlBuilder buildSql(Set<Long> groupIds, String uTable, String groupTable, String mainTable, String subTable, String joinField) {
        // Selects id, number and group id of main-table records that are in one of the group ids
        // and have a use-organisation row.
        SqlBuilder sqlBuilder=new SqlBuilder();
        // Aliases match the column names dealGroupData reads: "fid", "number" and "fgroupid".
        sqlBuilder.append("select a.fid,a.fnumber as \"number\" ,b.fgroupid from ")
                .append(mainTable);
        sqlBuilder.append("  a inner join ").append(subTable).append(" b on a.fid = ").append(joinField);
        sqlBuilder.append(" inner join ").append(uTable).append(" u on a.fid = u.fdataid where ");
        sqlBuilder.appendIn(" b.fgroupid ", new ArrayList<>(groupIds)).append(" and ( ");
        // orgId is bound as a parameter; inside the parentheses AND binds tighter than OR, so a
        // row passes when its use organisation is orgId, or when it has fctrlstrategy '5' and
        // fstatus 'C'.
        sqlBuilder.append(" u.fuseorgid = ? ", orgId)
                .append(" or a.fctrlstrategy = '5' and a.fstatus = 'C') ");
        return sqlBuilder;
    }


    /**
     * For each loaded record and selected field, finds the field's base entity and the ids behind
     * each chosen value number; the record matches a number when the field value, or for an entry
     * field the value in any entry row, has one of those ids.
     */
    private void tabulateData(String assistNumber, List<String> assistFields, Map<Object, DynamicObject> assistValues) {
        //assistValue辅助项的值 （编辑器数据）  assistFields  维度的字段
        for (Map.Entry<Object, DynamicObject> assistValueEntry : assistValues.entrySet()) {
            DynamicObject assistValue = assistValueEntry.getValue();
            for (String assistField : assistFields) {
                String baseEntityId = assistFiledToBasDataMap.get(assistNumber+"*"+assistField);
                Map<String, Set<Long>> detailAssistValMap = entityPropertyValMap.get(baseEntityId);
                String assistAndField = buildKey(new Object[]{assistNumber, assistField});
                Set<String> propertyValNumSet = assistFieldToPropertyValMap.get(assistAndField);

                for (String propertyValNum : propertyValNumSet) {
                    // Fields that resolved to no base entity give a null map, and chosen numbers
                    // with no queried records are absent; both are skipped.
                    if (null == detailAssistValMap || !detailAssistValMap.containsKey(propertyValNum)) {
                        continue;
                    }
                    Set<Long> propertyVals = detailAssistValMap.get(propertyValNum);
                    //分录字段需要遍历分录行取值
                    if (null == assistValue.get(assistField) && checkField(assistValue, assistField)) {
                        // Splits "entry.field" into entry and field names, e.g.
                        // "entryentity.material" -> ["entryentity", "material"]; only the first
                        // two parts are used.
                        String[] entryFields = assistField.replaceAll("\\.","\\,").split(",");
                        String entity = entryFields[0];
                        DynamicObjectCollection entries = assistValue.getDynamicObjectCollection(entity);
                        for (DynamicObject entry : entries) {
                            DynamicObject fieldDy = entry.getDynamicObject(entryFields[1]);
                            tabulateAssist(assistNumber, assistValue, assistField, propertyValNum, propertyVals, fieldDy);
                        }
                    } else {
                        // Top-level field: its value is read directly as a base data reference.
                        DynamicObject fieldDy = assistValue.getDynamicObject(assistField);
                        tabulateAssist(assistNumber, assistValue, assistField, propertyValNum, propertyVals, fieldDy);
                    }
                }
            }
        }
    }


    /**
     * 判断assistField是否属于分录字段
     */
    private Boolean checkField(DynamicObject assistValue, String assistField) {
        // Prefix match against each top-level property name, so any entry property whose name
        // begins the field string counts.
        DataEntityPropertyCollection queryProperties = assistValue.getDataEntityType().getProperties();
        for (IDataEntityProperty queryProperty : queryProperties) {
            if (assistField.startsWith(queryProperty.getName()) && queryProperty instanceof EntryProp) {
                return true;
            }
        }
        return false;
    }


    /**
     * 具体封装
     */
    private void tabulateAssist(String assistNumber, DynamicObject assistValue, String assistField,
                                String propertyValNum, Set<Long> propertyVals, DynamicObject fieldDy) {
        // Empty references, whether in the record or in an entry row, record nothing.
        if (null != fieldDy) {
            // The record matches when the referenced base data's primary key is one of the ids
            // queried for this number.
            if (propertyVals.contains(fieldDy.getPkValue())) {
                // Logged at info level for every match, whether or not DebugTrace is on.
                log.info(PRESET_LOG + "current_assist ： " + fieldDy.getPkValue());
                //辅助字段 维度+字段+值 对应的 辅助项id集合
                String assistFieldVal = buildKey(new Object[]{assistNumber, assistField, propertyValNum});
                // Example: assist "A1", field "fld", number "V01" and record id 42 add 42 under
                // "A1*fld*V01".
                assistFieldValToIdMap.computeIfAbsent(assistFieldVal, k -> new HashSet<>(16)).add(assistValue.getLong("id"));
                //辅助字段维度 对应的 辅助项编号集合
                assistFieldToNumbersMap.computeIfAbsent(assistNumber, k -> new HashSet<>(16)).add(assistValue.getString("number"));
                //辅助字段维度 对应的 基础资料的id
                assistToValIdMap.computeIfAbsent(assistNumber, k -> new HashSet<>(16)).add(assistValue.getLong("id"));
                //带组维度编码的键值对
                assistNumToIdsMap.put(buildKey(new Object[]{assistNumber,assistValue.getString("number")}),assistValue.getLong("id"));
            }

        }
    }


    //构造查询辅助项主表的查询条件
    private QFilter getQFilter(String valueSource, String assistNumber) {
        // Builds the filter for loading the value-source records of one assist item.
        QFilter qFilter = null;
        //本地多组织 需要根据fusingorgId过滤
        if(assistFiledToBasDataMap.isEmpty() || entityPropertyValMap.isEmpty()){
            return qFilter;
        }
        // An orgId of 0 means no organisation filter is applied.
        if (orgId != 0L && null != valueSource) {
            qFilter = BaseDataServiceHelper.getBaseDataFilter(valueSource,orgId);
        }
        // Assistant data records are narrowed to the detail group configured for this assist item.
        if (ASSIST_FIELD_DATA.equalsIgnoreCase(valueSource)) {
            if(qFilter == null){
                qFilter = new QFilter("group", "=", numberToDetailGroupMap.get(assistNumber));
            }else{
                qFilter=qFilter.and("group", "=", numberToDetailGroupMap.get(assistNumber));
            }
        }
        // Without an organisation filter every record is read.
        return qFilter == null ? new QFilter("id", "!=", null) : qFilter;
    }


    /**
     * 查询明细字段属性对应的辅助项的值
     */
    private Map<String, Map<String, Set<Long>>> initEntityPropertyVal() {
        // For each base entity in entityPropertyMap, queries the records carrying the chosen
        // numbers and groups their ids by number.
        Map<String, Map<String, Set<Long>>> entityPropertyValMap = new HashMap<>(16);
        MakeBaseDateDetailHelper detailHelper = new MakeBaseDateDetailHelper();
        List<QFilter> filters = new ArrayList<>(10);
        QFilter fbasedata = null;
        long startTime = System.currentTimeMillis();
        for (Map.Entry<String, Set<String>> entry : entityPropertyMap.entrySet()) {
            String baseEntityId = entry.getKey();
            Set<String> properties = entry.getValue();
            // The list is reused across entities, so filters from the previous one are removed.
            filters.clear();
            //本地多组织 需要根据fusingorgId过滤(同一辅助项，如果多个字段对应了一个基础资料基础资料，基于组织过滤会导致查询不全)
            if(orgId != 0L && baseEntityId !=null){
                fbasedata = BaseDataServiceHelper.getBaseDataFilter(baseEntityId, orgId);
                if(fbasedata != null){
                    filters.add(fbasedata);
                }
            }
            //查询的属性为辅助数据时需要做特殊处理
            if(ASSIST_FIELD_DATA.equalsIgnoreCase(baseEntityId)){
                // assistDataGroupIdSet is filled for every assist item, so this filter covers the
                // groups of all items that share the entity.
                filters.add(new QFilter("group","in", assistDataGroupIdSet));
            }
            // Entities with "masterid" are resolved by the detail helper, whose result is stored
            // as it is.
            if(hasParent.get(baseEntityId)){  //基础资料分级之后的特殊处理
                Map<String, Set<Long>> detailProperties= detailHelper.getDetailAssists(baseEntityId,properties,filters);
                entityPropertyValMap.put(baseEntityId,detailProperties);
            }else{
                // With no chosen numbers no number filter is added.
                if(null != properties && !properties.isEmpty()){
                    filters.add(new QFilter("number", "in", properties));
                }
                Map<String, Set<Long>> numberToIdsMap = new HashMap<>(8);
                DataSet querySet = ReClassUtils.queryDataSet(baseEntityId, "number, id", filters);
                for(Row row : querySet ){
                    // A repeated number keeps every id.
                    numberToIdsMap.computeIfAbsent(row.getString("number"), v -> new HashSet<>(8)).add(row.getLong("id"));
                }
                querySet.close();
                entityPropertyValMap.put(baseEntityId,numberToIdsMap);
            }
        }
        if(DebugTrace.enable()){
            log.info(PRESET_LOG + "Query_detailAsstists_takes_time : " + (System.currentTimeMillis() - startTime));
            log.info(PRESET_LOG + "entityPropertyValMap :" + DebugTraceHelper.toString(entityPropertyValMap));
        }
        return entityPropertyValMap;
    }


    /**
     * 获取 BizAcctBcm表 中 各个字段对应的基础资料值
     */
    private Map<String, Set<String>> queryRelateBaseDataType() {
        // Maps each base data entity to the chosen value numbers of every selected field that
        // refers to it, and on the way fills assistFiledToBasDataMap, hasParent,
        // assistDataGroupIdSet, assistToFiledGroupMap and filedMap.
        Map<String, Set<String>> entityPropertyMap = new HashMap<>(16);
        long startTime = System.currentTimeMillis();
        for (Map.Entry<String, String> valueEntry : assistNnumberToEntityMap.entrySet() ) {
            String assistNumber = valueEntry.getKey();
            // Items with no selected-field entry contribute nothing.
            if(!assistToFiledMap.containsKey(assistNumber)){
                continue;
            }
            String valueSource = valueEntry.getValue();
            //根据valueSource获取基础资料的表单属性
            MainEntityType assistEntity = EntityMetadataCache.getDataEntityType(valueSource);
            Set<String> selectedFieldSet = assistToFiledMap.get(assistNumber);
            // Copied to a list because dealRefProperty and getBaseDataEntity add to or remove from
            // the same set during this loop.
            List<String> fields=new ArrayList<>(selectedFieldSet);
            for (int i = 0; i < fields.size(); i++) {
                String documentField = fields.get(i);
                DynamicProperty property = assistEntity.getProperty(documentField);
                // A field not found at the top level is looked for in the entity's entry
                // collections.
                if(null == property){
                    dealRefProperty(entityPropertyMap, assistNumber, valueSource, assistEntity, documentField, property);
                }else{
                    // Other property types give no base entity and are left out of every map.
                    if ((property instanceof BasedataProp)) {
                        String baseEntityId = ((BasedataProp) property).getBaseEntityId();
                        getBaseDataEntity(entityPropertyMap, assistNumber, valueSource, documentField, property, baseEntityId);
                        hasParent.put(baseEntityId,checkHasParent(baseEntityId));
                    }
                }
            }
        }
        if(DebugTrace.enable()){
            log.info(PRESET_LOG + "takes_time : " + (System.currentTimeMillis() - startTime));
            log.info(PRESET_LOG + "entityPropertyMap :" +  DebugTraceHelper.toString(entityPropertyMap));
        }
        return entityPropertyMap;
    }


    /**
     * 处理一强只对应一置，只需要获得结果表明细信息，没有对应取值基础资料字段的情况
     * @param entityPropertyMap
     * @param assistNumber
     * @param valueSource
     * @param assistEntity
     * @param documentField
     * @param property
     */
    private void dealRefProperty(Map<String, Set<String>> entityPropertyMap, String assistNumber, String valueSource,
                                 MainEntityType assistEntity, String documentField, DynamicProperty property) {
        // The first entry collection with a child property of the same name (case-insensitive)
        // wins, and the method returns after handling it.
        List<ICollectionProperty> collectionProperties = assistEntity.getProperties().getCollectionProperties(true);
        for (IDataEntityProperty refDataEntityProperty : collectionProperties) {
            if(refDataEntityProperty instanceof  EntryProp){
                DynamicObjectType propertyType = ((EntryProp) refDataEntityProperty).getDynamicCollectionItemPropertyType();
                DataEntityPropertyCollection properties = propertyType.getProperties();
                for (IDataEntityProperty refProperty : properties) {
                    if(documentField.equalsIgnoreCase(refProperty.getName())){
                        String baseEntityId = ((BasedataProp) refProperty).getBaseEntityId();
                        Set<String> fields = assistToFiledMap.get(assistNumber);
                        // Example: for assist "A1", field "material" in entry "entryentity"
                        // becomes "entryentity.material", "A1*entryentity.material" takes the
                        // numbers of "A1*material", e.g. {"M01"}, and filedMap maps it to
                        // {"A1*material*M01"}.
                        if(fields.remove(documentField)){
                            String entryField = refDataEntityProperty.getName() + "." + refProperty.getName();
                            fields.add(entryField);
                            String entryFieldKey = buildKey(new Object[]{assistNumber, entryField});
                            assistFiledToBasDataMap.put(entryFieldKey,baseEntityId);
                            Set<String> propertyVals = assistFieldToPropertyValMap.get(buildKey(new Object[]{assistNumber, documentField}));
                            assistFieldToPropertyValMap.computeIfAbsent(buildKey(new Object[]{assistNumber, entryField}), k -> new HashSet<>(8)).addAll(propertyVals);
                            //当现有的字段和原有的字段保存在一起
                            for (String propertyVal : propertyVals) {
                                filedMap.computeIfAbsent(entryFieldKey, k -> new HashSet<>()).add(buildKey(new Object[]{assistNumber, documentField, propertyVal}));
                            }
                            hasParent.put(baseEntityId,checkHasParent(baseEntityId));
                        }
                        // Registered under the original field name with the entry's property.
                        getBaseDataEntity(entityPropertyMap, assistNumber, valueSource, documentField, (BasedataProp) refProperty, baseEntityId);
                        return;
                    }
                }
            }
        }
    }



    /**
     * True when the entity's metadata has a "masterid" property, which sends it to the detail
     * helper in initEntityPropertyVal.
     */
    private boolean checkHasParent(String baseEntityId) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(baseEntityId);
        if(null != dataEntityType.getProperty("masterid")){
            return true;
        }
        return false;
    }


    /**
     * Merges the field's chosen numbers into the entity's set, so items sharing a base entity are
     * queried together, and records which entity the field refers to.
     */
    private void getBaseDataEntity(Map<String, Set<String>> entityPropertyMap, String assistNumber, String valueSource, String documentField, DynamicProperty property, String baseEntityId) {
        Set<String> properties = assistFieldToPropertyValMap.get(buildKey(new Object[]{assistNumber, documentField}));
        entityPropertyMap.computeIfAbsent(baseEntityId, k -> new HashSet<>(16)).addAll(properties);
        assistFiledToBasDataMap.put(buildKey(new Object[]{assistNumber,documentField}),baseEntityId);
        //专门针对明细设置的辅助数据分组记录
        if(ASSIST_FIELD_DATA.equalsIgnoreCase(baseEntityId)){
            // For assistant data, the group id is the property's assistant type id, except for the
            // field "parent", which takes the item's detail group from numberToDetailGroupMap.
            assistDataGroupIdSet.add(!documentField.equalsIgnoreCase("parent") ? Long.valueOf(((AssistantProp) property).getAsstTypeId()) : numberToDetailGroupMap.get(assistNumber));
        }
        // Group entity fields leave the ordinary field set so tabulateData never loads them and
        // dealGroupData handles them instead.
        if(groupEntityList.contains(baseEntityId)){
            assistToFiledMap.get(assistNumber).remove(documentField);
            assistToFiledGroupMap.computeIfAbsent(assistNumber, k-> new HashSet<>(8)).add(documentField);
        }
    }


    /**
     * 构建当前辅助项的key值
     */
    private static String buildKey(Object[] field) {
        // Joins the parts with "*", e.g. {"A1", "fld", "V01"} -> "A1*fld*V01"; every map key in
        // this class uses this form.
        return StringUtils.join(field, "*");
    }

    //辅助字段对应的辅助项维度和值
    public Map<String, Set<Long>> getAssistFieldValToIdMap() {
        // Keys "assist*field*value number", values the ids of matching records.
        return assistFieldValToIdMap;
    }

    //辅助字段维度 对应的辅助项值
    public Map<String, Set<Long>> getAssistToFiledMap() {
        // Returns assistToValIdMap, assist number -> ids of all matched records, not the
        // selected-field map.
        return assistToValIdMap;
    }

    //辅助字段维度对应的辅助项编号集合
    public Map<String, Set<String>> getAssistFieldToNumbersMap() {
        return assistFieldToNumbersMap;
    }

    public Map<String, Object> getAssistNumToIdsMap() {
        // Keys "assist*record number", each with the id of the matched record.
        return assistNumToIdsMap;
    }

    public Map<String, Set<String>> getFiledMap() {
        // Keys "assist*entry.field", each with the original "assist*field*value" keys it replaced.
        return filedMap;
    }
}
