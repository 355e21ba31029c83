package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;

/**
 * Stand-in for the platform's operation validator: checks the operation's data objects before it runs; an object
 * with an error is left out of the operation.
 */
public abstract class AbstractValidator {

    private String operateKey;
    private DynamicObject[] dataEntities;
    private final List<OperateErrorInfo> errors = new ArrayList<>();

    /** Called by the operation before validate. */
    public void initialize(String operateKey, DynamicObject[] dataEntities) {
        this.operateKey = operateKey;
        this.dataEntities = dataEntities;
    }

    public abstract void validate();

    public String getOperateKey() {
        return operateKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }

    protected void addErrorMessage(DynamicObject dataEntity, String message) {
        OperateErrorInfo error = new OperateErrorInfo();
        error.setPkValue(dataEntity.getPkValue());
        error.setMessage(message);
        error.setErrorLevel(ErrorLevel.Error.toString());
        errors.add(error);
    }

    public List<OperateErrorInfo> getErrors() {
        return errors;
    }
}
