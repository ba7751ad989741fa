/*
 * Positional byte storage with bulk array writes and reads, single-byte writes, and store-to-store
 * copies.
 */
package app.zip.buffer;

public interface ByteStore {
    public void putBytes(byte[] source, int srcPos, int destPos, int len);
    public void copyTo(int srcPos, ByteStore destBuffer, int destPos, int len);
    public void setByte(int pos, byte value);
    public void getBytes(int pos, byte[] dest, int offset, int len);
}
