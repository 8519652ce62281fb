package plugins.units.time;

import java.text.SimpleDateFormat;

/**
 * Holds the default pattern shared by the time units and one formatter built from it, which each
 * caller gets a copy of, since a SimpleDateFormat must not be used by two threads at once.
 */
public class SupportedTimeFormats {
    static final String DEFAULT_TIME_PATTERN = "dd/MM/yyyy, HH:mm:ss:SSSS";
    private final static SimpleDateFormat defaultTimeFormat =
            new SimpleDateFormat(DEFAULT_TIME_PATTERN);

    static SimpleDateFormat getOnCoreStandardTimeFormat() {
        return (SimpleDateFormat) defaultTimeFormat.clone();
    }
}
