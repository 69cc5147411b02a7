package lanvaVio;

/**
 * Settings read from the JVM's system properties, so they are given with -Dname=value.
 */
public class SettingsManager {

    private static final SettingsManager global = new SettingsManager ();

    public static SettingsManager defaultGlobal () {
        return global;
    }

    public String getProperty (String name, String defaultValue) {
        return System.getProperty (name, defaultValue);
    }
}
