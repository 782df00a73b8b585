/*
 * Builds one bos_coderule object per fixture through chained calls and stores it with save().
 * Static helpers serve every test: reset() clears the database and caches, row() finds a list row,
 * locking() holds row locks from another connection, and bill() makes an unsaved demo bill. rule()
 * sets number, name, the demo bill object, enable and zero padding, and flag() overrides any field
 * afterwards. Each segment builder appends one ruleentry row, so a rule's segment order follows
 * the order of the calls.
 */
package kd.bos.coderule;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

import kd.bos.coderule.service.cache.CodeRuleCacheMrg;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Builds and saves code rules for the demo bill, and demo bills to number; finds a row of a list. */
public class RuleFixture {

    public static final String BILL = "demo_bill";

    /**
     * One new rule object per fixture; save() returns this same object, and tests then use its
     * primary key.
     */
    private final DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("bos_coderule");

    /** Drops every stored rule, serial and break number, and the module's caches; user 1000 works in org East. */
    public static void reset() {
        // Every test runs as user 1000 in org 100001 unless it changes the context afterwards.
        RequestContext.get().setCurrUserId(1000L);
        RequestContext.get().setOrgId(100001L);
        for (String table : new String[] {"t_cr_coderule", "t_cr_coderuleentry", "t_cr_apporg", "t_cr_appcondition",
                "T_CR_MaxSerial", "T_CR_IntermitNo", "T_BAS_SIGNER_SEGMENT", "T_BAS_ATOMICINCR"}) {
            DB.execute(DBRoute.basedata, "delete from " + table, new Object[0]);
        }
        // The caches are cleared after the rows are gone, so no cached rule outlives the deleted
        // tables.
        CodeRuleCacheMrg.clearAllCache();
    }

    public static RuleFixture rule(String name) {
        RuleFixture fixture = new RuleFixture();
        // Number and name both take the given text; flag() sets them apart when a test needs that.
        fixture.rule.set("number", name);
        fixture.rule.set("name", name);
        fixture.rule.set("bizobjectid", BILL);
        fixture.rule.set("enable", true);
        fixture.rule.set("isfillwithzero", true);
        return fixture;
    }

    public RuleFixture flag(String flag, Object value) {
        rule.set(flag, value);
        return this;
    }

    public RuleFixture text(String text) {
        // text, date, field, serial and checkDigit each add one segment, of type 1, 2, 8, 16 and
        // 128 in turn.
        segment("1").set("format", text);
        return this;
    }

    public RuleFixture date(String field, String format) {
        DynamicObject segment = segment("2");
        segment.set("valueatribute", field);
        segment.set("format", format);
        return this;
    }

    public RuleFixture field(String field, boolean sortItem) {
        DynamicObject segment = segment("8");
        segment.set("valueatribute", field);
        segment.set("issortitem", sortItem);
        return this;
    }

    public RuleFixture serial(int length, long initial, long step) {
        DynamicObject segment = segment("16");
        segment.set("length", length);
        segment.set("initial", initial);
        segment.set("step", step);
        return this;
    }

    public RuleFixture checkDigit() {
        segment("128");
        return this;
    }

    /** The last segment added, to set more of its fields. */
    public DynamicObject last() {
        DynamicObjectCollection segments = rule.getDynamicObjectCollection("ruleentry");
        return segments.get(segments.size() - 1);
    }

    public RuleFixture org(long orgId, boolean withSubOrgs) {
        DynamicObjectCollection orgs = rule.getDynamicObjectCollection("orgentry");
        DynamicObject row = new DynamicObject(orgs.getDynamicObjectType());
        // seq counts from 1 in the order orgs are added.
        row.set("seq", orgs.size() + 1);
        row.set("orgid", orgId);
        row.set("isincludesuborg", withSubOrgs);
        orgs.add(row);
        return this;
    }

    public DynamicObject save() {
        SaveServiceHelper.save(new DynamicObject[] {rule});
        return rule;
    }

    private DynamicObject segment(String type) {
        DynamicObjectCollection segments = rule.getDynamicObjectCollection("ruleentry");
        DynamicObject segment = new DynamicObject(segments.getDynamicObjectType());
        // seq counts from 1 in insertion order, and every new segment gets the same addchar,
        // addstyle and isvisable defaults.
        segment.set("seq", segments.size() + 1);
        segment.set("attributetype", type);
        segment.set("addchar", "0");
        segment.set("addstyle", true);
        segment.set("isvisable", true);
        segments.add(segment);
        return segment;
    }

    /** The index of the list's first row whose field reads as the value. */
    public static int row(ListView list, String field, Object value) {
        for (int i = 0; i < list.getRows().size(); i++) {
            // Compares as strings, so a Long key matches a field the list reads as text; value
            // must not be null.
            if (value.toString().equals(list.getRows().get(i).getString(field))) {
                return i;
            }
        }
        // A missing row fails the test and names the field and value.
        throw new AssertionError("No row with " + field + " " + value);
    }

    /** Another user's open transaction that has updated rows, which stay locked until it ends. */
    public static Connection locking(String update) throws SQLException {
        Connection other = DB.connect();
        // With autocommit off the update stays uncommitted, so its row locks last until the caller
        // closes the connection.
        other.setAutoCommit(false);
        other.createStatement().execute(update);
        return other;
    }

    public static DynamicObject bill(long orgId, String customer) {
        // The bill is not saved; its date is fixed, so date segments give the same result on every
        // run.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(BILL);
        bill.set("org", orgId);
        bill.set("billdate", new GregorianCalendar(2026, Calendar.DECEMBER, 12).getTime());
        bill.set("customer", customer);
        return bill;
    }
}
