// Stand-in for the host platform: the kinds of background task the finance apps queue.
package kd.bos.ext.fi.thread;

public enum TaskType {
    ER_LOWFREQUENCYTASK_TASK, ER_TRIP_TASK
}
