/*
 * Creates converted copies of a source book's vouchers in other account books of the same org,
 * driven by enabled voucher conversion rules. executeOperate groups the incoming vouchers by book
 * and orders each book's rules with sortRules. For each rule it picks the matching vouchers and
 * the deputy target books, then for each target book it clones the vouchers, maps accounts,
 * re-rates local amounts, rebuilds assist dimensions, corrects rounding and cash-flow amounts, and
 * may merge entries. The copies are then saved or submitted, and a relation row is stored for each
 * copy that succeeds. Per-voucher problems collect in errorCache, keyed by source voucher id, and
 * excute turns them into error entries on the operation result.
 */
package kd.fi.gl.operation;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.flex.FlexEntityMetaUtils;
import kd.bos.entity.flex.FlexProperty;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.fi.ai.PresetCashItemUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.EntityOperateService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bd.rate.ExchangeRate;
import kd.fi.bd.rate.IRateCalculator;
import kd.fi.bd.rate.RateServiceHelper;
import kd.fi.bd.util.DebugTrace;
import kd.fi.bd.util.flex.FlexDefaultValueParam;
import kd.fi.bd.util.flex.FlexDefaultValueUtil;
import kd.fi.gl.constant.AccountBook;
import kd.fi.gl.enums.AccountBooksType;
import kd.fi.gl.flex.FlexValueJson;
import kd.fi.gl.model.schema.synvoucher.SynVoucherSchema;
import kd.fi.gl.model.schema.synvoucher.VoucherConvertRuleSchema;
import kd.fi.gl.synvoucher.AccountMapCache;
import kd.fi.gl.synvoucher.EntryMergeOption;
import kd.fi.gl.synvoucher.VoucherEntryMergeHelper;
import kd.fi.gl.util.ContextUtil;
import kd.fi.gl.util.FlexUtils;
import kd.fi.gl.util.GLApp;
import kd.fi.gl.util.GLUtil;
import kd.fi.gl.util.QFBuilder;

/**
 * 会计凭证账簿协同：服务类，完成凭证账簿协同前创建目标账簿凭证
 *
 */
public class SynBookVoucherService extends EntityOperateService {
	/**
	 * Target accounts by id. It is filled from direct id loads and from master-id lookups, and it
	 * is read when an entry gets its new account. Entries persist across every book and rule
	 * handled by this instance.
	 */
	private final Map<Long, DynamicObject> accDynCache = new HashMap<>(32);
	/**
	 * Books by id. It holds the source books loaded at the start and every target book found for a
	 * rule, with keys converted to Long through their string form.
	 */
	private final Map<Long, DynamicObject> bookDynCache = new HashMap<>(2);
	/**
	 * One message per source voucher id. A later put replaces an earlier one, except for the
	 * whole-operation failure message (putIfAbsent) and the final "no applicable rule" pass, which
	 * skips ids that already have a message. It is cleared at the start of executeOperate and
	 * drained into the result by excute.
	 */
	private final Map<Long, String> errorCache = new HashMap<>(16);

	// 科目缓存
	private Map<Long, DynamicObject> acctDynMap = new HashMap<>(16);

	private static final VoucherConvertRuleSchema RULE_SCHEMA = VoucherConvertRuleSchema.INSTANCE;

	private static final Log logger = LogFactory.getLog(SynBookVoucherService.class.getTypeName());

	/**
	 * Field key of an entry's assist-group id, used both to read it and to write the rebuilt id.
	 */
	private static final String ASSGRP_ID = "assgrp_id";

	@Override
	protected void preparePropertys(List<String> fieldKeys) {
		super.preparePropertys(fieldKeys);
		fieldKeys.add("modifier");
		fieldKeys.add("modifytime");
		fieldKeys.add("period");
		fieldKeys.add("period.periodtype");
		fieldKeys.add("book");
		fieldKeys.add("booktype");
		fieldKeys.add("vouchertype");
		fieldKeys.add("isreverse");
		fieldKeys.add("bookeddate");
		fieldKeys.add("bizdate");
		fieldKeys.add("sourcetype");
		fieldKeys.add("sourcesys");
		fieldKeys.add("vdescription");
		fieldKeys.add("creator");
		fieldKeys.add("submitter");
		fieldKeys.add("mainstatus");
		fieldKeys.add("suppstatus");
		fieldKeys.add("debitlocamount");
		fieldKeys.add("creditlocamount");
		fieldKeys.add("ischeck");
		fieldKeys.add("sourcebill");
		fieldKeys.add("sourcebilltype");
		fieldKeys.add("cashier");
		fieldKeys.add("sendnotice");
		fieldKeys.add("poster");
		fieldKeys.add("ispost");
		fieldKeys.add("posttime");
		fieldKeys.add("auditor");
		fieldKeys.add("auditdate");
		fieldKeys.add("errorstatus");
		fieldKeys.add("errormsg");
		fieldKeys.add("localcur");
		fieldKeys.add("createtime");
		fieldKeys.add("auditdate");
		fieldKeys.add("modifytime");
		fieldKeys.add("bookeddate");
		fieldKeys.add("bizdate");
		fieldKeys.add("billstatus");

		fieldKeys.add("entries.biznumrecord");
		fieldKeys.add("attachment");
		fieldKeys.add("entries.seq");
		fieldKeys.add("entries.edescription");
		fieldKeys.add("entries.account");
		fieldKeys.add("entries.account.dc");
		fieldKeys.add("entries.account.number");
		fieldKeys.add("entries.account.masterid");

		fieldKeys.add("entries.account.checkitementry.id");
		fieldKeys.add("entries.account.checkitementry.asstactitem.id");
		fieldKeys.add("entries.account.checkitementry.asstactitem.flexfield");

		fieldKeys.add("entries.currency");
		fieldKeys.add("entries.measureunit");

		fieldKeys.add("entries.oriamount");
		fieldKeys.add("entries.creditori");
		fieldKeys.add("entries.creditlocal");
		fieldKeys.add("entries.debitori");
		fieldKeys.add("entries.debitlocal");
		fieldKeys.add("entries.localrate");
		fieldKeys.add("entries.expiredate");
		fieldKeys.add("entries.businessnum");
		fieldKeys.add("entries.quantity");
		fieldKeys.add("entries.assgrp");
		fieldKeys.add("entries.entrydc");
		fieldKeys.add("entries.price");
		//现金流量字段
		fieldKeys.add("entries.maincfitem");
		fieldKeys.add("entries.maincfassgrp");
		fieldKeys.add("entries.maincfamount");
		fieldKeys.add("entries.suppcfitem");
		fieldKeys.add("entries.suppcfamount");

		fieldKeys.add("entries.eorg");
		fieldKeys.add("entries.eperiod");
	}

	@Override
	protected void addDefaultValidator(List<AbstractValidator> validators) {
		// Puts SynVoucherValidator into the list ahead of the validators added by the base class.
		validators.add(new SynVoucherValidator());
		super.addDefaultValidator(validators);
	}

	/**
	 * Orders rules by their create org. Rules of the current org come first, then rules of
	 * superior orgs taken from the end of the superior-id list back to its start, then all
	 * remaining rules. Within each group the input order is kept.
	 */
	private Deque<DynamicObject> sortRules(long currentOrgID, DynamicObject[] rules) {
		List<Long> allParentOrgIds = PresetCashItemUtil.getAllSuperiorOrgIds(currentOrgID, false);
		Deque<DynamicObject> current = new LinkedList<>();
		Deque<DynamicObject> parents = new LinkedList<>();
		Deque<DynamicObject> other = new LinkedList<>();

		for (DynamicObject rule : rules) {
			long createOrgID = rule.getLong("createorg.id");
			if (currentOrgID == createOrgID) {
				current.add(rule);
			} else if (allParentOrgIds.contains(createOrgID)) {
				parents.add(rule);
			} else {
				other.add(rule);
			}
		}

		// With allParentOrgIds [10, 20], rules created by org 20 are appended before rules created
		// by org 10. A parent org with several rules contributes them in their input order.
		for (int i = allParentOrgIds.size(); i > 0; i--) {
			for (DynamicObject parent : parents) {
				if (Objects.equals(parent.getLong("createorg.id"), allParentOrgIds.get(i - 1))) {
					current.add(parent);
				}
			}
		}

		// Rules whose create org is neither the current org nor a superior org go last.
		current.addAll(other);

		return current;
	}

	@SuppressWarnings("unchecked")
	protected void executeOperate(DynamicObject[] srcVouchers) {
		// A positive value limits both rule selection and the target book types to that one type.
		// The default "0" means the rule's own target types are used, limited to the types of
		// books that exist in the source org. A non-numeric value throws NumberFormatException.
		long selectDestBookTypeId = Long.parseLong(getOption().getVariableValue("Option_DestBookTypeId", "0"));
		// 1. 读取目标账簿
		// 2. 读取规则表
		// 3. 拷贝凭证
		// 4. 科目转换
		// 5. 核算项转换
		// 6. 本位币汇率转换
		// 7. 提交凭证
		// 8. 保存凭证关系
		errorCache.clear();
		// Source vouchers keyed by id, so that each id coming back from filters and relations can
		// be turned into its loaded object.
		Map<Long, DynamicObject> vouchers = new HashMap<>(16);
		// Groups voucher ids by source book. Each book is processed with its own rules and target
		// books.
		Map<Long, Set<Long>> bookIdVchIdMap = new HashMap<>(2);
		MainEntityType voucherMainEntityType = EntityMetadataCache.getDataEntityType("gl_voucher");

		for (DynamicObject dy : srcVouchers) {
			vouchers.put(dy.getLong("id"), dy);
			long bookID = dy.getLong("book.id");
			bookIdVchIdMap.putIfAbsent(bookID, new HashSet<>());
			Set<Long> vchids = bookIdVchIdMap.get(bookID);
			vchids.add(dy.getLong("id"));
		}
		// A single timestamp shared by every relation row created in this call.
		final Date now = new Date();

		// loadFromCache returns Object keys, so they are converted to Long to match the id type
		// used by bookDynCache.
		Map<Object, DynamicObject> bookIdDynMap = BusinessDataServiceHelper
				.loadFromCache(bookIdVchIdMap.keySet().toArray(), "gl_accountbook");
		bookDynCache.putAll(bookIdDynMap.entrySet().stream()
				.collect(Collectors.toMap(x -> Long.valueOf(x.getKey().toString()), Map.Entry::getValue)));

		// The entity record of gl_voucher. It is set as sourcebilltype on every copy so the copy
		// points back to a voucher.
		DynamicObject voucherBosType = BusinessDataServiceHelper.loadSingle("gl_voucher", "bos_entityobject");
		long userid = ContextUtil.getUserId();
		// Created once per call, so account mappings looked up for one book and rule are reused by
		// later ones.
		AccountMapCache accountMapCache = new AccountMapCache();
		for (Map.Entry<Long, Set<Long>> bookIdVchIdSetEntry : bookIdVchIdMap.entrySet()) {
			// 来源账簿
			Long srcBookId = bookIdVchIdSetEntry.getKey();
			DynamicObject srcBook = bookDynCache.get(srcBookId);

			// The source book's exchange table and base currency. Each target book's values are
			// compared against them to decide whether local amounts must be re-rated.
			long srcExRateTabId = srcBook.getLong("exratetable.id");
			DynamicObject srcBaseCurDyn = srcBook.getDynamicObject("basecurrency");
			long srcBaseCurId = srcBaseCurDyn.getLong("id");
			// 读取凭证折算规则
			QFBuilder ruleFilterBuilder = new QFBuilder();
			long orgId = srcBook.getLong("org.id");
			// Only enabled rules that are visible to the source book's org as base data are
			// considered.
			ruleFilterBuilder.add(BaseDataServiceHelper.getBaseDataFilter("gl_voucher_rulecondition", orgId));
			ruleFilterBuilder.add("enable", "=", Boolean.TRUE);

			// 过滤手工执行规则
			boolean realTime = getOption().containsVariable(SynVoucherSchema.INSTANCE.Option_RealTime.toTypeName());
			if (realTime) {
				ruleFilterBuilder.add(RULE_SCHEMA.exeWay.toFilter("ontime"));
			}

			// 取传入账簿类型对应规则
			if (selectDestBookTypeId > 0) {
				ruleFilterBuilder.add("targetaccbooktype.fbasedataid", "=", selectDestBookTypeId);
			} else {
				// 查找当前组织下的账簿类型。
				Set<Long> booktypeIds = BusinessDataServiceHelper
						.loadFromCache("gl_accountbook",
								AccountBook.id("bookstype"), new QFBuilder("org.id", "=", orgId).toArray())
						.values().stream().map(dyn -> dyn.getLong(AccountBook.id("bookstype")))
						.collect(Collectors.toSet());
				ruleFilterBuilder.add("targetaccbooktype.fbasedataid", "in", booktypeIds);
			}

			// 凭证折算规则
			DynamicObject[] ruleDyns = BusinessDataServiceHelper.load("gl_voucher_rulecondition",
					"voucherfilterjson," + "targetaccbooktype.id," + "targetstatus," + "entrymerge,org.id," + "createorg.id," + "ismergeentry",
					ruleFilterBuilder.toArray());
			// The order matters: a voucher that an earlier rule sends to a book type is not
			// reported as a duplicate when a later rule targets the same type.
			Deque<DynamicObject> rules = sortRules(orgId, ruleDyns);
			// Starts with every voucher id of the book. Rules remove what they match, and whatever
			// remains at the end gets the "no applicable rule" message.
			Set<Object> inValidpkSet = new HashSet<>(bookIdVchIdSetEntry.getValue().size());
			inValidpkSet.addAll(bookIdVchIdSetEntry.getValue());
			// 多规则互斥处理
			Map<Long, Set<Object>> succeedCache = new HashMap<>(2);
			for (DynamicObject rule : rules) {

				// 预筛选
				Set<Long> vchids = bookIdVchIdSetEntry.getValue();
				// By default every voucher of the book is a candidate. A rule filter with rows
				// narrows the list to the ids it matches.
				List<Object> validVoucherpkList = new ArrayList<>(vchids);
				String filterJson = rule.getString("voucherfilterjson");

				if (filterJson == null || filterJson.trim().equals("")) {
					//筛选规则为空，代表无限制，vchis全部有效
					inValidpkSet.clear();
				} else {
					FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson,
							FilterCondition.class);
					//筛选规则为有限制的，vchis在后面的筛选去除无效记录得到有效标识
					if (filterCondition != null && filterCondition.getFilterRow().size() > 0) {
						FilterBuilder filterBuilder = new FilterBuilder(voucherMainEntityType, filterCondition);
						filterBuilder.buildFilter();
						QFilter qFilter = filterBuilder.getQFilter();
						QFilter idFilter = new QFilter("id", "in", bookIdVchIdSetEntry.getValue());
						// The rule filter is combined with an id filter so that only this book's
						// vouchers can match. A limit of -1 returns every match. When nothing
						// matches, the whole rule is skipped and the unmatched set stays as it
						// was.
						validVoucherpkList = QueryServiceHelper.queryPrimaryKeys("gl_voucher",
								new QFilter[] { qFilter, idFilter }, null, -1);
						if (validVoucherpkList.isEmpty()) {
							continue;
						}
						inValidpkSet.removeAll(validVoucherpkList);
					}
					else {
						// A filter that parses to null or has no rows is treated like a blank
						// filter and matches every voucher.
						inValidpkSet.clear();
					}
				}

				// 凭证分录合并方式
				EntryMergeOption entryMergeOption = new EntryMergeOption();
				// A null value or "A" enables entry merging with the options read below. Any other
				// value leaves the entries unmerged at the end of each voucher.
				String isMergeEntry = rule.getString("ismergeentry");
				if (isMergeEntry == null || isMergeEntry.equals("A")) {
					String mergeJson = rule.getString("entrymerge");
					if (StringUtils.isNotBlank(mergeJson)) {
						Map entryMap = SerializationUtils.fromJsonString(mergeJson, Map.class);
						// Each flag is cast from the parsed JSON map. A key missing from the JSON
						// passes null to the setter.
						entryMergeOption.setDcMerge((Boolean) entryMap.get("dcdiff"));
						entryMergeOption.setDescriptionMerge((Boolean) entryMap.get("despdiff"));
						entryMergeOption.setPriceMerge((Boolean) entryMap.get("pricediff"));
					}
				}
				// 目标账簿类型
				Set<Long> targetBookTypeIdSet;
				// A positive option value overrides the rule's target types with that single type.
				// Otherwise every fbasedataid in the rule's multi-select is used.
				if (selectDestBookTypeId > 0) {
					targetBookTypeIdSet = new HashSet<>(Collections.singleton(selectDestBookTypeId));
				} else {
					targetBookTypeIdSet = rule.getDynamicObjectCollection("targetaccbooktype").stream()
							.map(x -> x.getLong("fbasedataid_id")).collect(Collectors.toSet());
				}
				// 待协同的目标账簿
				QFBuilder bookFilterBuilder = new QFBuilder();
				// Only deputy books of the same org are targets, so the destination org always
				// equals the source org here. The source book itself can match and is skipped
				// inside the loop.
				bookFilterBuilder.add("org", "=", orgId);
				bookFilterBuilder.add("bookstype", "in", targetBookTypeIdSet);
				bookFilterBuilder.add("bookstype.accounttype", "=", AccountBooksType.DEPUTY_BOOK.getValue());

				Map<Object, DynamicObject> targetBookDynMap = BusinessDataServiceHelper
						.loadFromCache("gl_accountbook", bookFilterBuilder.toArray());
				bookDynCache.putAll(targetBookDynMap.entrySet().stream()
						.collect(Collectors.toMap(x -> Long.valueOf(x.getKey().toString()), Map.Entry::getValue)));
				// Puts all vouchers of this source book back into the unmatched set, but for those
				// an earlier rule synchronised. At the end they get the "no applicable rule"
				// message unless they already carry another error.
				if (CollectionUtils.isEmpty(targetBookDynMap)) {
					// 没有目标账簿，全部记为无适用规则。
					inValidpkSet.addAll(bookIdVchIdSetEntry.getValue());
					succeedCache.values().forEach(inValidpkSet::removeAll);
				}
				for (DynamicObject destBook : targetBookDynMap.values()) {
					// Locks taken for this target book. The finally block releases them, and the
					// list stays empty when no locks were taken.
					List<Map<String, Object>> allLockedInfoList = new LinkedList<>();
					try{
						long destBookID = destBook.getLong("id");
						if (srcBookId == destBookID) {
							continue;
						}
						long targetAccTabId = destBook.getLong("accounttable.id");
						DynamicObject newLocCurrency = destBook.getDynamicObject("basecurrency");
						long newLocCurrencyID = newLocCurrency.getLong("id");

						// Narrows the matched vouchers to those with no relation to this book yet,
						// recording "already generated" for the rest.
						Set<Object> srcVchIDsToSyn = getNoRelationSrcVchs(destBook, validVoucherpkList, succeedCache);
						// 忽略校验时，在此加锁，防止重复协同
						if (Boolean.parseBoolean(getOption().getVariableValue("ignoreValidation", "false"))) {
							List<Map<String, Object>> lockInfoList = validVoucherpkList.stream()
									.map(srcVch -> {
										Map<String, Object> lockInfo = new HashMap<>();
										lockInfo.put("dataObjId", srcVch.toString());
										lockInfo.put("operationKey", operationKey);
										lockInfo.put("entityKey", SynVoucherSchema.INSTANCE.entity);
										lockInfo.put("groupId", destBookID + "");
										return lockInfo;
									}).collect(Collectors.toList());

							// The returned map is keyed by the voucher id string. Ids that could
							// not be locked are dropped from this batch and get the "being
							// synchronised" message.
							Map<String, Boolean> batchRequired = DataMutex.create().batchrequire(lockInfoList);
							batchRequired.forEach((pk, isSuccess) -> {
								if (isSuccess) {
									Map<String, Object> lockInfo = new HashMap<>();
									lockInfo.put("dataObjId", pk);
									lockInfo.put("operationKey", operationKey);
									lockInfo.put("entityKey", SynVoucherSchema.INSTANCE.entity);
									lockInfo.put("groupId", destBookID + "");
									allLockedInfoList.add(lockInfo);
								} else {
									if (DebugTrace.enable()) {
										logger.info("vch id %s is on syn.", pk);
									}
									srcVchIDsToSyn.remove(Long.parseLong(pk));
									errorCache.put(Long.parseLong(pk), ResManager.loadKDString(
											"正在协同到账簿【%s】，无需重复协同。", "SynBookVoucherService_15", "fi-gl-mservice",
											destBook.getString("bookstype.name")));
								}
							});
						}

						long destOrgId = destBook.getLong("org.id");
						// Loaded once per target book and set on every copy as its org.
						DynamicObject destOrg = BusinessDataServiceHelper.loadSingle(destOrgId, "bos_org");
						// Limits the master-id account lookup to accounts the destination org can
						// use as base data.
						QFilter accBaseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_accountview", destOrgId);

						// When the period types match, the cloned period is kept. Otherwise the
						// period is looked up from the booked date under the target period type.
						boolean samePeriodType = srcBook.getLong("periodtype.id") == destBook.getLong("periodtype.id");

						// 取ID
						int newVoucherListSize = srcVchIDsToSyn.size();
						List<DynamicObject> newVoucherList = new ArrayList<>(newVoucherListSize);
						SequenceReader sReader = new SequenceReader(new DBRoute("gl"));
						Iterator<Long> newVoucherIDItr = Arrays
								.stream(sReader.getSequences(new Long[newVoucherListSize], "T_GL_VOUCHER", newVoucherListSize))
								.iterator();

						// 凭证关系缓存。
						Map<Object, DynamicObject> relMap = new HashMap<>(newVoucherListSize);
						for (Object vid : srcVchIDsToSyn) {
							// 原始凭证
							DynamicObject originalVch = vouchers.get(vid);

							// 基础信息
							DynamicObject newVoucher = (DynamicObject) OrmUtils.clone(vouchers.get(vid), false, true);
							newVoucher.set("errorstatus", "0");
							newVoucher.set("errormsg", "");
							newVoucher.set("isreverse", Boolean.FALSE);

							newVoucher.set("id", newVoucherIDItr.next());
							newVoucher.set("billno", null);
							newVoucher.set("sourcesys_id", "83bfebc8000017ac");
							newVoucher.set("sourcebilltype", voucherBosType);
							newVoucher.set("sourcebill", vid);
							newVoucher.set("sourcetype", "a");
							newVoucher.set("creator_id", userid);
							newVoucher.set("auditor", null);
							newVoucher.set("poster", null);
							newVoucher.set("cashier", null);
							newVoucher.set("ischeck", "a");
							newVoucher.set("createtime", new Date());
							newVoucher.set("auditdate", null);
							newVoucher.set("posttime", null);
							newVoucher.set("ispost", Boolean.FALSE);
							newVoucher.set("billstatus", "A");

							// 账簿信息。
							newVoucher.set("localcur", newLocCurrency);
							newVoucher.set("localcur_id", newLocCurrencyID);
							newVoucher.set("book", destBook);
							newVoucher.set("book_id", destBook.getLong("id"));
							newVoucher.set("org", destOrg);
							newVoucher.set("org_id", destOrgId);
							newVoucher.set("booktype", destBook.getDynamicObject("bookstype"));
							newVoucher.set("booktype_id", destBook.getLong("bookstype.id"));

							// 凭证期间
							if (!samePeriodType) {
								DynamicObject period = GLUtil.getPeriodByDate(newVoucher.getDate("bookeddate"),
										destBook.getLong("periodtype.id"), false);
								newVoucher.set("period", period);
								newVoucher.set("period_id", period.getLong("id"));
							}
							// 凭证类型
							// 按凭证类型名称取同名凭证类型
							// - 不存在取默认凭证类型
							// - 不存在则填报错误
							String vchTypeName = newVoucher.getString("vouchertype.name");
							// Voucher types are looked up by name among those visible to orgId,
							// which is also the target org. If no type has the name, the target
							// book's default type is used. If neither exists, the voucher is
							// skipped with an error.
							DynamicObject vouchertype = getVchTypeNameDynMap(orgId).get(vchTypeName);
							if (vouchertype == null) {
								vouchertype = BusinessDataServiceHelper.loadSingleFromCache(
										destBook.getLong("defaultvouchertype_id"), "gl_vouchertype",
										String.join(",", "number", "name", "isdefault", "islimitmultdc"));
							}
							if (vouchertype == null) {
								errorCache.put((long) vid,
										String.format(
												ResManager.loadKDString(
														"目标账簿不存在同名凭证类型[%s]，也未设置账簿默认凭证类型",
														"SynBookVoucherService_3", GLApp.instance.mServiceModule()),
												vchTypeName));
								continue;
							}

							// 余额结转生成的凭证不支持协同。
							if ("c".equals(originalVch.getString("sourcetype"))) {
								errorCache
										.put((long) vid,
												ResManager.loadKDString("凭证协同不支持余额结转的凭证。",
														"SynBookVoucherService_14", "fi-gl-mservice"));
								continue;
							}

							newVoucher.set("vouchertype", vouchertype);
							newVoucher.set("vouchertype_id", vouchertype.getPkValue());

							// 业务日期
							Date bizDate = newVoucher.getDate("bizdate");
							// The period end date is the reference date for account validity, for
							// the account map and for the master-id lookup.
							Date newPeriodEndDate = newVoucher.getDynamicObject("period").getDate("enddate");// 凭证期间终止日期

							// 科目转换和核算维度转换
							// 1. 同一科目表时，原科目在期间内有效则沿用，否则按主数据ID取目标科目。
							// 2. 不同科目表时，按科目映射取目标科目。
							long newAccTabId = destBook.getLong("accounttable.id");
							long oldAccTabId = srcBook.getLong("accounttable.id");

							// Account master id mapped to target account id. It is used only when
							// the source and target books have different account tables.
							Map<Long, Long> mapCache = accountMapCache.getAccountMap(destOrgId, oldAccTabId, orgId,
									newAccTabId, newPeriodEndDate);

							DynamicObjectCollection entries = newVoucher.getDynamicObjectCollection("entries");
							List<Long> accIdList = new ArrayList<>(entries.size());
							List<Long> accMasterIdList = new ArrayList<>(entries.size());
							// 科目转换。
							Map<Long, Long> oldAccIdNewAccIdMap = new HashMap<>(entries.size());
							// The first pass resolves a target account id per source account. A
							// value of 0 means there is no direct id: on the same table the
							// account is looked up by master id further down, and on a different
							// table with no mapping the entry ends in the account error.
							for (DynamicObject vchEntryDyn : entries) {
								long newAccId = 0;
								DynamicObject oldAccDyn = vchEntryDyn.getDynamicObject("account");
								long oldAccId = vchEntryDyn.getLong("account.id");
								long accMasterId = vchEntryDyn.getLong("account.masterid");
								
								if (oldAccTabId == newAccTabId) {
									Date endDate = oldAccDyn.getDate("enddate");
									Date beginDate = oldAccDyn.getDate("startdate");
									// The source account is kept when the period end date falls
									// within its startdate..enddate, both ends included. For
									// example, an account valid up to the last day of the target
									// period is kept. Otherwise its master id is queued for
									// lookup.
									if (beginDate.getTime() <= newPeriodEndDate.getTime() && endDate.getTime() >= newPeriodEndDate.getTime()) {
										newAccId = oldAccId;
									} else
										accMasterIdList.add(accMasterId);
								} else {
									if (mapCache.get(accMasterId) != null) {
										newAccId = mapCache.get(accMasterId);
									}
								}
								// Keyed by source account id, so several entries on the same
								// account share one resolution.
								oldAccIdNewAccIdMap.put(oldAccId, newAccId);
								if (newAccId > 0) {
									accIdList.add(newAccId);
								}
							}
							// Only accounts not already cached are loaded.
							accIdList.removeAll(accDynCache.keySet());
							if (!accIdList.isEmpty()) {
								Map<Object, DynamicObject> accDynMap = BusinessDataServiceHelper
										.loadFromCache(accIdList.toArray(), "bd_accountview");
								accDynCache.putAll(accDynMap.entrySet().stream()
										.collect(Collectors.toMap(x -> Long.valueOf(x.getKey().toString()), Map.Entry::getValue)));
							}
							// 按主数据ID查找目标科目表中有效的末级科目
							final Map<Long, DynamicObject> masterIdDynMap;
							if (!accMasterIdList.isEmpty()) {
								QFBuilder accFilterBuilder = new QFBuilder();

								accFilterBuilder.add("masterid", "in", accMasterIdList);
								accFilterBuilder.add("accounttable", "=", newAccTabId);
								accFilterBuilder.add("enable", "=", true);
								accFilterBuilder.add("isleaf", "=", true);
								accFilterBuilder.add("startdate", "<=", newPeriodEndDate);
								accFilterBuilder.add("enddate", ">=", newPeriodEndDate);
								accFilterBuilder.add(accBaseDataFilter);

								Map<Object, DynamicObject> accDynMap = BusinessDataServiceHelper
										.loadFromCache("bd_accountview", accFilterBuilder.toArray());
								accDynCache.putAll(accDynMap.entrySet().stream()
										.collect(Collectors.toMap(x -> Long.valueOf(x.getKey().toString()), Map.Entry::getValue)));
								// If several loaded accounts share a master id, the last one in
								// iteration order wins.
								masterIdDynMap = accDynMap.entrySet().stream()
										.collect(Collectors.toMap(x -> x.getValue().getLong("masterid"),
												Map.Entry::getValue, (oldVal, newVal) -> newVal));
							} else {
								masterIdDynMap = Collections.emptyMap();
							}

							// The unmodified source entries. Cash and profit-and-loss
							// classification is based on them, not on the converted accounts.
							DynamicObjectCollection originalEntries = originalVch.getDynamicObjectCollection("entries");

							// 现金流量1（现有一个分录关联一个现金流量，缓存现金流量项目金额）
							BigDecimal debitTotal = BigDecimal.ZERO;
							BigDecimal creditTotal = BigDecimal.ZERO;

							DynamicObject maxLocalDebitEntry = null;
							DynamicObject maxLocalCreditEntry = null;
							DynamicObject maxOriDebitEntry = null;
							DynamicObject maxOriCreditEntry = null;
							DynamicObject maxLocalNoCashEntry = null;

							// Net local amount of the source cash entries, with debits positive
							// and credits negative. Debit cash 100 and credit cash 30 give 70.
							BigDecimal cashLocalAmount = BigDecimal.ZERO;
							BigDecimal cashSuppcfAmount = BigDecimal.ZERO;
							boolean isHasCash = false;//是否含有现金科目

							// These flags record whether the source voucher has cash entries,
							// profit-and-loss entries and other entries. Combined, they select how
							// supplementary cash-flow amounts are recomputed.
							boolean isNoCashAndPL = false;
							boolean isHasPL = false;

							for (DynamicObject vchregEntry : originalEntries) {
								DynamicObject acct = getAcct(vchregEntry.getLong("account_id"));
								if (GLUtil.isCashAcct(acct)) {
									isHasCash = true;
									BigDecimal localAmount = "1".equalsIgnoreCase(vchregEntry.getString("entrydc")) ? vchregEntry.getBigDecimal("debitlocal") : vchregEntry.getBigDecimal("creditlocal").negate();
									cashLocalAmount = cashLocalAmount.add(localAmount);
								} else if (GLUtil.isPLAcct(acct)) {
									isHasPL = true;
								} else {
									isNoCashAndPL = true;
								}
								// Sums suppcfamount over all source entries, not only cash ones.
								// This is the base for the proportional split further down.
								cashSuppcfAmount = cashSuppcfAmount.add(vchregEntry.getBigDecimal("suppcfamount"));
							}

							// Set by the first entry whose account or exchange rate cannot be
							// resolved. The loop stops, and the whole voucher is skipped with that
							// entry's message.
							boolean entryError = false;
							for (DynamicObject voucherEntry : entries) {

								long oldAccId = voucherEntry.getLong("account.id");
								long accMasterId = voucherEntry.getLong("account.masterid");
								// Every entry's source account was resolved in the first pass, so
								// this lookup always finds a value.
								long newAccId = oldAccIdNewAccIdMap.get(oldAccId);

								DynamicObject newAccDyn;
								if (newAccId > 0) {
									newAccDyn = accDynCache.get(newAccId);
								} else {
									newAccDyn = masterIdDynMap.get(accMasterId);
								}
								if (newAccDyn == null) {
									errorCache.put((long) vid,
											String.format(
													ResManager.loadKDString(
															"根据科目[%1$s]获取目标账簿[%2$s]]对应科目失败。",
															"SynBookVoucherService_5",
															GLApp.instance.mServiceModule()),
													voucherEntry.getString("account.number"),
													destBook.getString("bookstype.name")));
									entryError = true;
									break;
								} else {
									newAccId = newAccDyn.getLong("id");
									voucherEntry.set("account_id", newAccId);
									voucherEntry.set("account", newAccDyn);
									String dc = voucherEntry.getString("entrydc");
									long oriCurrencyID = voucherEntry.getLong("currency.id");

									// 本位币汇率转换。
									long destBookExrateTableID = destBook.getLong("exratetable.id");
									// Local amounts are recomputed only when the target book uses
									// another exchange table or another base currency. The rate is
									// taken on the voucher's booked date.
									if (srcExRateTabId != destBookExrateTableID || srcBaseCurId != newLocCurrencyID) {
										Optional<ExchangeRate> localRateOpt = getExchangeRate(
												destBookExrateTableID, oriCurrencyID,
												newLocCurrencyID, newVoucher.getDate("bookeddate"));
										if (!localRateOpt.isPresent()) {
											errorCache.put((long) vid,
													String.format(ResManager.loadKDString(
															"汇率表中未找到原币[%1$s]到目标币[%2$s]的汇率。",
															"SynBookVoucherService_17",
															GLApp.instance.mServiceModule()),
															voucherEntry.getString("currency.name"),
															newLocCurrency.getString("name")));
											entryError = true;
											break;
										}
										ExchangeRate localRate = localRateOpt.get();
										// When the rate differs, the side given by entrydc ("1" is
										// debit) is recomputed from the original amount at the
										// target currency's amount precision. When the rate is
										// equal, the existing local amount only counts toward the
										// totals.
										if (localRate.getValue().compareTo(voucherEntry.getBigDecimal("localrate")) != 0) {
											voucherEntry.set("localrate", localRate.getValue());
											// 汇率不同，按新汇率由原币重算本位币。
											IRateCalculator rateCalculator = localRate.getRateType().getRateCalculator();
											if ("1".equalsIgnoreCase(dc)) {
												BigDecimal debitOri = voucherEntry.getBigDecimal("debitori");
												BigDecimal debitLoc = rateCalculator.calLocAmount(localRate.getValue(), debitOri, newLocCurrency.getInt("amtprecision"));
												debitTotal = debitTotal.add(debitLoc);
												voucherEntry.set("debitlocal", debitLoc);
											} else {
												BigDecimal creditOri = voucherEntry.getBigDecimal("creditori");
												BigDecimal creditLoc = rateCalculator.calLocAmount(localRate.getValue(), creditOri, newLocCurrency.getInt("amtprecision"));
												creditTotal = creditTotal.add(creditLoc);
												voucherEntry.set("creditlocal", creditLoc);
											}
											BigDecimal mainCfAmount = voucherEntry.getBigDecimal("maincfamount");
											BigDecimal suppCfAmount = voucherEntry.getBigDecimal("suppcfamount");
											voucherEntry.set("maincfamount", mainCfAmount);
											voucherEntry.set("suppcfamount", suppCfAmount);
										} else {
											// 汇率相同，沿用原本位币金额。
											if ("1".equalsIgnoreCase(dc)) {
												BigDecimal debitLoc = voucherEntry.getBigDecimal("debitlocal");
												debitTotal = debitTotal.add(debitLoc);
											} else {
												BigDecimal creditLoc = voucherEntry.getBigDecimal("creditlocal");
												creditTotal = creditTotal.add(creditLoc);
											}
										}
									}

									// Foreign-currency entries are checked against the target
									// account's currency setting. "nocurrency", or "descurrency"
									// without this currency in its list, turns the entry into a
									// base-currency entry: rate 1 and original amounts equal to
									// local.
									if (oriCurrencyID != newLocCurrencyID) {
										// 目标科目不核算该原币时，改按本位币记账。
										boolean adjust = false;
										String acctcurrency = newAccDyn.getString("acctcurrency");
										if ("nocurrency".equalsIgnoreCase(acctcurrency)) {
											adjust = true;
										} else if ("descurrency".equalsIgnoreCase(acctcurrency)) {
											DynamicObjectCollection currencyentry = newAccDyn.getDynamicObjectCollection("currencyentry");
											adjust = true;//不包含亦为真
											for (DynamicObject currencye : currencyentry) {
												if (currencye.getLong("currency.id") == oriCurrencyID) {
													adjust = false;
													break;
												}
											}
										}
										if (adjust) {
											voucherEntry.set("localrate", BigDecimal.ONE);
											voucherEntry.set("debitori", voucherEntry.getBigDecimal("debitlocal"));
											voucherEntry.set("creditori", voucherEntry.getBigDecimal("creditlocal"));
											voucherEntry.set("currency_id", newLocCurrencyID);
											voucherEntry.set("currency", newLocCurrency);
										}
									}

									// 核算维度处理。
									// 科目变更时，按新科目的核算项目重建核算维度。
									long oldAssistId = voucherEntry.getLong(ASSGRP_ID);
									// Dimensions are rebuilt only when the entry had an assist
									// group and its account actually changed. An entry that keeps
									// its account keeps its group.
									if (oldAssistId != 0 && newAccId != oldAccId) {
										DynamicObject oldAssistDyn = voucherEntry.getDynamicObject("assgrp");
										DynamicObject newAssistDyn = (DynamicObject) oldAssistDyn.getDynamicObjectType().createInstance();

										long newAssistId = 0;
										String newAssgrpValue = null;
										// A target account that is not an assist account leaves
										// newAssistId at 0, which clears the entry's group below.
										if (newAccDyn.getBoolean("isassist")) {
											String flexJson = oldAssistDyn.getString("value");

											if (StringUtils.isNotBlank(flexJson)) {
												FlexValueJson flexValueJson = new FlexValueJson(flexJson);

												Map<String, Object> valueMap = flexValueJson.getValueMap();

												List<Long> assistTypeIdList = newAccDyn.getDynamicObjectCollection("checkitementry")
														.stream().map(x -> x.getLong("asstactitem.id"))
														.collect(Collectors.toList());
												List<FlexProperty> flexPropertyList = FlexEntityMetaUtils.getFlexProperty(assistTypeIdList);

												// Keeps the source values whose flex field is also a
												// check item of the target account. When two
												// properties share a flex field, the later one wins.
												Map<FlexProperty, Object> newValueMap = flexPropertyList.stream()
														.filter(x -> valueMap.containsKey(x.getFlexField()))
														.collect(Collectors.toMap(x -> x,
																x -> valueMap.get(x.getFlexField()), (oldVal, newVal) -> newVal));
												// What remains are the target account's check items
												// with no carried-over value. They are filled from
												// defaults.
												flexPropertyList.removeAll(newValueMap.keySet());

												boolean reLoadMasterId = false;
												if (!flexPropertyList.isEmpty()) {
													Map<String, FlexProperty> flexPropertyMap = flexPropertyList.stream()
															.collect(Collectors.toMap(FlexProperty::getFlexField,
																	x -> x, (oldVal, newVal) -> newVal));
													Long curId = voucherEntry.getLong("currency.id");
													/*如果默认值是影响辅助核算的就要重新加载核算项*/
													Map<String, Object> defaultValue = FlexDefaultValueUtil
															.getDefaultValue(new FlexDefaultValueParam(
																	orgId,
																	targetAccTabId, ContextUtil.getUserId(),
																	newAccDyn.getLong("masterid"), curId,
																	new ArrayList<>(
																			flexPropertyMap.keySet())));
													// Default values come back keyed by flex field and
													// are mapped back to their FlexProperty before being
													// merged.
													newValueMap.putAll(defaultValue.entrySet().stream()
															.collect(Collectors.toMap(
																	x -> flexPropertyMap
																			.get(x.getKey()),
																	Map.Entry::getValue)));
													// reLoadMasterId is true as soon as any default was
													// applied, and it is passed on when the assist group
													// is saved.
													reLoadMasterId = !defaultValue.isEmpty();
												}

												// Stores the assembled values and returns the assist
												// group id. Zero or less means no group, and the
												// entry's group is then cleared.
												newAssistId = FlexUtils.saveFlexDataByProperty(newValueMap,
														reLoadMasterId);
												// The stored JSON uses flex field names as keys. If
												// two properties share a field, the first value is
												// kept.
												newAssgrpValue = SerializationUtils
														.toJsonString(newValueMap.entrySet().stream()
																.collect(Collectors.toMap(
																		x -> x.getKey().getFlexField(),// 显示名必须取FlexField
																		Map.Entry::getValue,
																		(origin, conflict) -> origin)));
											}
										}
										voucherEntry.set(ASSGRP_ID, newAssistId);
										if (newAssistId > 0) {
											newAssistDyn.set("id", newAssistId);
											newAssistDyn.set("value", newAssgrpValue);
											voucherEntry.set("assgrp", newAssistDyn);
										} else {
											voucherEntry.set("assgrp", null);
										}
									}
									// A target account without quantity tracking drops price,
									// quantity and unit. The unit is restored further down only
									// for quantity accounts.
									if (!newAccDyn.getBoolean("isqty")) {
										voucherEntry.set("price", null);
										voucherEntry.set("quantity", null);
										voucherEntry.set("measureunit", null);
									}

									// 记录本位币借贷和原币借贷的最大分录，用于调整尾差。
									if (voucherEntry.getLong("currency_id") == newLocCurrencyID) {
										if ("1".equalsIgnoreCase(dc)) {
											if (maxLocalDebitEntry == null || voucherEntry.getBigDecimal("debitlocal").compareTo(maxLocalDebitEntry.getBigDecimal("debitlocal")) > 0) {
												maxLocalDebitEntry = voucherEntry;
											}
										} else {
											if (maxLocalCreditEntry == null || voucherEntry.getBigDecimal("creditlocal").compareTo(maxLocalCreditEntry.getBigDecimal("creditlocal")) > 0) {
												maxLocalCreditEntry = voucherEntry;
											}
										}
									} else {
										if ("1".equalsIgnoreCase(dc)) {
											if (maxOriDebitEntry == null
													|| voucherEntry.getBigDecimal("debitlocal").compareTo(maxOriDebitEntry.getBigDecimal("debitlocal")) > 0) {
												maxOriDebitEntry = voucherEntry;
											}
										} else {
											if (maxOriCreditEntry == null
													|| voucherEntry.getBigDecimal("creditlocal").compareTo(maxOriCreditEntry.getBigDecimal("creditlocal")) > 0) {
												maxOriCreditEntry = voucherEntry;
											}
										}
									}
									// The non-cash entry with the largest local debit or credit.
									// It absorbs the main cash-flow rounding difference.
									if (!GLUtil.isCashAcct(newAccDyn)) {
										if (maxLocalNoCashEntry == null || voucherEntry.getBigDecimal("debitlocal")
												.compareTo(maxLocalNoCashEntry.getBigDecimal("debitlocal")) > 0
												|| voucherEntry.getBigDecimal("creditlocal")
												.compareTo(maxLocalNoCashEntry.getBigDecimal("creditlocal")) > 0) {
											maxLocalNoCashEntry = voucherEntry;
										}
									}
									// 业务日期默认值。
									if (newAccDyn.getBoolean("accheck")) {
										voucherEntry.set("expiredate", bizDate);
									}
									// Entries are merged only at the end of each voucher, so at
									// this point entries and originalEntries still have the same
									// count and order. The index therefore pairs each target entry
									// with its own source entry. An account that does not track
									// quantity keeps the isqty reset above.
									final DynamicObject orignialVoucherEntry = originalEntries.get(entries.indexOf(voucherEntry));
									Optional.ofNullable(newAccDyn.getBoolean("isqty") ? orignialVoucherEntry.getDynamicObject("measureunit") : null)
										.ifPresent(originalUnit -> {
											logger.info("copied measure unit " + voucherEntry.getLong("measureunit.id") + " original unit " + originalUnit.getPkValue());
												voucherEntry.set("measureunit", originalUnit);
										});
								}
							}
							if (entryError) {
								continue;
							}
							// 借贷不平时调整尾差
							if (debitTotal.compareTo(creditTotal) != 0) {
								if (maxOriDebitEntry == null && maxOriCreditEntry == null) {
									// 保证借方一定等于贷方
									if (maxLocalDebitEntry != null && (maxLocalCreditEntry == null	|| maxLocalDebitEntry.getBigDecimal("debitlocal").compareTo(maxLocalCreditEntry.getBigDecimal("creditlocal")) >= 0)) {
										//若借方大于等于贷方则调整借方
										BigDecimal newDebitLoc = maxLocalDebitEntry.getBigDecimal("debitlocal").add(creditTotal.subtract(debitTotal));
										maxLocalDebitEntry.set("debitlocal", newDebitLoc);
										maxLocalDebitEntry.set("debitori", newDebitLoc);
									} else if (maxLocalCreditEntry != null) {
										BigDecimal newCreditLoc = maxLocalCreditEntry.getBigDecimal("creditlocal").add(debitTotal.subtract(creditTotal));
										maxLocalCreditEntry.set("creditlocal", newCreditLoc);
										maxLocalCreditEntry.set("creditori", newCreditLoc);
									}
								} else {
									// With foreign entries, the largest foreign credit entry
									// absorbs the difference when there is no foreign debit pick
									// or when that pick's local amount is smaller. Otherwise the
									// largest foreign debit entry does. Its rate is then rederived
									// from the new local amount.
									if (maxOriCreditEntry != null && (maxOriDebitEntry == null || maxOriDebitEntry.getBigDecimal("debitlocal").compareTo(maxOriCreditEntry.getBigDecimal("creditlocal")) < 0)) {
										BigDecimal newCreditLoc = maxOriCreditEntry.getBigDecimal("creditlocal").add(debitTotal.subtract(creditTotal));
										maxOriCreditEntry.set("creditlocal", newCreditLoc);
										// 校正汇率值
										if (maxOriCreditEntry.getBigDecimal("creditori") != null && maxOriCreditEntry.getBigDecimal("creditori").compareTo(BigDecimal.ZERO) != 0) {
											// The rate is rederived from the adjusted local
											// amount, keeping the scale the rate already had and
											// rounding HALF_UP. Example: creditori
											// 50 and a new creditlocal of 350.01, at scale 4, give
											// 7.0002.
											maxOriCreditEntry.set("localrate",
													newCreditLoc.divide(maxOriCreditEntry.getBigDecimal("creditori"),
															maxOriCreditEntry.getBigDecimal("localrate").scale(), RoundingMode.HALF_UP));
										}
									} else {
										BigDecimal newDebitLoc = maxOriDebitEntry.getBigDecimal("debitlocal").add(creditTotal.subtract(debitTotal));
										maxOriDebitEntry.set("debitlocal", newDebitLoc);
										if (maxOriDebitEntry.getBigDecimal("debitori") != null
												&& maxOriDebitEntry.getBigDecimal("debitori").compareTo(BigDecimal.ZERO) != 0) {
											// Same rederivation as on the credit side: the new
											// local amount is divided by the original amount,
											// keeping the existing rate scale and rounding
											// HALF_UP.
											maxOriDebitEntry.set("localrate",
													newDebitLoc.divide(maxOriDebitEntry.getBigDecimal("debitori"),
															maxOriDebitEntry.getBigDecimal("localrate").scale(), RoundingMode.HALF_UP));
										}
									}
								}
							}
							// 遍历目标分录重算现金流量主表金额
							BigDecimal newCashLocalAmount = BigDecimal.ZERO;
							BigDecimal newcashSuppcfAmount = BigDecimal.ZERO;

							for (DynamicObject e : entries) {
								DynamicObject acct = getAcct(e.getLong("account_id"));
								if (GLUtil.isCashAcct(acct)) {
									BigDecimal localAmount = "1".equalsIgnoreCase(e.getString("entrydc")) ? e.getBigDecimal("debitlocal") : e.getBigDecimal("creditlocal").negate();
									newCashLocalAmount = newCashLocalAmount.add(localAmount);
								}
								//计算附表损益科目金额
								if (!isHasCash && isHasPL && isNoCashAndPL && GLUtil.isPLAcct(acct)) {
									newcashSuppcfAmount = newcashSuppcfAmount.add(e.getBigDecimal("debitlocal").subtract(e.getBigDecimal("creditlocal")));
								}
							}
							BigDecimal newMainCfAmountTotal = BigDecimal.ZERO;

							// Each non-cash entry keeps its share of the cash total. With a main
							// amount of 40 and an old cash total of 70, the share is
							// 0.571428571429. A new cash total of 72 then gives 41.14 at precision
							// 2.
							if (cashLocalAmount.compareTo(BigDecimal.ZERO) != 0) {
								for (DynamicObject e : entries) {
									DynamicObject acct = getAcct(e.getLong("account_id"));
									if (!GLUtil.isCashAcct(acct)) {
										BigDecimal mainCfAmount = e.getBigDecimal("maincfamount");
										BigDecimal newMainCfAmount = null;
										// An entry with a null or zero main amount gets a share of
										// zero, so its new main amount is zero.
										BigDecimal rate = mainCfAmount != null && mainCfAmount.compareTo(BigDecimal.ZERO) != 0 ? mainCfAmount.divide(cashLocalAmount, 12, RoundingMode.HALF_UP) : BigDecimal.ZERO;
										newMainCfAmount = newCashLocalAmount.multiply(rate).setScale(newLocCurrency.getInt("amtprecision"), RoundingMode.HALF_UP);
										if (null != newMainCfAmount) {
											// Items with direction "o" count negatively in the
											// running total, all other directions positively. The
											// total is compared with the new cash amount below.
											if ("o".equals(e.getString("maincfitem.direction"))) {
												newMainCfAmountTotal = newMainCfAmountTotal.subtract(newMainCfAmount);
											} else {
												newMainCfAmountTotal = newMainCfAmountTotal.add(newMainCfAmount);
											}
											e.set("maincfamount", newMainCfAmount);
										}
									}
								}
							}
							// 非现金分录主表金额尾差调整
							if (newMainCfAmountTotal.compareTo(BigDecimal.ZERO) != 0 && newMainCfAmountTotal.abs().compareTo(newCashLocalAmount.abs()) != 0 && null != maxLocalNoCashEntry) {
								BigDecimal subtract = newCashLocalAmount.subtract(newMainCfAmountTotal);
								if ("o".equals(maxLocalNoCashEntry.getString("maincfitem.direction"))) {
									maxLocalNoCashEntry.set("maincfamount", maxLocalNoCashEntry.getBigDecimal("maincfamount").subtract(subtract));
								} else {
									maxLocalNoCashEntry.set("maincfamount", maxLocalNoCashEntry.getBigDecimal("maincfamount").add(subtract));
								}
							}
							// 重算附表金额
							BigDecimal newSuppcfAmountTotal = BigDecimal.ZERO;
							BigDecimal maxEntryAmount = BigDecimal.ZERO;
							DynamicObject maxLocalSuppcfEntry = null;
							// Only non-cash entries with a supplementary item are recalculated.
							// The others keep the copied amounts.
							for (DynamicObject e : entries) {
								if (e.get("suppcfitem") == null) {
									continue;
								}
								BigDecimal newSuppcfAmount = null;
								DynamicObject acct = getAcct(e.getLong("account_id"));
								if (!GLUtil.isCashAcct(acct)) {
									// When the source had cash, profit-and-loss entries outside
									// dealing activities take debit minus credit.
									// Non-profit-and-loss entries in dealing activities take their
									// signed main amount. Other entries keep the copied value.
									if (isHasCash) {
										// 原凭证包含现金科目：
										if (GLUtil.isPLAcct(acct) && !e.getBoolean("maincfitem.isdealactivity")) {
											// 损益分录的附表金额取借方减贷方
											newSuppcfAmount = e.getBigDecimal("debitlocal").subtract(e.getBigDecimal("creditlocal"));
										} else if (!GLUtil.isPLAcct(acct) && e.getBoolean("maincfitem.isdealactivity")) {
											//往来的营业现金流量分录上的附表项目金额按主表项目金额及方向取值。
											if ("o".equals(e.get("maincfitem.direction"))) {
												newSuppcfAmount = e.getBigDecimal("maincfamount").negate();
											} else {
												newSuppcfAmount = e.getBigDecimal("maincfamount");
											}
										}
									} else {
										// With only non-cash, non-profit-and-loss entries, each
										// entry that already had a non-zero supplementary amount
										// is reset to its local debit minus credit.
										if (!isHasCash && !isHasPL && isNoCashAndPL) {
											// 仅有非现非损分录
											if (e.getBigDecimal("suppcfamount").compareTo(BigDecimal.ZERO) != 0) {
												newSuppcfAmount = e.getBigDecimal("debitlocal").subtract(e.getBigDecimal("creditlocal"));
											}
										} else if (!isHasCash && isHasPL && isNoCashAndPL && cashSuppcfAmount.compareTo(BigDecimal.ZERO) != 0) {
											// 既有非现非损也有损益：按原附表金额占比拆分新的损益合计
											// (a source total of zero leaves the amounts as copied)
											BigDecimal suppcfamount = e.getBigDecimal("suppcfamount");
											// The share is taken to 12 places, as in the main-table
											// split: 33.33 out of 100.00 gives 0.3333.
											BigDecimal rate = suppcfamount != null && suppcfamount.compareTo(BigDecimal.ZERO) != 0 ? suppcfamount.divide(cashSuppcfAmount, 12, RoundingMode.HALF_UP) : BigDecimal.ZERO;

											newSuppcfAmount = newcashSuppcfAmount.multiply(rate).setScale(newLocCurrency
													.getInt("amtprecision"), RoundingMode.HALF_UP);
										}
									}
									// Sums the new amounts and remembers the entry with the
									// largest absolute amount. Ties keep the earlier entry. That
									// entry absorbs the split's rounding difference.
									if (null != newSuppcfAmount) {
										e.set("suppcfamount", newSuppcfAmount);
										newSuppcfAmountTotal = newSuppcfAmountTotal.add(newSuppcfAmount);
										if (maxEntryAmount.compareTo(newSuppcfAmount.abs()) < 0) {
											maxEntryAmount = newSuppcfAmount.abs();
											maxLocalSuppcfEntry = e;
										}
									}
								}
							}
							// Only in the mixed profit-and-loss case is the gap between the split
							// total and the new profit-and-loss total added to the largest entry.
							// This needs a non-zero total whose absolute value differs from that
							// target.
							if (!isHasCash && isHasPL && isNoCashAndPL && newSuppcfAmountTotal.compareTo(BigDecimal.ZERO) != 0 && newSuppcfAmountTotal.abs().compareTo(newcashSuppcfAmount.abs()) != 0 && null != maxLocalSuppcfEntry && null != maxLocalNoCashEntry) {
								BigDecimal newSuppcfAmount = maxLocalSuppcfEntry.getBigDecimal("suppcfamount").add(newcashSuppcfAmount.subtract(newSuppcfAmountTotal));
								maxLocalSuppcfEntry.set("suppcfamount", newSuppcfAmount);
							}

							// 按凭证规则处理合并方式
							// 规则未设置按默认处理。 A按默认处理。
							if (isMergeEntry == null || isMergeEntry.equals("A")) {
								VoucherEntryMergeHelper mergeHelper = new VoucherEntryMergeHelper(entryMergeOption);
								mergeHelper.mergeEntries(newVoucher);
							}

							// Only vouchers that passed every check reach the batch and get a
							// relation row. The row is persisted only if the voucher is saved
							// successfully.
							newVoucherList.add(newVoucher);

							// 缓存记录关系的基本数据。
							DynamicObject rel = BusinessDataServiceHelper.newDynamicObject("gl_voucher_relation");
							rel.set("srcvoucherid", vid);
							rel.set("destvoucherid", newVoucher.getPkValue());
							rel.set("createdate", now);
							rel.set("srcbook_id", srcBookId);
							rel.set("destbook_id", destBookID);
							rel.set("ruleid", rule.getLong("id"));

							relMap.put(newVoucher.getLong("id"), rel);
						}

						// 提交凭证：目标状态为A时保存，否则提交
						DynamicObject[] dataEntities = newVoucherList.toArray(new DynamicObject[]{});
						// A target status of "A" saves the batch. Any other status submits it.
						// Both run as one operation over every voucher for this target book.
						String vchStatus = rule.getString("targetstatus");
						OperationResult operationResult;
						final String tipMsg;

						if ("A".equalsIgnoreCase(vchStatus)) {
							operationResult = OperationServiceHelper.executeOperate("save", "gl_voucher", dataEntities,
									OperateOption.create());
							tipMsg = ResManager.loadKDString("折算凭证保存失败：", "SynBookVoucherService_8", "fi-gl-mservice");
						} else {
							operationResult = OperationServiceHelper.executeOperate("submit", "gl_voucher", dataEntities,
									OperateOption.create());
							tipMsg = ResManager.loadKDString("折算凭证提交失败：", "SynBookVoucherService_9", "fi-gl-mservice");

						}

						// 补录提交结果。
						List<Object> succids = operationResult.getSuccessPkIds();
						// 处理失败的。
						if (!operationResult.isSuccess()) {
							// Each detailed error is traced back through relMap to its source
							// voucher. The message gets the save or submit prefix and replaces any
							// earlier message for that voucher.
							List<IOperateInfo> errs = operationResult.getAllErrorOrValidateInfo();
							for (IOperateInfo err : errs) {
								DynamicObject rel = relMap.get(err.getPkValue());
								errorCache.put(rel.getLong("srcvoucherid"), tipMsg + err.getMessage());
							}
							//若无明细错误，使用整体错误信息
							if (!operationResult.isSuccess() && errs.isEmpty()) {
								Arrays.stream(dataEntities).map(DataEntityBase::getPkValue)
										.filter(pk -> !succids.contains(pk))
										.forEach(pkFailed -> {
											long srcVoucherID = relMap.get(pkFailed).getLong("srcvoucherid");
											this.errorCache.putIfAbsent(srcVoucherID, tipMsg + operationResult.getMessage());
										});
							}
						}

						// 保存成功凭证的凭证关系。
						Long bookTypeid = destBook.getLong("bookstype.id");
						Set<Object> succsrcids = succeedCache.computeIfAbsent(bookTypeid, k -> new HashSet<>(32));
						DynamicObject[] rels = new DynamicObject[succids.size()];
						int m = 0;
						for (Object succid : succids) {
							rels[m++] = relMap.get(succid);
							succsrcids.add(relMap.get(succid).getLong("srcvoucherid"));
						}
						// Persists relation rows only for successful copies. These rows are what
						// later runs find when they skip already converted vouchers.
						SaveServiceHelper.save(rels);
					} finally {
						// Runs even when the conversion throws, so locks taken for this target
						// book do not outlive the batch.
						DataMutex.create().batchRelease(allLockedInfoList);
					}
				}
			}

			// 记录没有适用的
			for (Object srcVchId : inValidpkSet) {
				if (errorCache.containsKey(srcVchId)) {
					continue;
				}
				errorCache.put((long) srcVchId, ResManager.loadKDString("没有适用的凭证折算规则",
						"SynBookVoucherService_10", "fi-gl-mservice"));
			}
		}
	}

	/**
	 * 已存在关系的添加错误信息，返回尚未协同的来源凭证
	 */
	private Set<Object> getNoRelationSrcVchs(DynamicObject destBook, List<Object> srcVchIDs
			, Map<Long, Set<Object>> succeedCache) {
		// Finds the relation rows linking the given source vouchers to this target book. The
		// result set is iterated once and then closed.
		DataSet srcidSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "gl_voucher_relation", "srcvoucherid", new QFilter[]{
				new QFilter("destbook", "=", destBook.getPkValue()),
				new QFilter("srcvoucherid", "in", srcVchIDs)

		}, null);
		Set<Object> relatedSrcVchIds = new HashSet<>(4);
		for (Row rw : srcidSet) {
			relatedSrcVchIds.add(rw.get("srcvoucherid"));
		}
		srcidSet.close();
		// The returned set is a new set holding the candidates without a relation, so the caller
		// can remove ids from it freely.
		Set<Object> noRelationSrcVchIds = new HashSet<>(srcVchIDs);
		noRelationSrcVchIds.removeAll(relatedSrcVchIds);

		//查找这一次运行中新执行的单据，是给错误提示用
		Set<Object> succeededSrcVchIds = succeedCache.get(destBook.getLong("bookstype.id"));
		//添加子单据失败信息
		for (Object srcVchId : relatedSrcVchIds) {
			if (succeededSrcVchIds != null && succeededSrcVchIds.contains(srcVchId)) {
				continue;
			}
			errorCache.put((long) srcVchId, String.format(ResManager.loadKDString("已生成过账簿[%s]的折算凭证"
					, "SynBookVoucherService_16", "fi-gl-mservice", new Object[0]), destBook.getString("bookstype.name")));
		}
		return noRelationSrcVchIds;
	}

	@Override
	public OperationResult excute(Object[] ids) throws Exception {
		OperationResult sr = super.excute(ids);
		if (!errorCache.isEmpty()) {
			for (Map.Entry<Long, String> me : errorCache.entrySet()) {
				OperateErrorInfo eo = new OperateErrorInfo();
				eo.setPkValue(me.getKey());
				eo.setMessage(me.getValue());
				eo.setTitle(getOpName());
				eo.setErrorLevel(ErrorLevel.Error.toString());
				sr.addErrorInfo(eo);
				sr.getSuccessPkIds().remove(me.getKey());
			}
		}
		return sr;
	}

	/**
	 * 获取汇率（线程内缓存）
	 */
	private Optional<ExchangeRate> getExchangeRate(Long exchangeTableID, Long sourceCurrencyID, Long targetCurrencyID, Date date) {
		// 缓存汇率。
		String key = "SynBookVoucherService_getExchangeRate";
		// The map lives in the thread cache, so the rates are shared by every call on this thread.
		// Misses are cached as empty Optionals and not queried again. The key joins table,
		// currencies and the date's string form.
		Map<String, Optional<ExchangeRate>> rateMap = (Map<String, Optional<ExchangeRate>>) ThreadCache.get(key, () -> new HashMap<>(16));
		String rateKey = String.join("_", exchangeTableID.toString(), sourceCurrencyID.toString(), targetCurrencyID.toString(), date.toString());
		return rateMap.computeIfAbsent(rateKey, k -> {
			final ExchangeRate exchangeRate = RateServiceHelper.getExchangeRate(sourceCurrencyID, targetCurrencyID, exchangeTableID, date);
			// A rate that is returned but has a null value counts as missing, so the caller
			// records the "rate not found" error.
			if (exchangeRate != null && exchangeRate.getValue() != null) {
				return Optional.of(exchangeRate);
			}
			return Optional.empty();
		});
	}

	/**
	 * Voucher types visible to the org, keyed by name and cached per thread and org. If two types
	 * share a name, the last one loaded wins.
	 */
	private Map<String, DynamicObject> getVchTypeNameDynMap(long orgId) {
		return (Map<String, DynamicObject>) ThreadCache.get("SynBookVoucherService_getAllVoucherTypes_" + orgId, () -> {

			QFilter vchTypeFilter = BaseDataServiceHelper.getBaseDataFilter("gl_vouchertype", orgId);
			Map<Object, DynamicObject> vchTypeDynMap = BusinessDataServiceHelper
					.loadFromCache("gl_vouchertype", vchTypeFilter.toArray());

			return vchTypeDynMap.values().stream()
					.collect(Collectors.toMap(x -> x.getString("name"), x -> x, (oldVal, newVal) -> newVal));
		});
	}
	
	/**
	 * 获取科目
	 */
	private DynamicObject getAcct(long acctId) {
		// Otherwise the account is loaded with the cash, bank, cash-equivalent and account-type
		// fields used by the GLUtil cash and profit-and-loss checks.
		if (acctDynMap.containsKey(acctId)) {
			return acctDynMap.get(acctId);
		}
		return BusinessDataServiceHelper.loadSingleFromCache(acctId, "bd_accountview",
				"iscash,isbank,iscashequivalent,accounttype.id");
	}
}
