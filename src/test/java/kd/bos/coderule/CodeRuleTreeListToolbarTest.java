/*
 * Clicks each toolbar item of the code-rule tree list against rules saved through RuleFixture. The
 * tests then check the view shown, its status and custom parameters, the messages raised and what
 * is stored afterwards. Each test resets the fixture first and calls open() only after saving its
 * rules, so the list loads those rows. row() finds a rule's row by primary key, because row order
 * is not fixed, and select() maps rules to those indexes. stored() reloads a rule from the
 * database so asserts see the persisted state rather than the in-memory object. said() looks for
 * an exact message among those the list raised.
 */
package kd.bos.coderule;

import static kd.bos.coderule.RuleFixture.rule;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.coderule.util.CodeRuleFastUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The toolbar of the rule tree list, as the stand-in host runs it. */
class CodeRuleTreeListToolbarTest {

    /**
     * Exact messages raised when an item needs a selected row, and when it accepts only one rule.
     */
    private static final String NO_ROW = "tip: 请选择要执行的数据。";
    private static final String ONE_ROW = "tip: 只能选择一条编码规则。";

    private ListView list;

    @BeforeEach
    void reset() {
        RuleFixture.reset();
    }

    /**
     * Kept apart from reset() so a test can save its rules before the list loads its rows.
     */
    private void open() {
        list = (ListView) FormView.open("bos_coderule_treelist");
    }

    private int row(DynamicObject rule) {
        return RuleFixture.row(list, "id", rule.getPkValue());
    }

    private void select(DynamicObject... rules) {
        list.selectRows(Arrays.stream(rules).mapToInt(this::row).toArray());
    }

    private static DynamicObject stored(DynamicObject rule) {
        // The delete tests expect null here once the rule is gone.
        return BusinessDataServiceHelper.loadSingle(rule.getPkValue(), "bos_coderule");
    }

    private FormShowParameter shown() {
        return list.getShownView().getFormShowParameter();
    }

    private boolean said(String message) {
        return list.getMessages().contains(message);
    }

    @Test
    void addOpensTheEditorForTheFocusedFormAndTheSavedRuleIsListed() {
        open();
        TreeView tree = list.getControl("subsystemtree");
        // Add takes its business object from the focused form node, so the tree is expanded down
        // to the demo bill form before the click.
        tree.expandNode("1_split_demo_cloud");
        tree.expandNode("2_split_demo_app");
        tree.clickNode("3_split_dsn_demo_bill");
        list.itemClick("btn_add");
        FormView editor = list.getShownView();
        assertEquals("bos_coderule_edit", editor.getFormShowParameter().getFormId());
        assertEquals(OperationStatus.ADDNEW, editor.getFormShowParameter().getStatus());
        // The editor receives the node's form id dsn_demo_bill as objId, while its bizobjectid
        // field resolves to the demo_bill object.
        assertEquals("dsn_demo_bill", editor.getFormShowParameter().getCustomParam("objId"));
        assertEquals("demo_bill", ((DynamicObject) editor.getModel().getValue("bizobjectid")).getString("number"));

        editor.setValue("number", "PO");
        editor.setValue("name", "PO rule");
        // The segment helper adds a type 1 row with fixed text PO and a type 16 row of length 4,
        // the two pieces a rule needs to save.
        editor.setValue("fixval", "PO", CodeRuleEditorTest.segment(editor, "1"));
        editor.setValue("length", 4, CodeRuleEditorTest.segment(editor, "16"));
        editor.itemClick("btn_save");
        // The list is checked only after the editor closes; the saved name comes back with
        // CodeRuleFastUtil.getTagName() in front of it.
        editor.close();
        assertEquals(1, list.getRows().size());
        assertEquals(CodeRuleFastUtil.getTagName() + "PO rule", list.getRows().get(0).getString("name"));
    }

    @Test
    void copyAndOpeningARowOpenTheEditor() {
        DynamicObject on = rule("ON").text("ON").serial(4, 1, 1).save();
        // The second rule is disabled, and that decides the status its editor opens in below.
        DynamicObject off = rule("OFF").text("OF").serial(4, 1, 1).flag("enable", false).save();
        open();
        select(off);
        list.itemClick("btn_copy");
        assertEquals("bos_coderule_edit", shown().getFormId());
        // Copy passes the source id and iscopy as its only custom params and opens in EDIT status.
        assertEquals(Map.of("id", off.getPkValue(), "iscopy", "true"), shown().getCustomParams());
        assertEquals(OperationStatus.EDIT, shown().getStatus());

        // A double click on the enabled rule opens it read-only, while the hyperlink on the
        // disabled rule opens it for edit with a refresh close callback.
        list.listRowDoubleClick(row(on));
        assertEquals(OperationStatus.VIEW, shown().getStatus());
        assertEquals(on.getPkValue(), shown().getCustomParam("id"));
        list.hyperLinkClick(row(off));
        assertEquals(OperationStatus.EDIT, shown().getStatus());
        assertEquals("refresh", shown().getCloseCallBack().getActionId());
    }

    @Test
    void deleteAsksFirstAndCancelKeepsTheRule() {
        DynamicObject po = rule("PO").text("PO").serial(4, 1, 1).save();
        open();
        select(po);
        list.itemClick("btn_delete");
        // The confirm text counts the selected rows, here 1; Cancel leaves the row in place.
        assertTrue(said("confirm: 删除选中的1条记录后将无法恢复\r\n确定要删除该记录吗？"));
        list.answer(MessageBoxResult.Cancel);
        assertEquals(1, list.getRows().size());

        // Delete asks again, and Yes removes the rule from storage and from the list.
        list.itemClick("btn_delete");
        list.answer(MessageBoxResult.Yes);
        assertTrue(said("success: 删除成功。"));
        assertNull(stored(po));
        assertEquals(0, list.getRows().size());
    }

    @Test
    void presetRulesAreNotDeleted() {
        // An ispreset rule is refused at delete even after the user confirms.
        DynamicObject preset = rule("SYS").text("S").serial(4, 1, 1).flag("ispreset", true).save();
        DynamicObject po = rule("PO").text("PO").serial(4, 1, 1).flag("enable", false).save();
        open();
        select(preset);
        list.itemClick("btn_delete");
        list.answer(MessageBoxResult.Yes);
        assertTrue(said("tip: 预置规则禁止删除。"));

        // With a preset rule and a deletable rule both selected, the summary reports 2 rules, 1
        // deleted and 1 failed, and names SYS; System.lineSeparator() matches the line break that
        // ends the failure text.
        select(preset, po);
        list.itemClick("btn_delete");
        list.answer(MessageBoxResult.Yes);
        assertTrue(said("message: 共2个规则，删除成功 1个，失败  1个 (SYS编码规则删除失败：预置规则禁止删除。" + System.lineSeparator() + ")"));
        assertNull(stored(po));
        // Only the preset rule is left.
        assertEquals(1, list.getRows().size());
    }

    @Test
    void enableDisableClearCacheAndTheLogOfTheRule() {
        DynamicObject po = rule("PO").text("PO").serial(4, 1, 1).flag("enable", false).save();
        open();
        select(po);
        list.itemClick("btn_enable");
        assertTrue(said("success: 启用成功。"));
        assertTrue(stored(po).getBoolean("enable"));

        // invokeOperation runs disable without the toolbar item and returns its result.
        assertTrue(list.invokeOperation("disable").isSuccess());
        assertFalse(stored(po).getBoolean("enable"));
        list.itemClick("baritem_clearcache");
        assertTrue(said("success: 清理编码规则缓存成功。"));
        // donothing leaves no row selected, so the rule is selected again before the log item.
        list.invokeOperation("donothing");
        assertTrue(list.getSelectedRows().isEmpty());
        select(po);

        list.itemClick("log");
        ListView log = (ListView) list.getShownView();
        // Log opens the operation log list for this rule, with one entry whose description starts
        // with the rule id.
        assertEquals("bos_log_operation_web", ((ListShowParameter) log.getFormShowParameter()).getBillFormId());
        assertEquals(1, log.getRows().size());
        assertTrue(log.getRows().get(0).getString("opdescriptione").startsWith("编码规则ID:" + po.getPkValue()));
    }

    @Test
    void enablingADuplicateOfAnEnabledRuleIsRefused() {
        // Both rules are for the demo bill and have no org rows, so enabling the second is refused
        // while the first is enabled, and it stays disabled.
        rule("PO").text("PO").serial(4, 1, 1).save();
        DynamicObject copy = rule("PO2").text("PO").serial(4, 1, 1).flag("enable", false).save();
        open();
        select(copy);
        list.itemClick("btn_enable");
        assertTrue(said("error: 已存在受控组织为空的编码规则[PO]，请修改受控组织或配置启动条件。"));
        assertFalse(stored(copy).getBoolean("enable"));
    }

    @Test
    void anEnableWhoseUpdateFailsIsNotReportedAsDone() throws Exception {
        DynamicObject po = rule("PO").text("PO").serial(4, 1, 1).flag("enable", false).save();
        open();
        select(po);
        // locking() holds locks on every rule row from another connection, so the enable's update
        // throws KDException; try-with-resources closes that connection afterwards.
        try (Connection other = RuleFixture.locking("update t_cr_coderule set fenable = fenable")) {
            assertThrows(KDException.class, () -> list.itemClick("btn_enable"), "the row is held by another user");
        }
        // With no success message and the stored flag unchanged, the failed update was not
        // reported as done.
        assertFalse(said("success: 启用成功。"));
        assertFalse(stored(po).getBoolean("enable"));
    }

    @Test
    void orgScopeSequenceSegmentsMaxSerialAndBreakNumbersOpenTheirForms() {
        DynamicObject po = rule("PO").text("PO").serial(4, 1, 1).save();
        open();
        select(po);
        list.itemClick("btn_org");
        assertEquals("bos_coderule_org", shown().getFormId());
        assertEquals(OperationStatus.VIEW, shown().getStatus());
        assertEquals(po.getPkValue(), shown().getCustomParam("codeRuleId"));

        // The sequence-segment form gets the rule's business object and id as its only custom
        // params.
        list.itemClick("btn_seqsegment");
        assertEquals("bos_coderuleseqsegment", shown().getFormId());
        assertEquals(Map.of("dynamicObjectType", "demo_bill", "coderuleId", po.getPkValue()), shown().getCustomParams());

        // Each item opens a list filtered on the rule id, and a second click leaves the same view
        // shown, so no second list is opened.
        for (String item : new String[] {"maxserial", "intermitno"}) {
            list.itemClick(item);
            ListShowParameter parameter = (ListShowParameter) shown();
            assertEquals("bos_coderule_" + item, parameter.getBillFormId());
            assertEquals(po.getPkValue(), parameter.getListFilterParameter().getQFilters().get(0).getValue());
            FormView opened = list.getShownView();
            list.itemClick(item);
            assertSame(opened, list.getShownView());
        }
    }

    @Test
    void theBreakNumberCheckOpensOnlyForEnabledRulesWithBreakNumbers() {
        // Only po is enabled and keeps break numbers, so detection opens for it; plain is disabled
        // without isnonbreak and gets the tip.
        DynamicObject po = rule("PO").text("PO").serial(4, 1, 1).flag("isnonbreak", true).save();
        DynamicObject plain = rule("PL").text("PL").serial(4, 1, 1).flag("enable", false).save();
        open();
        select(po);
        list.invokeOperation("interno_check");
        assertEquals("bos_intermitno_util", shown().getFormId());
        assertEquals(po.getPkValue(), shown().getCustomParam("selectedCodeRuleIds"));

        select(plain);
        list.invokeOperation("interno_check");
        assertTrue(said("tip: “断号补偿”为“启用”，且“使用状态”为“可用”的编码规则，才允许“断号检测”。"));
    }

    @Test
    void switchingToHighReliabilityAsksThenShowsTheResult() {
        DynamicObject po = rule("PO").text("PO").serial(4, 1, 1).save();
        open();
        select(po);
        // growup asks first, and Cancel leaves isfast false.
        list.itemClick("growup");
        list.answer(MessageBoxResult.Cancel);
        assertFalse(stored(po).getBoolean("isfast"));

        list.itemClick("growup");
        list.answer(MessageBoxResult.Yes);
        assertTrue(stored(po).getBoolean("isfast"));
        // After Yes the rule is stored with isfast set, and a result form opens whose msg_data
        // status is the string true.
        assertEquals("bos_coderule_upgrade_ok", shown().getFormId());
        assertEquals("true", ((Map<?, ?>) shown().getCustomParam("msg_data")).get("status"));

        // The list is not left loading once the result is shown.
        assertFalse(list.isLoading());
        // A rule already in isfast mode gets a tip instead of a second confirm.
        list.itemClick("growup");
        assertTrue(said("tip: 当前已是高可靠模式，无需再次变更。"));

        DynamicObject gone = rule("GO").text("GO").serial(4, 1, 1).flag("enable", false).save();
        list.refresh();
        select(gone);
        list.itemClick("growup");
        // The rule is deleted between the confirm and the Yes, so the switch fails: the result
        // status is false and loading is cleared again.
        DB.execute(DBRoute.basedata, "delete from t_cr_coderule where fid = ?", new Object[] {gone.getPkValue()});
        list.answer(MessageBoxResult.Yes);
        assertEquals("false", ((Map<?, ?>) shown().getCustomParam("msg_data")).get("status"));
        assertFalse(list.isLoading());
    }

    @Test
    void withNoRowSelectedTheItemsThatNeedOneSaySo() {
        rule("PO").text("PO").serial(4, 1, 1).save();
        open();
        // Messages are cleared before each click, so each assert sees only that item's no-row tip.
        for (String item : new String[] {"btn_delete", "btn_org", "baritem_clearcache", "log", "maxserial", "intermitno", "growup"}) {
            list.getMessages().clear();
            list.itemClick(item);
            assertEquals(List.of(NO_ROW), list.getMessages(), item);
        }
        list.getMessages().clear();
        // With no row, copy and enable raise no message and show no view.
        list.itemClick("btn_copy");
        list.itemClick("btn_enable");
        assertTrue(list.getMessages().isEmpty());
        assertNull(list.getShownView());
    }

    @Test
    void itemsForOneRuleRefuseSeveralRows() {
        DynamicObject a = rule("A").text("A").serial(4, 1, 1).save();
        DynamicObject b = rule("B").text("B").serial(4, 1, 1).flag("enable", false).save();
        open();
        select(a, b);
        // With two rows selected, each single-rule item raises only the one-rule tip and nothing
        // is shown.
        for (String item : new String[] {"btn_org", "btn_seqsegment", "btn_enable", "btn_copy", "maxserial", "intermitno", "log"}) {
            list.getMessages().clear();
            list.itemClick(item);
            assertEquals(List.of(ONE_ROW), list.getMessages(), item);
        }
        assertNull(list.getShownView());
    }

    @Test
    void aUserWithoutTheGrantsCannotAddAndOpensRulesReadOnly() {
        DynamicObject off = rule("OFF").text("OF").serial(4, 1, 1).flag("enable", false).save();
        // This test runs as user 1001, who lacks the grants; reset() sets user 1000 again before
        // the next test.
        RequestContext.get().setCurrUserId(1001L);
        open();
        list.itemClick("btn_add");
        assertTrue(said("error: 无“编码规则”的“新增”权限，请联系管理员。"));
        list.hyperLinkClick(row(off));
        // Without the grants, even the hyperlink on a disabled rule opens read-only and sets no
        // close callback.
        assertEquals(OperationStatus.VIEW, shown().getStatus());
        assertNull(shown().getCloseCallBack());
    }
}
