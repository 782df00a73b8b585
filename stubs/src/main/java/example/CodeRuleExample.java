// The host's start (stand-in for the platform that hosts the module): saves a rule for the demo bill, then numbers demo bills.
package example;

import java.util.Date;

import kd.bos.coderule.service.CodeRuleServiceImp;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CodeRuleExample {

    public static void main(String[] args) {
        RequestContext.get().setCurrUserId(1000L);
        RequestContext.get().setOrgId(100000L);
        CodeRuleServiceImp service = new CodeRuleServiceImp();

        DynamicObject rule = saveRule("PO", true, false);
        System.out.println("Saved rule " + rule.getString("name") + " (" + rule.getPkValue() + ") for demo_bill");

        DynamicObject first = newBill();
        String number1 = service.getNumber("demo_bill", first, null);
        first.set("billno", number1);
        SaveServiceHelper.save(new DynamicObject[] {first});
        System.out.println("First demo bill:  " + number1);

        DynamicObject second = newBill();
        String number2 = service.getNumber("demo_bill", second, null);
        System.out.println("Second demo bill: " + number2);

        service.recycleNumber("demo_bill", second, null, number2);
        System.out.println("Given back:       " + number2);
        String number3 = service.getNumber("demo_bill", newBill(), null);
        System.out.println("Next demo bill:   " + number3 + " (the given-back number comes first)");

        rule.set("enable", false);
        SaveServiceHelper.save(new DynamicObject[] {rule});
        saveRule("PO-X", false, true);
        try {
            service.getNumber("demo_bill", newBill(), null);
        } catch (KDException e) {
            System.out.println("Rule with a check digit after \"PO-X\": " + e.getMessage());
        }
    }

    private static DynamicObject newBill() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("demo_bill");
        bill.set("org", 100000L);
        bill.set("billdate", new Date());
        bill.set("customer", "ACME");
        return bill;
    }

    private static DynamicObject saveRule(String prefix, boolean keepBreakNumbers, boolean checkDigit) {
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("bos_coderule");
        rule.set("number", prefix + "-RULE");
        rule.set("name", prefix + " + bill date + serial");
        rule.set("bizobjectid", "demo_bill");
        rule.set("enable", true);
        rule.set("isaddview", true);
        rule.set("isnonbreak", keepBreakNumbers);
        rule.set("isfillwithzero", true);
        rule.set("ischeckcode", checkDigit);
        DynamicObjectCollection segments = rule.getDynamicObjectCollection("ruleentry");
        addSegment(segments, "1", prefix, null, 0);
        addSegment(segments, "2", "yyyyMMdd", "billdate", 0);
        addSegment(segments, "16", null, null, 4);
        if (checkDigit) {
            addSegment(segments, "128", null, null, 0);
        }
        SaveServiceHelper.save(new DynamicObject[] {rule});
        return rule;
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
