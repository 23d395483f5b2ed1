package events;

/**
 * Carries a changed preference: its key and its new value.
 */
public class PreferenceChangeEvent {

    public final String key;
    public final Object value;

    public PreferenceChangeEvent(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
