package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Stand-in for the platform's operation result: the ids the operation succeeded on and the errors it met. It
 * succeeds when there is no error.
 */
public class OperationResult {

    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    public void addErrorInfo(IOperateInfo info) {
        errors.add(info);
    }

    /** The error messages, one a line. */
    public String getMessage() {
        return errors.stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
    }
}
