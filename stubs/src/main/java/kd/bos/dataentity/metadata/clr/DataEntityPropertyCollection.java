package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Stand-in for the platform's property collection of an entity type.
 */
public class DataEntityPropertyCollection implements Iterable<IDataEntityProperty> {

    private final List<IDataEntityProperty> list = new ArrayList<>();

    public void add(IDataEntityProperty property) {
        list.add(property);
    }

    /** The property of that name (case-insensitive), or null. */
    public IDataEntityProperty get(String name) {
        for (IDataEntityProperty p : list) {
            if (p.getName().equalsIgnoreCase(name)) {
                return p;
            }
        }
        return null;
    }

    /** The entry (collection) properties; every property here is stored, so the flag changes nothing. */
    public List<ICollectionProperty> getCollectionProperties(boolean onlyDbProperty) {
        List<ICollectionProperty> result = new ArrayList<>();
        for (IDataEntityProperty p : list) {
            if (p instanceof ICollectionProperty) {
                result.add((ICollectionProperty) p);
            }
        }
        return result;
    }

    @Override
    public Iterator<IDataEntityProperty> iterator() {
        return list.iterator();
    }
}
