/*
 * Holds one balance query: a book type, period range, account table and formula parameters keyed
 * by AcctKeyObject, plus condition sets that callers fill through the add methods before calling
 * execute. execute picks the base or other currency amount fields, and queryBalance fetches
 * balances through BalanceQueryExecutor. When assist fields exist, queryBalance first narrows the
 * account numbers to accounts that carry every assist item, then left-joins assist data on the
 * hash column and, for reclass indicators, sums again. Each result row is then matched against
 * every flex combination, and the row is added to each formula parameter under the resulting key.
 * execute reads the first element of currencyIds and of fetchTypes, so both must be non-empty.
 */
package kd.fi.gl.acct.action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.service.balance.BalanceQueryExecutor;
import kd.fi.bd.service.balance.QueryParam;
import kd.fi.gl.acct.context.AcctKeyObject;
import kd.fi.gl.acct.param.BCMBalanceIndexParam;
import kd.fi.gl.acct.param.FormulaParam;
import kd.fi.gl.acct.param.ReClassNumberIDParam;
import kd.fi.gl.util.GLUtil;

/**
 * 一个查询任务
 * 1. 包含账簿Id、期间范围，辅助资料类别等
 * 2. 包含本次查询涉及到的公式集合
 */
public class QueryTask {

	private long bookTypeId;
	private long startPeriodId;
	private long endPeriodId;
	private long accountTableId;
	private ReClassNumberIDParam param;
	// 查询内容
	private Map<AcctKeyObject, Set<FormulaParam>> formulasMap;
	/**
	 * All flex fields of the task. They decide whether the hash column is selected, which assist
	 * datasets are joined and which assist-item joins filter accounts.
	 */
	private Set<String> allFlexs;
	/**
	 * Each inner set is one flex combination, and each row builds one lookup key per combination.
	 */
	private Set<Set<String>> valFlexsSet = new HashSet<>(64);
	private Set<Long> orgIds = new HashSet<>(8);
	private Set<Long> currencyIds = new HashSet<>(8);
	/**
	 * Account numbers for the balance filter, which dealLeafAcctNumbers may replace wholesale.
	 */
	private Set<String> acctNumbers = new HashSet<>(128);
	private Set<Long> leafAcctIds = new HashSet<>(128);
	private Set<String> fetchTypes = new HashSet<>(64);

	/**
	 * 构造一个查询任务
	 * @param bookTypeId 账簿类型
	 * @param startPeriodId 开始期间
	 * @param endPeriodId 结束期间
	 * @param accountTableId 科目表
	 * @param formulaMap 公式集合
	 * @param param 重分类参数
	 * @param allFlexs 全部辅助资料字段
	 */
	public QueryTask(long bookTypeId, long startPeriodId, long endPeriodId, long accountTableId,
			Map<AcctKeyObject, Set<FormulaParam>> formulaMap, ReClassNumberIDParam param, Set<String> allFlexs) {
		this.bookTypeId = bookTypeId;
		this.startPeriodId = startPeriodId;
		this.endPeriodId = endPeriodId;
		this.accountTableId = accountTableId;
		this.formulasMap = formulaMap;
		this.param = param;
		this.allFlexs = allFlexs;
	}

	public long getBookTypeId() {
		return bookTypeId;
	}

	public void setBookTypeId(long bookTypeId) {
		this.bookTypeId = bookTypeId;
	}

	public long getStartPeriodId() {
		return startPeriodId;
	}

	public void setStartPeriodId(long startPeriodId) {
		this.startPeriodId = startPeriodId;
	}

	public long getEndPeriodId() {
		return endPeriodId;
	}

	public void setEndPeriodId(long endPeriodId) {
		this.endPeriodId = endPeriodId;
	}

	public long getAccountTableId() {
		return accountTableId;
	}

	public void setAccountTableId(long accountTableId) {
		this.accountTableId = accountTableId;
	}

	public Map<AcctKeyObject, Set<FormulaParam>> getMap() {
		return formulasMap;
	}

	public void setMap(Map<AcctKeyObject, Set<FormulaParam>> map) {
		this.formulasMap = map;
	}

	//=============================================================================
	//添加查询条件

	public void addOrgIds(long orgId) {
		this.orgIds.add(orgId);
	}

	public void addCurrencyIds(long currencyId) {
		this.currencyIds.add(currencyId);
	}

	public void addAcctIds(String acctNumber) {
		this.acctNumbers.add(acctNumber);
	}

	public void addLeafAcctIds(Set<Long> leafAccts) {
		this.leafAcctIds.addAll(leafAccts);
	}

	public void addFetchTypes(String fetchType) {
		this.fetchTypes.add(fetchType);
	}

	public void addValFlexsSet(Set<Set<String>> valFlexsSet) {
		this.valFlexsSet.addAll(valFlexsSet);
	}

	/**
	 * 执行查询任务，查询余额，塞到查询参数中
	 */
	public void execute() {
		//根据币别判断使用哪个金额字段
		boolean isBaseCurrency = currencyIds == null || currencyIds.iterator().next() == 0L;
		//查数
		try (DataSet ds = queryBalance(isBaseCurrency)) {
			//填值，根据每一行数据，构建一个Key，找到这个Key所对应的公式集合，为每一个公式添加一个值
			for(Row row : ds) {
				// A row can feed several formula sets, one per combination. An empty valFlexsSet
				// adds no values at all.
				for(Set<String> assistSet : valFlexsSet) {
					AcctKeyObject key = buildKeyByRow(row, assistSet, isBaseCurrency);
					Set<FormulaParam> formulaParams = formulasMap.get(key);
					// Rows whose key has no registered formulas are ignored.
					if(null == formulaParams)
						continue;
					for(FormulaParam formulaParam : formulaParams) {
						formulaParam.addValue(row);
					}
				}
			}
		}
	}

	//根据行数据，和指定查询过滤方案创建Key
	private AcctKeyObject buildKeyByRow(Row row, Set<String> flexs, boolean isBaseCurrency) {
		// The key carries org, currency, the aliased account number and the values of only the
		// given flex fields. For example, flexs {f1} on a base-currency row with org 1 and account
		// "1001" gives (1, 0, "1001", {f1: row value}).
		Map<String, Object> assgrpMap = new HashMap<>(flexs.size());
		for(String flex : flexs) {
			assgrpMap.put(flex, row.get(flex));
		}
		// Base-currency queries do not select the currency column, so 0 is used instead of reading
		// it.
		long currencyId = isBaseCurrency ? 0 : row.getLong("currency");
		return new AcctKeyObject(row.getLong("org"), currencyId, row.getString("account"), assgrpMap);
	}

	/**
	 * 查询余额
	 * 使用余额参数进行查询，查询结果为DataSet
	 * 查询参数为账簿、币别、期间范围、科目、指标类型、是否扣减损益等
	 * @param isBaseCurrency 是否本位币
	 * @return 余额数据集
	 */
	private DataSet queryBalance(boolean isBaseCurrency) {
		//判断指标类型并设置是否涉及损益类科目
		String firstFetchType = fetchTypes.iterator().next();//暂时写死了取第一个
		// Both the profit-and-loss subtraction flag and the reclass flag below follow only this
		// element.
		boolean isSubPL = BCMBalanceIndexParam.getSubPlFetchType().contains(firstFetchType);
		//按指标取字段，根据指标取哪些字段后续会进行汇总
		Set<String> sumFileds = new HashSet<>();
		// The base currency uses one field map and other currencies use another. A fetch type
		// missing from the map adds no sum fields.
		Map<String, List<String>> fetchjtypeFieldMap = BCMBalanceIndexParam.getFetchTypeField();
		if(!isBaseCurrency) {
			fetchjtypeFieldMap = BCMBalanceIndexParam.getFetchTypeForField();
		}
		for(String fetchType : fetchTypes) {
			List<String> filedList = fetchjtypeFieldMap.get(fetchType);
			if(filedList == null)
				continue;
			sumFileds.addAll(filedList);
		}
		//设置余额查询参数
		QueryParam queryParam = new QueryParam();
		//设置是否是特殊科目
		queryParam.setSpecialAccount(false);
		//设置是否涉及损益类科目
		queryParam.setSubstractPL(isSubPL);
		//设置科目过滤条件
		if(acctNumbers != null && !acctNumbers.isEmpty()) {
			// The numbers are replaced first when assist fields exist, so the filter uses the
			// narrowed set.
			dealLeafAcctNumbers();
			queryParam.setOnlyLeafAcctBal(false);
			queryParam.setAccountFilter(new QFilter("number", "in", acctNumbers));
		}
		if(!isBaseCurrency) {//辅助计量币别和本位币金额字段不同
			// Only non-base currencies filter by currency. A base-currency query is not restricted
			// by currency id.
			queryParam.setCurrencyIds(currencyIds.toArray(new Long[0]));
		}
		//判断指标是否需要重分类
		boolean isReclass = BCMBalanceIndexParam.getFetchTypeReclass().contains(firstFetchType);
		//相同科目不同辅助资料按指标汇总，如：本期发生额
		Set<String> balFields = new HashSet<>();
		balFields.add("org");
		if(!isBaseCurrency) {
			balFields.add("currency");
		}
		// The aliases let rows be read as "account" and joined on "hg".
		balFields.add("account.number account");
		if(isReclass || allFlexs.size() > 0) {//需要重分类或存在辅助资料时才加assgrp hg
			balFields.add("assgrp hg");
		}
		balFields.addAll(sumFileds);
		// The Set's toString gives "[a, b]", and stripping the brackets leaves a comma-separated
		// select list such as "org, account.number account".
		String selFields = balFields.toString();

		selFields = selFields.substring(1, selFields.length() - 1);
		//执行查询，对数据集合进行连接等处理
		DataSet balSet = BalanceQueryExecutor.getInstance().getBalance(selFields,
				orgIds.toArray(new Long[0]), bookTypeId, accountTableId, startPeriodId, endPeriodId, queryParam);
		//balSet包含余额、组织、币别、科目、辅助资料哈希，下一步按辅助资料哈希join辅助资料
		balSet = balJoinAssist(balSet, sumFileds, isReclass);

		return balSet;
	}

	/**
	 * 处理叶子级科目编码。存在辅助资料时，按辅助核算项重新确定科目编码。
	 */
	private void dealLeafAcctNumbers() {
		// With no assist fields, acctNumbers stays as added. Otherwise it becomes the result of
		// the assist-item lookup, which is empty when leafAcctIds is empty.
		if(!this.allFlexs.isEmpty()) {
			Set<String> allAcctNumbers = getAcctMumbersByFlexFields();
			this.acctNumbers.clear();
			this.acctNumbers.addAll(allAcctNumbers);
		}
	}

	//余额与辅助资料进行join，使余额数据集具有辅助资料字段数据
	private DataSet balJoinAssist(DataSet balSet, Set<String> sumFileds, boolean isReclass) {
		Set<String> flexFields = new HashSet<>();
		for(String flex : allFlexs) {
			// Flexes with no hash dataset in param are skipped and not counted in flexFields, so
			// they cannot trigger the reclass regrouping.
			if(null == param.getFlexToIDHgSet().get(flex))
				continue;
			// Joins a copy rather than the dataset held in param.
			DataSet assistSet = param.getFlexToIDHgSet().get(flex).copy();
			List<String> balFields = GLUtil.getDataSetCols(balSet);
			flexFields.add(flex);
			List<String> assistList = GLUtil.getDataSetCols(assistSet);
			// Dropping hg from the assist side keeps a single hg column, the one from the balance
			// side.
			assistList.remove("hg");
			//balSet和辅助资料左外连接，连接条件是辅助资料哈希相等
			balSet = balSet.join(assistSet, JoinType.LEFT).on("hg", "hg")
					.select(balFields.toArray(new String[] {}), assistList.toArray(new String[] {})).finish();
		}
		//如果指标项支持重分类，且科目匹配项至少有一个辅助资料，则按重分类单独处理
		if(isReclass && !flexFields.isEmpty()) {
			List<String> balFields = GLUtil.getDataSetCols(balSet);
			balFields.removeAll(sumFileds);//除了指标项字段外，需要对所有字段进行分组聚合
			balFields.remove("hg");//重分类状态下的balSet中有一个辅助资料哈希值没用了，需去掉
			// Grouping on all remaining columns merges rows that differ only by hash and sums each
			// indicator field.
			GroupbyDataSet gDataSet = balSet.groupBy(balFields.toArray(new String[] {}));
			for(String sumField : sumFileds) {
				gDataSet.sum(sumField);
			}
			balSet = gDataSet.finish();
		}

		return balSet;
	}

	/**
	 * 通过科目辅助核算项找到所有科目
	 */
	public Set<String> getAcctMumbersByFlexFields() {
		// Returns early with no query when there are no leaf ids.
		if(this.leafAcctIds.isEmpty()) {
			return new HashSet<>();
		}

		// Maps each flex field to its assist type id, which is bound to that flex's join condition
		// below.
		DynamicObjectCollection acttypeColl = QueryServiceHelper.query("bd_asstacttype", "id,flexfield",
				new QFilter("flexfield", "in", this.allFlexs).toArray());
		Map<String, Long> typeMap = new HashMap<>();
		for(DynamicObject acttype : acttypeColl) {
			typeMap.put(acttype.getString("flexfield"), acttype.getLong("id"));
		}

		StringBuffer sql = new StringBuffer();
		sql.append("select a.fnumber from T_BD_Account a ");
		StringBuffer where = new StringBuffer();
		where.append(" WHERE a.faccounttableid = ? ");
		List<Long> sqlParams = new ArrayList<>(this.allFlexs.size());
		sqlParams.add(this.accountTableId);

		where.append(" AND a.fid in (");
		// Adds one placeholder per leaf id, and the trailing comma is then removed.
		for(Long acctId : this.leafAcctIds) {
			where.append("?,");
			sqlParams.add(acctId);
		}
		where = where.deleteCharAt(where.length() - 1);
		where.append(')');

		Set<String> acctNumbers = new HashSet<>(32);
		int i = 1;
		// Adds one inner join per flex (a1, a2, …), each requiring the account to have that assist
		// item, so only accounts carrying all the items match. With flexes {f1, f2} and leaf ids
		// {10, 20}, the parameters are [tableId, 10, 20, type(f1), type(f2)], in the same order as
		// the placeholders.
		for(String flex : this.allFlexs) {
			sql.append(" INNER JOIN T_BD_AccountAsstActItem a")
			.append(i)

			.append(" ON a.fid=a")
			.append(i)
			.append(".fid");

			where.append(" and a")
			.append(i)
			.append(".fasstactitemid = ? ");

			sqlParams.add(typeMap.get(flex));
			i++;
		}

		try (DataSet dataSet = DB.queryDataSet("getAcctMumbersByFlexFields", DBRoute.of("gl"),
				sql.append(where).toString(), sqlParams.toArray())) {
			while(dataSet.hasNext()) {
				// Numbers are collected into a set, so duplicate rows collapse.
				acctNumbers.add(dataSet.next().getString("fnumber"));
			}
		} 
		return acctNumbers;
	}

}
