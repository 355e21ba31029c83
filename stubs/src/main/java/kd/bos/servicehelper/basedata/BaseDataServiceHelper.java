package kd.bos.servicehelper.basedata;

import kd.bos.db.Store;
import kd.bos.db.Store.Entity;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's base data service: the records an organisation may use are those assigned to it in
 * the entity's use table (&lt;table&gt;_U: fdataid, fuseorgid) and those shared with all (fctrlstrategy '5').
 */
public class BaseDataServiceHelper {

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        Entity entity = Store.entity(entityName);
        if (entity == null) {
            throw new IllegalArgumentException("no table for entity " + entityName);
        }
        String shared = entity.prop("ctrlstrategy") == null ? "" : " OR t0.fctrlstrategy = '5'";
        return QFilter.sql("({id} IN (SELECT fdataid FROM " + entity.table + "_U WHERE fuseorgid = ?)" + shared + ")",
            orgId);
    }
}
