/*
 * Holds the inputs and working collections that the build-param actions share through their ctx
 * field. init stores the caller's maps and scalar settings and creates dcSet. The collection
 * fields start empty and callers fill them through the getters, which hand out the live objects.
 * NewFormulaParam reads the formula settings, flexes and leaf style map to build a FormulaParam
 * and stores it here. BuildQueryTask then reads that FormulaParam along with the account params,
 * period range and ids, so init must run first and NewFormulaParam must run before BuildQueryTask.
 */
package kd.fi.gl.acct.buildparam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.fi.gl.acct.context.BuildAcctMapContext;
import kd.fi.gl.acct.param.AcctParam;
import kd.fi.gl.acct.param.FormulaParam;
import kd.fi.gl.acct.param.ReClassNumberIDParam;

public class BuildParamMapContext {

    /**
     * BuildQueryTask takes its AssistAcctGroupMapContext from here, so query tasks built in one
     * run land in that context's group map.
     */
    private BuildAcctMapContext buildAcctMapContext;

    //叶子科目与科目类型的映射
    private Map<String, Integer> leafAcctToStyleMap = new HashMap<>(16);

    //val。业务核算项取值
    private List<Set<String>> valFlexsSet = new ArrayList<>(16);

    //all，业务核算项与基础核算项
    private Set<String> allFlexs = new HashSet<>(16);

    private Map<String, Set<Object>> assistToAcctMapEntry = new HashMap<>(16);

    private Set<Map<String, Object>> singleAssistMapCol = new HashSet<>(16);

    /**
     * BuildQueryTask walks each detail param of each entry; with an empty list it builds no query
     * task.
     */
    private List<AcctParam> acctParams = new ArrayList<>(10);

    /**
     * Set only by init or the setter; init reads its size, so it must be non-null there.
     */
    private Map<Long, Map<String, Set<Object>>> assistToAcctMap;

    //科目与科目类型映射
    private Map<Long, Integer> acctToAssistStyleMap;

    //科目与追踪科目映射
    private Map<Long, Set<Long>> acctToRCAcctIdsMap;

    /**
     * BuildQueryTask looks up the all-leaf accounts of every key in acctToRCAcctIdsMap through
     * this param.
     */
    private ReClassNumberIDParam numberIDParam;

    /**
     * Used with currencyId to pick the account map inside an AcctMapContext, and also passed as a
     * FormulaParam value.
     */
    private String fetchType;

    /**
     * A value of 0 reaches FormulaParam as a true flag; any other id gives false.
     */
    private long currencyId;

    private long orgId;

    private String formulaKey;

    private long bookTypeId;

    private long acctTableId;

    /**
     * Boxed, so it may be null; it goes into AcctMapContextKey and QueryTask as given.
     */
    private Long startPeriodId;

    private Long endPeriodId;

    private int acctReClass;

    //对方科目
    private String contraAccount;

    /**
     * init does not set this, so it stays "1" unless the setter changes it before NewFormulaParam
     * runs.
     */
    private String formulaDc = "1";

    /**
     * Null until init, which makes a new empty set sized from assistToAcctMap.
     */
    private Set<String> dcSet;

    /**
     * Null until NewFormulaParam runs; BuildQueryTask adds this object to each formula set it
     * fills.
     */
    private FormulaParam formulaParam;

    /**
     * Stores the given maps by reference and replaces the scalar settings. It leaves
     * leafAcctToStyleMap, valFlexsSet, allFlexs, acctParams and the other collection fields,
     * formulaDc and formulaParam untouched, so a reused context keeps their earlier contents.
     */
    public void init(BuildAcctMapContext buildAcctMapContext, Map<Long, Map<String, Set<Object>>> assistToAcctMap,
        Map<Long, Integer> acctToAssistStyleMap,
        Map<Long, Set<Long>> acctToRCAcctIdsMap, ReClassNumberIDParam numberIDParam, String fetchType,
        long currencyId, long orgId, String formulaKey, long bookTypeId,
        long acctTableId, Long startPeriodId, Long endPeriodId, int acctReClass, String contraAccount) {
        this.buildAcctMapContext = buildAcctMapContext;
        this.assistToAcctMap = assistToAcctMap;
        this.acctToAssistStyleMap = acctToAssistStyleMap;

        //科目与追踪科目映射
        this.acctToRCAcctIdsMap = acctToRCAcctIdsMap;

        this.numberIDParam = numberIDParam;
        this.fetchType = fetchType;
        this.currencyId = currencyId;
        this.orgId = orgId;
        this.formulaKey = formulaKey;
        this.bookTypeId = bookTypeId;
        this.acctTableId = acctTableId;
        this.startPeriodId = startPeriodId;
        this.endPeriodId = endPeriodId;
        this.acctReClass = acctReClass;
        this.contraAccount = contraAccount;
        // The map size is only a capacity hint; the set starts empty and is replaced on every init
        // call.
        this.dcSet = new HashSet<>(assistToAcctMap.size());
    }

    public BuildAcctMapContext getBuildAcctMapContext() {
        return buildAcctMapContext;
    }

    public void setBuildAcctMapContext(BuildAcctMapContext buildAcctMapContext) {
        this.buildAcctMapContext = buildAcctMapContext;
    }

    /**
     * This getter and the other collection getters return the field itself, so adding to the
     * result changes what later actions read.
     */
    public Map<String, Integer> getLeafAcctToStyleMap() {
        return leafAcctToStyleMap;
    }

    public void setLeafAcctToStyleMap(Map<String, Integer> leafAcctToStyleMap) {
        this.leafAcctToStyleMap = leafAcctToStyleMap;
    }

    public List<Set<String>> getValFlexsSet() {
        return valFlexsSet;
    }

    public void setValFlexsSet(List<Set<String>> valFlexsSet) {
        this.valFlexsSet = valFlexsSet;
    }

    public Set<String> getAllFlexs() {
        return allFlexs;
    }

    public void setAllFlexs(Set<String> allFlexs) {
        this.allFlexs = allFlexs;
    }

    public Map<String, Set<Object>> getAssistToAcctMapEntry() {
        return assistToAcctMapEntry;
    }

    public void setAssistToAcctMapEntry(
        Map<String, Set<Object>> assistToAcctMapEntry) {
        this.assistToAcctMapEntry = assistToAcctMapEntry;
    }

    public Set<Map<String, Object>> getSingleAssistMapCol() {
        return singleAssistMapCol;
    }

    public void setSingleAssistMapCol(
        Set<Map<String, Object>> singleAssistMapCol) {
        this.singleAssistMapCol = singleAssistMapCol;
    }

    public List<AcctParam> getAcctParams() {
        return acctParams;
    }

    public void setAcctParams(List<AcctParam> acctParams) {
        this.acctParams = acctParams;
    }

    public Map<Long, Map<String, Set<Object>>> getAssistToAcctMap() {
        return assistToAcctMap;
    }

    public void setAssistToAcctMap(
        Map<Long, Map<String, Set<Object>>> assistToAcctMap) {
        this.assistToAcctMap = assistToAcctMap;
    }

    public Map<Long, Integer> getAcctToAssistStyleMap() {
        return acctToAssistStyleMap;
    }

    public void setAcctToAssistStyleMap(Map<Long, Integer> acctToAssistStyleMap) {
        this.acctToAssistStyleMap = acctToAssistStyleMap;
    }

    public Map<Long, Set<Long>> getAcctToRCAcctIdsMap() {
        return acctToRCAcctIdsMap;
    }

    public void setAcctToRCAcctIdsMap(
        Map<Long, Set<Long>> acctToRCAcctIdsMap) {
        this.acctToRCAcctIdsMap = acctToRCAcctIdsMap;
    }

    public ReClassNumberIDParam getNumberIDParam() {
        return numberIDParam;
    }

    public void setNumberIDParam(ReClassNumberIDParam numberIDParam) {
        this.numberIDParam = numberIDParam;
    }

    public String getFetchType() {
        return fetchType;
    }

    public void setFetchType(String fetchType) {
        this.fetchType = fetchType;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getFormulaKey() {
        return formulaKey;
    }

    public void setFormulaKey(String formulaKey) {
        this.formulaKey = formulaKey;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public long getAcctTableId() {
        return acctTableId;
    }

    public void setAcctTableId(long acctTableId) {
        this.acctTableId = acctTableId;
    }

    public Long getStartPeriodId() {
        return startPeriodId;
    }

    public void setStartPeriodId(Long startPeriodId) {
        this.startPeriodId = startPeriodId;
    }

    public Long getEndPeriodId() {
        return endPeriodId;
    }

    public void setEndPeriodId(Long endPeriodId) {
        this.endPeriodId = endPeriodId;
    }

    public int getAcctReClass() {
        return acctReClass;
    }

    public String getContraAccount() {
        return contraAccount;
    }

    public void setContraAccount(String contraAccount) {
        this.contraAccount = contraAccount;
    }

    public void setAcctReClass(int acctReClass) {
        this.acctReClass = acctReClass;
    }

    public String getFormulaDc() {
        return formulaDc;
    }

    public void setFormulaDc(String formulaDc) {
        this.formulaDc = formulaDc;
    }

    public Set<String> getDcSet() {
        return dcSet;
    }

    public void setDcSet(Set<String> dcSet) {
        this.dcSet = dcSet;
    }

    public FormulaParam getFormulaParam() {
        return formulaParam;
    }

    public void setFormulaParam(FormulaParam formulaParam) {
        this.formulaParam = formulaParam;
    }
}
