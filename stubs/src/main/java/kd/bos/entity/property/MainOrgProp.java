// Stand-in for the platform's main org property
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public class MainOrgProp extends BasedataProp {

    private final String orgFunc;

    public MainOrgProp(String name, String alias, LocaleString displayName, String baseEntityId, String orgFunc) {
        super(name, "mainorg", alias, displayName, baseEntityId);
        this.orgFunc = orgFunc;
    }

    public String getOrgFunc() {
        return orgFunc;
    }
}
