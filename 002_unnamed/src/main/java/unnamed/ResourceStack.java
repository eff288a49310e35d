/*
 * Stacks up to three resource tables for one resource name, most specific locale first, and
 * answers lookups from the first table that yields a value. The constructor splits the
 * language-variant path and opens each '/global/' file that exists as a RecordBase. getReader
 * merges the ids of all tables, and close closes them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public final class ResourceStack implements TextTable {
    private TextTable[] sources; // 资源文件列表，以优先级从高到低排序
    private String[] paths; // 资源文件名

    private final String path; // '-' 分隔的语言与地区
    private final String name;
    private boolean stopped;

    public ResourceStack(String name, String path) {
        this.path = path;
        if (name.equals("")) {
            this.name = "device";
        } else {
            this.name = name;
        }

        load();
    }

    private void load() {
        String language = null;
        String variant = null;
        int pos;

        if (path != null) {
            // E.g. path "en-US" with name "strings" gives "/global/en-US/strings.res",
            // "/global/en/strings.res" and "/global/strings.res". Without a dash only the last two
            // are used, and a null path uses only the last.
            if ((pos = path.indexOf("-")) > -1) {
                language = path.substring(0, pos);
                variant = path.substring(pos + 1);
            } else {
                language = path;
            }
        }

        int size = 3;
        paths = new String[size];
        sources = new TextTable[size];
        if (language != null) {
            if (variant != null) {
                paths[0] = "/global/" + language + "-" + variant + "/" + name + ".res";
            }
            paths[1] = "/global/" + language + "/" + name + ".res";
        }

        paths[2] = "/global/"+ name + ".res";

        InputStream is;

        for (int i = 0; i < paths.length; i++) {
            if (paths[i] != null) {
                // A resource that is not found leaves its slot null, and get and getReader skip
                // that slot.
                if ((is = StringUtils.getResourceAsStream(paths[i])) != null) {

                    boolean readAtOnce = AppConfig.getInstance().getBoolean("read.resource.read.at.once", false);
                    // When read.resource.read.at.once is set, streams not already in memory are
                    // copied into a ByteArrayInputStream; any failure during the copy throws
                    // UiException(5).
                    if (readAtOnce && !(is instanceof ByteArrayInputStream)) {
                        try {
                            ByteStream reader = new ByteStream();
                            reader.readRemaining(is);
                            is = reader.toByteArrayInputStream();
                        } catch (Exception e) {
                            throw new UiException(5);
                        }
                    }

                    sources[i] = new RecordBase(paths[i], is);
                }
            }
        }
    }

    public final Object get(int id, boolean partial) {
        // partial limits the search to slot 0, the language-variant table, so the lookup throws
        // when that file was not found.
        int count = (partial && sources.length > 0) ? 1 : sources.length;
        for (int i = 0; i < count; i++) {
            try {
                if (sources[i] != null) {
                    // The first non-null table decides: its value is returned, or if it throws,
                    // the next slot is tried.
                    return sources[i].get(id, false);
                }
            } catch (Exception e) {
                // 遍历所有资源文件，找不到或发生错误在下面再抛出异常
            }

            if (stopped) {
                break;
            }
        }

        throw new UiException(1);
    }

    public final IntEnumeration getReader() {
        // IntHashSet drops ids that appear in several tables before the list is sorted with
        // Sorter.sortIntList.
        IntHashSet set = new IntHashSet();

        for (int i = 0; i < sources.length; i++) {
            if (sources[i] != null) {
                set.addAll(sources[i].getReader());
            }
        }

        IntList list = new IntList();
        list.addAll(set.elements());

        Sorter.sortIntList(list);

        return list.iterator();
    }

    public final void select(int recordCount) {
    }

    public final void close() {
        if (sources != null) {
            for (int i = 0; i < sources.length; i++) {
                TextTable source;
                if ((source = sources[i]) != null) {
                    source.close();
                }
            }
        }
    }
}
