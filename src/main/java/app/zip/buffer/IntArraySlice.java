/*
 * Positions passed to getInt and putInts are shifted by offset, so position 0 reads or writes
 * buffer[offset] and the caller's int array is written directly rather than copied.
 */
package app.zip.buffer;

public final class IntArraySlice extends IntCopier implements IntStore {
    private final int[] buffer;
    private final int offset;
    private final int len;

    public IntArraySlice(final int[] buffer) {
        this(buffer, 0, buffer.length);
    }

    public IntArraySlice(final int[] buffer, final int offset, final int len) {
        this.buffer = buffer;
        this.offset = offset;
        this.len = len;
    }

    public final int getInt(final int pos) {
        return this.buffer[this.offset + pos];
    }

    public final void putInts(final int[] source, final int srcPos, final int destPos, final int len) {
        System.arraycopy(source, srcPos, this.buffer, this.offset + destPos, len);
    }
}
