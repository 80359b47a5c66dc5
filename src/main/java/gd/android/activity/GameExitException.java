package gd.android.activity;

/**
 * Checked exception type with no fields or behaviour of its own.
 */
public final class GameExitException extends Exception {
}
