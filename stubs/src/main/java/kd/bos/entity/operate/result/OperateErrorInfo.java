package kd.bos.entity.operate.result;

/**
 * Stand-in for the platform's error message of an operation about one data object.
 */
public class OperateErrorInfo implements IOperateInfo {

    private Object pkValue;
    private String message;
    /**
     * Title and errorLevel are write-only here; the platform's class also has getters.
     */
    private String title;
    private String errorLevel;

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setErrorLevel(String errorLevel) {
        this.errorLevel = errorLevel;
    }
}
