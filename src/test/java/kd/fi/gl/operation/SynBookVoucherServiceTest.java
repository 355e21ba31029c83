/*
 * Runs the synvoucher operation on gl_voucher for source vouchers 7001, 7002 and 7003, then checks
 * the copies written to the deputy book. The checks cover which sources succeed, the error message
 * per voucher, the copied entries' amounts, rates and cash-flow splits, the rebuilt assist groups,
 * entry merging, rule filtering and mutex handling. Every test starts from the example data with
 * user 1 as the current user. Tests that need other data edit tables before run(), and reload the
 * example data between scenarios within one test. Copies are read back through their sourcebill
 * field, which holds the source voucher id.
 */
package kd.fi.gl.operation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class SynBookVoucherServiceTest {

    @BeforeEach
    void load() {
        Store.load("examples/synvoucher.sql");
        // User 1 becomes the current user of the request context for every operation run in the
        // test.
        RequestContext.get().setCurrUserId(1L);
    }

    /**
     * Takes option names and values in pairs, so run("ignoreValidation", "true") sets one
     * variable; an odd count would index past the array end and throw. It always operates on the
     * same three source ids.
     */
    private static OperationResult run(String... options) throws Exception {
        OperateOption option = OperateOption.create();
        for (int i = 0; i < options.length; i += 2) {
            option.setVariableValue(options[i], options[i + 1]);
        }
        return OperationServiceHelper.executeOperate("synvoucher", "gl_voucher", new Object[] {7001L, 7002L, 7003L},
            option);
    }

    /**
     * Keys each error or validation message by the primary key it belongs to. The TreeMap keeps
     * toString order stable, and a second message for the same key replaces the first.
     */
    private static Map<String, String> errors(OperationResult r) {
        Map<String, String> errors = new TreeMap<>();
        r.getAllErrorOrValidateInfo().forEach(e -> errors.put(e.getPkValue().toString(), e.getMessage()));
        return errors;
    }

    /** The copies' entries of a source voucher as "account dc debitlocal creditlocal localrate maincf suppcf". */
    private static List<String> entries(long srcVoucherId) {
        List<String> rows = new ArrayList<>();
        // Every copy whose sourcebill is the given source is read, ordered by entry seq, with one
        // line per entry.
        for (DynamicObject e : QueryServiceHelper.query("gl_voucher", "entries.account.id a, entries.entrydc dc,"
            + " entries.debitlocal d, entries.creditlocal c, entries.localrate r, entries.maincfamount m,"
            + " entries.suppcfamount s", new QFilter("sourcebill", "=", srcVoucherId).toArray(), "entries.seq")) {
            // The rate drops trailing zeros, so a stored 0.1400 prints as 0.14; the amounts are
            // read as strings and keep their stored scale, as in 0.00.
            rows.add(e.getLong("a") + " " + e.getString("dc") + " " + e.getString("d") + " " + e.getString("c") + " "
                + e.getBigDecimal("r").stripTrailingZeros().toPlainString() + " " + e.getString("m") + " "
                + e.getString("s"));
        }
        return rows;
    }

    @Test
    void copiesVouchersIntoTheDeputyBook() throws Exception {
        // With no options, 7001 and 7002 are copied, while 7003 fails with the message that a
        // converted voucher for the deputy book already exists.
        OperationResult r = run();

        assertEquals("[7001, 7002]", r.getSuccessPkIds().toString());
        assertEquals("{7003=已生成过账簿[美元账簿]的折算凭证}", errors(r).toString());
        DynamicObject copy = QueryServiceHelper.queryOne("gl_voucher", "id, book, booktype, localcur, vouchertype,"
            + " billstatus, sourcetype", new QFilter("sourcebill", "=", 7001L).toArray());
        // The fields are book, book type, local currency, voucher type, bill status and source
        // type, so the copy is expected in book 1002 with book type 12, currency 2, voucher type
        // 40, status A and source type a.
        assertEquals("1002 12 2 40 A a", copy.getLong("book") + " " + copy.getLong("booktype") + " "
            + copy.getLong("localcur") + " " + copy.getLong("vouchertype") + " " + copy.getString("billstatus") + " "
            + copy.getString("sourcetype"));
        DynamicObject rel = QueryServiceHelper.queryOne("gl_voucher_relation", "destvoucherid, srcbook, destbook, ruleid",
            new QFilter("srcvoucherid", "=", 7001L).toArray());
        // The relation row links source 7001 in book 1001 to the new copy in book 1002 under rule
        // 900.
        assertEquals(copy.getLong("id") + " 1001 1002 900", rel.getLong("destvoucherid") + " " + rel.getLong("srcbook")
            + " " + rel.getLong("destbook") + " " + rel.getLong("ruleid"));
    }

    @Test
    void convertsAtTheDeputyBookRatePuttingTheTailIntoTheLargestEntry() throws Exception {
        run();
        // 200 x 0.14 = 28.00 against 3 x 9.33 = 27.99: the debit takes 27.99, its rate 27.99 / 200.
        // The supplementary amounts split -27.99 by their shares of the source: a third each.
        assertEquals("[2122 1 27.99 0.00 0.13995 0.00 0.00, 2601 -1 0.00 9.33 0.14 0.00 -9.33,"
            + " 2601 -1 0.00 9.33 0.14 0.00 -9.33, 2601 -1 0.00 9.33 0.14 0.00 -9.33]", entries(7002).toString());
    }

    @Test
    void mapsAccountsAndFailsWithoutAMapping() throws Exception {
        // Removing the mapping of source account 1122 makes only 7002 fail, so 7001 is still
        // copied and its first entry still maps to account 2001.
        Store.execute("DELETE FROM t_gl_accountmap WHERE fsrcaccountid = 1122");
        OperationResult r = run();

        assertEquals("[7001]", r.getSuccessPkIds().toString());
        assertEquals("根据科目[1122]获取目标账簿[美元账簿]]对应科目失败。", errors(r).get("7002"));
        // The first field of an entry line is the target account id.
        assertEquals(2001L, Long.parseLong(entries(7001).get(0).split(" ")[0]));
    }

    @Test
    void rebuildsTheAssistGroupForTheNewAccount() throws Exception {
        run();
        // Entry seq 1 of the copy of 7002 supplies the assist group id whose stored rows are
        // checked below.
        long hg = QueryServiceHelper.queryOne("gl_voucher", "entries.assgrp hg",
            new QFilter("sourcebill", "=", 7002L).and("entries.seq", "=", 1).toArray()).getLong("hg");
        // The new account checks customers and projects: the department is dropped, the project takes its default
        // value, a new group is stored.
        assertEquals("{\"f0001\":3001,\"f0003\":\"P01\"}", QueryServiceHelper.queryOne("gl_assist", "value",
            new QFilter("id", "=", hg).toArray()).getString("value"));
        // The customer value goes to the base-data table and the project text goes to the text
        // table, both under the same group id.
        assertEquals("f0001=3001", QueryServiceHelper.query("gl_assist_bd", "asstype, assval",
            new QFilter("hg", "=", hg).toArray()).stream().map(d -> d.getString("asstype") + "=" + d.getString("assval"))
            .reduce((a, b) -> a + "," + b).get());
        assertEquals("P01", QueryServiceHelper.queryOne("gl_assist_txt", "assval", new QFilter("hg", "=", hg)
            .and("asstype", "=", "f0003").toArray()).getString("assval"));

        Store.load("examples/synvoucher.sql");
        // A group with the same value JSON already exists as 5002 here, and the copy is expected
        // to reuse that id instead of storing a new group.
        Store.execute("INSERT INTO t_gl_assist VALUES (5002, '{\"f0001\":3001,\"f0003\":\"P01\"}')");
        run();
        assertEquals(5002L, QueryServiceHelper.queryOne("gl_voucher", "entries.assgrp hg",
            new QFilter("sourcebill", "=", 7002L).and("entries.seq", "=", 1).toArray()).getLong("hg"));
    }

    @Test
    void splitsCashFlowByShareAndAddsTheTailToTheLargestEntry() throws Exception {
        run();
        // Main table: 14.00 x 33.33% = 4.67 three times is 14.01; the largest non-cash entry takes -0.01.
        assertEquals("[2001 1 14.00 0.00 0.14 0.00 0.00, 2601 -1 0.00 5.60 0.14 4.66 0.00,"
            + " 2601 -1 0.00 8.40 0.14 9.34 0.00]", entries(7001).toString());

        // Supplementary amounts that net to zero are not split: the copy keeps them.
        Store.load("examples/synvoucher.sql");
        // Entry 6 gets a supplementary amount of 133.33, and both sources must still be copied.
        Store.execute("UPDATE t_gl_voucherentry SET fsuppcfamount = 133.33 WHERE fentryid = 6");
        assertEquals("[7001, 7002]", run().getSuccessPkIds().toString());
        // The last field of an entry line is the supplementary cash-flow amount.
        assertTrue(entries(7002).get(1).endsWith(" 133.33"));

        // Supplementary shares 1:1:2 of -27.99 give -7.00, -7.00 and -14.00; the largest takes the 0.01 tail.
        Store.load("examples/synvoucher.sql");
        // Entry 8 gets -2 and entries 6 and 7 get -1, which gives the 1:1:2 shares named above.
        Store.execute("UPDATE t_gl_voucherentry SET fsuppcfamount = CASE fentryid WHEN 8 THEN -2 ELSE -1 END"
            + " WHERE fentryid IN (6, 7, 8)");
        run();
        // subList(1, 4) skips the debit line and keeps the three credit lines; the text after each
        // line's last space is its supplementary amount.
        assertEquals("[-7.00, -7.00, -13.99]", entries(7002).subList(1, 4).stream()
            .map(e -> e.substring(e.lastIndexOf(' ') + 1)).collect(java.util.stream.Collectors.toList()).toString());
    }

    @Test
    void mergesEntriesByTheRuleOptions() throws Exception {
        // With the despdiff option on every rule condition, 7001's two credit rows of 5.60 and
        // 8.40 become one row of 14.00, whose main cash flow 4.66 + 9.34 is also 14.00.
        Store.execute("UPDATE t_gl_voucher_rulecondition SET fentrymerge = '{\"despdiff\":true}'");
        run();
        assertEquals("[2001 1 14.00 0.00 0.14 0.00 0.00, 2601 -1 0.00 14.00 0.14 14.00 0.00]",
            entries(7001).toString());

        Store.load("examples/synvoucher.sql");
        // With fismergeentry set to 'B', the copy of 7001 has four entries, where the same voucher
        // shows three entries with the data as loaded.
        Store.execute("UPDATE t_gl_voucher_rulecondition SET fismergeentry = 'B'");
        run();
        assertEquals(4, entries(7001).size());
    }

    @Test
    void reportsVouchersNoRuleApplies() throws Exception {
        // Filtering the rule on billno PZ-002 leaves 7002 as the only voucher it applies to, and
        // 7001 and 7003 get the no-rule message.
        Store.execute("UPDATE t_gl_voucher_rulecondition SET fvoucherfilterjson ="
            + " '{\"filterRow\":[{\"fieldName\":\"billno\",\"compareType\":\"=\",\"value\":\"PZ-002\"}]}'");
        OperationResult r = run();

        assertEquals("[7002]", r.getSuccessPkIds().toString());
        assertEquals("{7001=没有适用的凭证折算规则, 7003=没有适用的凭证折算规则}", errors(r).toString());

        // A later rule that finds no deputy book (it names the main book type) leaves what rule 900 copied.
        Store.load("examples/synvoucher.sql");
        // Rule 901 gets its own target book type row that names type 11, and the outcome matches
        // the single-rule run in copiesVouchersIntoTheDeputyBook.
        Store.execute("INSERT INTO t_gl_voucher_rulecondition VALUES (901, 'R2', 100, 100, '1', '5', '', 'A', '', 'A',"
            + " 'ontime')");
        Store.execute("INSERT INTO t_gl_voucher_ruletargetbt VALUES (2, 901, 1, 11)");
        r = run();
        assertEquals("[7001, 7002]", r.getSuccessPkIds().toString());
        assertEquals("{7003=已生成过账簿[美元账簿]的折算凭证}", errors(r).toString());
    }

    @Test
    void skipsVouchersAnotherSyncHolds() throws Exception {
        // The lock names 7001, the synvoucher operation and group 1002, the deputy book's id, so
        // the operation finds that voucher already held.
        Map<String, Object> lock = new HashMap<>();
        lock.put("dataObjId", "7001");
        lock.put("operationKey", "synvoucher");
        lock.put("entityKey", "gl_voucher");
        lock.put("groupId", "1002");
        List<Map<String, Object>> locks = new ArrayList<>();
        locks.add(lock);
        // The lock is held for the whole try block, and the finally releases it even when an
        // assertion fails, so the final check can acquire it again.
        DataMutex.create().batchrequire(locks);
        try {
            OperationResult checked = run();
            assertEquals("正在协同到账簿【美元账簿】，无需重复协同。", errors(checked).get("7001"));

            Store.load("examples/synvoucher.sql");
            // With ignoreValidation set, the held voucher still fails with the same message and
            // gets no copy, while 7002 is copied; 7003 is not among the successes.
            OperationResult unchecked = run("ignoreValidation", "true");
            assertEquals("[7002]", unchecked.getSuccessPkIds().toString());
            assertEquals("正在协同到账簿【美元账簿】，无需重复协同。", errors(unchecked).get("7001"));
            assertTrue(entries(7001).isEmpty());
        } finally {
            DataMutex.create().batchRelease(locks);
        }
        // Neither the check nor the sync left a lock behind.
        assertEquals("{7001=true}", DataMutex.create().batchrequire(locks).toString());
        // Releases the lock taken by the check above so that it does not outlive the test.
        DataMutex.create().batchRelease(locks);
    }
}
