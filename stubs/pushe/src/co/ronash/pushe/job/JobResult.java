package co.ronash.pushe.job;

/**
 * Stand-in for Pushe's JobResult (co.ronash.pushe), which Maven Central does not serve. Written
 * for this project from its reader, the first commit's PusheJob: how a Pushe task ended.
 */
public enum JobResult {
    SUCCESS,
    RESCHEDULE,
    FAILURE
}
