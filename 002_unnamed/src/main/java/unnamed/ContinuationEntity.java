/*
 * Holds the status, required space, title and URL of a pending continuation, built either from
 * explicit values or by parsing a key=value spec string. getSpace returns the stored required
 * space for statuses 1 to 4 and zero for any other non-zero status. For status 0 it returns the
 * required space minus the stamp of each id set by parseRequiredIds that cache 2 holds under a
 * supported label.
 */
package unnamed;

public final class ContinuationEntity {
	public int status;
	private long requiredSpace;
	public String title;
	public String url;
	public boolean contextFlag = false;

	private int[] requiredIds;

	public ContinuationEntity(int status, long requiredSpace, String title,
		String url) {
		this.status = status;
		this.requiredSpace = requiredSpace;
		this.title = title;
		this.url = url;
		this.requiredIds = StringUtils.EMPTY_INTS;
	}

	public ContinuationEntity(String spec) {
		String digits = null;

		long space = 0L;
		String decodedUrl = null;
		boolean ayceContext = false;

		// Reads the digits right after requiredSpace= up to the first non-digit, so
		// "requiredSpace=120&title=..." gives 120; with no digits there, parseLong throws
		// NumberFormatException.
		int i = spec.indexOf("requiredSpace=");
		if (i == -1) {
			throw new IllegalArgumentException("missing required space");
		}

		int start = i + "requiredSpace=".length();
		int end = start;
		while ((end < spec.length()) && (Character.isDigit(spec.charAt(end)))) {
			end++;
		}
		digits = spec.substring(start, end);
		space = Long.parseLong(digits);

		i = spec.indexOf("context=ayce");
		// A match at index 0 does not count; only a later position sets the flag.
		if (i > 0) {
			ayceContext = true;
		}

		i = spec.indexOf("title=");
		if (i == -1) {
			throw new IllegalArgumentException("missing entity title");
		}

		int j = spec.indexOf("url=");
		if (j == -1) {
			throw new IllegalArgumentException("missing continuation url");
		}

		// The title runs from after title= to one character before url=, which drops the
		// separator. The title must therefore come before url in the spec, or substring throws.
		String raw = spec
			.substring(i + "title=".length(), j - 1);
		String decodedTitle = UrlUtil.decode(raw);

		raw = spec.substring(j + "url=".length());
		decodedUrl = UrlUtil.decode(raw);

		this.status = 0;
		this.requiredSpace = space;
		this.contextFlag = ayceContext;
		this.title = decodedTitle;
		this.requiredIds = StringUtils.EMPTY_INTS;
		this.url = decodedUrl;
	}

	public final long getSpace() {
		long l;
		switch (this.status) {
		case 0:
			l = computeFreeSpace();
			break;
		case 1:
		case 2:
		case 3:
		case 4:
			l = this.requiredSpace;
			break;
		default:
			l = 0L;
		}

		return l;
	}

	public final void parseRequiredIds(String list) {
		ObjectVector parts = StringUtils.split(list, ',');

		this.requiredIds = new int[parts.count];

		for (int i = 0; i < this.requiredIds.length; i++) {
			String str = (String) parts.get(i);
			this.requiredIds[i] = Integer.parseInt(str.trim());
		}
	}

	private long computeFreeSpace() {
		long l = this.requiredSpace;

		RecordStoreBase store = (RecordStoreBase) CacheManager
			.getOrCreateCache(2);
		String label;
		for (int i = 0; i < this.requiredIds.length; i++) {
			MemberInfo member;
			if ((member = store
				.findTrackById(this.requiredIds[i])) != null) {
				label = member.getLabel();
				boolean supported = store.isSupportedName(label);
				long freeSpace = member.stamp;
				if (supported) {
					l -= freeSpace;
				}
			}

		}

		// Clamped so that listed items adding up to more than the required space give zero rather
		// than a negative result.
		if (l < 0L) {
			l = 0L;
		}
		return l;
	}
}
