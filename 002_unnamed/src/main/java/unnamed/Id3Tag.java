/*
 * Parses the frames of an ID3v2 tag. The constructor reads the tag size and version from the
 * 10-byte header and then walks the frames from the given offset, keeping the first reader found
 * for each known id in a slot of frames. Slot 0 gets an EmbeddedImage, other known ids get
 * TextFrame readers, and unknown ids get a SkipStream that is never kept. Getters read the slots
 * by index and return "" for a missing text frame, or null for a missing image. Version 2 tags use
 * 3-byte ids and 6-byte frame headers, and other versions use 4-byte ids and 10-byte headers.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * ID3v2 tag decoder - tries to pull out the following info:
 * 
 * Image (APIC, PIC)
 * Album (TALB, TAL)
 * Genre (TCON, TCO)
 * Title (TIT2, TT2)
 * Artist (TPE1, TP1)
 * Track number (TRCK, TRK)
 * Year (TYER, TYE)
 * Album artist (TPE2)
 *
 */
public final class Id3Tag
{
	//#region Data

	private static final byte[][] frameIdsV2 =
	{
		new byte[] { 0x41, 0x50, 0x49, 0x43 },
		new byte[] { 0x54, 0x41, 0x4c, 0x42 },
		new byte[] { 0x54, 0x43, 0x4f, 0x4e },
		new byte[] { 0x54, 0x49, 0x54, 0x32 },
		new byte[] { 0x54, 0x50, 0x45, 0x31 },
		new byte[] { 0x54, 0x52, 0x43, 0x4b },
		new byte[] { 0x54, 0x59, 0x45, 0x52 },
		new byte[] { 0x54, 0x50, 0x45, 0x32 }
	};

	/**
	 * The slot order matches frameIdsV2, so an index names the same frame in both versions. With
	 * one entry fewer, legacy tags never fill slot 7, and getAlbumArtist then falls back to slot
	 * 4.
	 */
	private static final byte[][] frameIdsV1 =
	{
		new byte[] { 0x50, 0x49, 0x43 },
		new byte[] { 0x54, 0x41, 0x4c },
		new byte[] { 0x54, 0x43, 0x4f },
		new byte[] { 0x54, 0x54, 0x32 },
		new byte[] { 0x54, 0x50, 0x31 },
		new byte[] { 0x54, 0x52, 0x4b },
		new byte[] { 0x54, 0x59, 0x45 },
	};

	/**
	 * A null slot means the frame was not found before reading stopped.
	 */
	private ChunkReader[] frames = new ChunkReader[frameIdsV2.length];
		
	private RandomAccessReader stream;

	private int tagOffset;
	private int tagSize;
	private int version;
	/**
	 * When set, reading ends as soon as the first image frame is stored, so later frames stay
	 * empty.
	 */
	private boolean stopAtArt;

	//#endregion

	//#region Constructor

	/**
	 * Constructor
	 */
	public Id3Tag(RandomAccessReader stream, int offset, byte[] header, boolean stopAtArt) throws IOException 
	{
		if (header.length != 10)
			throw new ErrorCodeException(60008);

		this.stream = stream;

		tagOffset = offset;
		// Header bytes 6 to 9 carry 7 bits each. For example, bytes 0, 0, 2, 1 give a size of 257.
		tagSize = ByteUtil.bytesToInt(header, 6, 4, 7);
		version = (int)header[3];
		this.stopAtArt = stopAtArt;
		
		readFrames();
	}

	//#endregion

	//#region Operations

	/**
	 * Check if the passed signature is a valid ID3 signature
	 */
	public static boolean isId3Header(byte[] header, boolean bigEndian)
	{
		// step -1 reverses which of the first three bytes is checked against each value. The
		// header must hold at least 10 bytes.
		int step = (bigEndian)? -1 : 1;

		return
		(
			   header[1 - step] == 0x49
			&& header[1       ] == 0x44
			&& header[1 + step] == 0x33
			&& header[       3] >= 0x00
			&& header[       3] <= 0x04
			&& header[       4] != (byte)0xff
			&& header[       6] >= 0x00
			&& header[       7] >= 0x00
			&& header[       8] >= 0x00
			&& header[       9] >= 0x00
		);
	}

	/**
	 * Find matching legacy frame index
	 */
	private static int findLegacyFrameIndex(byte[] target)
	{
		byte[][] source;

		for (int i = 0; i < (source = frameIdsV1).length; i++)
		{
			byte[] current;

			// Only the first three bytes are compared, so target needs at least three bytes.
			if ((current = source[i])[0] != target[0]) continue;
			if (current[1] != target[1]) continue;
			if (current[2] != target[2]) continue;

			return i;
		}

		return -1;
	}

	/**
	 * Find matching V2 frame index
	 */
	private static int findFrameIndex(byte[] target)
	{
		byte[][] source;

		for (int i = 0; i < (source = frameIdsV2).length; i++)
		{
			byte[] current;

			if ((current = source[i])[0] != target[0]) continue;
			if (current[1] != target[1]) continue;
			if (current[2] != target[2]) continue;
			if (current[3] != target[3]) continue;

			return i;
		}

		return -1;
	}

	/**
	 * Load frames from stream
	 */
	private void readFrames() throws IOException
	{
		stream.seek(tagOffset);
			
		// Frames are read up to the end of the tag, and every frame reader is given this limit
		// too.
		int stop = tagOffset + tagSize;
			
		int idSize = 4;
		int headerSize = 10;
			
		if (version == 2)
		{
			idSize = 3;
			headerSize = 6;
		}

		byte[] signature = new byte[idSize];

		while (stream.position < stop)
		{
			int available;
			// Fewer bytes left than a frame header means the tag is over.
			if ((available = stop - stream.position) < headerSize)
				return;

			stream.readFully(signature);

			boolean skip = true;

			// An id made only of zero bytes marks padding, and reading stops there.
			for (int i = 0; i < idSize; i++)
			{
				if (signature[i] == 0) continue;
				skip = false; break;
			}

			if (skip) return;

			int index;
			index = (version == 2)? findLegacyFrameIndex(signature) : findFrameIndex(signature);

			ChunkReader frame;
			
			switch (index)
			{
				case -1:
					frame = new SkipStream(stream, stream.position, stop, version);
					break;
				case 0:
					frame = new EmbeddedImage(stream, stream.position, stop, version);
					break;
				default:
					frame = new TextFrame(stream, stream.position, stop, version);
					break;
			}

			// Only the first frame for each id is kept, and later duplicates are read but
			// discarded.
			if (index > -1 && frames[index] == null)
			{
				frames[index] = frame;

				if (stopAtArt && index == 0)
					return;
			}
		}
	}

	/** Get song title (TT2 or TIT2) */
	public final String getTitle()
	{
		return (frames[3] == null) ? "" : ((TextFrame)frames[3]).getString();
	}

	/** Get image (PIC or APIC) */
	public final Image getImage()
	{
		if (frames[0] == null) return null;

		try
		{
			// An image that fails to decode is reported as null, the same as a missing image.
			return ((EmbeddedImage)frames[0]).getImage();
		}
		catch (Exception e)
		{
			return null;
		}

	}

	/** Check if image present */
	public final boolean hasImage()
	{
		boolean value = false;
		if (frames[0] == null) return false;
		value = ((EmbeddedImage)frames[0]).hasImageData();

		return value;
	}

	/** Get album artist (TPE2), else artist (TP1, TPE1) */
	public final String getAlbumArtist()
	{
		String value = "";

		if (frames[7] != null)
		{
			value = ((TextFrame)frames[7]).getString();
		}
		else if (frames[4] != null)
		{
			value = ((TextFrame)frames[4]).getString();
		}

		return value;
	}

	/** Get album (TAL, TALB) */
	public final String getAlbum()
	{
		return (frames[1] == null) ? "" : ((TextFrame)frames[1]).getString();
	}

	/** Get year (TYE, TYER) */
	public final String getYear()
	{
		return (frames[6] == null) ? "" : ((TextFrame)frames[6]).getString();
	}

	/** Get genre (TCO, TCON) */
	public final String getGenre()
	{
		if (frames[2] == null) return "";

		int openBracket;
		int closeBracket;
		int genreNum = 0;
		String value = ((TextFrame)frames[2]).getString();
		String afterParen = null;

		// For "(17)Rock" the result is the GenreTable name for 17 plus "/Rock", and "(17)" alone
		// gives just that name. A non-numeric "(abc)" returns the original text, as does a string
		// without a "(" followed later by a ")".
		if
		(
			(openBracket = value.indexOf("(")) >= 0
			&& (closeBracket = value.indexOf(")")) > openBracket
		)
		{
			String intStr = value.substring(openBracket + 1, closeBracket);

			try
			{
				genreNum = Integer.parseInt(intStr);
			}
			catch (NumberFormatException nfe)
			{ return value; }

			String genreName = GenreTable.getName(genreNum);
			if (value.length() > closeBracket + 1)
			afterParen = value.substring(closeBracket + 1);

			value = genreName;

			if (afterParen != null)
				value = value + "/" + afterParen;
		}

		return value;
	}

	/** Get track number (TRK, TRCK) */
	public final String getTrackNumber()
	{
		return (frames[5] == null) ? "" : ((TextFrame)frames[5]).getString();
	}

	//#endregion
}
