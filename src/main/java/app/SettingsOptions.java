package app;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The options of the settings screen; entries lists them in order. */
public enum SettingsOptions {
    ACCOUNTS,
    LANGUAGE;

    public static final List<SettingsOptions> entries = Collections.unmodifiableList(Arrays.asList(values()));
}
