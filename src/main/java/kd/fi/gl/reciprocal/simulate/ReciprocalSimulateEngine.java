/*
 * Loads the voucher entries of every scheme, sorts them oldest first, and splits them into debit
 * and credit queues per account, assist group and currency. Each queue pair is then written off
 * first in, first out. writeOff mutates the shared Item objects in place, so output built after
 * the write-off sees only what stayed open. The query must finish before sorting, and the
 * write-off before building.
 */
package kd.fi.gl.reciprocal.simulate;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMetaFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.gl.reciprocal.ReciprocalScheme;

/**
 * Simulates the write-off of the schemes' voucher entries and returns the items left open.
 */
public class ReciprocalSimulateEngine {
	/**
	 * Item reads these aliases by name, so renaming one means changing Item too.
	 */
	private static final String SELECT = "entries.id id, entries.account.masterid accountid, entries.assgrp assgrp, "
			+ "entries.assgrp.value assval, entries.debitlocal debitlocal, entries.creditlocal creditlocal, "
			+ "entries.debitori debitori, entries.creditori creditori, bizdate, entries.expiredate expiredate, "
			+ "entries.currency currencyfor, localcur currencylocal";
	private final List<ReciprocalScheme> schemes;

	public ReciprocalSimulateEngine(List<ReciprocalScheme> schemes) {
		this.schemes = schemes;
	}

	/**
	 * Takes the entries on the schemes' accounts booked up to each scheme's booked date, matches
	 * debits against credits of the same account, assist group and currency, oldest (business
	 * date, then entry id) first, by original-currency amount, and returns one row per item left
	 * open: id, accountid (master id), assgrp, assval (JSON, "{}" without dimensions), amountbal
	 * and amountbalfor (open local and original amounts, debit positive), bizDate, expiredate (the
	 * business date when the entry has none), currencyfor, currencylocal.
	 */
	public DataSet run() {
		// Keyed by entry id, so an entry returned by two schemes keeps only its first Item.
		Map<Long, Item> items = new LinkedHashMap<>();
		for (ReciprocalScheme scheme : schemes) {
			List<QFilter> filters = new ArrayList<>();
			filters.add(new QFilter("org", "in", scheme.getChildOrgs()));
			filters.add(new QFilter("booktype", "=", scheme.getBookType()));
			filters.add(new QFilter("bookeddate", "<=", scheme.getBookedDate()));
			filters.add(new QFilter("entries.account.masterid", "in", scheme.getAccountList()));
			// The currency list must be non-null. An empty list adds no currency condition, so
			// every currency is taken.
			if (!scheme.getCurrencyList().isEmpty()) {
				filters.add(new QFilter("entries.currency", "in", scheme.getCurrencyList()));
			}
			for (Row row : QueryServiceHelper.queryDataSet(getClass().getName(), "gl_voucher", SELECT,
					filters.toArray(new QFilter[0]), null)) {
				items.putIfAbsent(row.getLong("id"), new Item(row));
			}
		}
		List<Item> sorted = new ArrayList<>(items.values());
		sorted.sort(Comparator.comparing((Item i) -> i.bizDate).thenComparing(i -> i.id));
		Map<String, List<Item>> debits = new LinkedHashMap<>();
		Map<String, List<Item>> credits = new LinkedHashMap<>();
		for (Item item : sorted) {
			// For example, the key "1001|0|1" keeps each currency apart, so a debit in one
			// currency never offsets a credit in another.
			String group = item.accountid + "|" + item.assgrp + "|" + item.currencyfor;
			// Both maps get every key, so credits.get(group) in the write-off loop is never null.
			debits.computeIfAbsent(group, g -> new ArrayList<>());
			credits.computeIfAbsent(group, g -> new ArrayList<>());
			// An entry whose original amount is zero joins neither queue and is not output at all,
			// whatever its local amount.
			if (item.amountfor.signum() != 0) {
				(item.amountfor.signum() > 0 ? debits : credits).get(group).add(item);
			}
		}
		// Iterating the debit keys covers every group, because both maps share the same keys.
		for (String group : debits.keySet()) {
			writeOff(debits.get(group), credits.get(group));
		}
		DataSetBuilder builder = Algo.create(getClass().getName()).createDataSetBuilder(RowMetaFactory.createRowMeta(
				new String[] {"id", "accountid", "assgrp", "assval", "amountbal", "amountbalfor", "bizDate", "expiredate", "currencyfor", "currencylocal"},
				new DataType[] {DataType.LongType, DataType.LongType, DataType.LongType, DataType.StringType, DataType.BigDecimalType,
						DataType.BigDecimalType, DataType.DateType, DataType.DateType, DataType.LongType, DataType.LongType}));
		// Open items are output in the sorted oldest-first order.
		for (Item item : sorted) {
			if (item.amountfor.signum() != 0) {
				builder.append(new Object[] {item.id, item.accountid, item.assgrp, item.assval, item.amount, item.amountfor,
						item.bizDate, item.expiredate, item.currencyfor, item.currencylocal});
			}
		}
		return builder.build();
	}

	/**
	 * Walks both queues with two cursors. Each step matches the smaller of the open debit and the
	 * open credit's magnitude, then advances whichever side reaches zero. It stops when either
	 * queue runs out. For example, debits [100, 50] against credits [-120]: step 1 matches 100,
	 * leaving the credit at -20; step 2 matches 20, leaving the second debit at 30 open.
	 */
	private static void writeOff(List<Item> debits, List<Item> credits) {
		int d = 0;
		int c = 0;
		while (d < debits.size() && c < credits.size()) {
			Item debit = debits.get(d);
			Item credit = credits.get(c);
			// The matched amount is positive, since debits are positive and credits are negative.
			BigDecimal matched = debit.amountfor.min(credit.amountfor.negate());
			debit.reduce(matched);
			credit.reduce(matched.negate());
			if (debit.amountfor.signum() == 0) {
				d++;
			}
			if (credit.amountfor.signum() == 0) {
				c++;
			}
		}
	}

	static final class Item {
		final Long id;
		final Long accountid;
		final Long assgrp;
		final String assval;
		BigDecimal amount;
		BigDecimal amountfor;
		final Date bizDate;
		final Date expiredate;
		final Long currencyfor;
		final Long currencylocal;

		Item(Row row) {
			id = row.getLong("id");
			accountid = row.getLong("accountid");
			assgrp = row.getLong("assgrp");
			assval = row.getString("assval") == null ? "{}" : row.getString("assval");
			// Local and original amounts are stored as debit minus credit, so a credit entry holds
			// negative values.
			amount = row.getBigDecimal("debitlocal").subtract(row.getBigDecimal("creditlocal"));
			amountfor = row.getBigDecimal("debitori").subtract(row.getBigDecimal("creditori"));
			bizDate = row.getDate("bizdate");
			expiredate = row.getDate("expiredate") == null ? bizDate : row.getDate("expiredate");
			currencyfor = row.getLong("currencyfor");
			currencylocal = row.getLong("currencylocal");
		}

		/** Takes matched off the original amount and the same share off the local amount. */
		void reduce(BigDecimal matched) {
			// Cuts the local amount in proportion. For example, local 200 with original 100 and
			// matched 40 gives 200 - 200*40/100 = 120, at the local amount's scale with HALF_UP
			// rounding. A full match sets local to exactly zero, leaving no rounding residue.
			// amountfor is never zero here, because zero items never enter a queue and are passed
			// over once they reach zero.
			amount = matched.compareTo(amountfor) == 0 ? BigDecimal.ZERO
					: amount.subtract(amount.multiply(matched).divide(amountfor, amount.scale(), RoundingMode.HALF_UP));
			amountfor = amountfor.subtract(matched);
		}
	}
}
