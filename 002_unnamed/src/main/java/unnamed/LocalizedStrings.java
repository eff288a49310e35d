/*
 * Resolves integer keys to strings from a primary TextTable built by create, plus an optional
 * fallback table that is consulted first whenever it is set. getString and getText accept only
 * String values and raise UiException(2) otherwise, while getLocalizedText reads the primary table
 * alone. pruneFallback compares each fallback entry with its primary value, and
 * getSupportedLocales reads a locale list from a bundled resource.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class LocalizedStrings {

	private TextTable primary;
	/**
	 * Public and set from outside; while it is non-null, its entries take precedence over the
	 * primary table.
	 */
	public TextTable fallback;

	/**
	 * name and locale are not kept; only the table is stored.
	 */
	private LocalizedStrings(final String name, final String locale, final TextTable data) {
		this.primary = data;
	}
	
	public static LocalizedStrings create(final String name, final String locale) throws UiException, FatalRuntimeException {
		final TextTable data = new ResourceStack(name, locale);
		return new LocalizedStrings(name, locale, data);
	}

	/**
	 * The fallback is always queried with preferRich false. Any exception from it, including the
	 * one for a missing key, sends the lookup on to the primary table.
	 */
	private Object getObject(final int key, final boolean preferRich) throws UiException {
		// try fallback
		if (fallback != null) {
			try {
				return getFromFallback(key);
			} catch (Exception exc) {
				// use primary table
			}
		}
		// then primary
		return getFromPrimary(key, preferRich);
	}

	private Object getFromFallback(final int key) {
		final Object first = fallback.get(key, false);
		// Turning null into an exception lets getObject fall through to the primary table.
		if (first == null) {
			throw new UiException(1);
		}
		return first;
	}

	private Object getFromPrimary(final int key, final boolean preferRich) throws UiException {
		final Object value = primary.get(key, preferRich);
		return value;
	}

	public final String getString(final int key) throws UiException {
		final Object obj = getObject(key, false);
		checkString(obj);
		return (String) obj;
	}

	public final String getText(final int key, final boolean preferRich) throws UiException {
		final Object obj = getObject(key, preferRich);
		checkString(obj);
		return (String) obj;
	}

	private static void checkString(final Object obj)
			throws UiException {
		if (!(obj instanceof String)) {
			// must be the expected type
			throw new UiException(2);
		}
	}

	public final String getLocalizedText(final int key, final boolean preferRich) throws UiException {
		final Object value = getFromPrimary(key, preferRich);
		checkString(value);
		return (String) value;
	}
	
	/**
	 * Reads the list of supported locales from the "/global/_" resource of the given namespace;
	 * an empty name stands for "device".
	 */
	public static String[] getSupportedLocales(final String name) {
		String namespace = name;
		if (name.equals("")) {
			namespace = "device";
		}
		final InputStream in = StringUtils.getResourceAsStream("/global/_" + namespace);
		if (in == null) {
			throw new UiException(7);
		}
		try {
			final ByteStream stream = new ByteStream();
			stream.readRemaining(in);
			final String str = stream.toUtf8String();
			// Line breaks become spaces, so a file with one locale per line splits the same way as
			// a space-separated one.
			final String reduced = str.replace('\n', ' ').replace('\r', ' '); 
			int i = 0;
			final ObjectVector list = new ObjectVector();
			int k = -1;
			while ((k = reduced.indexOf(" ", i)) != -1) {
				final String elem = reduced.substring(i, k);
				// Quotes become spaces and are trimmed away, so a quoted en is stored as en.
				list.add(elem.replace('"', ' ').trim());
				i = k + 1;
			}
			// The text after the last space is added as it stands.
			final String elem = reduced.substring(i);
			list.add(elem);
			return StringUtils.toStringArray(list);
		} catch (Exception exc) {
			// Any read or decode failure becomes UiException(0); the finally block closes the
			// stream on both paths.
			throw new UiException(0);
		} finally {
			FileUtil.closeInput(in);
		}
	}

	/**
	 * Prunes fallback strings that equal the primary ones.
	 * @param ignoreKey key that is left untouched
	 */
	public final void pruneFallback(final int ignoreKey) throws IOException {
		final TextTable original = fallback;
		if (original == null) {
			return;
		}
		// Clearing fallback first makes getString inside the loop read the primary table only, so
		// each override is compared with its primary value. The table is put back after the loop.
		fallback = null;
		final IntList keys = new IntList();
		final IntEnumeration reader = original.getReader();
		keys.addAll(reader);
		Sorter.sortIntList(keys);
		
		for (int i = 0; i < keys.size; i++) { 
			int k = keys.get(i);
			if (k == ignoreKey) {
				continue; // skip the ignored key
			}
			Object override;
			try {
				override = original.get(k, false);
			} catch (UiException exc) {
				continue; // keep entry on get errors
			}
			if (override instanceof String == false) {
				continue; // keep entry for non-strings
			}
			String ovString = (String) override;
			String ownString;
			try {
				ownString = getString(k);
			} catch (Exception exc) {
				continue; // keep entry when getting own value fails
			}
			if (ownString.equals(ovString)) {
				// Only keys whose String override equals the primary String reach select.
				original.select(k);
			}
		}
		fallback = original;
	}

	public void close() {
		primary.close();
		if (fallback != null) {
			fallback.close();
		}
	}
	
	public final IntList getKeys() {
		// prepare list
		IntHashSet set = new IntHashSet();
		if (fallback != null) {
			set.addAll(fallback.getReader());
		}
		set.addAll(primary.getReader());
		IntList keys = new IntList();
		keys.addAll(set.elements());
		Sorter.sortIntList(keys);
		return keys;
	}


}
