/*
 * Merges a voucher's entries that share every grouping key, adding their amounts into the first
 * entry of each group. The key is built from the reference ids, business number, rate and expiry
 * date. The merge option decides whether direction, description and price also split groups.
 * mergeEntries groups the entries in their original order, then rebuilds the entries collection
 * from the kept entries. Along the way it nets rows holding both sides and sets seq again.
 */
package kd.fi.gl.synvoucher;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 凭证分录合并：除金额外都相同的分录合并为一行（借贷方向、摘要、单价按合并方式可以不同）。
 */
public class VoucherEntryMergeHelper {

	/**
	 * Reference fields compared by id only (ref + ".id"), so two entries pointing at the same
	 * record match even if their loaded objects differ.
	 */
	private static final String[] KEY_REFS = { "account", "currency", "assgrp", "measureunit", "maincfitem",
			"maincfassgrp", "suppcfitem", "eorg", "eperiod" };

	/**
	 * Debit and credit fields are summed separately, so a merged group can end up holding amounts
	 * on both sides.
	 */
	private static final String[] AMOUNT_FIELDS = { "debitori", "creditori", "debitlocal", "creditlocal", "oriamount",
			"quantity", "maincfamount", "suppcfamount" };

	private final EntryMergeOption option;

	public VoucherEntryMergeHelper(EntryMergeOption option) {
		this.option = option;
	}

	/**
	 * Merges the voucher's entries in place: each group keeps its first entry, which takes the
	 * sum of the group's amounts. An entry left with both debit and credit amounts is netted to
	 * one side. The entries are then numbered again from 1.
	 */
	public DynamicObject mergeEntries(DynamicObject voucher) {
		DynamicObjectCollection entries = voucher.getDynamicObjectCollection("entries");
		// LinkedHashMap keeps groups in the order of their first entry, so the new seq follows the
		// original order. List keys compare element by element with equals, and null elements are
		// allowed.
		Map<List<Object>, DynamicObject> groups = new LinkedHashMap<>();
		for (DynamicObject entry : entries) {
			List<Object> key = key(entry);
			DynamicObject first = groups.get(key);
			if (first == null) {
				groups.put(key, entry);
				continue;
			}
			for (String field : AMOUNT_FIELDS) {
				first.set(field, amount(first, field).add(amount(entry, field)));
			}
		}
		// Cleared only after grouping, because the loop above still iterates this collection; the
		// kept entries are added back below.
		entries.clear();
		int seq = 1;
		for (DynamicObject entry : groups.values()) {
			BigDecimal debitLocal = amount(entry, "debitlocal");
			BigDecimal creditLocal = amount(entry, "creditlocal");
			// Example: debit 100 and credit 30 give net 70 on the debit side; debit 30 and credit
			// 100 give net -70, written as credit 70 with entrydc "-1".
			if (debitLocal.signum() != 0 && creditLocal.signum() != 0) {
				BigDecimal netLocal = debitLocal.subtract(creditLocal);
				BigDecimal netOri = amount(entry, "debitori").subtract(amount(entry, "creditori"));
				// A net of exactly zero is put on the debit side with zero amounts.
				boolean debit = netLocal.signum() >= 0;
				entry.set("entrydc", debit ? "1" : "-1");
				entry.set("debitlocal", debit ? netLocal : BigDecimal.ZERO);
				entry.set("debitori", debit ? netOri : BigDecimal.ZERO);
				entry.set("creditlocal", debit ? BigDecimal.ZERO : netLocal.negate());
				entry.set("creditori", debit ? BigDecimal.ZERO : netOri.negate());
			}
			entry.set("seq", seq++);
			entries.add(entry);
		}
		return voucher;
	}

	private List<Object> key(DynamicObject entry) {
		List<Object> key = new ArrayList<>();
		for (String ref : KEY_REFS) {
			key.add(entry.getLong(ref + ".id"));
		}
		key.add(entry.getString("businessnum"));
		// stripTrailingZeros makes 6.5 and 6.50 equal as keys; BigDecimal.equals would otherwise
		// tell them apart by scale.
		key.add(amount(entry, "localrate").stripTrailingZeros());
		key.add(entry.getDate("expiredate"));
		// A null placeholder keeps each element at a fixed position, so entries differing only in
		// direction fall into one group when direction merging is on.
		key.add(option.isDcMerge() ? null : entry.getString("entrydc"));
		key.add(option.isDescriptionMerge() ? null : entry.getString("edescription"));
		key.add(option.isPriceMerge() ? null : amount(entry, "price").stripTrailingZeros());
		return key;
	}

	/**
	 * Missing amounts read as zero, so a null field neither breaks the sums nor splits a key.
	 */
	private static BigDecimal amount(DynamicObject entry, String field) {
		BigDecimal value = entry.getBigDecimal(field);
		return value == null ? BigDecimal.ZERO : value;
	}
}
