package kd.bos.entity.property;

/**
 * Stand-in for the platform's assistant-data property: a reference to bos_assistantdata_detail limited to one
 * assistant-data group (the assist type).
 */
public class AssistantProp extends BasedataProp {

    private final long asstTypeId;

    public AssistantProp(String name, String alias, String baseEntityId, long asstTypeId) {
        super(name, alias, baseEntityId);
        this.asstTypeId = asstTypeId;
    }

    public long getAsstTypeId() {
        return asstTypeId;
    }
}
