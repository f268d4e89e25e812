// Stand-in for the host platform: runs a background task; here at once, in the caller's thread, under the
// given request context; what the task throws stays in the task (logged), as it would in its own thread.
package kd.bos.ext.fi.thread;

import kd.bos.context.RequestContext;

public class ThreadService {
    public static void execute(Runnable task, TaskType type, RequestContext context) {
        RequestContext caller = RequestContext.get();
        RequestContext.set(context);
        try {
            task.run();
        } catch (RuntimeException e) {
            System.err.println("ERROR background task " + type + ": " + e);
        } finally {
            RequestContext.set(caller);
        }
    }
}
