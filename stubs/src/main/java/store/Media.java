/*
 * Part of the stand-in for the music client's store server (see StoreServer): the files it serves,
 * made from the catalogue. Audio is plain MP3: an ID3v2.3 tag (TIT2 title, TPE1 artist, TALB
 * album, TCON genre, TRCK track number) and then silent MPEG-1 layer III frames (32 kbit/s,
 * 32 kHz, mono: 144 bytes each, a header and zeros) for the duration. Images are PNG of the asked
 * size. A theme is the client's text style sheet (.thm) and its image archive (.ipa).
 */
package store;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.imageio.ImageIO;

final class Media {
    static final int FRAME_BYTES = 144;
    private static final byte[] FRAME_HEADER = {(byte) 0xFF, (byte) 0xFB, 0x18, (byte) 0xC0};

    /** An MP3 file of a tag and silent frames, written without being held whole. */
    static final class Audio {
        final byte[] tag;
        final long frames;

        Audio(Catalogue.Item item, int seconds) {
            ByteArrayOutputStream frames = new ByteArrayOutputStream();
            frame(frames, "TIT2", item.title);
            frame(frames, "TPE1", item.artistName());
            if (item.album != null) {
                frame(frames, "TALB", item.album.title);
                frame(frames, "TRCK", String.valueOf(item.number));
            }
            if (item.genre != null) {
                frame(frames, "TCON", item.genre.title);
            }
            int size = frames.size();
            ByteArrayOutputStream tag = new ByteArrayOutputStream();
            tag.write('I');
            tag.write('D');
            tag.write('3');
            tag.write(3);
            tag.write(0);
            tag.write(0);
            // the size in four 7-bit bytes
            tag.write(size >> 21 & 0x7F);
            tag.write(size >> 14 & 0x7F);
            tag.write(size >> 7 & 0x7F);
            tag.write(size & 0x7F);
            tag.write(frames.toByteArray(), 0, size);
            this.tag = tag.toByteArray();
            this.frames = (seconds * 32000L + 1151) / 1152;
        }

        long length() {
            return tag.length + frames * FRAME_BYTES;
        }

        /** Writes bytes from..to (both included). */
        void write(OutputStream out, long from, long to) throws IOException {
            byte[] buffer = new byte[8192];
            long at = from;
            while (at <= to) {
                int n = (int) Math.min(buffer.length, to - at + 1);
                for (int i = 0; i < n; i++, at++) {
                    if (at < tag.length) {
                        buffer[i] = tag[(int) at];
                    } else {
                        int inFrame = (int) ((at - tag.length) % FRAME_BYTES);
                        buffer[i] = inFrame < FRAME_HEADER.length ? FRAME_HEADER[inFrame] : 0;
                    }
                }
                out.write(buffer, 0, n);
            }
        }
    }

    /** A text frame: ISO-8859-1 when the text fits it, else UTF-16 with a byte order mark. */
    private static void frame(ByteArrayOutputStream out, String id, String text) {
        try {
            boolean latin = text.equals(new String(text.getBytes("ISO-8859-1"), "ISO-8859-1"));
            byte[] data = latin ? text.getBytes("ISO-8859-1") : text.getBytes("UTF-16");
            int size = data.length + 1;
            out.write(id.getBytes("ISO-8859-1"));
            out.write(size >>> 24);
            out.write(size >> 16 & 0xFF);
            out.write(size >> 8 & 0xFF);
            out.write(size & 0xFF);
            out.write(0);
            out.write(0);
            out.write(latin ? 0 : 1);
            out.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A PNG of w x h: the item's colour with a lighter disc. */
    static byte[] png(Catalogue.Item item, int w, int h) throws IOException {
        int rgb = "theme".equals(item.kind) ? item.colour
                : Color.HSBtoRGB((item.id * 0.618034f) % 1f, 0.55f, 0.75f) & 0xFFFFFF;
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(rgb).brighter());
        int d = Math.min(w, h) * 2 / 3;
        g.fillOval((w - d) / 2, (h - d) / 2, d, d);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * The theme's style sheet: its rule ".theme" gives the name shown (in the theme chooser), the
     * key (identifier: the content id, which the client's downloads list switches to with
     * rn1://browser/setCurrentTheme?id=), the version and the archive (the .ipa of the same id
     * beside it) and its preview image; "browser" its colour.
     */
    static byte[] themeSheet(Catalogue.Item theme) {
        String sheet = ".theme {\n"
                + "  name: \"" + theme.title + "\";\n"
                + "  identifier: \"" + theme.id + "\";\n"
                + "  version: " + theme.version + ";\n"
                + "  image-pack-name: \"" + theme.id + "\";\n"
                + "  preview-image-name: \"preview.png\";\n"
                + "}\n"
                + "browser {\n"
                + "  background-color: #" + Integer.toHexString(0x1000000 | theme.colour).substring(1) + ";\n"
                + "}\n";
        try {
            return sheet.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The theme's images as the client's archive: the magic bytes, the entry count, each entry's
     * name (UTF) and size (int), then the entries' bytes.
     */
    static byte[] themeArchive(Catalogue.Item theme) throws IOException {
        String[] names = {"preview.png", "splash_n.png"};
        byte[][] data = {png(theme, 64, 64), png(theme, 176, 80)};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {(byte) 0xD3, 'R', 'e', 'a', 'l', 'R', 'A', 'A', '\r', '\n', 0x1A, '\n'});
        out.writeInt(names.length);
        for (int i = 0; i < names.length; i++) {
            out.writeUTF(names[i]);
            out.writeInt(data[i].length);
        }
        for (int i = 0; i < names.length; i++) {
            out.write(data[i]);
        }
        out.flush();
        return bytes.toByteArray();
    }
}
