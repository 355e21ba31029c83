package kd.bos.dataentity.metadata;

/**
 * Stand-in for the platform's collection (entry) property interface.
 */
public interface ICollectionProperty extends IDataEntityProperty {
}
