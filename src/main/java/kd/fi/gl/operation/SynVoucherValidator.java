/*
 * Runs two queries for the whole batch: the org of each voucher's book, then every deputy book of
 * those orgs. For each voucher, it tries a DataMutex lock on the voucher id for each deputy book
 * in the same org. A lock that is granted is released at once. A lock that is refused adds an
 * error for that voucher.
 */
package kd.fi.gl.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.enums.AccountBooksType;
import kd.fi.gl.model.schema.synvoucher.SynVoucherSchema;

/**
 * 凭证账簿协同校验：同一凭证不能同时协同两次。凭证正被另一协同占用（DataMutex 中已有同一凭证、同一目标账簿的锁）时不通过。
 * 校验只试锁，随即释放，不留下锁。
 */
public class SynVoucherValidator extends AbstractValidator {

	@Override
	public void validate() {
		DynamicObject[] vouchers = getDataEntities();
		Set<Long> srcBookIds = Arrays.stream(vouchers).map(v -> v.getLong("book.id")).collect(Collectors.toSet());
		// 来源账簿所在组织的副账簿，即可能的目标账簿
		Map<Long, Long> bookOrgMap = new HashMap<>(4);
		for (DynamicObject book : QueryServiceHelper.query("gl_accountbook", "id, org.id orgid",
				new QFilter[] { new QFilter("id", "in", srcBookIds) })) {
			bookOrgMap.put(book.getLong("id"), book.getLong("orgid"));
		}
		List<DynamicObject> destBooks = QueryServiceHelper.query("gl_accountbook", "id, org.id orgid, bookstype.name booktypename",
				new QFilter[] { new QFilter("org", "in", bookOrgMap.values()),
						new QFilter("bookstype.accounttype", "=", AccountBooksType.DEPUTY_BOOK.getValue()) });
		for (DynamicObject voucher : vouchers) {
			// If the voucher's book is not among the queried rows, the org falls back to 0.
			long orgId = bookOrgMap.getOrDefault(voucher.getLong("book.id"), 0L);
			for (DynamicObject destBook : destBooks) {
				if (destBook.getLong("orgid") != orgId) {
					continue;
				}
				Map<String, Object> lockInfo = new HashMap<>();
				lockInfo.put("dataObjId", voucher.getPkValue().toString());
				lockInfo.put("operationKey", getOperateKey());
				lockInfo.put("entityKey", SynVoucherSchema.INSTANCE.entity);
				// The destination book id serves as the group, so one voucher synergising to
				// different books takes separate locks.
				lockInfo.put("groupId", destBook.getLong("id") + "");
				List<Map<String, Object>> lockInfoList = new ArrayList<>(1);
				lockInfoList.add(lockInfo);
				DataMutex mutex = DataMutex.create();
				// The result map is keyed by the voucher id string put in dataObjId.
				if (Boolean.TRUE.equals(mutex.batchrequire(lockInfoList).get(lockInfo.get("dataObjId")))) {
					mutex.batchRelease(lockInfoList);
				} else {
					addErrorMessage(voucher, String.format(ResManager.loadKDString("正在协同到账簿【%s】，无需重复协同。",
							"SynVoucherValidator_0", "fi-gl-mservice"), destBook.getString("booktypename")));
					// Stops at the first busy book, so each voucher gets at most one message.
					break;
				}
			}
		}
	}
}
