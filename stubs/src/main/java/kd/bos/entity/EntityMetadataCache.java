package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.Store;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * Stand-in for the platform's metadata cache: builds an entity's type from the store's schema on every call.
 * The key is a LongProp, a reference column a BasedataProp (an AssistantProp when it points at assistant data),
 * an entry table an EntryProp, any other column a plain DynamicProperty.
 */
public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        Store.Entity entity = Store.entity(entityName);
        if (entity == null) {
            throw new IllegalArgumentException("no entity " + entityName + " in the schema");
        }
        MainEntityType type = new MainEntityType(entity.name);
        fill(type, entity);
        return type;
    }

    private static void fill(DynamicObjectType type, Store.Entity entity) {
        for (Store.Column c : entity.props.values()) {
            if (c.prop.equals("id")) {
                type.addProperty(new LongProp(c.prop, c.column));
            } else if (c.target == null) {
                type.addProperty(new DynamicProperty(c.prop, c.column));
            } else if (c.target.equalsIgnoreCase("bos_assistantdata_detail") && c.param != null) {
                type.addProperty(new AssistantProp(c.prop, c.column, c.target, Long.parseLong(c.param)));
            } else {
                type.addProperty(new BasedataProp(c.prop, c.column, c.target));
            }
        }
        for (Store.Entity entry : entity.entries.values()) {
            DynamicObjectType itemType = new DynamicObjectType(entry.name);
            fill(itemType, entry);
            type.addProperty(new EntryProp(entry.name.substring(entry.name.lastIndexOf('.') + 1), entry.table, itemType));
        }
    }
}
