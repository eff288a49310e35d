/*
 * Reads named entries from a packed archive made of a fixed header, an entry count, a name and a
 * byte size for each entry, and then the entry data in the same order. open resolves the path to a
 * JAR resource or a file connection and reads the index. readEntry then moves one forward-only
 * stream to an entry's data. It rewinds with mark/reset when the stream supports it, and otherwise
 * reopens the stream and skips the header. position counts bytes from the start of the data.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;

public final class ResourceArchive extends HeaderSizer
{
    
    public static ResourceArchive open(String path)
            throws IOException
    {
        String path1;
        // Scheme 2 reads through StringUtils.getResourceAsStream and scheme 1 through Connector;
        // any other prefix is rejected.
        int i = 2;
        if(!path.startsWith("res:/"))
        {
            if(!path.startsWith("file://"))
                throw new ErrorCodeException(44444);
            path1 = path;
            i = 1;
        }
        else
        {
            if(path.startsWith("res://"))
                path1 = path.substring(5);
            else
                path1 = path.substring(4);
        }
        
        DataInputStream datainputstream = openStream(path1, i);
        ResourceArchive file;
        (file = readIndex(datainputstream)).url = path1;
        file.scheme = i;
        return file;
    }
    
    private static DataInputStream openStream(String path, int i)
            throws IOException
    {
        InputStream inputstream;
        switch(i)
        {
        case 1: // '\001'
            inputstream = Connector.openInputStream(path);
            break;
            

        case 2: // '\002'
            if((inputstream = StringUtils.getResourceAsStream(path)) == null)
            throw new IOException();
            break;
        default:
            throw new IOException();
        }
        return new DataInputStream(new BufferedInput(inputstream));
    }
    
    private static ResourceArchive readIndex(InputStream inputstream)
            throws IOException
    {
        DataInputStream datainputstream = StringUtils.toDataInputStream(inputstream);
        byte header[];
        // A header that differs from HeaderSizer.HEADER in any byte fails with IOException before
        // the count is read.
        datainputstream.readFully(header = new byte[HeaderSizer.HEADER.length]);
        for(int j = 0; j < HeaderSizer.HEADER.length; j++)
            if(header[j] != HeaderSizer.HEADER[j])
                throw new IOException();

        int count = datainputstream.readInt();
        ResourceArchive file = new ResourceArchive(count, datainputstream);
        int offs = 0;
        for(int i=0; i < count; i++)
        {
            file.names[i] = datainputstream.readUTF();
            int size = datainputstream.readInt();
            // Offsets add up and are relative to the start of the data: sizes 10 and 5 give
            // offsets 0 and 10, and the end mark 15 is stored at offsets[count].
            file.offsets[i] = offs;
            offs += size;
        }

        file.offsets[count] = offs;
        // The stream is marked right after the index is read, so the mark sits on the first data
        // byte.
        file.markStream();
        file.position = 0;
        return file;
    }
    
    private void markStream()
    {
        InputStream inputstream;
        if((inputstream = stream).markSupported())
        {
            // The read limit is the whole data length, so a reset can return to the start of the
            // data from any point within it.
            inputstream.mark(offsets[offsets.length - 1]);
            markSupported = true;
        } else
        {
            markSupported = false;
        }
    }
    
    public final void closeInputStream()
    {
        if(stream != null)
        {
            try
            {
                stream.close();
            }
            catch(IOException exception) { }
            stream = null;
            markSupported = false;
        }
    }
    
    public final byte[] readEntry(String name)
            throws IOException
    {
        for(int j = 0; j < names.length; j++)
        {
            if(!names[j].equalsIgnoreCase(name))
                continue;
            // Names match without regard to case and the first match wins; if nothing matches,
            // IOException is thrown.
            return readEntryBytes(j);
        }
        throw new IOException();
    }
    
    private byte[] readEntryBytes(int index)
            throws IOException
    {
        int k;
        // The length is the next offset minus this entry's offset, which seekToEntry returns.
        byte abyte0[] = new byte[(k = offsets[index + 1] - seekToEntry(index))];
        stream.readFully(abyte0);
        position += k;
        return abyte0;
    }
    
    private int seekToEntry(int index)
            throws IOException
    {
        if(stream == null)
            reset();
        int j;
        int k = (j = offsets[index]) - position;
        // The stream only moves forward, so a target behind the current position rewinds to the
        // start of the data and then skips the full offset.
        if(k < 0)
        {
            reset();
            k = j;
        }
        if(k > 0)
        {
            StringUtils.skipFully(stream, k, false);
            position += k;
        }
        return j;
    }
    
    private void reset()
            throws IOException
    {
        if(markSupported && stream != null)
        {
            stream.reset();
        } else
        {
            closeInputStream();
            stream = openStream(url, scheme);
            // A reopened stream starts at the head of the file, so the header and index, whose
            // length headerSize works out from the names, are skipped first.
            StringUtils.skipFully(stream, totalSize(), false);
            markStream();
        }
        position = 0;
            
    }
    
    private int totalSize()
    {
        return HeaderSizer.headerSize(names);
    }
    
    private ResourceArchive(int size, DataInputStream stream)
    {
        names = new String[size];
        offsets = new int[(size + 1) * 1];
        this.stream = stream;
        url = null;
        scheme = 0;
    }
    
    private final String names[];
    private final int offsets[];
    private String url;
    private int scheme;
    private DataInputStream stream;
    private int position;
    private boolean markSupported;   
}
