package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Stand-in for the platform's long property (the primary key).
 */
public class LongProp extends DynamicProperty {

    public LongProp(String name, String alias) {
        super(name, alias);
    }
}
