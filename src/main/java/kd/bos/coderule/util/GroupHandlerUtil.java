package kd.bos.coderule.util;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.coderule.domain.GroupHandlerDataEntity;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * Wraps bills for the group handler and unwraps them again.
 */
public class GroupHandlerUtil {

    /**
     * Wraps each non-null bill with its index in the given list; null entries are skipped.
     */
    public static List<GroupHandlerDataEntity> convertToGroupHandlerDataEntitys(List<DynamicObject> dynamicObjects) {
        List<GroupHandlerDataEntity> entities = new ArrayList<>();
        if (dynamicObjects != null) {
            for (int i = 0; i < dynamicObjects.size(); i++) {
                if (dynamicObjects.get(i) != null) {
                    // The index is the position in the given list, so nulls leave gaps: [a, null,
                    // b] gives indexes 0 and 2.
                    entities.add(new GroupHandlerDataEntity(dynamicObjects.get(i), i));
                }
            }
        }
        return entities;
    }

    public static List<DynamicObject> convertToDynamicObjects(List<GroupHandlerDataEntity> dataEntities) {
        // Keeps the order of the given list; a null list throws.
        return dataEntities.stream().map(GroupHandlerDataEntity::getDynamicObject).collect(Collectors.toList());
    }
}
