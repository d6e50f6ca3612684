package app.lorvotor.ble;

/**
 * Delays between attempts, doubling from the first, and the number of attempts before giving up.
 */
class BackoffPolicy {
    private final long initialDelayMillis;
    private final int maxAttempts;

    BackoffPolicy(long initialDelayMillis, int maxAttempts) {
        this.initialDelayMillis = initialDelayMillis;
        this.maxAttempts = maxAttempts;
    }

    static BackoffPolicy defaultPolicy() {
        return new BackoffPolicy(50, 5);
    }

    /** Delay before the attempt after the given one (1 = after the first). */
    long delayMillis(int attempt) {
        return initialDelayMillis << (attempt - 1);
    }

    boolean allowsRetry(int attempt) {
        return attempt < maxAttempts;
    }
}
