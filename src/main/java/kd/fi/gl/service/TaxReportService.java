/*
 * Declares tax-report fetching: amount lists keyed by id for an org, book type, account table and
 * period, and amounts computed by rule from report beans.
 */
package kd.fi.gl.service;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

/**
 * 税务报表取数服务
 */
public interface TaxReportService {

    Map<Long, List<BigDecimal>> getTaxReportAmount(long orgId, long orgViewId, long bookTypeId, long accTableId, long periodId, long[] taxProjectIds,
            String taxTypeFormId);

    List<Map<String, Object>> getTaxReportAmountByRule(List<Map<String, Object>> taxReportBeans, String taxTypeFormId) throws ParseException;
}
