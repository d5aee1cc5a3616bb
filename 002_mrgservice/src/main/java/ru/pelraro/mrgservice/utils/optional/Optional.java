/*
 * Wraps a value that may be null. Presence means non-null, so of(null) behaves like empty(), and
 * get returns null instead of throwing when the value is absent.
 */
package ru.pelraro.mrgservice.utils.optional;

/**
 * A value that may be absent.
 */
public class Optional<T> {

    private final T value;

    private Optional(T value) {
        this.value = value;
    }

    public static <T> Optional<T> of(T value) {
        return new Optional<>(value);
    }

    public static <T> Optional<T> empty() {
        return new Optional<>(null);
    }

    public boolean isPresent() {
        return value != null;
    }

    public T get() {
        return value;
    }
}
