/*
 * Models size knowledge as a sealed hierarchy: an ExactSize, or an InexactSize that is either an
 * EstimatedSize with a number or UNKNOWN. Progress comes from ratioOf, which divides a lazily read
 * count by the size, or yields empty when nothing is known.
 */
package beldetia.reaction.util;

import java.util.OptionalDouble;
import java.util.function.LongSupplier;

/**
 * What a {@link SizedIterator} knows of its size: an exact size, an estimate that may still change, or nothing.
 */
public sealed interface SizeEstimate permits SizeEstimate.ExactSize, SizeEstimate.InexactSize {

    /**
     * @return The same size as an estimate. A known size keeps its number, an unknown size stays unknown.
     */
    InexactSize toEstimated();

    /**
     * @param count The counted part, for example the number of processed items
     * @return The count divided by the size, or empty when the size is unknown.
     */
    OptionalDouble ratioOf(LongSupplier count);

    /**
     * A size that is known and does not change.
     */
    record ExactSize(long size) implements SizeEstimate {
        @Override
        public InexactSize toEstimated() {
            return new EstimatedSize(size);
        }

        @Override
        public OptionalDouble ratioOf(final LongSupplier count) {
            // An exact size computes its ratio the same way as the equal estimate.
            return toEstimated().ratioOf(count);
        }
    }

    /**
     * A size that may still change.
     */
    sealed interface InexactSize extends SizeEstimate permits EstimatedSize, UnknownSize {
        @Override
        default InexactSize toEstimated() {
            return this;
        }
    }

    /**
     * The best known size so far.
     */
    record EstimatedSize(long size) implements InexactSize {
        @Override
        public OptionalDouble ratioOf(final LongSupplier count) {
            // Double division: a count of 5 for size 20 gives 0.25; a size of 0 gives Infinity, or
            // NaN when the count is also 0.
            return OptionalDouble.of((double) count.getAsLong() / size);
        }
    }

    enum UnknownSize implements InexactSize {
        UNKNOWN;

        @Override
        public OptionalDouble ratioOf(final LongSupplier count) {
            // The count supplier is never called here.
            return OptionalDouble.empty();
        }
    }
}
