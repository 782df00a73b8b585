// Stand-in for the platform's simple (scalar) property interface
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
