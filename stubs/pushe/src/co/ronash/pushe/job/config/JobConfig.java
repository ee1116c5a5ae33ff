package co.ronash.pushe.job.config;

/**
 * Stand-in for Pushe's JobConfig (co.ronash.pushe), which Maven Central does not serve. Written
 * for this project from its reader, the first commit's JobCreatorImpl: the requirements and timing
 * of one Pushe job. An intervalMs of 0 or less makes a one-time job run in the window from startMs
 * (ms from now) lasting windowMs; a positive one makes a periodic job.
 */
public class JobConfig {
    public boolean requiresCharging;
    public boolean requiresNetwork;
    public Long intervalMs;
    public long startMs;
    public long windowMs;
}
