package kd.bos.servicehelper.operation;

import java.io.InputStream;
import java.util.Properties;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.operation.EntityOperateService;

/**
 * Stand-in for the platform's operation service helper. An operation on ids runs the service class registered for
 * that entity and operation key in operations.properties. "save" and "submit" on data objects are the stand-in's
 * own: they write each object to the store ("submit" also marks it submitted, billstatus "B").
 */
public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids,
        OperateOption option) throws Exception {
        Properties registry = new Properties();
        try (InputStream in = OperationServiceHelper.class.getResourceAsStream("/operations.properties")) {
            registry.load(in);
        }
        String serviceClass = registry.getProperty(entityNumber + "." + operationKey);
        if (serviceClass == null) {
            throw new IllegalArgumentException("no operation " + operationKey + " on " + entityNumber);
        }
        EntityOperateService service = (EntityOperateService) Class.forName(serviceClass).getDeclaredConstructor()
            .newInstance();
        service.initialize(entityNumber, operationKey, option);
        return service.excute(ids);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber,
        DynamicObject[] dataEntities, OperateOption option) {
        if (!"save".equals(operationKey) && !"submit".equals(operationKey)) {
            throw new IllegalArgumentException("no operation " + operationKey + " on " + entityNumber);
        }
        OperationResult result = new OperationResult();
        for (DynamicObject dataEntity : dataEntities) {
            try {
                if ("submit".equals(operationKey)) {
                    dataEntity.set("billstatus", "B");
                }
                SaveServiceHelper.save(new DynamicObject[] {dataEntity});
                result.getSuccessPkIds().add(dataEntity.getPkValue());
            } catch (RuntimeException e) {
                OperateErrorInfo error = new OperateErrorInfo();
                error.setPkValue(dataEntity.getPkValue());
                error.setMessage(e.getMessage());
                result.addErrorInfo(error);
            }
        }
        return result;
    }
}
