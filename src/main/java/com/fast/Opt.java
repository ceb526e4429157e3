package com.fast;

import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * <pre>
 * 值的处理
 * 效果：
 * 1. 默认值提供
 * 2. 链式处理
 * 3. 避免繁琐的null判断
 * </pre>
 */
public final class Opt<T> {
    /**
     * Shared empty instance; empty() hands out this same object for every type.
     */
    private static final Opt<?> EMPTY = new Opt<>();
    private final T value;

    /**
     * Constructs an empty instance.
     *
     * @implNote Generally only one empty instance, {@link Opt#EMPTY},
     * should exist per VM.
     */
    private Opt() {
        // Only EMPTY uses this constructor, so a null value means empty everywhere in the class.
        this.value = null;
    }

    /**
     * Returns an empty {@code Opt} instance.  No value is present for this Opt.
     *
     * @param <T> Type of the non-existent value
     * @return an empty {@code Opt}
     * @apiNote Though it may be tempting to do so, avoid testing if an object
     * is empty by comparing with {@code ==} against instances returned by
     * {@code Opt.empty()}. Instead, use {@link #isPresent()}.
     */
    public static <T> Opt<T> empty() {
        @SuppressWarnings("unchecked")
        Opt<T> t = (Opt<T>) EMPTY;
        return t;
    }

    /**
     * Constructs an instance with the value present.
     *
     * @param value the non-null value to be present
     * @throws NullPointerException if value is null
     */
    private Opt(T value) {
        // Rejects null here so that any non-empty instance always holds a value.
        this.value = Objects.requireNonNull(value);
    }

    /**
     * Returns an {@code Opt} with the specified present non-null value.
     *
     * @param <T>   the class of the value
     * @param value the value to be present, which must be non-null
     * @return an {@code Opt} with the value present
     * @throws NullPointerException if value is null
     */
    private static <T> Opt<T> ofValue(T value) {
        return new Opt<>(value);
    }

    /**
     * Returns an {@code Opt} describing the specified value, if non-null,
     * otherwise returns an empty {@code Opt}.
     *
     * @param <T>   the class of the value
     * @param value the possibly-null value to describe
     * @return an {@code Opt} with a present value if the specified value
     * is non-null, otherwise an empty {@code Opt}
     */
    public static <T> Opt<T> of(T value) {
        // Maps null to the shared empty instance, so of never throws on null, unlike ofValue.
        return value == null ? empty() : ofValue(value);
    }

    /**
     * If a value is present, returns the value, otherwise throws
     * {@code NoSuchElementException}.
     *
     * @return the non-null value described by this {@code Opt}
     * @throws NoSuchElementException if no value is present
     */
    public T get() {
        if (value == null) {
            throw new NoSuchElementException("No message present");
        }
        return value;
    }

    /**
     * Return {@code true} if there is a value present, otherwise {@code false}
     *
     * @return {@code true} if there is a value present, otherwise {@code false}
     */
    public boolean isPresent() {
        return value != null;
    }

    /**
     * If a value is present, performs the given action with the value,
     * otherwise does nothing.
     *
     * @param consumer block to be executed if a value is present
     * @throws NullPointerException if value is present and the given action
     *                              is {@code null}
     */
    public void present(Caller<? super T> consumer) {
        if (value != null) {
            consumer.call(value);
        }
    }

    /**
     * If a value is present, and the value matches the given predicate,
     * return an {@code Opt} describing the value, otherwise return an
     * empty {@code Opt}.
     *
     * @param predicate a predicate to apply to the value, if present
     * @return an {@code Opt} describing the value of this {@code Opt}
     * if a value is present and the value matches the given predicate,
     * otherwise an empty {@code Opt}
     * @throws NullPointerException if the predicate is {@code null}
     */
    public Opt<T> filter(Result1<? super T, Boolean> predicate) {
        Objects.requireNonNull(predicate);
        if (!isPresent()) {
            return this;
        } else {
            // Returns this instance when the test passes; a Boolean null from the predicate would
            // throw on unboxing.
            return predicate.call(value) ? this : empty();
        }
    }

    /**
     * If a value is present, apply the provided mapping function to it,
     * and if the result is non-null, return an {@code Opt} describing the
     * result.  Otherwise return an empty {@code Opt}.
     *
     * @param <U>    The type of the result of the mapping function
     * @param mapper a mapping function to apply to the value, if present
     * @return an {@code Opt} describing the result of applying a mapping
     * function to the value of this {@code Opt}, if a value is present,
     * otherwise an empty {@code Opt}
     * @throws NullPointerException if the mapping function is {@code null}
     */
    public <U> Opt<U> map(Result1<? super T, ? extends U> mapper) {
        Objects.requireNonNull(mapper);
        if (!isPresent()) {
            return empty();
        } else {
            // A mapper result of null becomes empty instead of failing.
            return Opt.of(mapper.call(value));
        }
    }

    /**
     * If a value is present, apply the provided {@code Opt}-bearing
     * mapping function to it, return that result, otherwise return an empty
     * {@code Opt}.  This method is similar to {@link #map(Result1)},
     * but the provided mapper is one whose result is already an {@code Opt},
     * and if invoked, {@code flatMap} does not wrap it within an additional
     * {@code Opt}.
     *
     * @param <U>    The type of value of the {@code Opt} returned by the
     *               mapping function
     * @param mapper a mapping function to apply to the value, if present
     * @return the result of applying an {@code Opt}-bearing mapping
     * function to the value of this {@code Opt}, if a value is present,
     * otherwise an empty {@code Opt}
     * @throws NullPointerException if the mapping function is {@code null} or
     *                              returns a {@code null} result
     */
    public <U> Opt<U> flatMap(Result1<? super T, Opt<U>> mapper) {
        Objects.requireNonNull(mapper);
        if (!isPresent()) {
            return empty();
        } else {
            // An empty result must be Opt.empty(), not null; null from the mapper throws
            // NullPointerException.
            return Objects.requireNonNull(mapper.call(value));
        }
    }

    /**
     * Return an {@code Opt} of the value if present, otherwise an
     * {@code Opt} of {@code other}.
     *
     * @param other the value to be used if there is no value present, may
     *              be null
     * @return an {@code Opt} of the value, if present, otherwise of {@code other}
     */
    public Opt<T> orElse(T other) {
        // Unlike Optional.orElse this returns an Opt, not a value; it is empty only when both this
        // value and other are null.
        return Opt.of(value != null ? value : other);
    }

    /**
     * Return the value if present, otherwise invoke {@code other} and return
     * the result of that invocation.
     *
     * @param supplier a {@code Result} whose result is returned if no value
     *                 is present
     * @return the value if present otherwise the result of {@code supplier.call()}
     * @throws NullPointerException if value is not present and {@code supplier} is
     *                              null
     */
    public T orElseGet(Result<? extends T> supplier) {
        // The supplier is called only when empty, and its result may be null.
        return value != null ? value : supplier.call();
    }

    /**
     * Return the contained value, if present, otherwise throw an exception
     * to be created by the provided supplier.
     *
     * @param <X>               Type of the exception to be thrown
     * @param exceptionSupplier The supplier which will return the exception to
     *                          be thrown
     * @return the present value
     * @throws X                    if there is no value present
     * @throws NullPointerException if no value is present and
     *                              {@code exceptionSupplier} is {@code null}
     * @apiNote A method reference to the exception constructor with an empty
     * argument list can be used as the supplier. For example,
     * {@code IllegalStateException::new}
     */
    public <X extends Throwable> T orElseThrow(Result<? extends X> exceptionSupplier) throws X {
        if (value != null) {
            return value;
        } else {
            throw exceptionSupplier.call();
        }
    }

    /**
     * Takes a prebuilt exception and trims the top three frames of the current stack into it, so
     * the trace is rebuilt at the point of the throw.
     */
    public <X extends Throwable> T orElseThrow(X e) throws X {
        if (value != null) {
            return value;
        } else {
            // Depth 3 skips getStackTrace, fill and this method, so the trace starts at the caller
            // of orElseThrow.
            throw Verifier.fill(e, 3);
        }
    }

    /**
     * Indicates whether some other object is "equal to" this Opt. The
     * other object is considered equal if:
     * <ul>
     * <li>it is also an {@code Opt} and;
     * <li>both instances have no value present or;
     * <li>the present values are "equal to" each other via {@code equals()}.
     * </ul>
     *
     * @param obj an object to be tested for equality
     * @return {code true} if the other object is "equal to" this object
     * otherwise {@code false}
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof Opt)) {
            return false;
        }

        Opt<?> other = (Opt<?>) obj;

        // Two empty instances are equal, since both values are null.
        return Objects.equals(this.value, other.value);
    }

    /**
     * Returns the hash code of the value, if present, otherwise {@code 0}
     * (zero) if no value is present.
     *
     * @return hash code value of the present value or {@code 0} if no value is
     * present
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    /**
     * Returns a non-empty string representation of this Opt suitable for
     * debugging.
     *
     * @return the string representation of this instance
     * @implSpec If a value is present the result must include its string
     * representation in the result. Empty and present Opts shall be
     * unambiguously differentiated.
     */
    @Override
    public String toString() {
        return value != null
                ? String.format("Opt[%s]", value)
                : "Opt.empty";
    }
}
