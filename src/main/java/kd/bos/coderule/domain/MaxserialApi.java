package kd.bos.coderule.domain;

import kd.bos.coderule.util.CodeRuleInfoBuilder;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Maximum serial records (bos_coderule_maxserial).
 */
public class MaxserialApi {

    /**
     * Creates the record of a rule and sort item with maximum 0 unless one exists. A blank sort
     * item is stored as a single space, as the database signer stores it.
     */
    public static void createUnique(String codeRuleId, String sortItemValue) {
        // A blank sort item is stored as a single space, so lookups under the same rule match
        // existing records.
        String sortItem = StringUtils.isBlank(sortItemValue) ? " " : sortItemValue;
        QFilter[] filters = {new QFilter("coderuleid", "=", codeRuleId), new QFilter("sortitemvalue", "=", sortItem)};
        // The check lets callers such as the fast signer call this on every first use without
        // creating duplicate records.
        if (!QueryServiceHelper.exists("bos_coderule_maxserial", filters)) {
            SaveServiceHelper.save(EntityMetadataCache.getDataEntityType("bos_coderule_maxserial"),
                    new DynamicObject[] {CodeRuleInfoBuilder.buildCodeRuleMaxSerial(codeRuleId, sortItem, 0)});
        }
    }
}
