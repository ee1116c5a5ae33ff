package co.ronash.pushe.job.creator;

import android.content.Context;

import co.ronash.pushe.job.config.JobConfig;

/**
 * Stand-in for Pushe's PusheJobCreator (co.ronash.pushe), which Maven Central does not serve.
 * Written for this project from its one implementation, the first commit's JobCreatorImpl.
 */
public interface PusheJobCreator {

    void cancelJob(Context context, String tag);

    void scheduleJob(Context context, String tag, JobConfig jobConfig);
}
