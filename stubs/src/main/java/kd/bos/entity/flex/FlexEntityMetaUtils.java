package kd.bos.entity.flex;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the platform's flex metadata: the dimensions of assist types, read from bd_asstacttype.
 */
public class FlexEntityMetaUtils {

    public static List<FlexProperty> getFlexProperty(List<Long> asstactitemIds) {
        List<FlexProperty> properties = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_asstacttype", "flexfield, valuetype, valuesource",
            new QFilter("id", "in", asstactitemIds).toArray(), "id")) {
            properties.add(new FlexProperty(row.getString("flexfield"), row.getString("valuetype"),
                row.getString("valuesource")));
        }
        return properties;
    }
}
