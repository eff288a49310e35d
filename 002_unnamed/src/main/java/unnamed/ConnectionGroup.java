/*
 * Holds a named group of ConnectionInfo entries in two ordered lists, primary and secondary, along
 * with a kind, a tag and a timestamp. Entries are added to either list and removed from it by host
 * name. The group is valid once any entry in either list reports itself valid, and groupByKey
 * merges both lists into a table keyed by host name. write and read form a versioned binary pair,
 * and read expects exactly the field order that write emits, so the two must change together.
 */
package unnamed;

import java.io.EOFException;
import java.util.Hashtable;

public final class ConnectionGroup {
    public String name;
    public String tag;
    public int kind;
    public ObjectVector primary;
    public ObjectVector secondary;
    public long timestamp;

    /**
     * Both lists start empty and both strings start as "", so a fresh group has no null name or
     * tag to hand to writeUTF.
     */
    public ConnectionGroup() {
        primary = new ObjectVector();
        secondary = new ObjectVector();
        name = "";
        tag = "";
    }

    public final void addPrimary(ConnectionInfo server) {
        primary.add(server);
    }

    public final void removePrimaryById(String key) {
        // Walks from the end so that removeAt does not shift entries that have not been visited
        // yet. Every entry whose hostName equals key is removed, and entries with a null hostName
        // are kept.
        for(int i = primary.count - 1; i >= 0; i--) {
            ConnectionInfo server = (ConnectionInfo)primary.get(i);
            if(server.hostName != null && server.hostName.equals(key))
                primary.removeAt(i);
        }

    }

    public final void addSecondary(ConnectionInfo server) {
        secondary.add(server);
    }

    public final void removeSecondaryById(String key) {
        // Same backward removal as removePrimaryById, applied to the secondary list.
        for(int i = secondary.count - 1; i >= 0; i--) {
            ConnectionInfo server = (ConnectionInfo)secondary.get(i);
            if(server.hostName != null && server.hostName.equals(key))
                secondary.removeAt(i);
        }

    }

    /**
     * Returns on the first valid entry, checking the primary list first. Two empty lists give
     * false.
     */
    public final boolean isValid() {
        int n = primary.count;
        int m = secondary.count;
        for(int i = 0; i < n; i++) {
            ConnectionInfo s = (ConnectionInfo)primary.get(i);
            if(s.isValid())
                return true;
        }

        for(int i = 0; i < m; i++) {
            ConnectionInfo s = (ConnectionInfo)secondary.get(i);
            if(s.isValid())
                return true;
        }

        return false;
    }

    /**
     * Builds a table from hostName to an ObjectVector of entries. All primary entries are appended
     * before any secondary ones, so a host found in both lists lists its primary entries first.
     * Entries for which StringUtils.isNotEmpty(hostName) is false are skipped.
     */
    public final Hashtable groupByKey() {
        Hashtable grouped = new Hashtable();
        int n = primary.count;
        for(int idx = 0; idx < n; idx++) {
            ConnectionInfo s = (ConnectionInfo)primary.get(idx);
            if(!StringUtils.isNotEmpty(s.hostName))
                continue;
            if(!grouped.containsKey(s.hostName)) {
                ObjectVector entries = new ObjectVector();
                entries.add(s);
                grouped.put(s.hostName, entries);
            } else {
                ObjectVector entries = (ObjectVector)grouped.get(s.hostName);
                entries.add(s);
            }
        }

        int m = secondary.count;
        for(int idx = 0; idx < m; idx++) {
            ConnectionInfo s = (ConnectionInfo)secondary.get(idx);
            if(!StringUtils.isNotEmpty(s.hostName))
                continue;
            if(!grouped.containsKey(s.hostName)) {
                ObjectVector entries = new ObjectVector();
                entries.add(s);
                grouped.put(s.hostName, entries);
            } else {
                ObjectVector entries = (ObjectVector)grouped.get(s.hostName);
                entries.add(s);
            }
        }

        return grouped;
    }

    public final void write(ByteStream out) {
        // Layout: version 1, kind, name, timestamp, primary count and entries, tag, secondary
        // count and entries. tag sits between the two lists, not next to name.
        out.writeInt(1);/*version*/
        out.writeInt(kind);
        out.writeUTF(name);
        out.writeLong(timestamp);
        int n = primary.count;
        out.writeInt(n);
        for(int i = 0; i < n; i++) {
            ConnectionInfo s = (ConnectionInfo)primary.get(i);
            s.writeTo(out);
        }

        out.writeUTF(tag);
        int m = secondary.count;
        out.writeInt(m);
        for(int i = 0; i < m; i++) {
            ConnectionInfo s = (ConnectionInfo)secondary.get(i);
            s.writeTo(out);
        }

    }

    /**
     * Any version other than 1 is rejected with IllegalArgumentException, and a truncated stream
     * surfaces as EOFException from the reads.
     */
    public static ConnectionGroup read(ByteStream in) throws EOFException {
        int version;
        if((version = in.readInt()) != 1)
            throw new IllegalArgumentException((new StringBuffer()).append("unknown version: ").append(version).toString());
        ConnectionGroup group = new ConnectionGroup();
        group.kind = in.readInt();
        group.name = in.readUTF();
        group.timestamp = in.readLong();
        // The count is read once in the loop initializer, before the first entry, and is used as
        // it stands.
        for(int i = 0, n = in.readInt(); i < n; i++) {
            ConnectionInfo s = ConnectionInfo.readFrom(in);
            group.addPrimary(s);
        }

        group.tag = in.readUTF();
        for(int i = 0, n = in.readInt(); i < n; i++) {
            ConnectionInfo s = ConnectionInfo.readFrom(in);
            group.addSecondary(s);
        }

        return group;
    }
}
