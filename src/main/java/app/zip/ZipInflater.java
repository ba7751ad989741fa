package app.zip;

import compression.InflaterStream;

import java.io.IOException;

/**
 * This class provides support for general purpose de-compression using the
 * ZIP compression library.
 * 
 */
public class ZipInflater {
    /**
     * Kept so reset() can rebuild the stream in the same wrapping mode.
     */
    private boolean nowrap;
    private InflaterStream stream;
    private boolean needDict;
    private boolean finished;

    public ZipInflater(boolean nowrap) throws IOException {
        this.init(nowrap);
    }

    public ZipInflater() throws IOException {
        this(false);
    }    
    
    /**
     * Sets input data for decompression. Should be called whenever
     * needsInput() returns true indicating that more input data is required.
     * @param b the input data bytes
     * @param off the start offset of the data
     * @param len the length of the data
     */    
    public synchronized void setInput(byte[] b, int off, int len) {
        if (b == null) {
            throw new NullPointerException();
        }
        if (off < 0 || len < 0 || off + len > b.length) {
            throw new ArrayIndexOutOfBoundsException();
        }
        this.stream.nextIn = b;
        this.stream.nextInIndex = off;
        this.stream.availIn = len;
    }

    /**
     * Returns true if the input data buffer is empty and setInput()
     * should be called in order to provide more input.
     */    
    public synchronized boolean needsInput() {
        return this.stream.availIn <= 0;
    }

    /**
     * Returns the finished flag of this inflater.
     */    
    public synchronized boolean isFinished() {
        return this.finished;
    }

    /**
     * Returns the dictionary flag, set when the stream returned code 2.
     */    
    public synchronized boolean isDictionaryNeeded() {
        return this.needDict;
    }
    
    /**
     * Inflates into the given buffer and returns the number of bytes written.
     */    
    public synchronized int inflate(byte[] b, int off, int len) throws StreamFormatException, IOException {
        if (b == null) {
            throw new NullPointerException();
        }
        if (off < 0 || len < 0 || off + len > b.length) {
            throw new ArrayIndexOutOfBoundsException();
        }
        return this.inflateBytes(b, off, len);
    }
    
    /**
     * Returns the total number of bytes output from the inflater stream
     */    
    public synchronized int getTotalOut() {
        if (this.stream == null) {
            throw new NullPointerException();
        }
        // The cast truncates totals past 2^31 - 1.
        return (int) this.stream.totalOut;
    }

    /**
     * Resets this inflater for reuse with a newly initialized stream.
     * @throws IOException if the new stream cannot be initialized
     */    
    public synchronized void reset() throws IOException {
        if (this.stream == null) {
            throw new NullPointerException();
        }
        // Dropped before init() so a failed init leaves no stale stream behind; later calls then
        // fail on null.
        this.stream = null;
        this.init(this.nowrap);
        this.needDict = false;
        this.finished = false;
        // Clears leftover input counters so needsInput() reports true until setInput() is called
        // again.
        this.stream.availIn = this.stream.nextInIndex = 0;
    }

    /**
     * Closes the inflater. Any calls on an instance of this class after
     * it has been ended, is illegal.
     */
    public synchronized void end() {
        if (this.stream != null) {
            // After this any method that reads the stream throws NullPointerException.
            this.stream.inflateEnd();
            this.stream = null;
        }        
    }
    
    /* Initializes the inflater. */
    private final void init(boolean nowrap) throws IOException {
        this.nowrap = nowrap;
        this.stream = new InflaterStream();
        int ret;
        if (nowrap) {
            // A negative window size asks for raw data with no header or checksum; 15 is the
            // window bits.
            ret = this.stream.inflateInit(-15); // -15 requests nowrap mode.
        } else {
            ret = this.stream.inflateInit();
        }
        // Return code 1 is recorded as needing a dictionary, yet init still throws below since
        // only 0 is accepted here.
        if (ret == 1) {
            this.needDict = true;
        }
        if (ret != 0) {
            System.out.println(errorMessage(this.stream, ret));
            throw new IOException(errorMessage(this.stream, ret));
        }
    }

    /* Inflates the given bytes into the buffer. */
    private int inflateBytes(byte[] b, int off, int len) throws StreamFormatException, IOException {
        long totalout = this.stream.totalOut;
        this.stream.nextOut = b;
        this.stream.nextOutIndex = off;
        this.stream.availOut = len;
        // Flush argument 0; output is limited by availOut, so fewer than len bytes may be
        // produced.
        int ret = this.stream.inflate(0);
        if (ret == 1) {
            this.finished = true;
        }
        if (ret == 2) {
            this.needDict = true;
        }
        // Code 1 (end of stream) and code 2 (dictionary needed) are not errors here: the caller
        // sees a byte count, possibly zero.
        if (ret != 0 && ret != 1 && ret != 2) {
            System.out.println(errorMessage(this.stream, ret));
            throw new IOException(errorMessage(this.stream, ret));
        }
        // Bytes written is the growth of totalOut during this call, e.g. 1200 before and 1712
        // after gives 512.
        return (int)(this.stream.totalOut - totalout);
    }

    /* Retrieves error message, if any, from the stream. */
    private static final String errorMessage(InflaterStream stream, int retCode) throws IOException {
        // Only returns null for code 0, which the callers above never pass.
        if (retCode != 0) {
            String msg = "zip error: " + retCode;
            if (stream.msg != null) {
                msg += " (" + stream.msg + ")";
            }
            return msg;
        }
        return null;
    }    
}
