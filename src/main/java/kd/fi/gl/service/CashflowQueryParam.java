/*
 * Carries one cash-flow query: org, book type, period, item ids, selected fields, group-by fields
 * and assist conditions. The lists and maps start empty, so the add methods work without calling a
 * setter first. The setters replace the held object whole, and the getters return that same
 * object, not a copy.
 */
package kd.fi.gl.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 现金流量查询参数
 */
public class CashflowQueryParam {

    private long orgId;

    private long bookTypeId;

    private long periodId;

    /**
     * 现金流量项目id
     */
    private long[] cfitemIds;

    /**
     * 查询字段，如 amount、yearamount
     */
    private List<String> selector = new ArrayList<>();

    /**
     * 分组字段，"字段" 或 "字段 别名"
     */
    private List<String> groupBy = new ArrayList<>();

    /**
     * 核算维度：弹性域字段 -> 值id，空值表示任意值
     */
    private Map<String, Object> assgrp = new HashMap<>();

    /**
     * 现金流量项目id -> 核算维度组合（弹性域字段 -> 值id）
     */
    private Map<Long, List<Map<String, Long>>> cfitemAssgrp = new HashMap<>();

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getBookTypeId() {
        return bookTypeId;
    }

    public void setBookTypeId(long bookTypeId) {
        this.bookTypeId = bookTypeId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(long periodId) {
        this.periodId = periodId;
    }

    public long[] getCfitemIds() {
        return cfitemIds;
    }

    public void setCfitemIds(long[] cfitemIds) {
        this.cfitemIds = cfitemIds;
    }

    public List<String> getSelector() {
        return selector;
    }

    public void setSelector(List<String> selector) {
        this.selector = selector;
    }

    /**
     * Appends to whatever list is currently held, including one passed to setSelector.
     */
    public void addSelector(String field) {
        selector.add(field);
    }

    public List<String> getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(List<String> groupBy) {
        this.groupBy = groupBy;
    }

    /**
     * Entries take the form "field" or "field alias", and are appended to the list currently held.
     */
    public void addGroupBy(String field) {
        groupBy.add(field);
    }

    public Map<String, Object> getAssgrp() {
        return assgrp;
    }

    public void setAssgrp(Map<String, Object> assgrp) {
        this.assgrp = assgrp;
    }

    public Map<Long, List<Map<String, Long>>> getCfitemAssgrp() {
        return cfitemAssgrp;
    }

    public void setCfitemAssgrp(Map<Long, List<Map<String, Long>>> cfitemAssgrp) {
        this.cfitemAssgrp = cfitemAssgrp;
    }
}
