package app.lorvotor.ble;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Offers the task at once and, while refused, again after the policy's delays. It reschedules itself rather than
 * sleeping, since the task it waits for runs on the same single scheduler thread.
 */
class BackoffTask implements Runnable {
    private static final Logger logger = LoggerFactory.getLogger(BackoffTask.class);

    private final ScheduledExecutorService scheduler;
    private final RetryTask retryTask;
    private final BackoffPolicy policy;
    private int attempts;

    BackoffTask(ScheduledExecutorService scheduler, RetryTask retryTask, BackoffPolicy policy) {
        this.scheduler = scheduler;
        this.retryTask = retryTask;
        this.policy = policy;
    }

    @Override
    public void run() {
        attempts++;
        if (retryTask.attempt()) {
            return;
        }
        if (policy.allowsRetry(attempts)) {
            scheduler.schedule(this, policy.delayMillis(attempts), TimeUnit.MILLISECONDS);
        } else {
            logger.warn("Executor still busy after {} attempts, giving up", attempts);
        }
    }
}
