/*
 * Exercises ResourceUtil's config lookup, key binding, field splitting, byte and endian helpers,
 * rounding, and image loading and drawing. Tests inject config text through
 * FileStreamTest.setConfig, and the @After method passes null after each test so no injected
 * config leaks into the next.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** ResourceUtil's config, key, field, byte and image helpers. */
public class ResourceUtilTest {

    @After
    public void shippedConfig() throws Exception {
        FileStreamTest.setConfig(null);
    }

    @Test
    public void configValuesEndAtTheLineEndOfEitherKind() throws Exception {
        // Read before any injection, so these check the shipped config that the @After reset
        // returns to.
        assertEquals("1", ResourceUtil.getConfigValue("Dehyphenate"));
        assertEquals("0", ResourceUtil.getConfigValue("Hyphenate"));
        // Both endings are tried, and the last value has none; with "\r\n" the values must come
        // back without the carriage return.
        for (String end : new String[] {"\n", "\r\n"}) {
            FileStreamTest.setConfig("A: one" + end + "B: two" + end + "Last: three");
            assertEquals("one", ResourceUtil.getConfigValue("A"));
            assertEquals("two", ResourceUtil.getConfigValue("B"));
            assertEquals("three", ResourceUtil.getConfigValue("Last"));
            assertNull(ResourceUtil.getConfigValue("C"));
        }
    }

    @Test
    public void keysMatchWholeCodesBeforeAndAfterTheSemicolon() throws Exception {
        // Codes before the semicolon match the first code argument and the code after it matches
        // the second; the last flag makes the KEY_MENUGO line apply.
        FileStreamTest.setConfig("KEY_GO: -6,21;8\nKEY_MENUGO: 3\n");
        assertTrue(ResourceUtil.isKeyBound("GO", -6, 0, false));
        assertTrue(ResourceUtil.isKeyBound("GO", 21, 0, false));
        assertTrue(ResourceUtil.isKeyBound("GO", 0, 8, false));
        // 2 fails though "21" contains it, so codes match whole, not as substrings.
        assertFalse(ResourceUtil.isKeyBound("GO", 2, 0, false));
        // Each list is checked only against its own argument, so swapping 8 and 21 fails.
        assertFalse(ResourceUtil.isKeyBound("GO", 8, 21, false));
        assertTrue(ResourceUtil.isKeyBound("GO", 3, 0, true));
        assertFalse(ResourceUtil.isKeyBound("STOP", 3, 0, false));
    }

    @Test
    public void fieldsAndBytes() {
        assertEquals(3, ResourceUtil.countFields("a|b|c"));
        // An empty string still counts as one empty field.
        assertEquals(1, ResourceUtil.countFields(""));
        assertEquals("a", ResourceUtil.getField("a|b|c", 0));
        assertEquals("c", ResourceUtil.getField("a|b|c", 2));
        assertNull(ResourceUtil.getField("a|b|c", 3));
        byte[] high = new byte[128];
        for (int i = 0; i < 128; i++) {
            // Bytes 0x80 to 0xFF, all negative as Java bytes.
            high[i] = (byte) (0x80 + i);
        }
        String text = ResourceUtil.fromBytes(high, 0, 128);
        // Byte 0xFF becomes char 0xFF, not a sign-extended or replacement char, and toBytes turns
        // the string back into the same 128 bytes.
        assertEquals(0xff, text.charAt(127));
        assertArrayEquals(high, ResourceUtil.toBytes(text));
        assertEquals(0x44332211, ResourceUtil.swapEndian(0x11223344));
        // The top byte moves to the lowest one with no sign extension, giving positive 0x80.
        assertEquals(0x80, ResourceUtil.swapEndian(0x80000000));
        assertEquals(16, ResourceUtil.roundToNextMultiple8(13));
        assertEquals(16, ResourceUtil.roundToNextMultiple8(16));
        assertEquals(0, ResourceUtil.roundToNextMultiple8(0));
    }

    @Test
    public void imagesLoadThroughTheCacheAndDrawByPixel() throws Exception {
        Emulator.start();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(5, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        // The PNG bytes go into the cache under the same name loadImage gets, and the 5 by 4 size
        // shows they were decoded.
        CacheRegistry.put("resource:res/five.png", png.toByteArray());
        Image loaded = ResourceUtil.loadImage("resource:res/five.png");
        assertEquals(5, loaded.getWidth());
        assertEquals(4, loaded.getHeight());

        Image image = Image.createImage(8, 8);
        ResourceUtil.fillBackground(image, image.getGraphics(), 0x1020f0);
        // Covers x and y 2 to 4; inverting 0x1020f0 by XOR with 0xffffff gives 0xefdf0f.
        ResourceUtil.drawInvertedRegion(2, 2, 3, 3, image, image.getGraphics());
        int[] rgb = new int[64];
        image.getRGB(rgb, 0, 8, 0, 0, 8, 8);
        // Index is y*8+x and the mask drops the alpha byte.
        assertEquals(0x1020f0, rgb[0] & 0xffffff);
        assertEquals(0xefdf0f, rgb[2 * 8 + 2] & 0xffffff);
        assertEquals(0xefdf0f, rgb[4 * 8 + 4] & 0xffffff);
        // (5,5) lies just past the region, so it keeps the background.
        assertEquals(0x1020f0, rgb[5 * 8 + 5] & 0xffffff);
    }
}
