// Stand-in for the host platform: the outcome of a push: success, the target bills made (one cached page each).
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class ConvertOperationResult {
    private boolean success;
    private String message;
    private final List<String> cachePageIds = new ArrayList<>();
    private final List<DynamicObject> targets = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<String> getCachePageIds() {
        return cachePageIds;
    }

    /** The target bills made, in the order of their cached pages. */
    public List<DynamicObject> getTargets() {
        return targets;
    }
}
