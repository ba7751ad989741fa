package app.zip;

/**
 * Signals that a zip error occurred.
 *
 */
public class StreamFormatException extends Exception {
}
