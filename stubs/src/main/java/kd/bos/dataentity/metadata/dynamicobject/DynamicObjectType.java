package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.db.Store;

/**
 * Stand-in for the platform's dynamic entity type: an entity (or entry) name and its properties.
 */
public class DynamicObjectType implements Cloneable {

    private final String name;
    private DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The property of that name, or null. */
    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    /** A new empty data object of this entity. */
    public Object createInstance() {
        return new DynamicObject(Store.entity(name));
    }

    public void addProperty(DynamicProperty property) {
        properties.add(property);
    }

    /** A copy with its own property list (the properties themselves are shared). */
    @Override
    public Object clone() throws CloneNotSupportedException {
        DynamicObjectType copy = (DynamicObjectType) super.clone();
        copy.properties = new DataEntityPropertyCollection();
        properties.forEach(copy.properties::add);
        return copy;
    }
}
