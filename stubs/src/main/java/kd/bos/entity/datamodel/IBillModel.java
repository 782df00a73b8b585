// Stand-in for the platform's data model of a bill form
package kd.bos.entity.datamodel;

public interface IBillModel extends IDataModel {

    /** Whether the data comes from an import. */
    boolean isFromImport();
}
