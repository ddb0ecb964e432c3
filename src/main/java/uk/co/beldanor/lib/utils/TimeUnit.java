package uk.co.beldanor.lib.utils;

/**
 * Time units with the conversion semantics of java.util.concurrent.TimeUnit.
 */
public enum TimeUnit {
    MILLISECONDS(1L),
    MINUTES(60000L);

    private final long mMillis;

    TimeUnit(long millis) {
        mMillis = millis;
    }

    /**
     * Converts the duration given in sourceUnit to this unit, truncating.
     */
    public long convert(long sourceDuration, TimeUnit sourceUnit) {
        return sourceDuration * sourceUnit.mMillis / mMillis;
    }
}
