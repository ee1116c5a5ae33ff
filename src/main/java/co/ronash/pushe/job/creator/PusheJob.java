package co.ronash.pushe.job.creator;

import com.evernote.android.job.Job;

import co.ronash.pushe.job.JobResult;
import co.ronash.pushe.job.JobStatusMapper;

/**
 * Runs the current task by passing {@link #tag} to {@link JobStatusMapper}
 * and maps its result to a job result.
 */
final class PusheJob extends Job {
    /**
     * Task to run for this job.
     */
    private String tag;

    public PusheJob(String tag) {
        this.tag = tag;
    }

    /**
     * Runs the Pushe task named by the tag and maps its outcome onto the scheduler's result.
     */
    @Override
    protected final Result onRunJob(final Params params) {
        getContext();
        getContext();

        JobResult jobResult = JobStatusMapper.getInstance(getContext())
                .runJob(tag);

        // A null JobResult throws NullPointerException at this switch.
        switch (jobResult) {
            case SUCCESS:
                return Result.SUCCESS;
            case RESCHEDULE:
                return Result.RESCHEDULE;
            case FAILURE:
                return Result.FAILURE;
            // Any other JobResult value is reported as FAILURE.
            default:
                return Result.FAILURE;
        }
    }
}
