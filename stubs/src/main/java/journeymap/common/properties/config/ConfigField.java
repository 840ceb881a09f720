// Stand-in for JourneyMap's ConfigField: one typed setting with its current value.
package journeymap.common.properties.config;

public class ConfigField<T> {
    private T value;

    public ConfigField(T defaultValue) {
        this.value = defaultValue;
    }

    public T get() {
        return value;
    }

    public ConfigField<T> set(T value) {
        this.value = value;
        return this;
    }
}
