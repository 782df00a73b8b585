// The host's start (stand-in for the platform that hosts the module): saves rules for the demo bill, then numbers demo bills on their form.
package example;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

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
    }

    private static Object number(FormView bill) {
        return bill.getModel().getValue("billno");
    }

    private static void saveRule(String prefix, long orgId) {
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("bos_coderule");
        rule.set("number", prefix + "-RULE");
        rule.set("name", prefix + " + bill date + serial");
        rule.set("bizobjectid", "demo_bill");
        rule.set("enable", true);
        rule.set("isaddview", true);
        rule.set("isnonbreak", true);
        rule.set("isfillwithzero", true);
        DynamicObjectCollection segments = rule.getDynamicObjectCollection("ruleentry");
        addSegment(segments, "1", prefix, null, 0);
        addSegment(segments, "2", "yyyyMMdd", "billdate", 0);
        addSegment(segments, "16", null, null, 4);
        DynamicObjectCollection orgs = rule.getDynamicObjectCollection("orgentry");
        DynamicObject org = new DynamicObject(orgs.getDynamicObjectType());
        org.set("seq", 1);
        org.set("orgid", orgId);
        org.set("isincludesuborg", true);
        orgs.add(org);
        SaveServiceHelper.save(new DynamicObject[] {rule});
    }

    private static void addSegment(DynamicObjectCollection segments, String type, String format, String field, int length) {
        DynamicObject segment = new DynamicObject(segments.getDynamicObjectType());
        segments.add(segment);
        segment.set("seq", segments.size());
        segment.set("attributetype", type);
        segment.set("format", format);
        segment.set("valueatribute", field);
        segment.set("length", length);
        segment.set("initial", 1);
        segment.set("step", 1);
        segment.set("addchar", "0");
        segment.set("addstyle", true);
        segment.set("isvisable", true);
    }
}
