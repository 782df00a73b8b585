/*
 * Drives each public job of CodeRuleServiceImp against rules saved through RuleFixture. The jobs
 * are: choosing a bill's rule by org and reading its flags; issuing numbers singly, in batches and
 * through the fast path; reading without consuming; recycling break numbers and handing them out
 * first; checking a typed number; raising the maximum after imports; and exporting rules as SQL.
 * Each test resets the fixture first, so serials begin at the rule's initial value. Expected
 * numbers join the text prefix, the bill date formatted yyyyMMdd where the rule has a date
 * segment, and the padded serial.
 */
package kd.bos.coderule.service;

import static kd.bos.coderule.RuleFixture.BILL;
import static kd.bos.coderule.RuleFixture.bill;
import static kd.bos.coderule.RuleFixture.rule;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.coderule.RuleFixture;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.CoderuleFile;
import kd.bos.coderule.service.cache.CodeRuleCache;
import kd.bos.coderule.service.cache.CodeRuleCacheMrg;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/** The service jobs, through CodeRuleServiceImp on the stand-in database and the real metadata. */
class CodeRuleServiceImpTest {

    private final CodeRuleServiceImp service = new CodeRuleServiceImp();

    @BeforeEach
    void reset() {
        RuleFixture.reset();
    }

    /**
     * The common rule: text PO, the bill date as yyyyMMdd, then a four-digit serial starting at 1
     * with step 1, so its first number is PO, the date and 0001. Callers add flags before calling
     * save().
     */
    private static RuleFixture po() {
        return rule("PO").text("PO").date("billdate", "yyyyMMdd").serial(4, 1, 1);
    }

    @Test
    void picksTheRuleOfTheBillsOrgAndItsFlags() {
        // PO is bound to org 100001 with its second argument true, and WEST to org 100002 with
        // false. The test expects a bill of org 100003 to resolve to PO and a bill of org 100000
        // to match no rule, in which case getCodeRule returns null. Called without a bill,
        // getCodeRuleByEntityID also returns PO.
        po().org(100001L, true).flag("ismodifiable", true).flag("isaddview", true).save();
        rule("WEST").text("W").serial(3, 1, 1).org(100002L, false).flag("isnonbreak", true).save();

        CodeRuleInfo east = service.getCodeRuleByEntityID(BILL, bill(100003L, "A"), null);
        assertEquals("PO", east.getName());
        assertEquals("PO", service.getCodeRuleByEntityID(BILL).getName());
        assertEquals("WEST", service.getCodeRule(BILL, bill(100002L, "A"), null).getName());
        assertNull(service.getCodeRule(BILL, bill(100000L, "A"), null));
        // getAllCodeRuleByEntity lists both rules whatever their orgs.
        assertEquals(2, service.getAllCodeRuleByEntity(BILL).size());

        // Each query first resolves the bill's rule and then reads one flag. isExist is false when
        // no rule matches. isModifiable and isAddView follow the flags set on PO, and
        // isUseIntermitNumber follows isnonbreak, which is set only on WEST.
        assertTrue(service.isExist(BILL, bill(100003L, "A"), null));
        assertFalse(service.isExist(BILL, bill(100000L, "A"), null));
        assertTrue(service.isModifiable(BILL, bill(100001L, "A"), null));
        assertFalse(service.isModifiable(BILL, bill(100002L, "A"), null));
        assertTrue(service.isAddView(BILL, bill(100001L, "A"), null));
        assertFalse(service.isAddView(BILL, bill(100002L, "A"), null));
        assertTrue(service.isUseIntermitNumber(BILL, bill(100002L, "A"), null));
        assertFalse(service.isUseIntermitNumber(BILL, bill(100001L, "A"), null));
    }

    @Test
    void issuesConsecutiveNumbersFromTheInitialValueByTheStep() {
        // serial(4, 100, 5) means four digits, initial value 100 and step 5, so the numbers end in
        // 0100 and then 0105.
        rule("PO").text("PO").date("billdate", "yyyyMMdd").serial(4, 100, 5).save();
        assertEquals("PO202612120100", service.getNumber(BILL, bill(100000L, "A"), null));
        assertEquals("PO202612120105", service.getNumber(BILL, bill(100000L, "A"), null));
    }

    @Test
    void fastRuleIssuesConsecutiveNumbersAndRecordsItsKey() {
        // With isfast set, numbers still run 0001 and 0002. Exactly one row appears in
        // bos_signer_segment, and its key begins with bas/coderule/ followed by the rule's pk.
        DynamicObject rule = po().flag("isfast", true).save();
        assertEquals("PO202612120001", service.getNumber(BILL, bill(100000L, "A"), null));
        assertEquals("PO202612120002", service.getNumber(BILL, bill(100000L, "A"), null));
        assertEquals(1, QueryServiceHelper.query("bos_signer_segment", "key", null).size());
        assertTrue(QueryServiceHelper.query("bos_signer_segment", "key", null).get(0).getString("key")
                .startsWith("bas/coderule/" + rule.getPkValue()));
    }

    @Test
    void readsWithoutConsuming() {
        // readNumber and generateExampleSerialNumber report the next number without taking it, so
        // repeated calls keep giving 0001 and the first real getNumber still issues 0001.
        po().save();
        CodeRuleInfo rule = service.getCodeRuleByEntityID(BILL, bill(100000L, "A"), null);
        assertEquals("PO202612120001", service.readNumber(BILL, bill(100000L, "A"), null));
        assertEquals("PO202612120001", service.readNumber(BILL, bill(100000L, "A"), null));
        assertEquals("PO202612120001", service.generateExampleSerialNumber(rule, bill(100000L, "A")));
        assertEquals("PO202612120001", service.getNumber(BILL, bill(100000L, "A"), null));
    }

    @Test
    void issuesNumbersInBatch() {
        // Counting from 100 by 10: getBatchNumber returns three numbers in one call. getNumbers
        // continues the same sequence with one number per bill in list order; the customers
        // differ, but the rule has no sort item. injectNumbers writes the next number, 0150, into
        // the bill's billno.
        rule("PO").text("PO").date("billdate", "yyyyMMdd").serial(4, 100, 10).save();
        assertArrayEquals(new String[] {"PO202612120100", "PO202612120110", "PO202612120120"},
                service.getBatchNumber(BILL, bill(100000L, "A"), null, 3));
        assertEquals(Arrays.asList("PO202612120130", "PO202612120140"),
                service.getNumbers(BILL, Arrays.asList(bill(100000L, "A"), bill(100000L, "B"))));
        DynamicObject injected = bill(100000L, "C");
        service.injectNumbers(BILL, Collections.singletonList(injected));
        assertEquals("PO202612120150", injected.getString("billno"));
    }

    @Test
    void givesBackNumbersAndHandsThemOutFirst() {
        // With isnonbreak, a recycled number goes to a break-number pool read by rule and sort
        // item; the sort item is "" here because the rule has none.
        po().flag("isnonbreak", true).save();
        String first = service.getNumber(BILL, bill(100000L, "A"), null);
        String second = service.getNumber(BILL, bill(100000L, "A"), null);
        // Recycling the first number puts serial 1 in the pool. readIntermitNumber shows it
        // without removing it, the next getNumber hands out 1 again and empties the pool, and the
        // call after that continues at 0003 because 0002 is still out.
        assertTrue(service.recycleNumber(BILL, bill(100000L, "A"), null, first));
        CodeRuleInfo rule = service.getCodeRuleByEntityID(BILL, bill(100000L, "A"), null);
        assertEquals(Collections.singletonList(1), service.readIntermitNumber(rule, "", 5));
        assertEquals(first, service.getNumber(BILL, bill(100000L, "A"), null));
        assertTrue(service.readIntermitNumber(rule, "", 5).isEmpty());
        assertEquals("PO202612120003", service.getNumber(BILL, bill(100000L, "A"), null));

        // Bills and numbers are paired by index, and one result comes back per pair. Both serials
        // 2 and 3 enter the pool. consumeIntermitNumber returns and removes them, while
        // readIntermitNumber leaves the pool as it is.
        boolean[] recycled = service.recycleBatchNumber(BILL, new DynamicObject[] {bill(100000L, "A"), bill(100000L, "A")},
                null, new String[] {second, "PO202612120003"});
        assertArrayEquals(new boolean[] {true, true}, recycled);
        assertEquals(Arrays.asList(2, 3), service.consumeIntermitNumber(rule, "", 5));
        assertTrue(service.readIntermitNumber(rule, "", 5).isEmpty());

        // Serials 7 and 8 go straight into the pool, and deleteBreakNumbers removes the one whose
        // number ends in 0007, leaving 8.
        service.recycleNumber(rule, "", new int[] {7, 8});
        assertTrue(service.deleteBreakNumbers(BILL, Collections.singletonMap("org", 100000L), 100000L,
                Collections.singletonList("PO202612120007")));
        assertEquals(Collections.singletonList(8), service.readIntermitNumber(rule, "", 5));
        // getBreakNumberQueue gives the pool as text, "8". After clearAllCache, calling it again
        // puts that text back in the cache under the break-number type and the rule id.
        assertEquals("8", CodeRuleCache.getBreakNumberQueue(rule, "", ""));
        CodeRuleCacheMrg.clearAllCache();
        CodeRuleCache.getBreakNumberQueue(rule, "", "");
        assertEquals("8", CodeRuleCacheMrg.getCache(CodeRuleCacheMrg.getType4BreakNumber(), rule.getId()));

        // The batch service drops a null bill and pairs each remaining bill with its own number.
        System.setProperty("coderuleservice.recyclebatchnumber", "true");
        // The system property is set only around this call and cleared in finally, so a failing
        // call cannot leave it set for later tests. Afterwards the pool holds 8 and 9.
        try {
            service.recycleBatchNumber(BILL, new DynamicObject[] {null, bill(100000L, "A")}, null,
                    new String[] {null, "PO202612120009"});
        } finally {
            System.clearProperty("coderuleservice.recyclebatchnumber");
        }
        assertEquals(Arrays.asList(8, 9), service.readIntermitNumber(rule, "", 5));
    }

    @Test
    void checksATypedNumberAgainstTheRule() {
        rule("PO").text("PO").serial(4, 1, 1).save();
        // checkNumber compares a typed number with the rule's shape. PO0042 fits; XX0042 fails on
        // the prefix, and PO42 fails because the serial must have all four digits.
        assertTrue(service.checkNumber(BILL, bill(100000L, "A"), 100000L, "PO0042"));
        assertFalse(service.checkNumber(BILL, bill(100000L, "A"), 100000L, "XX0042"));
        assertFalse(service.checkNumber(BILL, bill(100000L, "A"), 100000L, "PO42"));
    }

    @Test
    void raisesTheMaximumForImportedNumbers() {
        // After one number is issued, an imported bill carries serial 0041.
        // collectionUpdateMaximum reads billno from the bills and returns a map whose values go to
        // updateMaximum, and the sequence then continues at 0042, one past the imported serial.
        po().save();
        assertEquals("PO202612120001", service.getNumber(BILL, bill(100000L, "A"), null));
        DynamicObject imported = bill(100000L, "A");
        imported.set("billno", "PO202612120041");
        service.updateMaximum(new ArrayList<>(service.collectionUpdateMaximum(
                Collections.singletonList(imported), "billno").values()));
        assertEquals("PO202612120042", service.getNumber(BILL, bill(100000L, "A"), null));

        imported.set("billno", "PO202612120060");
        // updateMaxserialNumbers does both steps in one call: an imported 0060 makes the next
        // number 0061.
        service.updateMaxserialNumbers(Collections.singletonList(imported), "billno");
        assertEquals("PO202612120061", service.getNumber(BILL, bill(100000L, "A"), null));

        // updateNumber sets the rule's current value for the "" sort item to 99 directly, so the
        // next number ends in 0100.
        assertTrue(service.updateNumber(service.getCodeRule(BILL, imported, null), "", 99));
        assertEquals("PO202612120100", service.getNumber(BILL, bill(100000L, "A"), null));
    }

    @Test
    void exportsTheRulesAsSql() {
        // Exporting by bill id gives one file, whose name starts with the bill id and an
        // underscore.
        DynamicObject rule = po().save();
        List<CoderuleFile> files = service.exportCodeRuleByEntityID(Collections.singletonList(BILL));
        assertEquals(1, files.size());
        assertTrue(files.get(0).getFileName().startsWith(BILL + "_"));
        List<String> sql = files.get(0).getFileContent();
        // The SQL is expected to hold a DELETE naming the rule's pk and an INSERT into
        // t_cr_coderuleentry. Exporting by the rule's own pk yields the same statements in the
        // same order.
        assertTrue(sql.stream().anyMatch(s -> s.startsWith("DELETE") && s.contains((String) rule.getPkValue())));
        assertTrue(sql.stream().anyMatch(s -> s.startsWith("INSERT") && s.contains("t_cr_coderuleentry")));
        assertEquals(sql, service.exportCodeRuleByCoderuleID(Collections.singletonList((String) rule.getPkValue()))
                .get(0).getFileContent());
    }
}
