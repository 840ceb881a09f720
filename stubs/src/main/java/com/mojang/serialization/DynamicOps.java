// Stand-in for DataFixerUpper's DynamicOps: how to build and read one encoded format (JSON, NBT).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.Map;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    T createNumeric(Number number);

    default T createByte(byte value) { return createNumeric(value); }
    default T createShort(short value) { return createNumeric(value); }
    default T createInt(int value) { return createNumeric(value); }
    default T createLong(long value) { return createNumeric(value); }
    default T createFloat(float value) { return createNumeric(value); }
    default T createDouble(double value) { return createNumeric(value); }

    T createBoolean(boolean value);

    T createString(String value);

    T createList(Stream<T> input);

    T createMap(Stream<Pair<T, T>> map);

    default T createMap(Map<T, T> map) {
        return createMap(map.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue())));
    }

    DataResult<Number> getNumberValue(T input);

    default Number getNumberValue(T input, Number defaultValue) {
        return getNumberValue(input).result().orElse(defaultValue);
    }

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(number -> number.byteValue() != 0);
    }

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    default DataResult<MapLike<T>> getMap(T input) {
        return getMapValues(input).map(entries -> {
            Map<String, T> byKey = new java.util.LinkedHashMap<>();
            // This stub indexes entries by the string form of each key and drops any key that
            // getStringValue rejects, so get(T) cannot find those entries either. The library's
            // map view keeps every key as a value of the format and finds a string key by passing
            // it through createString.
            entries.forEach(p -> getStringValue(p.getFirst()).result().ifPresent(k -> byKey.put(k, p.getSecond())));
            DynamicOps<T> ops = this;
            return new MapLike<T>() {
                @Override public T get(T key) { return ops.getStringValue(key).result().map(byKey::get).orElse(null); }
                @Override public T get(String key) { return byKey.get(key); }
                @Override public Stream<Pair<T, T>> entries() {
                    return byKey.entrySet().stream().map(e -> Pair.of(ops.createString(e.getKey()), e.getValue()));
                }
                @Override public String toString() { return byKey.toString(); }
            };
        });
    }

    default DataResult<T> get(T input, String key) {
        return getMap(input).flatMap(map -> {
            T value = map.get(key);
            return value == null ? DataResult.error(() -> "No key " + key + " in " + input) : DataResult.success(value);
        });
    }

    /** Adds entries to a map value (or to the empty value, giving a new map). */
    DataResult<T> mergeToMap(T map, Stream<Pair<T, T>> entries);

    default DataResult<T> mergeToMap(T map, T key, T value) {
        return mergeToMap(map, Stream.of(Pair.of(key, value)));
    }

    /** Copies a value of these ops into another format. */
    <U> U convertTo(DynamicOps<U> outOps, T input);

    default <U> U convertMap(DynamicOps<U> outOps, T input) {
        return outOps.createMap(getMapValues(input).result().orElse(Stream.empty())
                .map(p -> Pair.of(convertTo(outOps, p.getFirst()), convertTo(outOps, p.getSecond()))));
    }

    default <U> U convertList(DynamicOps<U> outOps, T input) {
        return outOps.createList(getStream(input).result().orElse(Stream.empty()).map(e -> convertTo(outOps, e)));
    }
}
