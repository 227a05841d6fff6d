/*
 * Attaches a fixed SizeEstimate to an iterator. The factories either take the element count as an
 * exact size or mark the size as unknown, and withSize builds the delegating wrapper.
 */
package beldetia.reaction.util;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * An {@link Iterator} that tells what it knows of its size.
 */
public interface SizedIterator<T> extends Iterator<T> {

    /**
     * @return The number of elements of the whole iteration, as far as it is known.
     */
    SizeEstimate size();

    /**
     * @return An iterator over the given elements, with their count as its exact size.
     */
    @SafeVarargs
    static <T> SizedIterator<T> of(final T... elements) {
        return of(Arrays.asList(elements));
    }

    /**
     * @return An iterator over the given list, with its size as its exact size.
     */
    static <T> SizedIterator<T> of(final List<T> elements) {
        // The size is read once here, so a later change in the list's length does not update it.
        return withSize(elements.iterator(), new SizeEstimate.ExactSize(elements.size()));
    }

    /**
     * @return The given iterator, with an unknown size.
     */
    static <T> SizedIterator<T> withUnknownSize(final Iterator<T> iterator) {
        return withSize(iterator, SizeEstimate.UnknownSize.UNKNOWN);
    }

    /**
     * Only hasNext and next delegate; remove keeps Iterator's default, which throws
     * UnsupportedOperationException.
     */
    private static <T> SizedIterator<T> withSize(final Iterator<T> iterator, final SizeEstimate size) {
        return new SizedIterator<>() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public T next() {
                return iterator.next();
            }

            @Override
            public SizeEstimate size() {
                // Returns the same estimate object on every call.
                return size;
            }
        };
    }
}
