/*
 * Static helpers that move bytes between ByteStore instances and plain arrays, each delegating to
 * a store's own copy method; copyBetween skips the call when len is zero.
 */
package app.zip.buffer;

public class BufferCopy {
    public static void copyBetween(final ByteStore srcStore, final int srcPos, final ByteStore destStore, final int destPos, final int len) {
        if (len == 0) {
            return;
        }
        srcStore.copyTo(srcPos, destStore, destPos, len);
    }

    public static final void copyToArray(final ByteStore srcStore, final int srcPos, final byte[] destArray, final int destPos, final int len) {
        srcStore.getBytes(srcPos, destArray, destPos, len);
    }

    public static void copyFromArray(final byte[] srcArray, final int srcPos, final ByteStore destStore, final int destPos, final int len) {
        destStore.putBytes(srcArray, srcPos, destPos, len);
    }
}
