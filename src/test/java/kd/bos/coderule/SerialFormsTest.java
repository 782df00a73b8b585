/*
 * Numbers demo bills through CodeRuleServiceImp, then checks a rule's max-serial and break-number
 * lists and forms, and the break-number detection form opened from the rule tree list. Each test
 * clears the rules, the demo bills and the operation log. issue() numbers and saves a bill, so the
 * maxima and break numbers come from real use. list() opens a rule's list filtered on its id, and
 * enable() flips a stored rule and clears the caches. maxima() and serials() read the rows back
 * regardless of row order.
 */
package kd.bos.coderule;

import static kd.bos.coderule.RuleFixture.BILL;
import static kd.bos.coderule.RuleFixture.bill;
import static kd.bos.coderule.RuleFixture.row;
import static kd.bos.coderule.RuleFixture.rule;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.coderule.service.CodeRuleServiceImp;
import kd.bos.coderule.service.cache.CodeRuleCacheMrg;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The max-serial and break-number forms and break-number detection, opened by the stand-in host. */
class SerialFormsTest {

    private static final String MAXSERIAL = "bos_coderule_maxserial";
    private static final String INTERMITNO = "bos_coderule_intermitno";

    /**
     * One service instance numbers every bill issued in a test.
     */
    private final CodeRuleServiceImp service = new CodeRuleServiceImp();

    @BeforeEach
    void reset() {
        RuleFixture.reset();
        DB.execute(DBRoute.basedata, "delete from T_DEMO_BILL", new Object[0]);
        DB.execute(DBRoute.basedata, "delete from T_LOG_OPERATION", new Object[0]);
    }

    /** The list of a rule's rows, opened as the rule tree list opens it. */
    private static ListView list(String formId, DynamicObject rule) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(formId);
        parameter.setCustomParam("coderuleid", rule.getPkValue());
        // The rule travels both as the coderuleid custom param and as a QFilter, so the list shows
        // only that rule's rows.
        parameter.getListFilterParameter().setQFilters(new ArrayList<>(List.of(new QFilter("coderuleid", "=", rule.getPkValue()))));
        return (ListView) FormView.open(parameter);
    }

    /** The list's "new": an empty edit form opened from the list. */
    private static FormView addNew(ListView list, String formId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        list.showForm(parameter);
        return list.getShownView();
    }

    /** Numbers and saves a bill of the org and customer. */
    private String issue(long org, String customer) {
        DynamicObject bill = bill(org, customer);
        bill.set("billno", service.getNumber(BILL, bill, null));
        SaveServiceHelper.save(new DynamicObject[] {bill});
        return bill.getString("billno");
    }

    private static void enable(DynamicObject rule, boolean enable) {
        DynamicObject stored = BusinessDataServiceHelper.loadSingle(rule.getPkValue(), "bos_coderule");
        stored.set("enable", enable);
        SaveServiceHelper.save(new DynamicObject[] {stored});
        // The caches are cleared after the save, so later numbering and lists read the new flag.
        CodeRuleCacheMrg.clearAllCache();
    }

    private static Map<String, Long> maxima(ListView list) {
        Map<String, Long> maxima = new TreeMap<>();
        // A TreeMap keyed by sort item value; a rule without a sort item has its one row under the
        // empty key.
        list.getRows().forEach(row -> maxima.put(row.getString("sortitemvalue"), row.getLong("maxserial")));
        return maxima;
    }

    private static List<Long> serials(ListView list) {
        // Sorted so asserts ignore the list's row order.
        return list.getRows().stream().map(row -> row.getLong("serial")).sorted().toList();
    }

    private static boolean shown(FormView view, String text) {
        return view.getMessages().stream().anyMatch(m -> m.contains(text));
    }

    private static DynamicObject fastRule() {
        // FA numbers only in org 100002, without sub-orgs, with customer as its sort item, so each
        // customer keeps its own max; isfast is set.
        return rule("FA").text("FA").field("customer", true).serial(3, 1, 1).org(100002L, false).flag("isfast", true).save();
    }

    @Test
    void maxSerialListShowsLiveMaximaAndItsFormsSetDeleteAndRestoreThem() {
        DynamicObject rule = rule("PO").text("PO").serial(3, 1, 1).org(100001L, false).save();
        DynamicObject fast = fastRule();
        // Three PO bills in org 100001, then two FA bills for ACME in org 100002.
        for (int i = 0; i < 3; i++) {
            issue(100001L, "ACME");
        }
        issue(100002L, "ACME");
        issue(100002L, "ACME");
        // PO has no sort item, so its one max row sits under the empty key with value 3.
        assertEquals(Map.of("", 3L), maxima(list(MAXSERIAL, rule)));
        ListView fastList = list(MAXSERIAL, fast);
        assertEquals(Map.of("ACME", 2L), maxima(fastList));

        // The rule is disabled before its max is edited: the form shows 3, is set to 10 and closes
        // on save, and after enabling the next number is 11, padded to PO011.
        enable(rule, false);
        ListView list = list(MAXSERIAL, rule);
        list.hyperLinkClick(0);
        FormView edit = list.getShownView();
        assertEquals(3L, edit.getModel().getValue("maxserial"));
        edit.setValue("maxserial", 10);
        assertTrue(edit.invokeOperation("save").isSuccess());
        assertTrue(edit.isClosed());
        enable(rule, true);
        assertEquals("PO011", issue(100001L, "ACME"));

        // Deleting the max row restarts numbering at the initial value 1.
        enable(rule, false);
        list.refresh();
        list.selectRows(0);
        assertTrue(list.invokeOperation("delete").isSuccess());
        assertTrue(list.getRows().isEmpty());
        enable(rule, true);
        assertEquals("PO001", issue(100001L, "ACME"));

        // Deleting FA's max rows in SQL empties its list; btnrestore rebuilds ACME at 2, and a
        // second restore reports that the record was not lost.
        DB.execute(DBRoute.basedata, "delete from T_CR_MaxSerial where fcoderuleid = ?", new Object[] {fast.getPkValue()});
        fastList.refresh();
        assertTrue(fastList.getRows().isEmpty());
        fastList.itemClick("btnrestore");
        assertEquals(Map.of("ACME", 2L), maxima(fastList));
        fastList.itemClick("btnrestore");
        assertTrue(shown(fastList, "最大号记录未丢失"));
    }

    @Test
    void aMaxBelowWhatWasUsedIsTakenAsItIs() {
        DynamicObject fast = fastRule();
        issue(100002L, "ACME");
        issue(100002L, "ACME");
        ListView list = list(MAXSERIAL, fast);
        list.hyperLinkClick(0);
        FormView edit = list.getShownView();
        // While the rule is enabled the save is refused with a message about enabled rules, and
        // invokeOperation returns null.
        edit.setValue("maxserial", 1);
        assertNull(edit.invokeOperation("save"));
        assertTrue(shown(edit, "启用中的编码规则"));

        enable(fast, false);
        // Once disabled, a max of 0 is refused as invalid.
        edit.setValue("maxserial", 0);
        assertNull(edit.invokeOperation("save"));
        assertTrue(shown(edit, "请在“最大流水号”填入有效值"));
        // A max of 1, below the 2 already used, returns null, yet the row then reads 1 and the
        // next ACME number is 002.
        edit.setValue("maxserial", 1);
        assertNull(edit.invokeOperation("save"), "the signer is reset instead of saving");
        assertEquals(1L, list.getRows().get(0).getLong("maxserial"));
        enable(fast, true);
        assertEquals("FAACME002", issue(100002L, "ACME"));
    }

    @Test
    void deletingRowsOneOfWhichIsAlreadyGoneCleansTheOthers() {
        DynamicObject fast = fastRule();
        issue(100002L, "ACME");
        issue(100002L, "BETA");
        enable(fast, false);
        ListView list = list(MAXSERIAL, fast);
        // Both rows are selected before ACME's is removed in SQL, so delete meets a missing row,
        // still succeeds, and restarts BETA at 001.
        list.selectRows(0, 1);
        DB.execute(DBRoute.basedata, "delete from T_CR_MaxSerial where fcoderuleid = ? and fsortitemvalue = ?",
                new Object[] {fast.getPkValue(), "ACME"});
        assertTrue(list.invokeOperation("delete").isSuccess());
        enable(fast, true);
        assertEquals("FABETA001", issue(100002L, "BETA"));
    }

    @Test
    void aSortItemNeverUsedGetsARecordButNoMaximum() {
        DynamicObject fast = fastRule();
        issue(100002L, "ACME");
        enable(fast, false);
        ListView list = list(MAXSERIAL, fast);
        // reset_maxserial opens a sort-item picker, and the value it returns becomes a new max row
        // holding 0.
        list.invokeOperation("reset_maxserial");
        FormView picker = list.getShownView();
        assertEquals("bos_coderule_sortitem", picker.getFormShowParameter().getFormId());
        picker.setValue("sortitem", "NEW");
        picker.returnDataToParent(Map.of("sortitem", picker.getModel().getValue("sortitem")));
        picker.close();
        list.refresh();
        assertEquals(Map.of("ACME", 1L, "NEW", 0L), maxima(list));

        list.hyperLinkClick(row(list, "sortitemvalue", "NEW"));
        FormView edit = list.getShownView();
        edit.setValue("maxserial", 5);
        // A max for the unused NEW row is refused with a message naming it, and NEW still starts
        // at 001.
        assertNull(edit.invokeOperation("save"));
        assertTrue(shown(edit, "流水号依据：NEW未使用"));
        enable(fast, true);
        assertEquals("FANEW001", issue(100002L, "NEW"));
    }

    @Test
    void breakNumberFormsAddChangeAndDeleteAndTheNextNumberTakesOne() {
        // NB keeps break numbers; the three bills use serials 1 to 3, so the list starts empty.
        DynamicObject rule = rule("NB").text("NB").serial(3, 1, 1).flag("isnonbreak", true).save();
        for (int i = 0; i < 3; i++) {
            issue(100001L, "A");
        }
        ListView list = list(INTERMITNO, rule);
        assertTrue(list.getRows().isEmpty());

        FormView add = addNew(list, INTERMITNO);
        // The add form takes the rule from the list, so its rule and sort item fields are locked.
        assertFalse(add.isEnable("coderuleid"));
        assertFalse(add.isEnable("sortitemvalue1"));
        add.setValue("serial", 1);
        assertTrue(add.invokeOperation("save").isSuccess());
        assertTrue(add.isClosed());
        add = addNew(list, INTERMITNO);
        // A second row with serial 1 is refused as already existing.
        add.setValue("serial", 1);
        assertNull(add.invokeOperation("save"));
        assertTrue(shown(add, "已存在"));
        add.setValue("serial", 3);
        assertTrue(add.invokeOperation("save").isSuccess());
        list.refresh();
        assertEquals(List.of(1L, 3L), serials(list));

        list.hyperLinkClick(row(list, "serial", 1));
        FormView change = list.getShownView();
        change.setValue("serial", 2);
        assertTrue(change.invokeOperation("save").isSuccess());
        list.refresh();
        assertEquals(List.of(2L, 3L), serials(list));

        list.selectRows(row(list, "serial", 3));
        assertTrue(list.invokeOperation("delete").isSuccess());
        assertEquals(List.of(2L), serials(list));
        // The delete writes one operation log entry with that opname.
        assertEquals(1, QueryServiceHelper.query("bos_log_operation", "id",
                new QFilter[] {new QFilter("opname", "=", "断号表删除")}).size());

        // The next number takes break number 2 and removes it from the list; numbering then
        // continues past the max 3 to 4.
        assertEquals("NB002", issue(100001L, "A"));
        list.refresh();
        assertTrue(list.getRows().isEmpty());
        assertEquals("NB004", issue(100001L, "A"));
    }

    @Test
    void detectionFindsTheLostSerialsAndItsTaskDoesSoWhenItRuns() {
        DynamicObject rule = rule("NB").text("NB").serial(3, 1, 1).flag("isnonbreak", true).save();
        // NBW is a second rule for org 100002 whose bills carry the same NB prefix.
        rule("NBW").text("NB").serial(3, 1, 1).org(100002L, false).save();
        for (int i = 0; i < 5; i++) {
            issue(100001L, "A");
        }
        // NB002 and NB004 are deleted, and 4 is also handed back through recycleNumber before
        // detection runs.
        deleteBills("NB002", "NB004");
        for (int i = 0; i < 4; i++) {
            issue(100002L, "A");
        }
        assertTrue(service.recycleNumber(BILL, bill(100001L, "A"), null, "NB004"));
        FormView detect = detect((ListView) FormView.open("bos_coderule_treelist"), rule);
        assertEquals("bos_intermitno_util", detect.getFormShowParameter().getFormId());
        assertTrue(detect.isVisible("man_check_pane"));
        assertFalse(detect.isVisible("man_over_pane"));

        // The manual check shows its over pane; the found list holds 2 and 4, with only 2
        // selected, the serial that recycleNumber had not already stored.
        detect.click("man_check_btn");
        assertTrue(detect.isVisible("man_over_pane"));
        detect.click("view_data_btn");
        ListView found = (ListView) detect.getShownView();
        assertEquals(List.of(2L, 4L), serials(found));
        List<ListSelectedRow> selected = new ArrayList<>(found.getSelectedRows());
        assertEquals(1, selected.size());
        assertEquals(2L, BusinessDataServiceHelper.loadSingle(selected.get(0).getPrimaryKeyValue(), INTERMITNO).getLong("serial"));
        detect.click("man_check_btn");
        detect.click("view_data_btn");
        assertTrue(((ListView) detect.getShownView()).getSelectedRows().isEmpty(), "a second check finds nothing new");

        // Auto mode registers a scheduled job; NB005 is deleted before the newest job runs, and
        // that run adds 5.
        detect.setValue("radiogroup", "auto");
        assertTrue(detect.isVisible("auto_check_pane"));
        detect.click("auto_check_btn");
        assertTrue(detect.isVisible("auto_over_pane"));
        List<ScheduleService.Job> jobs = ScheduleService.getJobs();
        deleteBills("NB005");
        ScheduleService.runJob(jobs.get(jobs.size() - 1).id());
        assertEquals(List.of(2L, 4L, 5L), serials(list(INTERMITNO, rule)));
    }

    @Test
    void aRuleWithoutBreakNumbersFindsNoneAndOneThatKeepsNoneGetsTheTip() {
        DynamicObject rule = rule("NB").text("NB").serial(3, 1, 1).flag("isnonbreak", true).org(100001L, false).save();
        DynamicObject other = rule("PO").text("PO").serial(3, 1, 1).org(100002L, false).save();
        issue(100001L, "A");
        issue(100001L, "A");
        ListView tree = (ListView) FormView.open("bos_coderule_treelist");
        FormView detect = detect(tree, rule);
        detect.click("man_check_btn");
        detect.click("view_data_btn");
        assertTrue(((ListView) detect.getShownView()).getRows().isEmpty());

        // For PO, which keeps no break numbers, the shown view is still the earlier detect form,
        // and the tree list raises the tip.
        assertEquals(detect, detect(tree, other), "no detection form opens");
        assertTrue(shown(tree, "才允许“断号检测”"));

        // Opened with no rule selected, the auto check reports that no rule was chosen.
        FormView unselected = FormView.open("bos_intermitno_util");
        unselected.click("auto_check_btn");
        assertTrue(shown(unselected, "未选择编码规则。"));
    }

    /** The rule tree list with the rule selected and its break-number detection run: the form shown last. */
    private static FormView detect(ListView tree, DynamicObject rule) {
        tree.selectRows(row(tree, "id", rule.getPkValue()));
        // The operation counts as a success even when it only raises a tip, which the PO case
        // relies on.
        assertTrue(tree.invokeOperation("interno_check").isSuccess());
        return tree.getShownView();
    }

    private static void deleteBills(String... numbers) {
        for (String number : numbers) {
            DB.execute(DBRoute.basedata, "delete from T_DEMO_BILL where fbillno = ?", new Object[] {number});
        }
    }
}
