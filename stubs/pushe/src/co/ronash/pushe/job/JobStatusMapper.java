package co.ronash.pushe.job;

import android.content.Context;

/**
 * Stand-in for Pushe's JobStatusMapper (co.ronash.pushe), which Maven Central does not serve.
 * Written for this project from its caller, the first commit's PusheJob: it runs the Pushe task
 * named by a job tag. This stand-in's push service keeps no background tasks, so no tag names one
 * and such a job fails.
 */
public class JobStatusMapper {

    private static JobStatusMapper instance;

    private JobStatusMapper() {
    }

    public static synchronized JobStatusMapper getInstance(Context context) {
        if (instance == null) {
            instance = new JobStatusMapper();
        }
        return instance;
    }

    public JobResult runJob(String tag) {
        return JobResult.FAILURE;
    }
}
