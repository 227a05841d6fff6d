/*
 * Checked exception that carries only a message and no cause.
 */
package beldetia.reaction;

/**
 * Thrown when a reaction cannot be set up or performed.
 */
public class ReactionException extends Exception {

    public ReactionException(final String message) {
        super(message);
    }
}
