package kd.bos.orm.sequence;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Stand-in for the platform's id sequence: new ids come from the store's sequence.
 */
public class SequenceReader {

    public SequenceReader(DBRoute route) {
    }

    @SuppressWarnings("unchecked")
    public <T> T[] getSequences(T[] ids, String tableName, int count) {
        for (int i = 0; i < count; i++) {
            ids[i] = (T) Long.valueOf(DB.genGlobalLongId());
        }
        return ids;
    }
}
