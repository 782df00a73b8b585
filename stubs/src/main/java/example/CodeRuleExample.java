// The host's start (stand-in for the platform that hosts the module): creates rules for the demo bill in the rule editor, then numbers demo bills on their form.
package example;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.mvc.form.FormView;

public class CodeRuleExample {

    private static final long EAST = 100001L;
    private static final long WEST = 100002L;

    public static void main(String[] args) {
        RequestContext.get().setCurrUserId(1000L);
        RequestContext.get().setOrgId(EAST);

        saveRule("PO", EAST);
        saveRule("WE", WEST);
        System.out.println("Saved rules PO (East and its sub-orgs) and WE (West) for demo_bill; both keep break numbers");

        FormView bill1 = FormView.open("demo_bill");
        System.out.println("Bill 1 opens with " + number(bill1));
        bill1.invokeOperation("save");
        System.out.println("Bill 1 saved as   " + number(bill1));
        FormView bill2 = FormView.open("demo_bill");
        System.out.println("Bill 2 opens with " + number(bill2));

        bill2.setValue("org", WEST);
        System.out.println("Bill 2 under West " + number(bill2));
        bill2.invokeOperation("save");
        System.out.println("Bill 2 saved as   " + number(bill2));

        FormView bill3 = FormView.open("demo_bill");
        System.out.println("Bill 3 opens with " + number(bill3));
        bill3.close();
        System.out.println("Bill 3 closed without saving");
        System.out.println("Bill 4 opens with " + number(FormView.open("demo_bill")));

        String typed = number(bill1).toString().replaceAll("\\d{4}$", "0100");
        bill1.setValue("billno", typed);
        bill1.invokeOperation("save");
        System.out.println("Bill 1 renumbered by hand to " + typed + "; its old number is given back");
        System.out.println("Bill 5 opens with " + number(FormView.open("demo_bill")));

        FormView editor = newRule("CK");
        editor.setValue("fixval", "PO", addSegment(editor, "1"));
        editor.setValue("length", 4, addSegment(editor, "16"));
        editor.itemClick("btn_option");
        editor.getShownView().setValue("ischeckcode", true);
        editor.getShownView().click("save");
        addSegment(editor, "128");
        System.out.println("Saving a rule with a check digit after \"PO\":");
        editor.itemClick("btn_save");
    }

    private static Object number(FormView bill) {
        return bill.getModel().getValue("billno");
    }

    /** Creates the rule in the rule editor as a user would, then sets its org (with sub-orgs) in the org dialog. */
    private static void saveRule(String prefix, long orgId) {
        FormView editor = newRule(prefix);
        editor.setValue("fixval", prefix, addSegment(editor, "1"));
        int date = addSegment(editor, "2");
        pick(editor, date, "valueatributeshow", Map.of("valueatribute", "billdate", "valueatributeshow", "单据日期"));
        pick(editor, date, "format", "yyyyMMdd");
        int serial = addSegment(editor, "16");
        editor.setValue("length", 4, serial);
        editor.setValue("isnonbreak", true, serial);
        editor.itemClick("btn_save");

        editor.itemClick("btn_org");
        FormView orgs = editor.getShownView();
        orgs.setValue("orgf7", new Object[] {orgId});
        orgs.setValue("isincludesuborg", true, 0);
        orgs.click("btnsave");
    }

    private static FormView newRule(String prefix) {
        FormView editor = FormView.open("bos_coderule_edit");
        editor.setValue("number", prefix + "-RULE");
        editor.setValue("name", prefix + " + bill date + serial");
        editor.setValue("bizobjectid", "demo_bill");
        editor.setValue("isaddview", true);
        editor.setValue("ismodifiable", true);
        return editor;
    }

    private static int addSegment(FormView editor, String type) {
        editor.click("addcard");
        int row = editor.getModel().getEntryRowCount("entryentity") - 1;
        editor.setValue("attributetype", type, row);
        return row;
    }

    /** Clicks a picker field of the segment and returns that value from the picker. */
    private static void pick(FormView editor, int row, String field, Object value) {
        editor.entryRowClick("entryentity", row, field);
        editor.click(field);
        FormView picker = editor.getShownView();
        picker.returnDataToParent(value);
        picker.close();
    }
}
