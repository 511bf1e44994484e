/*
 * Maps a configured environment name to one of two values by matching each value's aliases
 * case-insensitively, returning Development for null or unknown input, e.g. "PROD" gives
 * Production.
 */
package us.belvara;

import org.apache.commons.lang3.StringUtils;

public enum Environment {
    Production("prod", "production"),
    Development("dev", "development");
    private final String[] names;

    Environment(String... names) {
        this.names = names;
    }

    public static Environment detect(String value) {
        for (Environment environment : values()) {
            for (String name : environment.names) {
                if (StringUtils.equalsIgnoreCase(name, value)) {
                    return environment;
                }
            }
        }
        return Development;
    }
}
