/*
 * Int counterpart of the paged byte store: setInt creates a page on the first write to it, getInt
 * reads an unwritten page as zero without allocating, and putInts writes each element through
 * setInt. Position pos maps to page pos >> 9 and index pos & 0x1ff.
 */
package app.zip.buffer;

/* Int storage split into pages of 512 entries, each allocated on first write. */
public final class PagedIntStore extends IntCopier implements IntStore {
    private int size;
    private int allocated;
    private final int[][] buffer;
    private final int numPages;
    private final int lastPageSize;

    /**
     * Size 512 gives exactly one full page with lastPageSize 0; size 513 gives two pages, the
     * second holding one int.
     */
    public PagedIntStore(final int size) {
        this.size = size;
        if (this.size >= 0) {
            final int numFilledPages = this.size / 512;
            this.lastPageSize = this.size - (numFilledPages * 512);
            this.numPages = numFilledPages + (this.lastPageSize > 0 ? 1 : 0);
            this.buffer = new int[this.numPages][];
        } else {
            this.buffer = null;
            this.numPages = 0;
            this.lastPageSize = 0;
        }
    }

    public final void setInt(final int pos, final int i) {
        final int page = pos >> 9;
        if (this.buffer[page] == null) {
            // A page shorter than 512 is used only for the last slot.
            final int pageSize = (page == this.buffer.length - 1) && (this.lastPageSize > 0) ? this.lastPageSize : 512;
            this.buffer[page] = new int[pageSize];
            this.allocated += pageSize;
        }
        this.buffer[page][pos & 0x1ff] = i;
    }

    public final int getInt(final int pos) {
        final int page = pos >> 9;
        final int arrayIndex = pos & 0x1ff;
        if (this.buffer[page] == null) {
            return 0;
        }
        return this.buffer[page][arrayIndex];
    }

    public final void putInts(final int[] source, final int srcPos, final int destPos, final int len) {
        for (int i = 0; i < len; i++) {
            this.setInt(destPos + i, source[srcPos + i]);
        }
    }
}
