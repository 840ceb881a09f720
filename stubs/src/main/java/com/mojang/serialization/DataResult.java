// Stand-in for DataFixerUpper's DataResult: a value or an error message (with an optional partial value).
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * This stub does not override equals or hashCode, so two successful results holding equal values
 * are not equal here. The library's results compare by value.
 */
public final class DataResult<R> {
    private final R value;
    private final boolean success;
    private final Supplier<String> message;

    private DataResult(R value, boolean success, Supplier<String> message) {
        this.value = value;
        this.success = success;
        this.message = message;
    }

    public static <R> DataResult<R> success(R result) {
        return new DataResult<>(result, true, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, false, message);
    }

    public static <R> DataResult<R> error(Supplier<String> message, R partialResult) {
        return new DataResult<>(partialResult, false, message);
    }

    public record Error<R>(Supplier<String> messageSupplier, Optional<R> partialValue) {
        public String message() {
            return messageSupplier.get();
        }
    }

    public boolean isSuccess() { return success; }
    public boolean isError() { return !success; }

    public Optional<R> result() {
        return success ? Optional.ofNullable(value) : Optional.empty();
    }

    public Optional<Error<R>> error() {
        return success ? Optional.empty() : Optional.of(new Error<>(message, Optional.ofNullable(value)));
    }

    public Optional<R> resultOrPartial() {
        return Optional.ofNullable(value);
    }

    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (!success) onError.accept(message.get());
        return Optional.ofNullable(value);
    }

    public R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    public <E extends Throwable> R getOrThrow(Function<String, E> exceptionSupplier) throws E {
        if (!success) throw exceptionSupplier.apply(message.get());
        return value;
    }

    public R getPartialOrThrow() {
        if (value == null) throw new IllegalStateException(message.get());
        return value;
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
        if (success) return success(function.apply(value));
        return new DataResult<>(value == null ? null : function.apply(value), false, message);
    }

    public <T> DataResult<T> flatMap(Function<? super R, DataResult<T>> function) {
        if (success) return function.apply(value);
        if (value == null) return new DataResult<>(null, false, message);
        DataResult<T> next = function.apply(value);
        Supplier<String> first = message;
        return new DataResult<>(next.value, false,
                next.success ? first : () -> first.get() + "; " + next.message.get());
    }

    public DataResult<R> mapError(Function<String, String> function) {
        if (success) return this;
        Supplier<String> old = message;
        return new DataResult<>(value, false, () -> function.apply(old.get()));
    }

    public DataResult<R> setPartial(R partial) {
        return success ? this : new DataResult<>(partial, false, message);
    }

    public DataResult<R> promotePartial(Consumer<String> onError) {
        if (success) return this;
        onError.accept(message.get());
        return value == null ? this : success(value);
    }

    public DataResult<R> ifSuccess(Consumer<? super R> consumer) {
        if (success) consumer.accept(value);
        return this;
    }

    public DataResult<R> ifError(Consumer<? super Error<R>> consumer) {
        error().ifPresent(consumer);
        return this;
    }

    @Override
    public String toString() {
        return success ? "DataResult.Success[" + value + "]" : "DataResult.Error['" + message.get() + "'" + (value == null ? "" : ": " + value) + "]";
    }
}
