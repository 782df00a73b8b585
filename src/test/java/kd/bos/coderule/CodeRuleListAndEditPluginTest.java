/*
 * Exercises the rule list and the edit form of entity bos_coderule through FormView. Before each
 * test the fixture is reset and rule PO is stored with four segments in this order: text, date,
 * field, serial. openList opens bos_list for bos_coderule and openRule opens PO by its key. The
 * tests click toolbar items and entry cells, answer the dialogs these open, and check the messages
 * shown, the model values and the show parameters of each dialog.
 */
package kd.bos.coderule;

import static kd.bos.coderule.RuleFixture.BILL;
import static kd.bos.coderule.RuleFixture.rule;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/** The older rule list (smart recycle) and the older rule edit form on entity bos_coderule. */
class CodeRuleListAndEditPluginTest {

    /**
     * Rebuilt before every test; rows 0 to 3 are the text, date, customer and serial segments.
     */
    private DynamicObject po;

    @BeforeEach
    void reset() {
        RuleFixture.reset();
        // The segments are "AB", the bill date as yyyy, the customer and a 4-digit serial, all
        // joined by "-".
        po = rule("PO").flag("splitsign", "-").text("AB").date("billdate", "yyyy").field("customer", false)
                .serial(4, 1, 1).save();
    }

    private static ListView openList() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("bos_coderule");
        return (ListView) FormView.open(parameter);
    }

    private FormView openRule() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("bos_coderule");
        parameter.setPkId(po.getPkValue());
        return FormView.open(parameter);
    }

    @Test
    void smartRecycleTakesOneRuleAtATime() {
        // A second rule gives the list two rows, so a multiple selection can be made.
        rule("PO2").text("P").serial(4, 1, 1).save();
        ListView list = openList();
        list.selectRows(0);
        list.itemClick("autorecyclenumber");
        // Smart recycle on the single selected rule reports failure.
        assertEquals(List.of("error: 智能补号失败"), list.getMessages());

        list.getMessages().clear();
        list.selectRows(0, 1);
        // Two selected rules and no selected rule each give the one-rule-at-a-time error, so both
        // messages appear.
        list.itemClick("autorecyclenumber");
        list.selectRows();
        list.itemClick("autorecyclenumber");
        assertEquals(List.of("error: 每次只能处理一个编码规则。", "error: 每次只能处理一个编码规则。"), list.getMessages());
    }

    @Test
    void theOlderEditFormPicksSegmentValuesAndOpensItsDialogs() {
        FormView form = openRule();
        IDataModel model = form.getModel();
        assertEquals(4, model.getEntryRowCount("ruleentry"));

        // Clicking the field segment's attribute opens bos_coderule_attr with the entity and
        // attribute type 8. The returned map fills both the display column and the key column of
        // the row.
        form.entryRowClick("ruleentry", 2, "valueatributeshow");
        FormView attr = form.getShownView();
        assertEquals("bos_coderule_attr", attr.getFormShowParameter().getFormId());
        assertEquals(Map.of("dynamicObjectType", "demo_bill", "attributetype", 8), attr.getFormShowParameter().getCustomParams());
        attr.returnDataToParent(Map.of("valueatribute", "creator", "valueatributeshow", "创建人"));
        attr.close();
        assertEquals("创建人", model.getValue("valueatributeshow", 2));
        assertEquals("creator", model.getValue("valueatribute", 2));

        // The date row's format comes back from bos_coderule_dateformat as a plain string.
        form.entryRowClick("ruleentry", 1, "format");
        FormView dateFormat = form.getShownView();
        assertEquals("bos_coderule_dateformat", dateFormat.getFormShowParameter().getFormId());
        dateFormat.returnDataToParent("yyyyMM");
        dateFormat.close();
        assertEquals("yyyyMM", model.getValue("format", 1));

        form.itemClick("bar_condition");
        FormShowParameter condition = form.getShownView().getFormShowParameter();
        assertEquals("bos_coderulepropertydy", condition.getFormId());
        // The condition dialog gets the entity's display name, its id and the rule's key.
        assertEquals(Map.of("dtname", "Demo bill", "dtval", "demo_bill", "coderuleid", po.getPkValue()), condition.getCustomParams());
        form.itemClick("btn_seqsegment");
        assertEquals("bos_coderuleseqsegment", form.getShownView().getFormShowParameter().getFormId());
        assertEquals("demo_bill", form.getShownView().getFormShowParameter().getCustomParam("dynamicObjectType"));
    }

    @Test
    void aRuleBuiltOnTheOlderFormIsSavedWithItsSegments() {
        FormView form = FormView.open("bos_coderule");
        form.setValue("number", "INV");
        form.setValue("name", "INV");
        form.setValue("bizobjectid", BILL);
        form.setValue("splitsign", "-");
        String[] types = {"8", "1", "16"};
        for (int row = 0; row < types.length; row++) {
            form.getModel().createNewEntryRow("ruleentry");
            // Each row is focused before its type is set, as a user would do on the form.
            form.entryRowClick("ruleentry", row, "attributetype");
            form.setValue("attributetype", types[row], row);
        }
        form.entryRowClick("ruleentry", 0, "valueatributeshow");
        form.getShownView().returnDataToParent(Map.of("valueatribute", "customer", "valueatributeshow", "Customer"));
        form.getShownView().close();
        form.setValue("format", "INV", 1);
        // Setting a length on the fixed-text row is refused with IllegalStateException; only the
        // serial row takes one.
        assertThrows(IllegalStateException.class, () -> form.setValue("length", 5, 1));
        form.setValue("length", 5, 2);
        form.setValue("initial", 1L, 2);
        form.setValue("step", 1L, 2);
        form.setValue("addchar", "0", 2);
        form.setValue("addstyle", true, 2);
        assertTrue(form.invokeOperation("save").isSuccess());

        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("bos_coderule");
        parameter.setPkId(form.getModel().getDataEntity().getPkValue());
        FormView reopened = FormView.open(parameter);
        // Adding and then deleting a row makes the form rebuild the example from the saved
        // segments.
        reopened.getModel().createNewEntryRow("ruleentry");
        reopened.deleteEntryRow("ruleentry", 3);
        // The field segment shows its display name, then the text INV, then the 5-digit serial
        // padded with "0" from initial 1.
        assertEquals("Customer-INV-00001", reopened.getModel().getValue("example"));
    }

    @Test
    void theExampleNumberFollowsTheSegmentsLeft() {
        FormView form = openRule();
        form.entryRowClick("ruleentry", 2, "valueatributeshow");
        form.getShownView().returnDataToParent(Map.of("valueatributeshow", "ACME"));
        form.getShownView().close();
        form.deleteEntryRow("ruleentry", 1);
        // The date row is gone and the field row shows ACME, so the example is "AB-ACME-0001" and
        // its length is 2+1+4+1+4 = 12.
        assertEquals("AB-ACME-0001", form.getModel().getValue("example"));
        assertEquals(12, form.getModel().getValue("examplelength"));
    }

    @Test
    void changingASegmentsTypeClearsItsValues() {
        FormView form = openRule();
        form.entryRowClick("ruleentry", 3, "attributetype");
        // Changing the serial row to type "1" resets its length to 0 and its pad character to "".
        form.setValue("attributetype", "1", 3);
        assertEquals(0, form.getModel().getValue("length", 3));
        assertEquals("", form.getModel().getValue("addchar", 3));
    }

    @Test
    void pickingAnAttributeNeedsABusinessObject() {
        // On a new form without a business object, picking an attribute, opening conditions and
        // opening the serial segment dialog each report the same error.
        FormView form = FormView.open("bos_coderule");
        form.getModel().createNewEntryRow("ruleentry");
        form.entryRowClick("ruleentry", 0, "attributetype");
        form.setValue("attributetype", "4", 0);
        form.entryRowClick("ruleentry", 0, "valueatributeshow");
        assertTrue(form.getMessages().contains("error: 请选择业务对象"));
        form.getMessages().clear();
        form.itemClick("bar_condition");
        form.itemClick("btn_seqsegment");
        assertEquals(List.of("error: 请选择业务对象", "error: 请选择业务对象"), form.getMessages());
    }
}
