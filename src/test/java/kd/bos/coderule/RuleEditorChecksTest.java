/*
 * Saves rules through the rule editor and its org dialog, checking the exact error each save
 * raises as the missing pieces are filled in. save() clicks the save item and returns the newest
 * message of the view, so each assert sees what that click raised. newRule, segment and
 * checkDigitOption come from CodeRuleEditorTest, and segment's return value is used as the entry
 * row index in later setValue calls.
 */
package kd.bos.coderule;

import static kd.bos.coderule.CodeRuleEditorTest.checkDigitOption;
import static kd.bos.coderule.CodeRuleEditorTest.newRule;
import static kd.bos.coderule.CodeRuleEditorTest.segment;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/** The checks the rule editor and its dialogs rest on: checkData's order, duplicate rules, segment rules. */
class RuleEditorChecksTest {

    @BeforeEach
    void reset() {
        RuleFixture.reset();
    }

    private static String lastMessage(FormView view) {
        // Throws when the view has no messages yet, because the index is then -1.
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    private static String save(FormView editor) {
        editor.itemClick("btn_save");
        return lastMessage(editor);
    }

    @Test
    void checkDataStopsAtTheFirstFailureInItsOrder() {
        // A disabled rule whose name and number are both TAKEN; the duplicate checks below fire
        // against it even though it is disabled.
        RuleFixture.rule("TAKEN").flag("enable", false).save();
        FormView editor = FormView.open("bos_coderule_edit");
        editor.setValue("bizobjectid", "demo_bill");
        assertEquals("error: 至少需要一条编码规则分段。", save(editor));
        // Each step fixes only the error just asserted. The next message therefore shows the
        // order: segments, name, name clash, number, number clash, fixed value, symbol, serial or
        // random segment, serial length, initial digits.
        int row = segment(editor, "1");
        assertEquals("error: “规则名称”不能为空。", save(editor));
        editor.setValue("name", "TAKEN");
        assertEquals("error: “规则名称”不能重复。", save(editor));
        editor.setValue("name", "Mine");
        assertEquals("error: “规则编码”不能为空。", save(editor));
        editor.setValue("number", "TAKEN");
        assertEquals("error: “规则编码”不能重复。", save(editor));
        editor.setValue("number", "MINE");
        assertEquals("error: “编码一段”的“设置值”不能为空。", save(editor));
        editor.setValue("fixval", "A!", row);
        assertEquals("error: “编码一段”的“设置值”不可包含符号“!”", save(editor));
        editor.setValue("fixval", "A", row);
        assertEquals("error: 规则中必须包含一段“随机码”或者“流水号”类型的编码段。", save(editor));
        int serial = segment(editor, "16");
        assertEquals("error: “编码二段”的“长度”不能为空。", save(editor));
        // An initial of 100 has 3 digits, more than the length 2, so the save fails; an initial of
        // 1 fits and the rule saves.
        editor.setValue("initial", 100, serial);
        editor.setValue("length", 2, serial);
        assertEquals("error: “编码二段”的“起始值”位数要小于等于“长度”。", save(editor));
        editor.setValue("initial", 1, serial);
        assertEquals("success: 保存成功。", save(editor));
    }

    @Test
    void aRuleMayNotTakeTheOrgsOfAnotherEnabledRule() {
        // FIRST is enabled and covers org 100001 with its sub-orgs, and SECOND then picks the same
        // org in its org dialog.
        RuleFixture.rule("FIRST").text("F").serial(3, 1, 1).org(100001L, true).save();
        FormView editor = newRule("SECOND");
        editor.setValue("fixval", "S", segment(editor, "1"));
        editor.setValue("length", 3, segment(editor, "16"));
        assertEquals("success: 保存成功。", save(editor));

        editor.itemClick("btn_org");
        FormView orgs = editor.getShownView();
        orgs.itemClick("btnaddline");
        ListView f7 = (ListView) orgs.getShownView();
        f7.selectRows(RuleFixture.row(f7, "id", 100001L));
        f7.pick();
        orgs.click("btnsave");
        assertEquals("error: 已存在相同受控组织的编码规则[FIRST]，请修改受控组织[East]或配置启动条件。", lastMessage(orgs));
        // The clash keeps the org dialog open so the scope can be changed.
        assertFalse(orgs.isClosed());
    }

    @Test
    void oneSerialNoRandomBesideItAndTheCheckDigitLast() {
        FormView editor = newRule("SEG");
        segment(editor, "16");
        int second = segment(editor, "16");
        // The second serial row stays, but its type is set back to 1 after a tip.
        assertEquals("tip: 已存在“流水号”类型的编码段。", lastMessage(editor));
        assertEquals("1", editor.getModel().getValue("attributetype", second));
        int third = segment(editor, "10");
        assertEquals("tip: “随机号”与“流水号”类型的编码段不能同时存在。", lastMessage(editor));
        // The third row is removed through the card's delete, leaving two rows.
        editor.entryRowClick("entryentity", third, "attributetype");
        editor.click("delcard");
        assertEquals(2, editor.getModel().getEntryRowCount("entryentity"));

        checkDigitOption(editor);
        // Making the first row a check digit is refused, and the row keeps type 16.
        editor.setValue("attributetype", "128", 0);
        assertEquals("error: “校验码”只能被设置为最后一段。", lastMessage(editor));
        assertEquals("16", editor.getModel().getValue("attributetype", 0));
        editor.setValue("length", 4, 0);
        editor.setValue("fixval", "A", second);
        editor.setValue("splitsign", "-");
        // With a check digit last, save checks the separator first, then non-digit characters,
        // then the digit count.
        segment(editor, "128");
        assertEquals("error: 此规则定义了“校验码”，请去掉“段间分隔符”。", save(editor));
        editor.setValue("splitsign", "none");
        assertEquals("error: 本规则定义了“校验码”，编码中不能存在除数字以外的其他字符。", save(editor));
        // All-digit fixed text clears the character error; the digit-count error then remains
        // until isautoincrlength is set on the serial row.
        editor.setValue("fixval", "12345678", second);
        assertEquals("error: 校验码前的数字须为12位，请开启流水号“超过设置长度时自动升位”参数或编码段不使用校验码。", save(editor));
        editor.setValue("isautoincrlength", true, 0);
        assertEquals("success: 保存成功。", save(editor));
    }
}
