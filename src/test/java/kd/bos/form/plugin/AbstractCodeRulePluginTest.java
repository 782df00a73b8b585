/*
 * Opens the demo bill's form through FormView and checks the value placed in billno as a user
 * edits and saves. The cases are: a number shown on opening, a new number when the org changes, a
 * locked or editable number field, format checking of a typed number, renumbering on save with
 * update recovery, and reuse of a number whose form closed unsaved. Each test resets the fixture
 * so serials start at 1. It reads the number straight from the model's billno value, so it sees
 * what the form shows, not what was stored.
 */
package kd.bos.form.plugin;

import static kd.bos.coderule.RuleFixture.rule;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.coderule.RuleFixture;
import kd.bos.mvc.form.FormView;

/** The demo bill's form, opened by the stand-in host, numbered by AbstractCodeRulePlugin. */
class AbstractCodeRulePluginTest {

    @BeforeEach
    void reset() {
        RuleFixture.reset();
    }

    private static FormView openBill() {
        return FormView.open("demo_bill");
    }

    private static Object number(FormView bill) {
        return bill.getModel().getValue("billno");
    }

    @Test
    void numbersABillOnItsForm() {
        // Both forms show 0001 on opening, because with isaddview the number is only previewed;
        // the date set on each form is part of the number. Saving hands out real numbers in save
        // order: the second form, saved first, keeps 0001, and the first form moves to 0002. A
        // copy of the saved first bill gets 0003.
        rule("PO").text("PO").date("billdate", "yyyyMMdd").serial(4, 1, 1).flag("isaddview", true).save();
        FormView first = openBill();
        first.setValue("billdate", new GregorianCalendar(2026, Calendar.MARCH, 1).getTime());
        assertEquals("PO202603010001", number(first));
        FormView second = openBill();
        second.setValue("billdate", new GregorianCalendar(2026, Calendar.MARCH, 1).getTime());
        assertEquals("PO202603010001", number(second));

        assertTrue(second.invokeOperation("save").isSuccess());
        assertTrue(first.invokeOperation("save").isSuccess());
        assertEquals("PO202603010001", number(second));
        assertEquals("PO202603010002", number(first));
        assertEquals("PO202603010003", number(first.copy()));
    }

    @Test
    void changingTheOrgGivesTheNumberOfTheOtherOrgsRule() {
        // With no rule saved, a hand-typed number stays as it is when the org changes.
        FormView withoutRule = openBill();
        withoutRule.setValue("billno", "MY-1");
        withoutRule.setValue("org", 100002L);
        assertEquals("MY-1", number(withoutRule));

        // EAST includes sub-orgs and WEST does not. A new form opens with E001. Changing org to
        // 100002 replaces that with W001, and saving keeps W001. Another new form still shows
        // E001, because the first preview did not take EAST's serial.
        rule("EAST").text("E").serial(3, 1, 1).org(100001L, true).flag("isaddview", true).save();
        rule("WEST").text("W").serial(3, 1, 1).org(100002L, false).flag("isaddview", true).save();
        FormView bill = openBill();
        assertEquals("E001", number(bill));

        bill.setValue("org", 100002L);
        assertEquals("W001", number(bill));
        bill.invokeOperation("save");
        assertEquals("W001", number(bill));
        assertEquals("E001", number(openBill()));
    }

    @Test
    void theNumberFieldIsLockedWhenTheRuleForbidsEditing() {
        // Without ismodifiable the number field is disabled, and setting it throws
        // IllegalStateException. The second rule adds that flag, and the field becomes enabled.
        rule("PO").text("PO").serial(4, 1, 1).flag("isaddview", true).save();
        FormView bill = openBill();
        assertFalse(bill.isEnable("billno"));
        assertThrows(IllegalStateException.class, () -> bill.setValue("billno", "MY-1"));

        RuleFixture.reset();
        rule("PO").text("PO").serial(4, 1, 1).flag("isaddview", true).flag("ismodifiable", true).save();
        assertTrue(openBill().isEnable("billno"));
    }

    @Test
    void aTypedNumberMustFitTheRule() {
        // With ischecknumber, saving the typed XYZ returns null rather than a result. It leaves an
        // error message quoting the format of a generated number, PO0001. The typed PO0007 fits
        // the rule and is saved as typed.
        rule("PO").text("PO").serial(4, 1, 1).flag("isaddview", true).flag("ismodifiable", true)
                .flag("ischecknumber", true).save();
        FormView bill = openBill();
        bill.setValue("billno", "XYZ");
        assertNull(bill.invokeOperation("save"));
        assertTrue(bill.getMessages().contains(
                "error: “单据编号”的格式与系统生成编码的格式不一致，请参考编码格式“PO0001”修改或关闭“校验编码格式”参数。"));

        bill.setValue("billno", "PO0007");
        assertTrue(bill.invokeOperation("save").isSuccess());
        assertEquals("PO0007", number(bill));
    }

    @Test
    void withUpdateRecoveryASavedBillWhoseDateChangedIsRenumberedOnSave() {
        // The yyyy date segment is made a sort item, so each year counts its own serial.
        RuleFixture rule = rule("UR").text("UR").date("billdate", "yyyy");
        rule.last().set("issortitem", true);
        rule.serial(3, 1, 1).flag("isaddview", true).flag("isupdaterecover", true).flag("isnonbreak", true).save();
        FormView bill = openBill();
        bill.setValue("billdate", new GregorianCalendar(2026, Calendar.MARCH, 1).getTime());
        bill.invokeOperation("save");
        // The saved bill is reopened by its pk, so later edits run against the stored bill.
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("demo_bill");
        parameter.setPkId(bill.getModel().getDataEntity().getPkValue());
        FormView reopened = FormView.open(parameter);
        // Changing only the customer and saving keeps the same number.
        reopened.setValue("customer", "B");
        reopened.invokeOperation("save");
        assertEquals("UR2026001", number(reopened));

        // Moving the date to another year and saving renumbers the bill into that year's sequence
        // at 001. With isnonbreak, the old number is given back, so a new bill in the first year
        // again gets 001.
        reopened.setValue("billdate", new GregorianCalendar(2024, Calendar.MAY, 1).getTime());
        assertTrue(reopened.invokeOperation("save").isSuccess());
        assertEquals("UR2024001", number(FormView.open(parameter)));
        FormView next = openBill();
        next.setValue("billdate", new GregorianCalendar(2026, Calendar.MARCH, 1).getTime());
        assertEquals("UR2026001", number(next));
    }

    @Test
    void aGivenUpNumberGoesToTheNextBill() {
        // With isnonbreak, the number previewed on a form closed unsaved is offered again, so the
        // next form also shows 0001.
        rule("PO").text("PO").serial(4, 1, 1).flag("isaddview", true).flag("ismodifiable", true)
                .flag("isnonbreak", true).save();
        FormView unsaved = openBill();
        assertEquals("PO0001", number(unsaved));
        unsaved.close();
        FormView bill = openBill();
        assertEquals("PO0001", number(bill));
        bill.invokeOperation("save");

        // Renumbering the saved bill by hand to PO0100 gives its 0001 back. The next new form
        // therefore shows 0001, and once that form is saved the one after it shows 0002.
        bill.setValue("billno", "PO0100");
        assertTrue(bill.invokeOperation("save").isSuccess());
        FormView next = openBill();
        assertEquals("PO0001", number(next));
        next.invokeOperation("save");
        assertEquals("PO0002", number(openBill()));
    }
}
