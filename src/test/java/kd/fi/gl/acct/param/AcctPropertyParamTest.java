/*
 * Tests AcctPropertyParam against example data loaded before each test. Each test builds maps
 * keyed by assist number: the record fields to match, the entity to read, the wanted values and,
 * where needed, a detail group. It then constructs the param with an org id and compares its
 * lookup maps as strings. Result keys join assist number, field and value with '*', as in
 * 0002*industry*I01. The helpers build the input sets and print sets and maps in sorted order, so
 * hash ordering cannot change what the assertions see.
 */
package kd.fi.gl.acct.param;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.Store;

class AcctPropertyParamTest {

    /**
     * Loads the example data before every test; a test that needs more rows adds them after this.
     */
    @BeforeEach
    void load() {
        Store.load("examples/acctproperty.sql");
    }

    @Test
    void resolvesTheExampleAssistsByTheirRecordProperties() {
        Map<String, Set<String>> fields = new HashMap<>();
        fields.put("0002", set("industry", "group"));
        fields.put("0003", set("bank"));
        fields.put("0004", set("group"));
        fields.put("0005", set("parent"));
        // Assists 0002 to 0004 read customers, while 0005 reads assistant data.
        Map<String, String> entities = new HashMap<>();
        entities.put("0002", "bd_customer");
        entities.put("0003", "bd_customer");
        entities.put("0004", "bd_customer");
        entities.put("0005", "bos_assistantdata_detail");
        // Wanted values are keyed assist*field, the same prefix that the result keys extend with
        // *value.
        Map<String, Set<String>> values = new HashMap<>();
        values.put("0002*industry", set("I01"));
        values.put("0002*group", set("G01"));
        values.put("0003*bank", set("B02"));
        values.put("0004*group", set("G02"));
        values.put("0005*parent", set("A01"));
        Map<String, Long> detailGroups = new HashMap<>();
        detailGroups.put("0005", 501L);

        // The fourth argument is the org id, 100 here. The last map ties assist 0005 to detail
        // group 501, which limits its assistant data to that group.
        AcctPropertyParam param = new AcctPropertyParam(fields, entities, values, 100L, detailGroups);

        // base-data property and group field of one assist; C004 belongs to org 200 only
        assertEquals("[1001, 1003]", sorted(param.getAssistFieldValToIdMap().get("0002*industry*I01")));
        assertEquals("[1001, 1002]", sorted(param.getAssistFieldValToIdMap().get("0002*group*G01")));
        // a group field alone: C003 by use, C005 shared with all
        assertEquals("{0002=[1001, 1002, 1003], 0003=[1002, 1003], 0004=[1003, 1005], 0005=[52, 53, 54]}",
            sorted(param.getAssistToFiledMap()));
        assertEquals("[C003, C005]", sorted(param.getAssistFieldToNumbersMap().get("0004")));
        // an entry field is read as entry.field on every entry row
        assertEquals("{0003*entry_bank.bank=[0003*bank*B02]}", sorted(param.getFiledMap()));
        // assistant data under A01 at any depth, in its detail group only (X01 of group 502 also has parent A01)
        assertEquals(54L, param.getAssistNumToIdsMap().get("0005*A01.01.01"));
        assertFalse(param.getAssistNumToIdsMap().containsKey("0005*X01"));
    }

    @Test
    void resolvesAnEntryFieldOfAssistantData() {
        // Extra rows must be in the store before the param is constructed, because the assertions
        // read what the constructor resolved.
        Store.runScript("classpath:customerregions.sql");
        Map<String, Set<String>> fields = new HashMap<>();
        fields.put("0006", set("region"));
        Map<String, Set<String>> values = new HashMap<>();
        values.put("0006*region", set("A01"));

        AcctPropertyParam param = new AcctPropertyParam(fields, single("0006", "bd_customer"), values, 100L,
            new HashMap<>());

        // regions under A01 (51 to 54) of group 501: C001 by A01.01, C003 by A01
        assertEquals("{0006=[1001, 1003]}", sorted(param.getAssistToFiledMap()));
    }

    @Test
    void readsEveryRecordWithoutAnOrganisation() {
        Map<String, Set<String>> fields = new HashMap<>();
        fields.put("0003", set("bank"));
        Map<String, Set<String>> values = new HashMap<>();
        values.put("0003*bank", set("B02"));

        // This test uses org id 0 where the others use 100, and the expected set then includes
        // 1004, which the org-100 tests never return.
        AcctPropertyParam param = new AcctPropertyParam(fields, single("0003", "bd_customer"), values, 0L,
            new HashMap<>());

        assertEquals("{0003=[1002, 1003, 1004]}", sorted(param.getAssistToFiledMap()));
    }

    @Test
    void skipsAFieldThatIsNoReference() {
        Map<String, Set<String>> fields = new HashMap<>();
        fields.put("0002", set("name", "industry"));
        Map<String, Set<String>> values = new HashMap<>();
        values.put("0002*name", set("Alpha"));
        values.put("0002*industry", set("I02"));

        // The name field is given a value, but only the industry key appears in the result, so a
        // non-reference field yields no entry rather than an error.
        AcctPropertyParam param = new AcctPropertyParam(fields, single("0002", "bd_customer"), values, 100L,
            new HashMap<>());

        assertEquals("{0002*industry*I02=[1002, 1005]}", sorted(param.getAssistFieldValToIdMap()));
    }

    private static Set<String> set(String... values) {
        return new HashSet<>(Arrays.asList(values));
    }

    private static Map<String, String> single(String key, String value) {
        Map<String, String> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    /**
     * Copying into a TreeSet prints the elements in their natural order; for example, a set
     * holding 1003 and 1001 prints as [1001, 1003].
     */
    private static String sorted(Set<?> set) {
        return new TreeSet<>(set).toString();
    }

    /**
     * Keys are sorted by the TreeMap and each value set by sorted(Set), giving strings such as
     * {0003=[1002, 1003]} whatever the hash order.
     */
    private static String sorted(Map<String, ? extends Set<?>> map) {
        Map<String, String> result = new TreeMap<>();
        map.forEach((k, v) -> result.put(k, sorted(v)));
        return result.toString();
    }
}
