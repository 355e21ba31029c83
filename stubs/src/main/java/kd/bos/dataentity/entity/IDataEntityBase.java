package kd.bos.dataentity.entity;

/**
 * Stand-in for the platform's data entity interface.
 */
public interface IDataEntityBase {

    Object getPkValue();
}
