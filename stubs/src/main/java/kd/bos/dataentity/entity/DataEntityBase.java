package kd.bos.dataentity.entity;

/**
 * Stand-in for the platform's base class of data entities.
 */
public abstract class DataEntityBase implements IDataEntityBase {
}
