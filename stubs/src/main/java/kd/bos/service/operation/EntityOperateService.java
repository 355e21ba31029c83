package kd.bos.service.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the platform's operation service: loads the operation's data objects with the properties the service
 * prepares, runs its validators (unless the option "ignoreValidation" is "true"), and hands the objects that pass
 * to executeOperate. The result's success ids are those objects' ids.
 */
public abstract class EntityOperateService {

    protected String operationKey;
    private String entityKey;
    private OperateOption option;

    /** Called by OperationServiceHelper before the operation runs. */
    public void initialize(String entityKey, String operationKey, OperateOption option) {
        this.entityKey = entityKey;
        this.operationKey = operationKey;
        this.option = option;
    }

    protected void preparePropertys(List<String> fieldKeys) {
    }

    protected void addDefaultValidator(List<AbstractValidator> validators) {
    }

    protected void executeOperate(DynamicObject[] dataEntities) {
    }

    protected OperateOption getOption() {
        return option;
    }

    /** The operation's name: its key. */
    public String getOpName() {
        return operationKey;
    }

    public OperationResult excute(Object[] ids) throws Exception {
        List<String> fieldKeys = new ArrayList<>();
        preparePropertys(fieldKeys);
        List<DynamicObject> dataEntities = new ArrayList<>(Arrays.asList(BusinessDataServiceHelper.load(entityKey,
            String.join(",", fieldKeys), new QFilter("id", "in", ids).toArray())));
        OperationResult result = new OperationResult();
        if (!Boolean.parseBoolean(option.getVariableValue("ignoreValidation", "false"))) {
            List<AbstractValidator> validators = new ArrayList<>();
            addDefaultValidator(validators);
            for (AbstractValidator validator : validators) {
                validator.initialize(operationKey, dataEntities.toArray(new DynamicObject[0]));
                validator.validate();
                for (OperateErrorInfo error : validator.getErrors()) {
                    error.setTitle(getOpName());
                    result.addErrorInfo(error);
                    dataEntities.removeIf(d -> d.getPkValue().equals(error.getPkValue()));
                }
            }
        }
        executeOperate(dataEntities.toArray(new DynamicObject[0]));
        for (DynamicObject dataEntity : dataEntities) {
            result.getSuccessPkIds().add(dataEntity.getPkValue());
        }
        return result;
    }
}
