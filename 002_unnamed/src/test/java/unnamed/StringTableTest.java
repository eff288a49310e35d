package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The string tables (.res): a text from the most specific table of the locale that has it, the
 * shipped /global tables, string packs stored in record stores over them, and the check that
 * fetches a pushed pack only when it is newer than the one stored.
 */
public class StringTableTest {
    private static File global;

    @BeforeClass
    public static void phone() throws Exception {
        LocalRig.start();
        // Made-up tables go beside the test classes, where the class path finds /global/...
        global = new File(new File(StringTableTest.class.getProtectionDomain().getCodeSource()
                .getLocation().toURI()), "global");
        // Key 1 is in all three tables, key 2 in two and key 3 only in t.res, so each level wins
        // exactly one key.
        put("zz-QQ/t.res", table(new int[] {1}, "variant"));
        put("zz/t.res", table(new int[] {1, 2}, "language", "language 2"));
        put("t.res", table(new int[] {1, 2, 3}, "default", "default 2", "default 3"));
    }

    @AfterClass
    public static void dropTables() {
        // Each file goes before its folder, since File.delete does not remove a folder that still
        // has files.
        new File(global, "zz-QQ/t.res").delete();
        new File(global, "zz-QQ").delete();
        new File(global, "zz/t.res").delete();
        new File(global, "zz").delete();
        new File(global, "t.res").delete();
    }

    private static void put(String path, byte[] table) throws Exception {
        File file = new File(global, path);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(table);
        out.close();
    }

    /** A .res image: magic, index of (key, kind 1 and offset) closed by a sentinel, UTF-8 texts. */
    private static byte[] table(int[] keys, String... texts) throws Exception {
        ByteStream index = new ByteStream();
        ByteStream data = new ByteStream();
        // Magic and index length take 8 bytes, then 8 per key plus the sentinel: 3 keys give 8 + 4
        // * 8 = 40, the first text's offset.
        int start = 8 + (keys.length + 1) * 8;
        for (int i = 0; i < keys.length; i++) {
            index.writeInt(keys[i]);
            // Kind 1 in the top byte and the offset in the low 24 bits, so offsets must stay below
            // 2^24.
            index.writeInt(1 << 24 | start + data.count);
            data.write(texts[i].getBytes("UTF-8"));
        }
        // The sentinel's offset marks the end of the last text, so each text runs up to the next
        // entry's offset.
        index.writeInt(Integer.MIN_VALUE);
        index.writeInt(start + data.count);
        ByteStream table = new ByteStream();
        table.writeInt(0xEE4D4910);
        // The index length is in bytes: (keys + 1) * 8.
        table.writeInt(index.count);
        table.write(index.toByteArray());
        table.write(data.toByteArray());
        return table.toByteArray();
    }

    /** Stores a string pack as the language download does. */
    private static void storePack(String type, String locale, int[] keys, String... texts)
            throws Exception {
        new RecordResource(type, locale, new ByteArrayInputStream(table(keys, texts))).store();
    }

    @Test
    public void eachTextComesFromTheMostSpecificTableOfTheLocaleThatHasIt() {
        ResourceStack tables = new ResourceStack("t", "zz-QQ");
        assertEquals("variant|language 2|default 3",
                tables.get(1, false) + "|" + tables.get(2, false) + "|" + tables.get(3, false));
        // A locale with no tables of its own falls back to t.res.
        assertEquals("default", new ResourceStack("t", "yy-QQ").get(1, false));
        try {
            // A key in none of the tables throws UiException.
            tables.get(4, false);
            fail();
        } catch (UiException expected) {
        }
    }

    private static String texts() {
        return LocaleManager.getTextSafe(73) + "|" + LocaleManager.getTextSafe(13);
    }

    @Test
    public void theShippedTablesServeTheLocaleAndAStoredPackOverridesThemUntilOutdated()
            throws Exception {
        assertEquals("en-USSPR", LocaleManager.loadLocale("en-USSPR"));
        assertEquals("Music|Version", texts());

        // Key 0 carries the pack's version; "5" wins over the shipped text for key 73 and leaves
        // key 13 to it.
        storePack("ui", "en-USSPR", new int[] {0, 73}, "5", "Musik");
        LocaleManager.loadLocale("en-USSPR");
        assertEquals("Musik|Version", texts());

        // A pack of version "0" counts as outdated, so the shipped text returns.
        storePack("ui", "en-USSPR", new int[] {0, 73}, "0", "Alt");
        LocaleManager.loadLocale("en-USSPR");
        assertEquals("Music", LocaleManager.getTextSafe(73));
    }

    @Test
    public void aPushedPackIsFetchedOnlyWhenNewerThanTheStoredOne() throws Exception {
        LocaleManager.loadLocale("en-USSPR");
        storePack("ui", "fr-FR", new int[] {0, 73}, "5", "Musique");
        // A server that takes the request and never answers keeps a started fetch pending.
        ServerSocket server = new ServerSocket(0);
        String tag = "rn1://resource?url=http://127.0.0.1:" + server.getLocalPort()
                + "/ui.res&type=ui&locale=fr-FR";
        // The same version as the stored pack (5) starts no fetch.
        LocaleManager.handleResourceTag(tag + "&version=5", null);
        assertNull(LocaleManager.getUiLoader());
        // Version 6 is newer than the stored 5, so a loader starts; the silent server keeps it
        // from finishing.
        LocaleManager.handleResourceTag(tag + "&version=6", null);
        assertNotNull(LocaleManager.getUiLoader());
    }
}
