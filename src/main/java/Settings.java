/**
 * Settings defaults.
 */
public final class Settings {

    /** First-run volume, 0..100. */
    public static final int defaultVolume = 100;

    private Settings() {
    }
}
