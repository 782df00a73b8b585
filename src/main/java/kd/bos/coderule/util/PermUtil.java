/*
 * Each check asks PermissionServiceHelper whether the user holds one permission item on the
 * bos_coderule object. Save maps to "new" and update maps to "modify", while the others use their
 * own names.
 */
package kd.bos.coderule.util;

import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Whether a user holds a permission item on code rules.
 */
public class PermUtil {

    /**
     * Number of the object the permission items belong to.
     */
    private static final String BOS_CODERULE = "bos_coderule";

    public static boolean validateForSave(long userId) {
        return PermissionServiceHelper.hasPermission(userId, BOS_CODERULE, "new");
    }

    public static boolean validateForDelete(long userId) {
        return PermissionServiceHelper.hasPermission(userId, BOS_CODERULE, "delete");
    }

    public static boolean validateForEnable(long userId) {
        return PermissionServiceHelper.hasPermission(userId, BOS_CODERULE, "enable");
    }

    public static boolean validateForDisable(long userId) {
        return PermissionServiceHelper.hasPermission(userId, BOS_CODERULE, "disable");
    }

    public static boolean validateForUpdate(long userId) {
        return PermissionServiceHelper.hasPermission(userId, BOS_CODERULE, "modify");
    }
}
