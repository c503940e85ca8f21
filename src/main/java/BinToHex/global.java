/*
 * Holds the shared flag that a window close sets to end the conversion loop.
 */
package BinToHex;

public class global {
    public static boolean exitFlag = false;
}
