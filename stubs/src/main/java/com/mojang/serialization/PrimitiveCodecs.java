// Stand-in for DataFixerUpper's primitive codecs: numbers, booleans and strings read through DynamicOps.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

final class PrimitiveCodecs {
    private PrimitiveCodecs() {
    }

    private interface Reader<A> {
        <T> DataResult<A> read(DynamicOps<T> ops, T input);
    }

    private interface Writer<A> {
        <T> T write(DynamicOps<T> ops, A value);
    }

    private static <A> Codec<A> of(String name, Reader<A> reader, Writer<A> writer) {
        return new Codec<>() {
            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return reader.read(ops, input).map(a -> Pair.of(a, ops.empty()));
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                // The prefix argument is ignored, and the written primitive is returned as is.
                // DataFixerUpper's primitive codecs pass it through ops.mergeToPrimitive, which
                // fails when the prefix is not empty.
                return DataResult.success(writer.write(ops, input));
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    static final Codec<Boolean> BOOL = of("Bool", new Reader<>() {
        @Override public <T> DataResult<Boolean> read(DynamicOps<T> ops, T input) { return ops.getBooleanValue(input); }
    }, new Writer<>() {
        @Override public <T> T write(DynamicOps<T> ops, Boolean value) { return ops.createBoolean(value); }
    });

    static final Codec<Byte> BYTE = of("Byte", new Reader<>() {
        @Override public <T> DataResult<Byte> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::byteValue); }
    }, new Writer<>() {
        @Override public <T> T write(DynamicOps<T> ops, Byte value) { return ops.createByte(value); }
    });

    static final Codec<Short> SHORT = of("Short", new Reader<>() {
        @Override public <T> DataResult<Short> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::shortValue); }
    }, new Writer<>() {
        @Override public <T> T write(DynamicOps<T> ops, Short value) { return ops.createShort(value); }
    });

    static final Codec<Integer> INT = of("Int", new Reader<>() {
        @Override public <T> DataResult<Integer> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::intValue); }
    }, new Writer<>() {
        @Override public <T> T write(DynamicOps<T> ops, Integer value) { return ops.createInt(value); }
    });

    static final Codec<Long> LONG = of("Long", new Reader<>() {
        @Override public <T> DataResult<Long> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::longValue); }
    }, new Writer<>() {
        @Override public <T> T write(DynamicOps<T> ops, Long value) { return ops.createLong(value); }
    });

    static final Codec<Float> FLOAT = of("Float", new Reader<>() {
        @Override public <T> DataResult<Float> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::floatValue); }
    }, new Writer<>() {
        @Override public <T> T write(DynamicOps<T> ops, Float value) { return ops.createFloat(value); }
    });

    static final Codec<Double> DOUBLE = of("Double", new Reader<>() {
        @Override public <T> DataResult<Double> read(DynamicOps<T> ops, T input) { return ops.getNumberValue(input).map(Number::doubleValue); }
    }, new Writer<>() {
        @Override public <T> T write(DynamicOps<T> ops, Double value) { return ops.createDouble(value); }
    });

    static final Codec<String> STRING = of("String", new Reader<>() {
        @Override public <T> DataResult<String> read(DynamicOps<T> ops, T input) { return ops.getStringValue(input); }
    }, new Writer<>() {
        @Override public <T> T write(DynamicOps<T> ops, String value) { return ops.createString(value); }
    });
}
