/*
 * Stand-in for the outside zlib stream that ZipInflater was written against: a small adapter
 * that copies its fields to and from JZlib's Inflater (com.jcraft:jzlib) around each call.
 * Return codes are zlib's: 0 ok, 1 stream end, 2 need dictionary, negative on errors.
 */
package compression;

import com.jcraft.jzlib.Inflater;

public class InflaterStream {
    public byte[] nextIn;
    public int nextInIndex;
    public int availIn;
    public byte[] nextOut;
    public int nextOutIndex;
    public int availOut;
    public long totalOut;
    public String msg;

    private final Inflater inflater = new Inflater();

    public int inflateInit() {
        return inflateInit(15);
    }

    /**
     * A negative number of window bits asks for a raw deflate stream with no zlib header.
     */
    public int inflateInit(int windowBits) {
        int ret = inflater.init(windowBits);
        msg = inflater.msg;
        return ret;
    }

    public int inflate(int flush) {
        inflater.next_in = nextIn;
        inflater.next_in_index = nextInIndex;
        inflater.avail_in = availIn;
        inflater.next_out = nextOut;
        inflater.next_out_index = nextOutIndex;
        inflater.avail_out = availOut;
        int ret = inflater.inflate(flush);
        nextInIndex = inflater.next_in_index;
        availIn = inflater.avail_in;
        nextOutIndex = inflater.next_out_index;
        availOut = inflater.avail_out;
        totalOut = inflater.total_out;
        msg = inflater.msg;
        return ret;
    }

    public int inflateEnd() {
        return inflater.end();
    }
}
