// Stand-in for Ice and Fire's IafCommonConfig: the common settings this project's isolation policy sets by name.
package com.iafenvoy.iceandfire.config;

public final class IafCommonConfig {
    public static final IafCommonConfig INSTANCE = new IafCommonConfig();

    public final Dragon dragon = new Dragon();

    public static final class Dragon {
        public final Entry<Boolean> generateDens = new Entry<>(true);
        public final Entry<Integer> griefing = new Entry<>(2);
    }

    /** One setting: keeps the value it was given. */
    public static final class Entry<T> {
        private T value;

        public Entry(T value) {
            this.value = value;
        }

        public void setValue(T value) {
            this.value = value;
        }
    }
}
