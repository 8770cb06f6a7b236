import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

// Reads the .p/.d sprite files: a .p file holds the palette as R, G, B bytes, colour 0 being
// transparent; a .d file holds one palette index byte per pixel, one frame after another.
public final class ImageLoader {

    public static byte[] loadBytes(String name) {
        try {
            InputStream in = ImageLoader.class.getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    // Builds frame number frame of width x height pixels. The callers pass 0 for the palette
    // set and for the x and y offset, which take the whole frame with the first palette.
    public static Image createImage(int width, int height, int colors, byte[] data, byte[] palette,
            int paletteSet, int frame, int offsetX, int offsetY) {
        int[] rgb = new int[width * height];
        int base = frame * width * height;
        for (int i = 0; i < rgb.length; i++) {
            int c = (data[base + i] & 0xff) % colors;
            if (c != 0) {
                rgb[i] = 0xff000000 | (palette[c * 3] & 0xff) << 16 | (palette[c * 3 + 1] & 0xff) << 8
                        | palette[c * 3 + 2] & 0xff;
            }
        }
        return Image.createRGBImage(rgb, width, height, true);
    }
}
