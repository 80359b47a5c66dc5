/*
 * Holds one shared short value as static state.
 */
package app.anim;

public final class GameFlags {
    public static short value;
}
