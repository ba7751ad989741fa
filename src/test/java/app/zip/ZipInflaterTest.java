/*
 * Checks ZipInflater against streams made by java.util.zip.Deflater, both zlib-wrapped and raw.
 * The helpers deflate a fixed 5000-byte pattern and inflate it back in steps of at most 100 output
 * bytes, asserting that the stream finishes with the full count. The tests cover both stream
 * kinds, reuse after reset, damaged input and calls after end.
 */
package app.zip;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.Arrays;
import java.util.zip.Deflater;

import org.junit.Test;

/** ZipInflater over the zlib stream. */
public class ZipInflaterTest {

    static byte[] data = new byte[5000];

    static {
        for (int i = 0; i < data.length; i++) {
            // Byte i is character i % 9 of "inflate me i", so the data repeats heavily and
            // compresses well.
            data[i] = (byte) ("inflate me " + i).charAt(i % 9);
        }
    }

    /** Deflates data; a raw stream gets one byte after it, as in a zip. */
    static byte[] deflate(boolean nowrap) {
        Deflater deflater = new Deflater(9, nowrap);
        deflater.setInput(data);
        deflater.finish();
        // The output has 100 bytes of room over the input, so a single deflate call holds the
        // whole stream.
        byte[] out = new byte[data.length + 100];
        int n = deflater.deflate(out);
        return Arrays.copyOf(out, nowrap ? n + 1 : n);
    }

    /** Inflates in steps of 100 bytes until the inflater says it is finished. */
    static byte[] inflate(ZipInflater inflater, byte[] input) throws Exception {
        assertTrue(inflater.needsInput());
        inflater.setInput(input, 0, input.length);
        assertFalse(inflater.needsInput());
        byte[] out = new byte[data.length];
        int done = 0;
        // 5000 bytes take 50 steps of 100, and the cap of 1000 stops a stream that never finishes
        // from looping forever.
        for (int steps = 0; !inflater.isFinished() && steps < 1000; steps++) {
            done += inflater.inflate(out, done, Math.min(100, out.length - done));
        }
        assertTrue(inflater.isFinished());
        assertEquals(data.length, done);
        assertEquals(data.length, inflater.getTotalOut());
        return out;
    }

    @Test
    public void zlibAndRawStreamsInflateToTheEnd() throws Exception {
        assertArrayEquals(data, inflate(new ZipInflater(), deflate(false)));
        assertArrayEquals(data, inflate(new ZipInflater(true), deflate(true)));
    }

    @Test
    public void resetStartsAgainForTheNextStream() throws Exception {
        ZipInflater inflater = new ZipInflater(true);
        inflate(inflater, deflate(true));
        inflater.reset();
        assertFalse(inflater.isFinished());
        assertEquals(0, inflater.getTotalOut());
        assertArrayEquals(data, inflate(inflater, deflate(true)));
    }

    @Test(expected = IOException.class)
    public void aDamagedStreamRaisesIOException() throws Exception {
        ZipInflater inflater = new ZipInflater();
        // 17 is the length of the string, all of which is fed in.
        inflater.setInput("not a zlib stream".getBytes(), 0, 17);
        inflater.inflate(new byte[100], 0, 100);
    }

    @Test
    public void callsAfterEndFail() throws Exception {
        ZipInflater inflater = new ZipInflater();
        // A second end must be accepted; after end, getTotalOut and reset throw
        // NullPointerException.
        inflater.end();
        inflater.end();
        try {
            inflater.getTotalOut();
            fail();
        } catch (NullPointerException expected) {
        }
        try {
            inflater.reset();
            fail();
        } catch (NullPointerException expected) {
        }
    }
}
