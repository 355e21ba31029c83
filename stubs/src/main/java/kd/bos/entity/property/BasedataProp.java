package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Stand-in for the platform's base-data (reference) property.
 */
public class BasedataProp extends DynamicProperty {

    private String baseEntityId;
    private DynamicObjectType complexType;

    public BasedataProp() {
    }

    public BasedataProp(String name, String alias, String baseEntityId) {
        super(name, alias);
        this.baseEntityId = baseEntityId;
    }

    /** The referenced entity's type. */
    public DynamicObjectType getComplexType() {
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    /** The referenced entity's name. */
    public String getBaseEntityId() {
        return baseEntityId;
    }
}
