package unnamed;

/**
 * Names of the numbered genres of ID3 tags: the ID3v1 list (0 to 79) and its Winamp extension (80
 * to 125). The same numbers are used by the "(n)" form of the ID3v2 genre frame and, counted from
 * 1, by the MP4 genre atom.
 */
public final class GenreTable {
    /**
     * The index is the genre number, so entries must not be reordered or removed; there are 126,
     * numbered 0 to 125.
     */
    private static final String[] NAMES = {
        "Blues", "Classic Rock", "Country", "Dance", "Disco", "Funk", "Grunge", "Hip-Hop",
        "Jazz", "Metal", "New Age", "Oldies", "Other", "Pop", "R&B", "Rap",
        "Reggae", "Rock", "Techno", "Industrial", "Alternative", "Ska", "Death Metal", "Pranks",
        "Soundtrack", "Euro-Techno", "Ambient", "Trip-Hop", "Vocal", "Jazz+Funk", "Fusion", "Trance",
        "Classical", "Instrumental", "Acid", "House", "Game", "Sound Clip", "Gospel", "Noise",
        "AlternRock", "Bass", "Soul", "Punk", "Space", "Meditative", "Instrumental Pop",
        "Instrumental Rock", "Ethnic", "Gothic", "Darkwave", "Techno-Industrial", "Electronic",
        "Pop-Folk", "Eurodance", "Dream", "Southern Rock", "Comedy", "Cult", "Gangsta", "Top 40",
        "Christian Rap", "Pop/Funk", "Jungle", "Native American", "Cabaret", "New Wave",
        "Psychadelic", "Rave", "Showtunes", "Trailer", "Lo-Fi", "Tribal", "Acid Punk", "Acid Jazz",
        "Polka", "Retro", "Musical", "Rock & Roll", "Hard Rock",
        "Folk", "Folk-Rock", "National Folk", "Swing", "Fast Fusion", "Bebob", "Latin", "Revival",
        "Celtic", "Bluegrass", "Avantgarde", "Gothic Rock", "Progressive Rock", "Psychedelic Rock",
        "Symphonic Rock", "Slow Rock", "Big Band", "Chorus", "Easy Listening", "Acoustic",
        "Humour", "Speech", "Chanson", "Opera", "Chamber Music", "Sonata", "Symphony",
        "Booty Bass", "Primus", "Porn Groove", "Satire", "Slow Jam", "Club", "Tango", "Samba",
        "Folklore", "Ballad", "Power Ballad", "Rhythmic Soul", "Freestyle", "Duet", "Punk Rock",
        "Drum Solo", "A capella", "Euro-House", "Dance Hall"
    };

    private GenreTable() {
    }

    /**
     * A number outside the table, such as 255 for "no genre" in ID3v1, gives "".
     */
    public static String getName(int index) {
        // Callers holding the MP4 atom's value pass it minus one, so atom value 1 reads Blues at
        // 0.
        if (index < 0 || index >= NAMES.length) {
            return "";
        }
        return NAMES[index];
    }

    /**
     * The ID3v1 tag stores the number in one byte, read here as unsigned.
     */
    public static String nameFor(byte kind) {
        // Without the mask, byte 0x80 would read as -128; masked, it is 128, which lies outside
        // the table and gives "".
        return getName(kind & 0xFF);
    }
}
