package kd.bos.entity.flex;

import java.util.Objects;

/**
 * Stand-in for the platform's assist-dimension (flex) property: its flex field, value type ("3" = text, else base
 * data) and value-source entity. Equal when the flex field is.
 */
public class FlexProperty {

    private final String flexField;
    private final String valueType;
    private final String valueSource;

    public FlexProperty(String flexField, String valueType, String valueSource) {
        this.flexField = flexField;
        this.valueType = valueType;
        this.valueSource = valueSource;
    }

    public String getFlexField() {
        return flexField;
    }

    public String getValueType() {
        return valueType;
    }

    public String getValueSource() {
        return valueSource;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FlexProperty && Objects.equals(flexField, ((FlexProperty) o).flexField);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(flexField);
    }
}
