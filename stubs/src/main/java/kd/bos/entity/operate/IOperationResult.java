// Stand-in for the host platform: the outcome of an operation, as plugins read it.
package kd.bos.entity.operate;

import java.util.List;

public interface IOperationResult {
    boolean isSuccess();

    String getMessage();

    List<Object> getSuccessPkIds();
}
