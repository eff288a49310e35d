import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * The notice texts, one a line in /notice/texts.txt (16 lines: 1 is the body, 15 the footer),
 * and their wrapping to the panel's width.
 */
public final class Strings
{
	private static String[] texts;

	public static String[] getTexts(DialogCanvas canvas)
		{
			// The file is read once; later calls return the cached array.
			if (texts != null)
				return texts;
			texts = new String[16];
			String all = "";
			try
				{
					InputStream in = Strings.class.getResourceAsStream("/notice/texts.txt");
					// At most 4096 bytes are read. A missing file throws inside the try and leaves
					// all empty, so all 16 texts are "".
					byte[] data = new byte[4096];
					int n = 0;
					for (int c; n < data.length && (c = in.read(data, n, data.length - n)) > 0; )
						n += c;
					in.close();
					all = new String(data, 0, n, "UTF-8");
				}
			catch (Exception ex)
				{
				}
			for (int i = 0, start = 0; i < texts.length; i++)
				{
					int end = all.indexOf('\n', start);
					if (end < 0)
						end = all.length();
					// Missing lines become "", never null.
					texts[i] = (start < end) ? all.substring(start, end) : "";
					// Capping start at the length makes the lines past the end empty.
					start = Math.min(end + 1, all.length());
				}
			return texts;
		}

	/**
	 * Splits text at its spaces into lines no wider than width in the default font; a word
	 * wider than that gets a line of its own.
	 */
	public static String[] wrap(DialogCanvas canvas, String text, int width)
		{
			Font font = Font.getDefaultFont();
			Vector lines = new Vector();
			String line = "";
			String[] words = new TokenEnumerator(text, " ").tokenArray();
			for (int i = 0; i < words.length; i++)
				{
					String longer = (line.length() == 0) ? words[i] : line + " " + words[i];
					// The first word of a line never breaks it, so a word that is too wide stands
					// on a line of its own.
					if (line.length() > 0 && font.stringWidth(longer) > width)
						{
							lines.addElement(line);
							longer = words[i];
						}
					line = longer;
				}
			if (line.length() > 0)
				lines.addElement(line);
			String[] result = new String[lines.size()];
			lines.copyInto(result);
			return result;
		}
}
