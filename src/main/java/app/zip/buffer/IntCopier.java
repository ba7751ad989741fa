/*
 * Static helper that writes ints from an array into any IntStore.
 */
package app.zip.buffer;

public class IntCopier {
    public static void copyInts(final int[] source, final int srcPos, final IntStore destStore, final int destPos, final int len) {
        destStore.putInts(source, srcPos, destPos, len);
    }
}
