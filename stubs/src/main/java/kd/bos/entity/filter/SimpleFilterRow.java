package kd.bos.entity.filter;

/**
 * Stand-in for the platform's filter row: a property path, a compare type of QFilter ("=", "in", ...) and a value.
 */
public class SimpleFilterRow {

    private String fieldName;
    private String compareType;
    private Object value;

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
