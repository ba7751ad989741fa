/*
 * Checks that the paged byte and int stores read zero where nothing was written and keep written
 * values. It also checks that BufferCopy and IntCopier move ranges between arrays and stores, and
 * that IntArraySlice offsets its index into a backing array.
 */
package app.zip.buffer;

import static org.junit.Assert.*;

import org.junit.Test;

/** The paged stores, the int slice and the copy helpers. */
public class PagedStoreTest {

    @Test
    public void pagedBytesAllocateOnWriteAndReadZeroElsewhere() {
        PagedByteStore store = new PagedByteStore(1300);
        byte[] out = new byte[1300];
        // The 9 planted here must be overwritten, showing that getBytes writes zeros and does not
        // skip unwritten areas.
        out[7] = 9;
        store.getBytes(0, out, 0, 1300);
        assertArrayEquals(new byte[1300], out);

        byte[] in = new byte[200];
        for (int i = 0; i < in.length; i++) {
            in[i] = (byte) (i + 1);
        }
        // This writes the values 1 to 200 at offsets 450 to 649.
        BufferCopy.copyFromArray(in, 0, store, 450, 200);
        store.setByte(1299, (byte) 77);
        assertEquals(77, store.getByte(1299));
        byte[] part = new byte[260];
        BufferCopy.copyToArray(store, 440, part, 0, 260);
        for (int i = 0; i < 260; i++) {
            // part starts at 440, so indices 0 to 9 are still zero, index 10 (offset 450) holds 1,
            // index i holds i - 9, and from index 210 on it is zero again.
            assertEquals(i < 10 || i >= 210 ? 0 : (byte) (i - 9), part[i]);
        }

        PagedByteStore copy = new PagedByteStore(1300);
        BufferCopy.copyBetween(store, 0, copy, 0, 1300);
        // A zero-length copy must change nothing.
        BufferCopy.copyBetween(store, 0, copy, 0, 0);
        byte[] all = new byte[1300];
        byte[] copied = new byte[1300];
        store.getBytes(0, all, 0, 1300);
        copy.getBytes(0, copied, 0, 1300);
        assertArrayEquals(all, copied);
        try {
            // An index equal to the size is out of range.
            new PagedByteStore(1300).setByte(1300, (byte) 1);
            fail();
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }

    @Test
    public void pagedIntsAndSlices() {
        PagedIntStore store = new PagedIntStore(1300);
        assertEquals(0, store.getInt(1299));
        // This copies source elements 1 to 3 (2, 3, 4) to store indices 510 to 512, so 513 stays
        // zero.
        IntCopier.copyInts(new int[] {1, 2, 3, 4}, 1, store, 510, 3);
        assertEquals(2, store.getInt(510));
        assertEquals(4, store.getInt(512));
        assertEquals(0, store.getInt(513));

        int[] backing = new int[8];
        IntArraySlice slice = new IntArraySlice(backing, 2, 4);
        // The slice starts at backing index 2, so slice index 1 is backing[3] and slice index 2 is
        // backing[4].
        IntCopier.copyInts(new int[] {5, 6}, 0, slice, 1, 2);
        assertEquals(5, backing[3]);
        assertEquals(6, slice.getInt(2));
        // The one-argument slice starts at backing index 0, and backing[2] was never written.
        assertEquals(0, new IntArraySlice(backing).getInt(2));
    }
}
