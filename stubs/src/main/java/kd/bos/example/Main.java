package kd.bos.example;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.exception.KDBizException;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.gl.acccurrent.constant.AcccurrentFormula;
import kd.fi.gl.acccurrent.constant.BCMAcccurrentContext;
import kd.fi.gl.acct.action.AcctBalParseAction;
import kd.fi.gl.acct.param.AcctPropertyParam;
import kd.fi.gl.acct.param.ReClassParam;
import kd.fi.gl.acctfloat.AcctFloatQueryServiceImpl;
import kd.fi.gl.service.CashflowServiceImpl;
import kd.fi.gl.service.TaxReportServiceImpl;
import kd.fi.gl.service.DataCollectMsServiceImpl;
import kd.fi.gl.util.AssitQuickSearchDs;

/**
 * Stand-in for the host's part: loads the store from a data script, makes the call that the host makes for the
 * named job, with the input from the given JSON file, and prints the result as JSON.
 * Usage: Main &lt;job&gt; &lt;data.sql&gt; [&lt;input.json&gt;]
 */
public class Main {

    public static void main(String[] args) throws Exception {
        Store.load(args[1]);
        String input = args.length > 2 ? Files.readString(Path.of(args[2])) : null;
        System.out.println(JSON.toJSONString(run(args[0], input), SerializerFeature.WriteMapNullValue,
            SerializerFeature.WriteNonStringKeyAsString));
    }

    static Object run(String job, String input) throws Exception {
        JSONObject in = input == null ? new JSONObject() : JSON.parseObject(input);
        switch (job) {
            case "assistsearch":
                return assistSearch(in);
            case "acccurrent":
                return acccurrent(in);
            case "acct":
                return new AcctBalParseAction().parseParam(new ReClassParam(input));
            case "cashflow": {
                Map<String, Object> results = new java.util.TreeMap<>();
                for (String name : in.keySet()) {
                    results.put(name, JSON.parse(new CashflowServiceImpl().getCashFlowAmount(
                        JSON.toJSONString(in.get(name), SerializerFeature.WriteMapNullValue))));
                }
                return results;
            }
            case "cashflow-bcm":
                return JSON.parse(new CashflowServiceImpl().getCashFlowAmountFromBCM(input));
            case "acctproperty":
                return acctProperty(in);
            case "acctfloat":
                return JSON.parse(new AcctFloatQueryServiceImpl().getBalance(input));
            case "tax-income":
                return taxIncome(in);
            case "tax-rule":
                return taxRule(in);
            case "formuladef":
                return JSON.parse(new DataCollectMsServiceImpl().getFormulaDef());
            case "link-acct":
            case "link-acctcf":
                return JSON.parse(new DataCollectMsServiceImpl().getLinkParam(input));
            case "synvoucher":
                return synVoucher(in);
            default:
                throw new IllegalArgumentException("unknown job " + job);
        }
    }

    private static Object assistSearch(JSONObject in) {
        String flex = in.getString("flex");
        AssitQuickSearchDs search = new AssitQuickSearchDs();
        search.initInvolve(flex, QueryServiceHelper.queryDataSet("assistsearch", "gl_assist_bd", "hg, assval " + flex,
            new QFilter("asstype", "=", flex).toArray(), null));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("byFilter", rows(search.rebuildDatasetByFilter("gl_assist_bd", flex,
            in.getJSONArray("hgIds").toJavaList(Long.class))));
        result.put("byFlex", rows(search.rebuildDatasetByFlex("gl_assist_bd", flex,
            new ArrayList<Object>(in.getJSONArray("values")), new java.util.HashSet<>(
                in.getJSONArray("availableHgIds").toJavaList(Long.class)))));
        result.put("byFlexNoValues", rows(search.rebuildDatasetByFlex("gl_assist_bd", flex, new ArrayList<>(),
            new java.util.HashSet<>(in.getJSONArray("availableHgIds").toJavaList(Long.class)))));
        return result;
    }

    /** Sets the year and period (they fix the period end), adds one formula each, compiles. */
    private static Object acccurrent(JSONObject in) throws Exception {
        BCMAcccurrentContext context = new BCMAcccurrentContext();
        context.setDefaultFy(in.getIntValue("fy"));
        context.setDefaultPeriod(in.getIntValue("period"));
        for (Object item : in.getJSONArray("formulas")) {
            JSONObject f = (JSONObject) item;
            context.addFormula(f.getString("org"), f.getString("bookType"), f.getDate("bookedDate"),
                f.toJavaObject(AcccurrentFormula.class));
        }
        return new TreeMap<>(context.complie());
    }

    private static Object acctProperty(JSONObject in) {
        AcctPropertyParam param = new AcctPropertyParam(sets(in.getJSONObject("assistToFiledMap")),
            in.getJSONObject("assistNnumberToEntityMap").toJavaObject(new TypeReference<Map<String, String>>() { }),
            sets(in.getJSONObject("assistFieldToPropertyValMap")), in.getLong("orgId"),
            in.getJSONObject("numberToDetailGroupMap").toJavaObject(new TypeReference<Map<String, Long>>() { }));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("assistFieldValToIdMap", sorted(param.getAssistFieldValToIdMap()));
        result.put("assistToFiledMap", sorted(param.getAssistToFiledMap()));
        result.put("assistFieldToNumbersMap", sorted(param.getAssistFieldToNumbersMap()));
        result.put("assistNumToIdsMap", sorted(param.getAssistNumToIdsMap()));
        result.put("filedMap", sorted(param.getFiledMap()));
        return result;
    }

    /** A JSON object of string arrays as a map of (mutable) sets. */
    private static Map<String, Set<String>> sets(JSONObject in) {
        Map<String, Set<String>> map = new HashMap<>();
        in.forEach((k, v) -> map.put(k, new HashSet<>(((JSONArray) v).toJavaList(String.class))));
        return map;
    }

    /** A map with sorted keys and sorted sets, for a stable print. */
    private static Map<String, Object> sorted(Map<String, ?> map) {
        Map<String, Object> result = new TreeMap<>();
        map.forEach((k, v) -> result.put(k, v instanceof Set ? new TreeSet<>((Set<?>) v) : v));
        return result;
    }

    /** One getTaxReportAmount call per list of project ids (an empty list asks for all). */
    private static Object taxIncome(JSONObject in) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (long[] projectIds : in.getObject("projectIds", long[][].class)) {
            result.put(java.util.Arrays.toString(projectIds), new TaxReportServiceImpl().getTaxReportAmount(in.getLongValue("orgId"),
                in.getLongValue("orgViewId"), in.getLongValue("bookTypeId"), in.getLongValue("accTableId"),
                in.getLongValue("periodId"), projectIds, in.getString("taxTypeFormId")));
        }
        return result;
    }

    /** One getTaxReportAmountByRule call per form id and its beans; a refused call prints its message. */
    private static Object taxRule(JSONObject in) throws Exception {
        List<Object> results = new ArrayList<>();
        for (JSONObject call : in.getJSONArray("calls").toJavaList(JSONObject.class)) {
            List<Map<String, Object>> beans = new ArrayList<>();
            for (JSONObject b : call.getJSONArray("beans").toJavaList(JSONObject.class)) {
                Map<String, Object> bean = new LinkedHashMap<>();
                for (String key : b.keySet()) {
                    bean.put(key, key.equals("periodDate") ? b.getString(key) : key.equals("taxProjects")
                        ? b.getObject(key, new TypeReference<Map<Long, String>>() {}) : b.getLong(key));
                }
                beans.add(bean);
            }
            try {
                results.add(new TaxReportServiceImpl().getTaxReportAmountByRule(beans, call.getString("formId")));
            } catch (KDBizException e) {
                results.add(e.getMessage());
            }
        }
        return results;
    }

    private static Object synVoucher(JSONObject in) throws Exception {
        RequestContext.get().setCurrUserId(in.getLongValue("userId"));
        Object[] ids = in.getJSONArray("ids").toJavaList(Long.class).toArray();
        OperationResult r = OperationServiceHelper.executeOperate("synvoucher", "gl_voucher", ids,
            OperateOption.create());
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", r.isSuccess());
        result.put("successPkIds", r.getSuccessPkIds());
        Map<String, String> errors = new java.util.TreeMap<>();
        r.getAllErrorOrValidateInfo().forEach(e -> errors.put(String.valueOf(e.getPkValue()), e.getMessage()));
        result.put("errors", errors);
        QFilter copies = new QFilter("sourcebill", "in", ids);
        result.put("vouchers", QueryServiceHelper.query("gl_voucher", "id, sourcebill, book.number book, booktype.name"
            + " booktype, localcur.number localcur, period.number period, vouchertype.name vouchertype, billstatus,"
            + " entries.seq seq, entries.account.number account, entries.account.name accountname, entries.currency.number"
            + " currency, entries.entrydc dc, entries.debitori debitori, entries.creditori creditori, entries.debitlocal"
            + " debitlocal, entries.creditlocal creditlocal, entries.localrate localrate, entries.maincfitem.number"
            + " maincfitem, entries.maincfamount maincfamount, entries.suppcfitem.number suppcfitem,"
            + " entries.suppcfamount suppcfamount, entries.assgrp.value assgrp, entries.expiredate expiredate",
            copies.toArray(), "sourcebill, entries.seq").stream().map(DynamicObject::toMap).peek(m -> m.computeIfPresent(
                "expiredate", (k, v) -> v.toString().substring(0, 10))).collect(Collectors.toList()));
        result.put("relations", QueryServiceHelper.query("gl_voucher_relation", "srcvoucherid, destvoucherid, srcbook.number srcbook,"
            + " destbook.number destbook, ruleid", null, "srcvoucherid").stream().map(DynamicObject::toMap)
            .collect(Collectors.toList()));
        return result;
    }

    /** The rows of a data set as lists of values, sorted for a stable print; null for an empty Optional. */
    private static List<List<Object>> rows(Optional<DataSet> dataSet) {
        if (!dataSet.isPresent()) {
            return null;
        }
        List<List<Object>> rows = new ArrayList<>();
        for (Row row : dataSet.get()) {
            List<Object> values = new ArrayList<>();
            for (int i = 0; i < dataSet.get().getRowMeta().getFieldCount(); i++) {
                values.add(row.get(i));
            }
            rows.add(values);
        }
        rows.sort((a, b) -> a.toString().compareTo(b.toString()));
        return rows;
    }
}
