/*
 * Checks the rule features that number issuing builds on: a field segment padded or cut to its
 * length, one serial sequence per sort-item value, an appended check digit, and choosing between
 * rules by a filter condition or an application condition. Every test first resets RuleFixture,
 * builds rules with its chained calls and then asks CodeRuleServiceImp for numbers. Because of the
 * reset, each expected first serial such as 01 or 001 does not depend on the order the tests run
 * in.
 */
package kd.bos.coderule.service;

import static kd.bos.coderule.RuleFixture.BILL;
import static kd.bos.coderule.RuleFixture.bill;
import static kd.bos.coderule.RuleFixture.rule;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.coderule.RuleFixture;
import kd.bos.coderule.api.CodeRuleEntryInfo;
import kd.bos.coderule.constant.CodeRuleConstant;
import kd.bos.coderule.util.CodeRuleSerialNumUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The rules the number service rests on: segment formatting, sort items, check digit, conditions. */
class CodeRuleRulesTest {

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own service
     * object; the numbers it returns depend only on what the fixture saved after the reset.
     */
    private final CodeRuleServiceImp service = new CodeRuleServiceImp();

    @BeforeEach
    void reset() {
        RuleFixture.reset();
    }

    /**
     * Builds a bare segment entry and hands it straight to CodeRuleSerialNumUtil.formatString,
     * with no rule or storage involved. fillAfter goes to addstyle and decides which side gets the
     * padding; keepHead goes to cutstyle and decides which end survives a cut, as the assertions
     * below show.
     */
    private static String format(String value, int length, String fill, boolean fillAfter, boolean keepHead) {
        CodeRuleEntryInfo entry = new CodeRuleEntryInfo();
        entry.setAttributeType("8");
        entry.setAttUsingMode("4");
        entry.setLength(length);
        entry.setAddchar(fill);
        entry.setAddstyle(fillAfter);
        entry.setCutstyle(keepHead);
        return CodeRuleSerialNumUtil.formatString(entry, value);
    }

    @Test
    void formatsAFieldSegmentToItsLength() {
        // "AB" needs three fill characters to reach length 5: the test expects "xyx" after the
        // value and "xxy" in front of it.
        assertEquals("ABxyx", format("AB", 5, "xy", true, false));
        assertEquals("xxyAB", format("AB", 5, "xy", false, false));
        // A value longer than the length is cut: keepHead true keeps the first three characters,
        // "ABC", and false keeps the last three, "CDE". The fill string plays no part here.
        assertEquals("ABC", format("ABCDE", 3, "x", false, true));
        assertEquals("CDE", format("ABCDE", 3, "x", false, false));

        // The same formatting through a saved rule. Only attusingmode, length and addchar are
        // changed on the customer segment, so "AB" becomes "AB__", followed by the two-digit
        // serial starting at 1: "AB__01".
        RuleFixture fixture = rule("C").field("customer", false);
        fixture.last().set("attusingmode", "4");
        fixture.last().set("length", 4);
        fixture.last().set("addchar", "_");
        fixture.serial(2, 1, 1).save();
        assertEquals("AB__01", service.getNumber(BILL, bill(100000L, "AB"), null));
    }

    @Test
    void keepsOneSequencePerSortItem() {
        // The customer segment's second argument is true here, and the serial is counted per
        // customer value: A gets 001, B starts its own 001, and A's next bill continues at 002.
        rule("C").field("customer", true).serial(3, 1, 1).save();
        assertEquals("A001", service.getNumber(BILL, bill(100000L, "A"), null));
        assertEquals("B001", service.getNumber(BILL, bill(100000L, "B"), null));
        assertEquals("A002", service.getNumber(BILL, bill(100000L, "A"), null));
        // getSortItem returns the sort-item part for the bill's rule, which here is only the
        // customer value "A".
        assertEquals("A", service.getSortItem(service.getCodeRule(BILL, bill(100000L, "A"), null), bill(100000L, "A")));
    }

    @Test
    void appendsTheCheckDigitOrRefusesANonNumericNumber() {
        // Text 12345678 plus serial 0001 gives the twelve digits 123456780001, and one check digit
        // is appended. The expected 1 agrees with EAN-13 weighting: odd positions 1+3+5+7+0+0=16,
        // even positions (2+4+6+8+0+1)×3=63, total 79, and 10 minus 9 gives 1.
        rule("EAN").text("12345678").serial(4, 1, 1).checkDigit().save();
        assertEquals("1234567800011", service.getNumber(BILL, bill(100000L, "A"), null));

        // The reset drops the EAN rule, so PO is the only rule for the bill. Its letters cannot
        // carry a numeric check digit, so getNumber throws KDBizException with the CODELENGTHERROR
        // message instead of returning a number.
        RuleFixture.reset();
        rule("PO").text("PO").serial(4, 1, 1).checkDigit().save();
        KDBizException error = assertThrows(KDBizException.class, () -> service.getNumber(BILL, bill(100000L, "A"), null));
        assertEquals(CodeRuleConstant.getCODELENGTHERROR(), error.getMessage());
    }

    @Test
    void picksAConditionalRuleOnlyForMatchingBills() {
        // Two rules for the same bill, each with its own serial starting at 01. ANY has no
        // condition, and VIP only matches customer = VIP. A VIP bill gets V01 even though ANY was
        // saved first; any other customer falls back to N01.
        rule("ANY").text("N").serial(2, 1, 1).save();
        rule("VIP").text("V").serial(2, 1, 1)
                .flag("filtercondition", "{\"filterRow\":[{\"fieldName\":\"customer\",\"compareType\":\"=\",\"value\":\"VIP\"}]}")
                .save();
        assertEquals("V01", service.getNumber(BILL, bill(100000L, "VIP"), null));
        assertEquals("N01", service.getNumber(BILL, bill(100000L, "A"), null));
    }

    @Test
    void picksARuleByItsApplicationCondition() {
        // The application-condition property points at the bill's customer field, and its one
        // allowed value is GOLD.
        DynamicObject property = BusinessDataServiceHelper.newDynamicObject("bos_coderuleappcondpro");
        property.set("bizobjectid", BILL);
        property.set("number", "customer");
        DynamicObject value = BusinessDataServiceHelper.newDynamicObject("bos_crappcondprovalue");
        value.set("appcondpro", property);
        value.set("value", "GOLD");
        // Both are saved before the rule's condition row is built, because that row stores their
        // primary keys.
        SaveServiceHelper.save(new DynamicObject[] {property});
        SaveServiceHelper.save(new DynamicObject[] {value});

        rule("ANY").text("N").serial(2, 1, 1).save();
        RuleFixture gold = rule("GOLD").text("G").serial(2, 1, 1);
        // The condition is added to the already saved GOLD row, which is then saved again; the row
        // has to exist first so that its conditionentry collection can take the new entry.
        DynamicObject row = gold.save();
        DynamicObjectCollection conditions = row.getDynamicObjectCollection("conditionentry");
        DynamicObject condition = new DynamicObject(conditions.getDynamicObjectType());
        condition.set("property", property.getPkValue());
        condition.set("propertyvalue", value.getPkValue());
        conditions.add(condition);
        SaveServiceHelper.save(new DynamicObject[] {row});

        // A GOLD bill picks the GOLD rule and any other customer gets ANY. Listing by application
        // demo_app is expected to return both rules.
        assertEquals("G01", service.getNumber(BILL, bill(100000L, "GOLD"), null));
        assertEquals("N01", service.getNumber(BILL, bill(100000L, "A"), null));
        assertEquals(2, service.getAllCodeRuleByAppId(Collections.singletonList("demo_app")).size());
    }
}
