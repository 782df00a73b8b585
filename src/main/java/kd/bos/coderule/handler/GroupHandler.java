package kd.bos.coderule.handler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.domain.GroupHandlerDataEntity;
import kd.bos.coderule.service.CodeRuleServiceImp;
import kd.bos.coderule.util.CodeRuleSerialNumUtil;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Splits a batch of bills into groups of the same code rule and sort item and hands each group,
 * in input order, to groupProcess. Bills without an applicable rule are left out.
 */
public abstract class GroupHandler {

    private final CodeRuleServiceImp service;
    private final String entityId;
    private final List<GroupHandlerDataEntity> entities;
    private final CodeRuleInfo fixedRule;

    public GroupHandler(CodeRuleServiceImp service, String entityId, List<GroupHandlerDataEntity> dataEntities) {
        this(service, entityId, dataEntities, null);
    }

    /**
     * A non-null codeRuleInfo is used for every bill instead of looking the rule up.
     */
    public GroupHandler(CodeRuleServiceImp service, String entityId, List<GroupHandlerDataEntity> dataEntities,
            CodeRuleInfo codeRuleInfo) {
        this.service = service;
        this.entityId = entityId;
        this.entities = dataEntities;
        this.fixedRule = codeRuleInfo;
    }

    protected abstract void groupProcess(CodeRuleInfo codeRuleInfo, String sortItem,
            List<GroupHandlerDataEntity> dataEntities);

    public void process() {
        Map<String, Group> groups = new LinkedHashMap<>();
        for (GroupHandlerDataEntity entity : entities) {
            DynamicObject bill = entity.getDynamicObject();
            CodeRuleInfo rule = resolveRule(bill);
            if (rule == null) {
                continue;
            }
            String sortItem = CodeRuleSerialNumUtil.getSortItemValue(rule, bill, null);
            groups.computeIfAbsent(rule.getId() + '\u0000' + sortItem, k -> new Group(rule, sortItem, new ArrayList<>()))
                    .entities().add(entity);
        }
        groups.values().forEach(group -> groupProcess(group.rule(), group.sortItem(), group.entities()));
    }

    private record Group(CodeRuleInfo rule, String sortItem, List<GroupHandlerDataEntity> entities) {
    }

    private CodeRuleInfo resolveRule(DynamicObject bill) {
        if (fixedRule != null) {
            return fixedRule;
        }
        if (service.getCodeRuleInfoFun() != null) {
            return service.getCodeRuleInfoFun().apply(bill);
        }
        return service.getCodeRuleByEntityID(entityId, bill, null);
    }
}
