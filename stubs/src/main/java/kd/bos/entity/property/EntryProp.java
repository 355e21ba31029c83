package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Stand-in for the platform's entry property: a collection of rows of its own type.
 */
public class EntryProp extends DynamicProperty implements ICollectionProperty {

    private final DynamicObjectType itemType;

    public EntryProp(String name, String alias, DynamicObjectType itemType) {
        super(name, alias);
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }
}
