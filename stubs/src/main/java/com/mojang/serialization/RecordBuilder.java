// Stand-in for DataFixerUpper's RecordBuilder: collects encoded fields of one record, then builds the map.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RecordBuilder<T> {
    private final DynamicOps<T> ops;
    private final Map<String, T> fields = new LinkedHashMap<>();
    private final List<String> errors = new ArrayList<>();

    public RecordBuilder(DynamicOps<T> ops) {
        this.ops = ops;
    }

    public DynamicOps<T> ops() {
        return ops;
    }

    public RecordBuilder<T> add(String key, T value) {
        fields.put(key, value);
        return this;
    }

    public RecordBuilder<T> add(String key, DataResult<T> value) {
        value.resultOrPartial(errors::add).ifPresent(v -> fields.put(key, v));
        return this;
    }

    public RecordBuilder<T> withErrorsFrom(DataResult<?> result) {
        result.error().ifPresent(e -> errors.add(e.message()));
        return this;
    }

    /** Puts the fields into prefix (a map or empty value of these ops). */
    public DataResult<T> build(T prefix) {
        // DataFixerUpper's builders start empty again after build. This one keeps its fields and
        // errors, so a second build repeats them.
        DataResult<T> result = ops.mergeToMap(prefix, fields.entrySet().stream()
                .map(e -> Pair.of(ops.createString(e.getKey()), e.getValue())));
        if (errors.isEmpty()) return result;
        String joined = String.join("; ", errors);
        return DataResult.error(() -> joined, result.resultOrPartial().orElse(null));
    }
}
