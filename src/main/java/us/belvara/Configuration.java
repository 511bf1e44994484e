/*
 * Loads application settings once into a shared instance: an optional local properties file in the
 * user's home, then build.properties from the classpath, then a remote properties file fetched
 * over WebDAV with Sardine into the same Properties. The WebDAV URL and credentials come from the
 * environment, system properties or the local file. Construction fails if any of them is missing
 * or the remote fetch fails. getProperty lets local values override the merged build and remote
 * ones.
 */
package us.belvara;

import com.github.sardine.SardineFactory;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

import us.belvara.log.Log;

/**
 * Configuration for the whole application.
 * Combination of local configuration file and build.properties added with remote configuration file.
 */
public class Configuration {
    /**
     * Built during class initialization, so an exception from the constructor surfaces as an
     * initialization error on first use of configuration().
     */
    private static final Configuration INSTANCE = new Configuration();
    private final Properties localProperties = new Properties();
    private final String localPropertiesFile = System.getProperty("user.home") + "/.cuatoi/local.properties";
    private final Properties properties = new Properties();
    private final String davUrl;
    private final String davUsername;
    private final String davPassword;

    private Configuration() {
        // A missing local file is skipped; a read error is only logged, leaving localProperties
        // empty or partly filled.
        if (new File(localPropertiesFile).exists()) {
            try {
                localProperties.load(new FileReader(localPropertiesFile));
                Log.i(this, ".loadLocalProperties(%s):%s items.", localPropertiesFile, localProperties.size());
            } catch (IOException e) {
                Log.w(this, e, ".loadLocalProperties(%s):error.", localPropertiesFile);
            }
        }
        // Must run after the local file is loaded, since getSystemProperty falls back to
        // localProperties.
        this.davUrl = getSystemProperty("CONFIG_DAV_URL");
        this.davUsername = getSystemProperty("CONFIG_DAV_USERNAME");
        this.davPassword = getSystemProperty("CONFIG_DAV_PASSWORD");

        try {
            // If the resource is absent the stream is null and load throws, so the fallback sets
            // environment to dev and build to the current time.
            properties.load(getClass().getResourceAsStream("/build.properties"));
        } catch (Exception e) {
            Log.w(this, "Can not locate /build.properties.");
            properties.setProperty("environment", "dev");
            properties.setProperty("build", String.valueOf(System.currentTimeMillis()));
        }
        try {
            // Remote keys overwrite build.properties keys of the same name, including environment
            // and build; any failure here is rethrown unchecked.
            properties.load(SardineFactory.begin(davUsername, davPassword).get(davUrl));
            Log.i(this, ".loadProperties(%s, %s):env=%s,build=%s,properties=%s items.", davUsername, davUrl, getEnvironment(), getBuild(), properties.size());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Tries the environment variable, then the JVM system property, then the local file, treating
     * blank as missing; e.g. a blank environment value with -DCONFIG_DAV_URL set yields the -D
     * value.
     */
    private String getSystemProperty(String name) {
        String config = System.getenv(name);
        if (StringUtils.isBlank(config)) {
            config = System.getProperty(name);
        }
        if (StringUtils.isBlank(config)) {
            config = localProperties.getProperty(name);
        }
        if (StringUtils.isBlank(config)) {
            throw new IllegalStateException(name + " not found. Please config via system environment or local configuration file at " + localPropertiesFile + ".");
        }
        return config;
    }

    public Properties getProperties() {
        return properties;
    }

    /**
     * Find specified property in configuration.
     *
     * @param name key to find
     * @return value is exists
     * @throws IllegalArgumentException key is not in configuration.
     */
    public String getPropertySafe(String name) {
        String value = getProperty(name);
        if (StringUtils.isBlank(value)) {
            Log.w(this, "Property %s not found.", name);
            throw new IllegalArgumentException(name + " not found in configuration.");
        }
        return value;
    }

    public String getProperty(String name) {
        // Local file values win over remote and build ones; a blank local value falls through to
        // the merged properties.
        String value = localProperties.getProperty(name);
        if (StringUtils.isBlank(value)) {
            value = properties.getProperty(name);
        }
        return value;
    }

    public String getBuild() {
        return properties.getProperty("build");
    }

    public Environment getEnvironment() {
        return Environment.detect(properties.getProperty("environment"));
    }

    public static Configuration configuration() {
        return INSTANCE;
    }
}
