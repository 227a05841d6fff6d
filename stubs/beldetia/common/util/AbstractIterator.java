package beldetia.common.util;

/**
 * Stand-in for the iterator base of the maker's common library, which cannot be had here. It hands the work on to
 * Guava's {@link com.google.common.collect.AbstractIterator}: implement {@code computeNext()} and call
 * {@code endOfData()} at the end.
 */
public abstract class AbstractIterator<T> extends com.google.common.collect.AbstractIterator<T> {
}
