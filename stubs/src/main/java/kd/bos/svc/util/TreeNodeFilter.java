// Stand-in for the platform's tree node filter; the stand-in grants every app to every user
package kd.bos.svc.util;

import kd.bos.orm.query.QFilter;

public class TreeNodeFilter {

    public enum FilterTypeEnum {
        ONLY_APP
    }

    public TreeNodeFilter(FilterTypeEnum filterType) {
    }

    /** The filter on the app field at fieldPath, or null when no app is restricted (always, here). */
    public QFilter getAppFilter(String fieldPath) {
        return null;
    }
}
