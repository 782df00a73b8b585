/*
 * Drives the rule editor form bos_coderule_edit and its options, condition and organization
 * dialogs through FormView, the way a user clicks them. Each check then reads either the stored
 * bos_coderule record or a number that CodeRuleServiceImp reads for a demo bill. The helpers build
 * a rule one segment at a time: newRule fills the header and picks the business object, segment
 * adds a card and sets its type, and pick answers a picker dialog. Each test starts from
 * RuleFixture.reset. Two tests hold a row lock on another connection through RuleFixture.locking
 * so that a delete inside the dialog fails.
 */
package kd.bos.coderule;

import static kd.bos.coderule.RuleFixture.locking;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.coderule.service.CodeRuleServiceImp;
import kd.bos.coderule.service.cache.CodeRuleCacheMrg;
import kd.bos.coderule.util.CommonUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.ComboEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The rule editor and its dialogs, opened by the stand-in host and used as a user would. */
class CodeRuleEditorTest {

    /**
     * A single service instance is shared by the number helpers and by the tests that read or take
     * numbers directly.
     */
    private final CodeRuleServiceImp service = new CodeRuleServiceImp();

    @BeforeEach
    void reset() {
        RuleFixture.reset();
    }

    /** A new rule for the demo bill: the business object picked from its F7 list. */
    static FormView newRule(String number) {
        // The business object is taken from the first row of the F7 list that opens from the
        // bizobjectid field.
        FormView editor = FormView.open("bos_coderule_edit");
        editor.setValue("number", number);
        editor.setValue("name", number + " rule");
        ListView objects = editor.f7("bizobjectid");
        objects.selectRows(0);
        objects.pick();
        return editor;
    }

    /** Adds a segment of that type; returns its row. */
    static int segment(FormView editor, String type) {
        editor.click("addcard");
        // The new card is appended as the last row, so its index is the row count minus one; the
        // third segment added is row 2.
        int row = editor.getModel().getEntryRowCount("entryentity") - 1;
        editor.setValue("attributetype", type, row);
        return row;
    }

    /** Clicks a picker field of the row and returns that value from the picker. */
    static void pick(FormView editor, int row, String field, Object value) {
        // The row must be focused first, so that the value returned by the picker lands in that
        // row.
        editor.entryRowClick("entryentity", row, field);
        editor.click(field);
        FormView picker = editor.getShownView();
        picker.returnDataToParent(value);
        picker.close();
    }

    /** "PO" + bill date + a serial of 4. */
    static FormView poRule() {
        // The segments are fixed text "PO", the bill date as yyyyMMdd and a 4-digit serial, in
        // that order.
        FormView editor = newRule("PO");
        editor.setValue("fixval", "PO", segment(editor, "1"));
        int date = segment(editor, "2");
        pick(editor, date, "valueatributeshow", Map.of("valueatribute", "billdate", "valueatributeshow", "单据日期"));
        pick(editor, date, "format", "yyyyMMdd");
        editor.setValue("length", 4, segment(editor, "16"));
        return editor;
    }

    /**
     * The iscopy parameter is "true" when copying and null otherwise; the id selects the stored
     * rule to open.
     */
    static FormView open(Object id, boolean copy) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_coderule_edit");
        parameter.setCustomParam("id", id);
        parameter.setCustomParam("iscopy", copy ? "true" : null);
        return FormView.open(parameter);
    }

    private String number(String customer) {
        // Every read uses a bill of organization 100003 and passes no organization id; only the
        // customer varies, so condition tests can steer which rule applies.
        return service.readNumber("demo_bill", RuleFixture.bill(100003L, customer), null);
    }

    private static DynamicObject stored(FormView editor) {
        // Loads the rule again by the form's id, so assertions see what was saved rather than what
        // the form model holds.
        return BusinessDataServiceHelper.loadSingle(editor.getModel().getValue("id"), "bos_coderule");
    }

    @Test
    void createChangeCopyEnableAndDisableARule() {
        // A form saved without a business object is refused with a required-field tip.
        FormView empty = FormView.open("bos_coderule_edit");
        empty.itemClick("btn_save");
        assertTrue(empty.getMessages().contains("tip: “业务对象”不能为空。"));

        FormView editor = poRule();
        editor.itemClick("btn_save");
        DynamicObject rule = stored(editor);
        assertTrue(rule.getBoolean("enable"));
        assertEquals(3, rule.getDynamicObjectCollection("ruleentry").size());
        // With no separator the segments run together: PO, then the date, then the serial 0001.
        assertEquals("PO202612120001", number("ACME"));

        FormView reopened = open(rule.getPkValue(), false);
        assertEquals("PO", reopened.getModel().getValue("fixval", 0));
        assertEquals("单据日期", reopened.getModel().getValue("valueatributeshow", 1));
        // Saving an enabled rule is refused, so the rule must be disabled before the separator can
        // be changed.
        reopened.itemClick("btn_save");
        assertTrue(reopened.getMessages().contains("tip: 启用中的编码规则，不能进行编辑相关操作，请禁用后再操作。"));
        reopened.itemClick("btn_disable");
        assertFalse(stored(reopened).getBoolean("enable"));
        reopened.setValue("splitsign", "-");
        reopened.itemClick("btn_save");
        reopened.itemClick("btn_enable");
        assertTrue(reopened.getMessages().contains("success: 启用成功。"));
        // The "-" separator now sits between every segment. The serial is still 0001, so the
        // earlier read did not take a serial.
        assertEquals("PO-20261212-0001", number("ACME"));

        // The copy opens in a new view with no id. It saves as disabled because an enabled rule
        // with no organization scope already exists for the object.
        reopened.itemClick("btn_copy");
        FormView copy = reopened.getShownView();
        assertNull(copy.getModel().getValue("id"));
        copy.setValue("number", "PO-COPY");
        copy.setValue("name", "PO copy");
        copy.itemClick("btn_save");
        DynamicObject copied = stored(copy);
        assertEquals(3, copied.getDynamicObjectCollection("ruleentry").size());
        assertFalse(copied.getBoolean("enable"));
        assertTrue(copy.getMessages().contains("tip: 已存在受控组织为空的编码规则，当前编码规则保存为禁用状态。"));

        // User 1001 has no enable permission, so the click is refused and the copy stays disabled.
        RequestContext.get().setCurrUserId(1001L);
        copy.itemClick("btn_enable");
        assertTrue(copy.getMessages().contains("error: 无“编码规则”的“启用”权限，请联系管理员。"));
        assertFalse(stored(copy).getBoolean("enable"));
    }

    @Test
    void aConfirmedChangeOfARuleWithMaxSerialsDropsItsCachedSerials() {
        DynamicObject rule = RuleFixture.rule("PO").text("PO").serial(4, 1, 1).save();
        // getNumber takes a serial, which leaves an entry whose key starts with the rule id in the
        // max-serial cache.
        service.getNumber("demo_bill", RuleFixture.bill(100003L, "ACME"), null);
        // The rule is disabled directly in storage so that the editor accepts the save.
        rule.set("enable", false);
        SaveServiceHelper.save(new DynamicObject[] {rule});
        String maxSerials = CodeRuleCacheMrg.getType4MaxSerialNumber();
        assertTrue(CodeRuleCacheMrg.getCache(maxSerials).keySet().stream().anyMatch(key -> key.startsWith(rule.getString("id"))));
        FormView editor = open(rule.getPkValue(), false);
        editor.itemClick("btn_save");
        // The save asks for confirmation; only after Yes are the rule's max-serial cache entries
        // gone.
        editor.answer(MessageBoxResult.Yes);
        assertFalse(CodeRuleCacheMrg.getCache(maxSerials).keySet().stream().anyMatch(key -> key.startsWith(rule.getString("id"))));
    }

    /** The check digit is offered once the options dialog has switched it on. */
    static void checkDigitOption(FormView editor) {
        // The options dialog returns its values to the editor when saved; the check-digit segment
        // type is offered only after that.
        editor.itemClick("btn_option");
        FormView options = editor.getShownView();
        options.setValue("ischeckcode", true);
        options.click("save");
    }

    @Test
    void theOptionsGoBackToTheEditorWhichStoresThem() {
        FormView editor = newRule("EAN");
        editor.setValue("fixval", "69", segment(editor, "1"));
        editor.setValue("format", "yyyyMMdd", segment(editor, "9"));
        int serial = segment(editor, "16");
        editor.setValue("length", 2, serial);
        editor.setValue("isautoincrlength", true, serial);
        editor.itemClick("btn_option");
        FormView options = editor.getShownView();
        // The application-condition option is disabled in the options dialog for this unsaved
        // rule.
        assertFalse(options.isEnable("isappcondition"));
        options.setValue("islog", true);
        options.setValue("isupdaterecover", true);
        options.setValue("ischeckcode", true);
        options.click("save");
        assertTrue(options.isClosed());
        ComboEdit types = editor.getControl("attributetype");
        // Type "128" appears in the segment type list only after ischeckcode has been returned
        // from the options dialog.
        assertTrue(types.getComboItems().stream().anyMatch(item -> "128".equals(item.getValue())));

        segment(editor, "128");
        editor.itemClick("btn_save");
        DynamicObject rule = stored(editor);
        assertTrue(rule.getBoolean("islog"));
        assertTrue(rule.getBoolean("isupdaterecover"));
        assertTrue(rule.getBoolean("ischeckcode"));
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // The expected number is "69", today's date and the 2-digit serial 01, followed by the
        // check digit that CommonUtil computes over that text.
        String first = "69" + today + "01";
        assertEquals(first + CommonUtil.getCheckNumber(first), number("ACME"));
    }

    @Test
    void anApplicationConditionLimitsTheRuleToMatchingBills() {
        // An enabled rule with no condition already exists, so the new rule saves as disabled
        // until a condition sets it apart.
        RuleFixture.rule("ALL").text("A").serial(3, 1, 1).save();
        FormView editor = newRule("ACME");
        editor.setValue("fixval", "B", segment(editor, "1"));
        editor.setValue("length", 3, segment(editor, "16"));
        editor.itemClick("btn_save");
        assertFalse(stored(editor).getBoolean("enable"));
        // The condition button is visible once the rule has been saved.
        assertTrue(editor.isVisible("btn_condition"));

        editor.itemClick("btn_condition");
        FormView condition = editor.getShownView();
        condition.setValue("property", "customer");
        condition.setValue("propertyvalue", "ACME");
        condition.click("btn_confirm");
        assertTrue(condition.getMessages().contains("success: 保存成功。"));
        editor.itemClick("btn_enable");
        assertTrue(stored(editor).getBoolean("enable"));

        // A bill whose customer matches the condition gets the new rule's B001, and any other bill
        // falls back to A001.
        assertEquals("B001", number("ACME"));
        assertEquals("A001", number("OTHER"));
    }

    @Test
    void clearingAConditionWhoseRowsCannotBeDeletedReportsNoSuccess() throws SQLException {
        FormView editor = newRule("ACME");
        editor.setValue("length", 3, segment(editor, "16"));
        editor.itemClick("btn_save");
        editor.itemClick("btn_condition");
        FormView condition = editor.getShownView();
        condition.setValue("property", "customer");
        condition.setValue("propertyvalue", "ACME");
        condition.click("btn_confirm");
        // The messages are cleared so that the final check sees only what the failing confirm
        // adds.
        condition.getMessages().clear();
        // Clearing the property removes the condition rows. The lock held on another connection
        // makes that delete throw, and no success message may follow.
        condition.setValue("property", "");
        try (Connection other = locking("update t_cr_appcondition set fseq = fseq")) {
            assertThrows(KDException.class, () -> condition.click("btn_confirm"));
        }
        assertTrue(condition.getMessages().isEmpty());
    }

    @Test
    void theOrgScopeLimitsTheRuleToBillsOfThoseOrgs() {
        FormView editor = newRule("EAST");
        editor.setValue("fixval", "E", segment(editor, "1"));
        editor.setValue("length", 3, segment(editor, "16"));
        editor.itemClick("btn_save");

        editor.itemClick("btn_org");
        FormView orgs = editor.getShownView();
        orgs.itemClick("btnaddline");
        ListView f7 = (ListView) orgs.getShownView();
        // Organizations 100001 and 100002 are chosen by their id column, whatever rows they sit
        // in.
        f7.selectRows(RuleFixture.row(f7, "id", 100001L), RuleFixture.row(f7, "id", 100002L));
        f7.pick();
        assertEquals(2, orgs.getModel().getEntryRowCount("orgentity"));
        // The first row includes sub-organizations and the second is removed, so only 100001 stays
        // in the scope.
        orgs.setValue("isincludesuborg", true, 0);
        orgs.deleteEntryRow("orgentity", 1);
        orgs.itemClick("btndeleteline");
        orgs.click("btnsave");
        assertTrue(orgs.isClosed());
        assertTrue(editor.getMessages().contains("success: 保存成功。"));

        // A bill of organization 100003 gets E001, while a bill of 100002, which was dropped from
        // the scope, gets no number.
        assertEquals("E001", number("ACME"));
        assertNull(service.readNumber("demo_bill", RuleFixture.bill(100002L, "ACME"), null));
    }

    @Test
    void orgsWhoseStoredRowsCannotBeDeletedAreNotSavedBesideThem() throws SQLException {
        // The stored rule is disabled and has one organization row, 100001.
        DynamicObject rule = RuleFixture.rule("EAST").flag("enable", false).text("E").serial(3, 1, 1).org(100001L, false).save();
        FormView editor = open(rule.getPkValue(), false);
        editor.itemClick("btn_org");
        FormView orgs = editor.getShownView();
        // The lock held on another connection makes deleting the stored organization rows throw,
        // so the save stops.
        try (Connection other = locking("update t_cr_apporg set fseq = fseq")) {
            assertThrows(KDException.class, () -> orgs.click("btnsave"));
        }
        assertFalse(editor.getMessages().contains("success: 保存成功。"));
        // The stored rule still has exactly one organization row.
        assertEquals(1, stored(editor).getDynamicObjectCollection("orgentry").size());
    }
}
