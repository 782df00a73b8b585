// Stand-in for the platform's main entity type (an entity with its own table and main org)
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MainEntityType extends EntityType {

    private final String mainOrg;

    public MainEntityType(String name, String mainOrg) {
        super(name);
        this.mainOrg = mainOrg;
    }

    /** The name of the main org field, or null. */
    public String getMainOrg() {
        return mainOrg;
    }

    public IDataEntityProperty getProperty(String name) {
        return getProperties().get(name);
    }
}
