package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The phone under the library, player and local rules: MicroEmulator's Headless phone in this JVM
 * (its launcher MIDlet gives the record stores, in memory), its JSR-75 file system with the one
 * root Music/ (as ./run.sh gives it) in a fresh home folder of the build folder, and the client's
 * config and caches set up as GameMidlet.init does. StoreRig and MozartPhone start their phone
 * on such a home too.
 */
final class LocalRig {
    static File home;
    static File music;

    static void start() throws IOException {
        home(null);
        headless();
        boot();
    }

    /** The phone's home (a fresh one in the build folder unless named) with the root Music/. */
    static void home(String at) throws IOException {
        // createTempFile gives a unique name in the build folder. The file is deleted so mkdirs
        // can make a folder of that name.
        home = at != null ? new File(at) : File.createTempFile("phone-home", "", new File("."));
        if (at == null) {
            home.delete();
        }
        music = new File(home, ".microemulator/filesystem/Music");
        music.mkdirs();
        // user.home must be set before the Headless phone starts, so the phone takes this home.
        System.setProperty("user.home", home.getAbsolutePath());
    }

    /** Starts the Headless phone with the JSR-75 file system of the home and these arguments. */
    static void headless(String... args) {
        // Three fixed arguments come first, then the caller's.
        String[] all = new String[args.length + 3];
        all[0] = "--usesystemclassloader";
        all[1] = "--impl";
        all[2] = "phone.FileSystem";
        System.arraycopy(args, 0, all, 3, args.length);
        org.microemu.app.Headless.main(all);
    }

    /** The client's start again over the same record stores and files, as after a restart. */
    static void restart() {
        // The platform is flushed first so the new boot reads what the old one stored.
        CacheManager.flushPlatform(true);
        boot();
    }

    private static void boot() {
        // Order matters: storage is reset, then the config, then the caches are installed on both.
        StorageUtil.reset();
        AppConfig.initialize();
        CacheManager.install(new ModuleFactory());
    }

    /** Puts a file in the phone's music folder and gives its URL. */
    static String putMusic(String name, byte[] data) throws IOException {
        File file = new File(music, name);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return "file:///Music/" + name;
    }

    /** An MP3 file: an ID3v2.3 tag, then silent 417-byte MPEG frames (128 kbit/s, 44.1 kHz). */
    static byte[] mp3(String title, String artist, String album, String genre, String number, int frames) {
        byte[] tag = bytes(frame("TIT2", title), frame("TPE1", artist), frame("TALB", album),
                frame("TCON", genre), frame("TRCK", number));
        int n = tag.length;
        // At 128 kbit/s and 44.1 kHz a frame is 144 * 128000 / 44100 = 417 bytes without padding.
        // Only the header bytes are set; the rest stays zero.
        byte[] audio = new byte[417 * frames];
        for (int i = 0; i < audio.length; i += 417) {
            audio[i] = (byte) 0xff;
            audio[i + 1] = (byte) 0xfb;
            audio[i + 2] = (byte) 0x90;
        }
        // The ID3 size is syncsafe, seven bits per byte: a 200-byte tag gives 0, 0, 1, 72.
        return bytes("ID3", 3, 0, 0, n >> 21 & 127, n >> 14 & 127, n >> 7 & 127, n & 127, tag, audio);
    }

    private static byte[] frame(String id, String text) {
        // The frame size counts the text plus its encoding byte.
        int n = text.length() + 1;
        // Only the low two of the four size bytes are written, so a text must stay under 65535
        // bytes. Two zero flag bytes come next, then encoding 0 (Latin-1).
        return bytes(id, 0, 0, n >> 8, n & 255, 0, 0, 0, text);
    }

    /** The bytes of the parts in turn: byte arrays, strings (Latin-1), and ints as one byte. */
    static byte[] bytes(Object... parts) {
        ByteStream out = new ByteStream();
        for (Object part : parts) {
            if (part instanceof byte[]) {
                out.write((byte[]) part);
            } else if (part instanceof String) {
                out.write(StringUtils.toLatin1Bytes((String) part));
            } else {
                // Ints are written as one byte each.
                out.writeByte(((Integer) part).intValue());
            }
        }
        return out.toByteArray();
    }
}
