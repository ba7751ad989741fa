/*
 * Static helpers: a 16-entry RGB palette, conversion between bytes and strings by a method chosen
 * once by probing the platform's charset support, parsing of '|'-separated fields, image loading
 * and drawing, and lookup of "key: value" lines in a bundled config text that is read once and
 * cached. The static instance field runs the constructor when the class loads, so lowMemory and
 * encodingMode are set before toBytes, fromBytes or collectGarbage read them. isKeyBound builds on
 * getConfigValue to match key codes and game actions against bindings.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ResourceUtil {

    public static final int COLORS[] = new int[]{
        0x000000, 0xffffff, 0x800000, 0x008000, 0x808000, 0x000080, 0x800080, 0x008080,
        0x808080, 0xc0c0c0, 0xff0000, 0x00ff00, 0xffff00, 0x0000ff, 0xff00ff, 0x00ffff
    };
    private static boolean lowMemory;
    private static final ResourceUtil instance = new ResourceUtil();
    private static byte encodingMode;

    /**
     * Decodes the single byte 0xb2 to pick encodingMode: 1 when ISO-8859-1 is supported and yields
     * char 0xb2, 0 when that charset throws but default decoding yields 0xb2, and 2 in every other
     * case, meaning bytes and chars are converted by hand.
     */
    private static final void detectEncoding() {
        byte[] test = new byte[1];
        test[0] = (byte) 0xb2;
        String result;
        try {
            result = new String(test, 0, 1, "ISO-8859-1");
            if (result == null) {
                throw new Exception();
            }
            if (result.charAt(0) != (char) 0xb2) {
                encodingMode = 2;
            } else {
                encodingMode = 1;
            }
        } catch (Exception ex) {
            result = new String(test, 0, 1);
            if (result != null && result.length() == 1 && result.charAt(0) == (char) 0xb2) {
                encodingMode = 0;
            } else {
                encodingMode = 2;
            }
        }
    }

    /**
     * Runs once through the static instance; a total heap under 300000 bytes marks low memory,
     * which is what makes collectGarbage call System.gc.
     */
    ResourceUtil() {
        lowMemory = Runtime.getRuntime().totalMemory() < 300000;
        detectEncoding();
    }

    public static Image loadImage(String imageName)
            throws Exception {
        // The whole resource is read with one read call into an array of the stream's reported
        // length, and the stream is closed before the bytes are decoded.
        ResourceStream stream = ResourceOpener.open(imageName);
        int length = stream.length;
        byte[] image = new byte[length];
        stream.read(image, 0, length);
        stream.closeStream();
        return Image.createImage(image, 0, image.length);
    }

    public static final void fillBackground(Image image, Graphics g,
            int backgroundColor) {
        int width = image.getWidth();
        int height = image.getHeight();
        // Splits the packed 0xRRGGBB value into components, e.g. 0x808000 gives 128, 128, 0; the
        // clip is then widened to the whole image so the fill covers all of it.
        g.setColor((backgroundColor >> 16) & 0xff, (backgroundColor >> 8) & 0xff, backgroundColor & 0xff);
        g.setClip(0, 0, width, height);
        g.fillRect(0, 0, width, height);
    }

    public static final void collectGarbage() {
        if (lowMemory) {
            System.gc();
        }
    }

    public static final void sleep(int i) {
        try {
            Thread.sleep(i);
        } catch (Exception ex) {
        }
    }

    /**
     * Reverses the byte order, e.g. 0x11223344 becomes 0x44332211; the final mask drops the sign
     * bits that the arithmetic shift copies in.
     */
    public static final int swapEndian(int i) {
        return ((i & 0xff) << 24) | ((i & 0xff00) << 8) | ((i & 0xff0000) >> 8) | (((i >> 24)) & 0xff);
    }

    /**
     * Counts '|' separators plus one, so "" gives 1 and "a|b|" gives 3.
     */
    public static final int countFields(String s) {
        int posn = -1;
        int count = 1;
        while ((posn = s.indexOf('|', posn + 1)) >= 0) {
            count++;
        }
        return count;
    }

    /**
     * Walks the separators until the requested index; "a|b|c" with field 1 returns "b", the last
     * field runs to the end, and an index past the last field, or a negative one, returns null.
     */
    public static final String getField(String s, int field) {
        int posn = -1;
        int count = 0;
        int start = 0;
        do {
            posn = s.indexOf('|', posn + 1);
            if (count == field) {
                if (posn == -1) {
                    posn = s.length();
                }
                return s.substring(start, posn);
            }
            count++;
            start = posn + 1;
        } while (posn >= 0);
        return null;
    }

    public static final byte[] toBytes(String s) {
        // In mode 1 a failing charset gives null; the default case keeps only the low 8 bits of
        // each char.
        switch (encodingMode) {
            case 0:
                return s.getBytes();
            case 1:
                try {
                    return s.getBytes("ISO-8859-1");
                } catch (Exception ex) {
                    return null;
                }
            default:
                int count = s.length();
                byte[] retVal = new byte[count];
                for (int pos = 0; pos < count; pos++) {
                    retVal[pos] = (byte) s.charAt(pos);
                }
                return retVal;
        }
    }

    public static final String fromBytes(byte[] buf, int offset, int length) {
        switch (encodingMode) {
            case 0:
                return new String(buf, offset, length);
            case 1:
                try {
                    return new String(buf, offset, length, "ISO-8859-1");
                } catch (Exception ex) {
                    return null;
                }
            default:
                StringBuffer retVal = new StringBuffer(length);
                for (int pos = 0; pos < length; pos++) {
                    // Masking with 0xff turns bytes 0x80 to 0xff into chars 128 to 255 instead of
                    // negative values.
                    retVal.append((char) (buf[offset + pos] & 0xff));
                }
                return retVal.toString();
        }
    }

    public static int roundToNextMultiple8(int i) {
        // Rounds up, e.g. 13 gives 20 / 8 = 2, then 16; 16 stays 16.
        return ((i + 7) / 8) * 8;
    }

    public static void drawInvertedRegion(int srcFrameX, int srcFrameY,
            int imageWidth, int imageHeight, Image srcImage, Graphics g) {
        int area = imageWidth * imageHeight;
        int rgbBuf[] = new int[area];
        srcImage.getRGB(rgbBuf, 0, imageWidth, srcFrameX, srcFrameY, imageWidth,
                imageHeight);
        // XOR flips the RGB bits and keeps alpha, e.g. 0xff102030 becomes 0xffefdfcf, and the
        // result is drawn back at the same place.
        for (int offset = 0; offset < area; offset++) {
            rgbBuf[offset] ^= 0x00ffffff;
        }
        g.setClip(0, 0, srcImage.getWidth(), srcImage.getHeight());
        g.drawRGB(rgbBuf, 0, imageWidth, srcFrameX, srcFrameY, imageWidth,
                imageHeight, false);
    }
    private static String configText = null;

    public static final String getConfigValue(String key) {
        // The config is loaded on first use; if loading fails configText stays null, so each later
        // call tries again and returns null.
        if (configText == null) {
            try {
                ResourceStream stream =
                        ResourceStream.open("resource:res/config.txt");
                int length = stream.length;
                byte[] buf = new byte[length];
                stream.read(buf, 0, length);
                configText = new String(buf, 0, buf.length);
                stream.closeStream();
            } catch (Exception ex) {
                return null;
            }
        }
        int posn, endPosn;
        // Takes the first occurrence of "key: " anywhere in the text; the value ends at the
        // earlier of CR or LF, or at the end of the text, so "JSR75Storage: E:/\r\n" gives "E:/".
        posn = configText.indexOf(key + ": ");
        if (posn == -1) {
            return null;
        }
        posn += key.length() + 2;
        endPosn = configText.indexOf('\r', posn);
        int posn2 = configText.indexOf('\n', posn);
        if (posn2 != -1 && (endPosn == -1 || posn2 < endPosn)) {
            endPosn = posn2;
        }
        if (endPosn == -1) {
            endPosn = configText.length();
        }
        return configText.substring(posn, endPosn);
    }

    public static boolean isKeyBound(String keyName, int keyCode, int gameAction,
            boolean menuKey) {
        // Menu keys are looked up as KEY_MENU<name>, others as KEY_<name>.
        if (menuKey) {
            keyName = "MENU" + keyName;
        }
        String binding = "KEY_" + keyName;
        binding = getConfigValue(binding);
        if (binding == null) {
            return false;
        }
        binding = binding.trim();
        // The value has the form "codes1;codes2". The comma-separated codes before the semicolon
        // are matched against keyCode, and those after it against gameAction.
        int posn = binding.indexOf(';');
        String option1, option2;
        if (posn >= 0) {
            option1 = binding.substring(0, posn);
            option2 = binding.substring(posn + 1);
        } else {
            option1 = binding;
            option2 = "";
        }
        binding = String.valueOf(keyCode);
        // The four tests match the code as a whole item of the comma list (alone, first, middle or
        // last), so "5,10" matches 10 but not 1.
        if ((option1.equals(binding) ||
                option1.startsWith(binding + ',') ||
                option1.indexOf(',' + binding + ',') >= 0 ||
                option1.endsWith(',' + binding))) {
            return true;
        }
        binding = String.valueOf(gameAction);
        if ((option2.equals(binding) ||
                option2.startsWith(binding + ',') ||
                option2.indexOf(',' + binding + ',') >= 0 ||
                option2.endsWith(',' + binding))) {
            return true;
        }
        return false;
    }
}
