package kd.bos.mutex;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the platform's data lock: a lock is held on (entity, data id, group, operation) until released;
 * one process holds them all.
 */
public class DataMutex {

    private static final Set<String> LOCKS = ConcurrentHashMap.newKeySet();

    public static DataMutex create() {
        return new DataMutex();
    }

    /** Takes each lock that is free; the result tells, by data id, which were taken. */
    public Map<String, Boolean> batchrequire(List<Map<String, Object>> lockInfos) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (Map<String, Object> info : lockInfos) {
            result.put((String) info.get("dataObjId"), LOCKS.add(key(info)));
        }
        return result;
    }

    public void batchRelease(List<Map<String, Object>> lockInfos) {
        for (Map<String, Object> info : lockInfos) {
            LOCKS.remove(key(info));
        }
    }

    private static String key(Map<String, Object> info) {
        return info.get("entityKey") + "|" + info.get("dataObjId") + "|" + info.get("groupId") + "|"
            + info.get("operationKey");
    }
}
