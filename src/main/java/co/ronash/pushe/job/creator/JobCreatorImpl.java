/*
 * Connects the app's job interface to a background job library. The constructor sets up the
 * library's JobManager, configures it and registers this object as the factory that turns each tag
 * into a PusheJob. scheduleJob builds a one-time or periodic JobRequest from a JobConfig,
 * schedules it and saves the returned job id in CacheStore under the tag. cancelJob reads that id
 * back from the same store to cancel the request, so the tag serves as both the job's name and the
 * cache key.
 */
package co.ronash.pushe.job.creator;

import android.content.Context;

import co.ronash.pushe.job.config.JobConfig;
import co.ronash.pushe.job.creator.PusheJobCreator;
import co.ronash.pushe.storage.cache.CacheStore;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobApi;
import com.evernote.android.job.JobCreator;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobRequest;

/**
 * Creates {@link PusheJob} for the job scheduler
 * and schedules/cancels JobRequests.
 */
public class JobCreatorImpl implements PusheJobCreator, JobCreator {
    /**
     * Order matters here: JobManager.create must run before JobManager.instance() at the end, and
     * the creator is registered only after the configuration calls.
     */
    public JobCreatorImpl(Context context) {
        JobManager.create(context);
        com.evernote.android.job.JobConfig.setLogcatEnabled(false);
        com.evernote.android.job.JobConfig.setForceAllowApi14(true);
        com.evernote.android.job.JobConfig.setApiEnabled(JobApi.GCM, false); // Do not use GCM task manager.
        JobManager.instance().addJobCreator(this);
    }

    /**
     * Sets job requirements.
     */
    private static void applyJobConfig(JobRequest.Builder builder, JobConfig jobConfig) {
        // requiresNetwork true maps to CONNECTED; false maps to ANY, which places no network
        // constraint on the job.
        builder.setRequiresCharging(jobConfig.requiresCharging)
                .setRequiredNetworkType(jobConfig.requiresNetwork ? JobRequest.NetworkType.CONNECTED : JobRequest.NetworkType.ANY);
    }

    @Override
    public Job create(String s) {
        // Every tag, known or not, yields a PusheJob that carries it, so the choice of task is
        // made when the job runs rather than here.
        return new PusheJob(s);
    }

    /**
     * Cancels a job which its tag is @param.
     */
    @Override
    public final void cancelJob(Context context, String tag) {
        CacheStore cache = CacheStore.getInstance(context);

        // A tag that was never stored means nothing is cancelled, and the default 0 together with
        // the > 0 check also skips any non-positive id.
        if (cache.data.contains(tag)) {
            int jobId = cache.getInt(tag, 0);
            if (jobId > 0) {
                // Cancel job using its id.
                JobManager.create(context)
                        .cancel(jobId);
            }
        }

    }

    /**
     * Schedules a job.
     */
    @Override
    public final void scheduleJob(Context context, String tag, JobConfig jobConfig) {
        JobRequest jobRequest;
        // If intervalMs is null, unboxing in the comparison below throws NullPointerException
        // whether or not assertions are enabled.
        assert jobConfig.intervalMs != null;
        if (jobConfig.intervalMs <= 0) {
            // task is a one-time task.
            JobRequest.Builder builder = new JobRequest.Builder(tag);
            applyJobConfig(builder, jobConfig);
            // Example: startMs 5000 and windowMs 60000 give an execution window from 5001 to 65001
            // ms.
            builder.setExecutionWindow(jobConfig.startMs + 1, jobConfig.startMs + 1 + jobConfig.windowMs);
            jobRequest = builder.build();
        } else {
            // task is a periodic task.
            long interval = jobConfig.intervalMs;
            long delta = interval / 4;
            // Flex is a random extra from 0 up to one less than a quarter of the interval; e.g. an
            // interval of 3,600,000 ms gives delta 900,000, so the period falls between 3,600,000
            // and 4,499,999 ms.
            Long flex = (long) (int) (Math.random() * delta);
            JobRequest.Builder builder = new JobRequest.Builder(tag);
            applyJobConfig(builder, jobConfig);
            builder.setPeriodic(interval + flex);
            jobRequest = builder.build();
        }
        int jobId = jobRequest.schedule();
        // putInt replaces any id already stored for this tag, so cancelJob reaches only the
        // request scheduled last under that tag.
        CacheStore.getInstance(context).putInt(tag, jobId);
    }
}
