// Stand-in for DataFixerUpper's Either: holds a left value or a right value.
package com.mojang.datafixers.util;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

public abstract class Either<L, R> {
    private Either() {
    }

    public static <L, R> Either<L, R> left(L value) {
        return new Left<>(value);
    }

    public static <L, R> Either<L, R> right(R value) {
        return new Right<>(value);
    }

    public abstract Optional<L> left();

    public abstract Optional<R> right();

    public abstract <T> T map(Function<? super L, ? extends T> l, Function<? super R, ? extends T> r);

    public <C, D> Either<C, D> mapBoth(Function<? super L, ? extends C> l, Function<? super R, ? extends D> r) {
        return map(value -> Either.<C, D>left(l.apply(value)), value -> Either.<C, D>right(r.apply(value)));
    }

    public <C> Either<C, R> mapLeft(Function<? super L, ? extends C> l) {
        return map(value -> Either.<C, R>left(l.apply(value)), Either::right);
    }

    public <C> Either<L, C> mapRight(Function<? super R, ? extends C> r) {
        return map(Either::left, value -> Either.<L, C>right(r.apply(value)));
    }

    public Either<L, R> ifLeft(Consumer<? super L> consumer) {
        left().ifPresent(consumer);
        return this;
    }

    public Either<L, R> ifRight(Consumer<? super R> consumer) {
        right().ifPresent(consumer);
        return this;
    }

    /**
     * Throws an IllegalStateException that names the right value, unlike DataFixerUpper, which
     * throws a RuntimeException wrapping the right value when it is a Throwable and otherwise
     * carrying its toString text.
     */
    public L orThrow() {
        return left().orElseThrow(() -> new IllegalStateException("Either holds a right value: " + right().orElse(null)));
    }

    private static final class Left<L, R> extends Either<L, R> {
        private final L value;

        Left(L value) { this.value = value; }

        @Override public Optional<L> left() { return Optional.of(value); }
        @Override public Optional<R> right() { return Optional.empty(); }
        @Override public <T> T map(Function<? super L, ? extends T> l, Function<? super R, ? extends T> r) { return l.apply(value); }
        @Override public boolean equals(Object o) { return o instanceof Left<?, ?> other && Objects.equals(value, other.value); }
        @Override public int hashCode() { return Objects.hashCode(value); }
        @Override public String toString() { return "Left[" + value + "]"; }
    }

    private static final class Right<L, R> extends Either<L, R> {
        private final R value;

        Right(R value) { this.value = value; }

        @Override public Optional<L> left() { return Optional.empty(); }
        @Override public Optional<R> right() { return Optional.of(value); }
        @Override public <T> T map(Function<? super L, ? extends T> l, Function<? super R, ? extends T> r) { return r.apply(value); }
        @Override public boolean equals(Object o) { return o instanceof Right<?, ?> other && Objects.equals(value, other.value); }
        @Override public int hashCode() { return 31 + Objects.hashCode(value); }
        @Override public String toString() { return "Right[" + value + "]"; }
    }
}
