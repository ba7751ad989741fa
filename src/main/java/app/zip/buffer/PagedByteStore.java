/*
 * Keeps only written regions in memory; reads from untouched pages yield zeros without allocating
 * anything. setByte is the only place pages are created, and putBytes, like copyTo calls from
 * other stores into this one, goes through it; getByte and getBytes only read. Position pos maps
 * to page pos >> 9 and index pos & 0x1ff.
 */
package app.zip.buffer;

import java.util.Vector;

/* Byte storage split into pages of 512 bytes, each allocated on first write. */
public final class PagedByteStore extends BufferCopy implements ByteStore {
    private int size;
    private int allocated;
    private final byte[][] buffer;
    private final int numPages;
    private final int lastPageSize;

    /**
     * The page table is sized up front: size 1100 gives two full pages plus a last page of 76, so
     * three slots; a negative size leaves no page table.
     */
    public PagedByteStore(final int size) {
        this.size = size;
        if (this.size >= 0) {
            final int numFilledPages = this.size / 512;
            this.lastPageSize = this.size - (numFilledPages * 512);
            this.numPages = numFilledPages + (this.lastPageSize > 0 ? 1 : 0);
            this.buffer = new byte[this.numPages][];
        } else {
            this.buffer = null;
            this.numPages = 0;
            this.lastPageSize = 0;
        }
    }

    public final void setByte(final int pos, final byte b) {
        final int page = pos >> 9;
        if (this.buffer[page] == null) {
            // Only the final page may be shorter than 512; allocated grows by each new page's
            // length.
            final int pageSize = page == this.buffer.length - 1 && this.lastPageSize > 0 ? this.lastPageSize : 512;
            this.buffer[page] = new byte[pageSize];
            this.allocated += pageSize;
        }
        this.buffer[page][pos & 0x1ff] = b;
    }

    public final byte getByte(final int pos) {
        final int page = pos >> 9;
        final int arrayIndex = pos & 0x1ff;
        // An unwritten page reads as zero and stays unallocated.
        if (this.buffer[page] == null) {
            return 0;
        }
        return this.buffer[page][arrayIndex];
    }

    public final void putBytes(final byte[] source, final int srcPos, final int destPos, final int len) {
        for (int i = 0; i < len; i++) {
            this.setByte(destPos + i, source[srcPos + i]);
        }
    }

    public final void getBytes(final int srcPos, final byte[] dest, final int destPos, final int len) {
        // Split the range at page edges, then copy each piece or zero it
        // when its page has not been allocated.
        final Vector boundaries = new Vector();
        final int shift = destPos - srcPos;
        final int endSrcPos = srcPos + len;
        // First page edge after srcPos: for srcPos 700 this is 1024.
        final int pageAdjustedSrcPos = srcPos / 512 * 512 + 512;

        // make up boundaries vector
        boundaries.addElement(new Integer(srcPos));
        for (int idx = pageAdjustedSrcPos; idx < endSrcPos; idx += 512) {
            if (PagedByteStore.boundaryAt(boundaries.size() - 1, boundaries) < idx) {
                boundaries.addElement(new Integer(idx));
            }
        }
        boundaries.addElement(new Integer(endSrcPos));

        // Trace srcPos 700, len 400: boundaries 700, 1024, 1100 give pieces of 324 bytes from page
        // 1 index 188 and 76 bytes from page 2 index 0.
        for (int i = 0; i < boundaries.size() - 1; i++) {
            final int allocStart = ((Integer) boundaries.elementAt(i)).intValue();
            final int allocEnd = ((Integer) boundaries.elementAt(i + 1)).intValue() - 1;
            final int allocLen = allocEnd - allocStart + 1;
            final int page = allocStart / 512;
            final int arrayIndex = allocStart % 512;
            final int destStart = allocStart + shift;

            if (this.buffer[page] != null) {
                System.arraycopy(this.buffer[page], arrayIndex, dest, destStart, allocLen);
            } else {
                PagedByteStore.clearRange(dest, destStart, allocLen);
            }
        }
    }

    public final void copyTo(final int srcPos, final ByteStore target, final int destPos, final int len) {
        for (int i = 0; i < len; i++) {
            // Copies byte by byte, so unwritten source pages arrive as zeros and the target
            // allocates its own storage.
            target.setByte(destPos + i, this.getByte(srcPos + i));
        }
    }

    /**
     * Zero-fills len bytes from start in chunks taken from a fresh zeroed array of at most 50
     * bytes, clipping writes at the end of buffer; len 76 writes 50 then 26.
     */
    private static final void clearRange(final byte[] buffer, final int start, final int len) {
        final byte[] refBuffer = new byte[Math.min(50, buffer.length)];
        final int chunks = len / refBuffer.length;

        for (int i = 0; i <= chunks; i++) {
            final int dstIdx = start + (i * refBuffer.length);
            final int remaining = len - (i * refBuffer.length);
            if (dstIdx < buffer.length && remaining > 0) {
                System.arraycopy(refBuffer, 0, buffer, dstIdx, Math.min(Math.min(refBuffer.length, remaining), buffer.length - dstIdx));
            }
        }
    }

    private static final int boundaryAt(final int index, final Vector boundaries) {
        return ((Integer) boundaries.elementAt(index)).intValue();
    }

}
