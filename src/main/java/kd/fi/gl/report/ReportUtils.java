package kd.fi.gl.report;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.fi.gl.accsys.AccSysUtil;
import kd.fi.gl.util.GLUtil;

public class ReportUtils {

	/**
	 * The account table in force for the org's book of this type in the period (of the period
	 * type) that holds the date.
	 */
	public static List<Long> getVerAcctTable(Long orgId, Long bookTypeId, long periodTypeId, Date date) {
		long periodId = GLUtil.getPeriodByDate(date, periodTypeId).getLong("id");
		return Collections.singletonList(AccSysUtil.getCurPeriodAccountTableId(orgId, bookTypeId, periodId));
	}
}
