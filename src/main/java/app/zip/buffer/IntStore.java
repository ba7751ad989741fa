/*
 * Positional int storage: bulk writes from an array and single reads.
 */
package app.zip.buffer;

public interface IntStore {
    public void putInts(int[] buffer, int srcPos, int destPos, int len);
    public int getInt(int pos);
}
