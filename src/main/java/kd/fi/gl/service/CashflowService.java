package kd.fi.gl.service;

import java.util.List;
import java.util.Map;

/**
 * 总账现金流量接口服务
 */
public interface CashflowService {

    /**
     * 查询本期现金流量
     */
    List<Map<String, Object>> getCashFlowAmount(long orgId, long bookTypeId, long periodId, long[] cfitemIds);

    /**
     * 查询本年现金流量
     */
    List<Map<String, Object>> getCashFlowYearAmount(long orgId, long bookTypeId, long periodId, long[] cfitemIds);
}
