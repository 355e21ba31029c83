/*
 * Checks TaxReportServiceImpl's two report queries against SQL fixtures. getTaxReportAmount takes
 * an org, further ids, a period, project ids and a report form, and returns a map from project id
 * to a list of two amounts. getTaxReportAmountByRule takes rule beans and returns one entry per
 * book type, holding bookTypeNumber, bookTypeName and projectAmount. Maps are copied into a
 * TreeMap before printing, so keys come out sorted and the expected strings stay stable.
 */
package kd.fi.gl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.bos.db.Store;
import kd.bos.exception.KDBizException;

class TaxReportServiceImplTest {

    private final TaxReportServiceImpl service = new TaxReportServiceImpl();

    /**
     * For gl_income, projects 7001 and 7003 each get their two amounts.
     */
    @Test
    void taxIncomeGivesPeriodAndYearAmountsOfTheAskedProjects() {
        Store.load("examples/tax-income.sql");
        assertEquals("{7001=[1500.50, 2550.50], 7003=[700.50, 1100.50]}", income(100001L, 7001L, 7003L));
        // With null projects, gl_balancesheet gives an empty map. By contrast, an empty project
        // array for gl_income (see below) gives every project.
        assertTrue(service.getTaxReportAmount(100001L, 1L, 200001L, 30L, 202406L, null, "gl_balancesheet").isEmpty());
    }

    /**
     * With no bookType in the bean, every book type of the org gets an entry. BT02 has no amounts,
     * so it yields an empty map rather than being dropped.
     */
    @Test
    void taxRuleWithoutBookTypeGivesAnEntryPerBook() throws Exception {
        Store.load("examples/tax-rule.sql");
        List<Map<String, Object>> result = service.getTaxReportAmountByRule(beans("2024-06-15", null, 7001L, 7004L),
            "gl_showincome");
        assertEquals(2, result.size());
        assertEquals("BT01 Main book {7001=[1500.50, 2550.50], 7004=[120.25, 220.25]}", entry(result.get(0)));
        assertEquals("BT02 Deputy book {}", entry(result.get(1)));
    }

    @Test
    void rowsSumTheirAccountsBySignInEachAccountsDirection() throws Exception {
        Store.load("examples/tax-rule.sql");
        // 8002 is the credit account 2202, 8003 is 1001 - 2202: [closing balance, year-opening balance]
        List<Map<String, Object>> result = service.getTaxReportAmountByRule(beans("2024-06-30", 200001L, 8002L, 8003L),
            "gl_balancesheet");
        assertEquals("BT01 Main book {8002=[3800.00, 3000.00], 8003=[3700.50, 2000.00]}", entry(result.get(0)));
        // expenses (debit) and revenue (credit) both come out positive; 7003 is 6001 - 6401
        assertEquals("{7001=[1500.50, 2550.50], 7002=[800.00, 1400.00], 7003=[700.50, 1100.50], 7004=[120.25, 220.25]}",
            income(100001L));
    }

    /**
     * With precision 0, amounts round half up: 1500.50 becomes 1501, 2550.50 becomes 2551, 120.25
     * becomes 120 and 220.25 becomes 220.
     */
    @Test
    void amountsAreRoundedHalfUpToTheBaseCurrencyPrecision() {
        Store.load("examples/tax-income.sql");
        Store.execute("UPDATE t_bd_currency SET famtprecision = 0 WHERE fid = 1");
        assertEquals("{7001=[1501, 2551], 7004=[120, 220]}", income(100001L, 7001L, 7004L));
    }

    @Test
    void onlyAskedProjectsOfTheLayoutAreReturned() throws Exception {
        Store.load("examples/tax-rule.sql");
        // Project 9999 is dropped without an error, in the single query as well as the rule query.
        assertEquals("{7002=[800.00, 1400.00]}", income(100001L, 7002L, 9999L));
        // a group org without a book reports through its leaf org that keeps one
        assertEquals("{7002=[800.00, 1400.00]}", income(99L, 7002L, 9999L));
        assertEquals("BT01 Main book {8001=[7500.50, 5000.00]}",
            entry(service.getTaxReportAmountByRule(beans("2024-06-30", 200001L, 8001L, 9999L), "gl_balancesheet").get(0)));
    }

    /**
     * The bean names no projects, yet the cash-flow rule returns every item from 5001 to 5003,
     * each with its two amounts.
     */
    @Test
    void cashFlowRuleGivesPeriodAndYearAmountsPerItem() throws Exception {
        Store.load("examples/tax-rule.sql");
        List<Map<String, Object>> result = service.getTaxReportAmountByRule(beans("2024-06-30", 200001L), "gl_cashflowstat");
        assertEquals("BT01 Main book {5001=[150.00, 650.00], 5002=[240.00, 940.00], 5003=[70.00, 140.00]}",
            entry(result.get(0)));
    }

    /**
     * A date beyond BT01's periods throws KDBizException, whose message says the passed period
     * 2025-03-31 is not within book BT01's usable periods.
     */
    @Test
    void aDateOutsideTheNamedBooksPeriodsIsRefused() {
        Store.load("examples/tax-rule.sql");
        KDBizException e = assertThrows(KDBizException.class,
            () -> service.getTaxReportAmountByRule(beans("2025-03-31", 200001L, 8001L), "gl_balancesheet"));
        assertEquals("传入的期间：2025-03-31，不在账簿BT01可用期间内。", e.getMessage());
    }

    /**
     * All arguments except the org and the projects are fixed. With no project ids, the varargs
     * array is empty, not null.
     */
    private String income(long orgId, long... projectIds) {
        return new TreeMap<>(service.getTaxReportAmount(orgId, 1L, 200001L, 30L, 202406L, projectIds, "gl_income")).toString();
    }

    /**
     * Builds a one-bean rule list for org 100001 with orgView 1. bookType is left out when null,
     * and each project id maps to the name "P" followed by its id.
     */
    private static List<Map<String, Object>> beans(String periodDate, Long bookType, Long... projects) {
        Map<String, Object> bean = new HashMap<>();
        bean.put("org", 100001L);
        bean.put("periodDate", periodDate);
        bean.put("orgView", 1L);
        if (bookType != null) {
            bean.put("bookType", bookType);
        }
        Map<Long, String> taxProjects = new HashMap<>();
        for (Long project : projects) {
            taxProjects.put(project, "P" + project);
        }
        bean.put("taxProjects", taxProjects);
        List<Map<String, Object>> beans = new ArrayList<>();
        beans.add(bean);
        return beans;
    }

    /**
     * Formats an entry as the book type number and name, followed by its project amounts sorted by
     * project id.
     */
    @SuppressWarnings("unchecked")
    private static String entry(Map<String, Object> entry) {
        return entry.get("bookTypeNumber") + " " + entry.get("bookTypeName") + " "
            + new TreeMap<>((Map<Long, List<BigDecimal>>) entry.get("projectAmount"));
    }
}
