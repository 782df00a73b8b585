/*
 * Wraps traceProcess in a span named batchNumber, tagged with the rule id, its entity id and the
 * bill count. Rule and bills are read before traceProcess runs, so neither may be null.
 */
package kd.bos.coderule.handler;

import java.util.List;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * Runs traceProcess inside a trace span tagged with the rule and the number of bills.
 */
public abstract class TraceHandler {

    private final CodeRuleInfo rule;
    private final List<DynamicObject> bills;

    public TraceHandler(CodeRuleInfo codeRuleInfo, List<DynamicObject> dynamicObjects) {
        this.rule = codeRuleInfo;
        this.bills = dynamicObjects;
    }

    public abstract void traceProcess();

    public void process() {
        TraceSpan span = Tracer.create("CodeRuleServiceImp", "batchNumber");
        try {
            span.addTag("codeRuleInfo.id", rule.getId());
            span.addTag("codeRuleInfo.getEntityId", rule.getEntityId());
            span.addTag("dataInfo.size", String.valueOf(bills.size()));
            traceProcess();
        } finally {
            span.close();
        }
    }
}
