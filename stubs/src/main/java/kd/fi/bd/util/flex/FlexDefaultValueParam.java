// Stand-in for the neighbouring base-data module's request for assist-dimension default values.
package kd.fi.bd.util.flex;

import java.util.List;

public class FlexDefaultValueParam {

	final long orgId;
	final long accountTableId;
	private final long userId;
	final long accountMasterId;
	private final Long currencyId;
	final List<String> flexFields;

	public FlexDefaultValueParam(long orgId, long accountTableId, long userId, long accountMasterId, Long currencyId,
			List<String> flexFields) {
		this.orgId = orgId;
		this.accountTableId = accountTableId;
		this.userId = userId;
		this.accountMasterId = accountMasterId;
		this.currencyId = currencyId;
		this.flexFields = flexFields;
	}
}
