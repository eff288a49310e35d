package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The phone under the library, player and local rules: MicroEmulator's Headless phone in this JVM
 * (its launcher MIDlet gives the record stores, in memory), its JSR-75 file system with the one
 * root Music/ (as ./run.sh gives it) in a fresh home folder of the build folder, and the client's
 * config and caches set up as GameMidlet.init does.
 */
final class LocalRig {
    static File music;

    static void start() throws IOException {
        File home = File.createTempFile("phone-home", "", new File("."));
        home.delete();
        music = new File(home, ".microemulator/filesystem/Music");
        music.mkdirs();
        System.setProperty("user.home", home.getAbsolutePath());
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--impl",
                "phone.FileSystem"});
        boot();
    }

    /** The client's start again over the same record stores and files, as after a restart. */
    static void restart() {
        CacheManager.flushPlatform(true);
        boot();
    }

    private static void boot() {
        StorageUtil.reset();
        AppConfig.initialize();
        CacheManager.install(new ModuleFactory());
    }

    /** Puts a file in the phone's music folder and gives its URL. */
    static String putMusic(String name, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(music, name));
        out.write(data);
        out.close();
        return "file:///Music/" + name;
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
                out.writeByte(((Integer) part).intValue());
            }
        }
        return out.toByteArray();
    }
}
