/*
 * Turns style-sheet text into a StyleSheet using recursive descent over a lexer with one token of
 * lookahead. parse() resets the cursor fields and calls parseAll, which reads rules until the
 * input ends. Each rule is either a selector or a ':'-named block, followed by a brace block of
 * property declarations. Identifiers map to integer codes through a static table, and the code's
 * bit bands separate selectors, sub-selectors, properties, keywords and functions. A property's
 * code picks its value grammar from valueTypes. All scanning state lives in instance fields shared
 * by peekToken, nextToken and the value readers, so an instance runs one parse at a time.
 * strictMode decides whether errors stop the parse or are skipped.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Parses style sheets written in a CSS-like syntax into a {@link StyleSheet}.
 */
public final class StyleParser
{
	/**
	 * Value grammar per property. parseDeclaration indexes this array with the low 16 bits of the
	 * property key and passes the entry to parseValue, whose switch maps each number to a reader.
	 * Entries must stay in the same order as the low 16 bits of the property codes registered
	 * below. A new property needs an entry at its index, or the lookup runs past the end of the
	 * array.
	 */
	private static final byte[] valueTypes = {
			13, 12, 8, 13, 12, 2, 6, 7, 4, 4, 4, 4, 9, 5, 4, 1, 1, 3, 3, 3, 3, 4, 3, 3, 3, 3, 10, 1, 2, 15, 4, 2, 13, 13, 13, 16,
			1, 13, 12, 13, 12, 4, 17, 10, 4, 4, 2, 2, 12, 12, 12, 18, 19, 19, 19, 12, 12, 13, 10, 10, 3, 4, 4, 4, 4, 13, 12, 13, 18,
			3, 3, 3, 13, 12, 18, 2, 2, 18, 4, 4, 12, 18, 11, 19, 3, 3, 3, 3, 4, 4, 3, 3, 3, 3, 3, 3, 3, 3, 3, 20, 11, 18, 4, 4
	};
	/**
	 * Maps each known keyword to its integer code. It is filled once in the static block and read
	 * by identCode. The code's high bits mark its category, which callers test with expectFlags or
	 * expectExact.
	 */
	private static Hashtable identifierCodes;
	/**
	 * Maps a function code to its argument list. Each int[] holds one parseValue type per
	 * argument, in order. Being present here is what makes an identifier callable in parseFunction
	 * and parseBorderOrFunction.
	 */
	private static IntHashMap functionRegistry;
	/**
	 * Input characters. position is the next unread index and length is the end bound; parse
	 * resets both.
	 */
	private char[] chars;
	/**
	 * The sheet being built. It is non-null only while parse runs.
	 */
	private StyleSheet styleSheet;
	/**
	 * Bag of the rule being read. parseDeclaration and parseEdgeValues write into it; parseRule
	 * replaces it for each rule and clears it afterwards.
	 */
	private PropertyBag currentBlock;
	/**
	 * Payload of the last string token. lexToken sets only the payload field that matches the
	 * token type, so the other two keep stale values from earlier tokens.
	 */
	private String stringValue;
	private int intValue;
	private String identValue;
	private int position;
	private int length;
	/**
	 * Current 1-based line, attached to each LineParseException raised here.
	 */
	private int lineNumber;
	/**
	 * Lookahead cache. peekToken stores the lexed token type and its payloads here. While
	 * hasPeekedToken is set, both peekToken and nextToken copy them back.
	 */
	private String savedStringValue;
	private String savedIdentValue;
	private int savedIntValue;
	private int savedTokenType;
	private boolean hasPeekedToken;
	/**
	 * When true, the first error propagates out of parse. When false, bad declarations and rules
	 * are skipped. An error that still escapes parseAll makes parse return null.
	 */
	public boolean strictMode;
	/**
	 * When set, the only accepted selector is self, which parseSelector rewrites to the item code
	 * 0x10000 | selfIndex.
	 */
	public boolean selfMode;
	public int selfIndex;
	/**
	 * One-slot output array in which ColorUtil.parseColor reports where the color text ended; it
	 * is reused for every color.
	 */
	private int[] endPosition = new int[1];
	/**
	 * Blocks declared as ':name { ... }', looked up later as pseudo classes. parse empties it
	 * after each run, so names do not carry over between calls.
	 */
	private Hashtable namedBlocks = new Hashtable();
	/**
	 * Orientation bits for the property being read: 0x20 for vertical and 0x40 for landscape.
	 * parseQualifiers sets them; parseProperty zeroes the field first and folds it into the key.
	 */
	private int propertyFlags;

	static {

		//注册字面值
		identifierCodes = new Hashtable();
		functionRegistry = new IntHashMap();
		// Codes fall into bands that callers test by bit. The 0x10000 and 0x40000 bands are
		// accepted as selectors, 0x20000 as sub-selectors, 0x80000 as properties and 0x100000 as
		// keyword values. Functions are added later at 0x110000 and above.
		identifierCodes.put("browser", new Integer(65536));
		identifierCodes.put("message-box", new Integer(65537));
		identifierCodes.put("page-title", new Integer(65538));
		identifierCodes.put("link-item", new Integer(65539));
		identifierCodes.put("featured-link-item", new Integer(65540));
		identifierCodes.put("entry-item", new Integer(65541));
		identifierCodes.put("check-item", new Integer(65542));
		identifierCodes.put("header-item", new Integer(65543));
		identifierCodes.put("banner-item", new Integer(65544));
		identifierCodes.put("image-carousel-item", new Integer(65545));
		identifierCodes.put("link-carousel-item", new Integer(65546));
		identifierCodes.put("download-item", new Integer(65547));
		identifierCodes.put("media-player-item", new Integer(65548));
		identifierCodes.put("media-channel-item", new Integer(65549));
		identifierCodes.put("separator-item", new Integer(65550));
		identifierCodes.put("expandable-text-item", new Integer(65551));
		identifierCodes.put("text-item", new Integer(65552));
		identifierCodes.put("volume-item", new Integer(65553));
		identifierCodes.put("grid-item", new Integer(65554));
		identifierCodes.put("contextual-item", new Integer(65555));
		identifierCodes.put("inline-player-item", new Integer(65556));
		identifierCodes.put("rating-item", new Integer(65557));
		identifierCodes.put("memory-usage-item", new Integer(65558));
		identifierCodes.put("toggle-item", new Integer(65559));
		identifierCodes.put("push-item", new Integer(65560));
		identifierCodes.put("radio-item", new Integer(65561));
		identifierCodes.put("search-item", new Integer(65562));
		identifierCodes.put("image-item", new Integer(65563));
		identifierCodes.put("main-header-item", new Integer(65564));
		identifierCodes.put("large-link-item", new Integer(65565));
		identifierCodes.put("media-controls-item", new Integer(65566));
		identifierCodes.put("media-settings-item", new Integer(65567));
		identifierCodes.put("memory-detail-item", new Integer(65568));
		identifierCodes.put("now-playing-link-item", new Integer(65569));
		identifierCodes.put("player-progress-item", new Integer(65570));
		identifierCodes.put("tab-bar-item", new Integer(65571));
		identifierCodes.put("micro-player-item", new Integer(65572));
		identifierCodes.put("mini-player-item", new Integer(65573));
		identifierCodes.put("button-item", new Integer(65574));
		identifierCodes.put("media-player-title", new Integer(65575));
		identifierCodes.put("media-player-indicator", new Integer(65576));
		identifierCodes.put("cardflow-item", new Integer(65577));
		identifierCodes.put("billboard-item", new Integer(65578));
		identifierCodes.put("context-menu", new Integer(65579));
		identifierCodes.put("context-menu-item", new Integer(65580));
		identifierCodes.put("contact-picker-item", new Integer(65581));
		identifierCodes.put("contact-info-item", new Integer(65582));
		identifierCodes.put("navigation-bar", new Integer(262144));
		identifierCodes.put("self", new Integer(327679));
		identifierCodes.put("theme", new Integer(262145));
		identifierCodes.put("splash-screen", new Integer(262146));
		identifierCodes.put("alert", new Integer(262147));
		identifierCodes.put("busy-indicator", new Integer(262148));
		identifierCodes.put("navigation-menu", new Integer(262149));
		identifierCodes.put("navigation-menu-item", new Integer(262150));
		identifierCodes.put("navigation-tooltip", new Integer(262151));
		identifierCodes.put("volume-panel", new Integer(262152));
		identifierCodes.put("multi-tap-input-method", new Integer(262153));
		identifierCodes.put("title", new Integer(131073));
		identifierCodes.put("subtitle", new Integer(131074));
		identifierCodes.put("caption", new Integer(131075));
		identifierCodes.put("counter", new Integer(131076));
		identifierCodes.put("forward", new Integer(131077));
		identifierCodes.put("backward", new Integer(131078));
		identifierCodes.put("play-pause", new Integer(131079));
		identifierCodes.put("message", new Integer(131080));
		identifierCodes.put("content", new Integer(131081));
		identifierCodes.put("progress", new Integer(131082));
		identifierCodes.put("mini-player", new Integer(131083));
		identifierCodes.put("input-area", new Integer(131084));
		identifierCodes.put("scroller", new Integer(131085));
		identifierCodes.put("overlay", new Integer(131086));
		identifierCodes.put("bar", new Integer(131087));
		identifierCodes.put("elapsed-time", new Integer(131088));
		identifierCodes.put("remaining-time", new Integer(131089));
		identifierCodes.put("shuffle", new Integer(131090));
		identifierCodes.put("repeat", new Integer(131091));
		identifierCodes.put("clip-info", new Integer(131092));
		identifierCodes.put("zoom", new Integer(131093));
		identifierCodes.put("tab", new Integer(131094));
		identifierCodes.put("current-tab", new Integer(131095));
		identifierCodes.put("text-mode-item", new Integer(131096));
		identifierCodes.put("text-mode-selected-item", new Integer(131097));
		identifierCodes.put("text-mode-expansion-item", new Integer(131098));
		identifierCodes.put("image-mode-item", new Integer(131099));
		identifierCodes.put("image-mode-selected-item", new Integer(131100));
		identifierCodes.put("image-mode-expansion-item", new Integer(131101));
		identifierCodes.put("play-progress", new Integer(131102));
		identifierCodes.put("buffering-progress", new Integer(131103));
		identifierCodes.put("left-item", new Integer(131104));
		identifierCodes.put("center-item", new Integer(131105));
		identifierCodes.put("right-item", new Integer(131106));
		identifierCodes.put("veil", new Integer(131107));
		identifierCodes.put("done", new Integer(131109));
		identifierCodes.put("icon", new Integer(131110));
		identifierCodes.put("page", new Integer(131111));
		identifierCodes.put("page-header", new Integer(131112));
		identifierCodes.put("page-footer", new Integer(131113));
		identifierCodes.put("volume-up", new Integer(131114));
		identifierCodes.put("volume-down", new Integer(131115));
		identifierCodes.put("button", new Integer(131116));
		identifierCodes.put("button-group", new Integer(131117));
		identifierCodes.put("commit-button", new Integer(131118));
		identifierCodes.put("background-color", new Integer(524288));
		identifierCodes.put("background-image", new Integer(524289));
		identifierCodes.put("background-attachment", new Integer(524290));
		identifierCodes.put("highlight-color", new Integer(524291));
		identifierCodes.put("highlight-image", new Integer(524292));
		identifierCodes.put("color", new Integer(524293));
		identifierCodes.put("font-size", new Integer(524294));
		identifierCodes.put("font-style", new Integer(524295));
		identifierCodes.put("padding-top", new Integer(524296));
		identifierCodes.put("padding-left", new Integer(524297));
		identifierCodes.put("padding-bottom", new Integer(524298));
		identifierCodes.put("padding-right", new Integer(524299));
		identifierCodes.put("padding", new Integer(524300));
		identifierCodes.put("text-align", new Integer(524301));
		identifierCodes.put("item-spacing", new Integer(524302));
		identifierCodes.put("name", new Integer(524303));
		identifierCodes.put("image-pack-name", new Integer(524304));
		identifierCodes.put("state-image", new Integer(524305));
		identifierCodes.put("increment-image", new Integer(524306));
		identifierCodes.put("decrement-image", new Integer(524307));
		identifierCodes.put("commit-image", new Integer(524308));
		identifierCodes.put("image-spacing", new Integer(524309));
		identifierCodes.put("hate-image", new Integer(524310));
		identifierCodes.put("rated-image", new Integer(524311));
		identifierCodes.put("unrated-image", new Integer(524312));
		identifierCodes.put("image", new Integer(524313));
		identifierCodes.put("version", new Integer(524314));
		identifierCodes.put("identifier", new Integer(524315));
		identifierCodes.put("placeholder-color", new Integer(524316));
		identifierCodes.put("border-style", new Integer(524317));
		identifierCodes.put("border-width", new Integer(524318));
		identifierCodes.put("border-color", new Integer(524319));
		identifierCodes.put("bar-color", new Integer(524320));
		// bar-color-1 is an alias with the same code as bar-color, so both spellings set the same
		// property.
		identifierCodes.put("bar-color-1", new Integer(524320));
		identifierCodes.put("bar-color-2", new Integer(524321));
		identifierCodes.put("bar-color-3", new Integer(524322));
		identifierCodes.put("image-pack-type", new Integer(524323));
		identifierCodes.put("preview-image-name", new Integer(524324));
		identifierCodes.put("slot-color", new Integer(524325));
		identifierCodes.put("slot-image", new Integer(524326));
		identifierCodes.put("knob-color", new Integer(524327));
		identifierCodes.put("knob-image", new Integer(524328));
		identifierCodes.put("knob-size", new Integer(524329));
		identifierCodes.put("splash-image", new Integer(524330));
		identifierCodes.put("tick-count", new Integer(524331));
		identifierCodes.put("tick-width", new Integer(524332));
		identifierCodes.put("tick-height", new Integer(524333));
		identifierCodes.put("tick-on-color", new Integer(524334));
		identifierCodes.put("tick-off-color", new Integer(524335));
		identifierCodes.put("bar-image", new Integer(524336));
		// bar-image-1 is likewise an alias of bar-image.
		identifierCodes.put("bar-image-1", new Integer(524336));
		identifierCodes.put("bar-image-2", new Integer(524337));
		identifierCodes.put("bar-image-3", new Integer(524338));
		identifierCodes.put("visible", new Integer(524339));
		identifierCodes.put("background-position", new Integer(524340));
		identifierCodes.put("highlight-position", new Integer(524341));
		identifierCodes.put("image-position", new Integer(524342));
		identifierCodes.put("image-sequence", new Integer(524343));
		identifierCodes.put("overlay-image", new Integer(524344));
		identifierCodes.put("overlay-color", new Integer(524345));
		identifierCodes.put("image-sequence-period", new Integer(524346));
		identifierCodes.put("blink-count", new Integer(524347));
		identifierCodes.put("now-playing-image", new Integer(524348));
		identifierCodes.put("min-width", new Integer(524349));
		identifierCodes.put("min-height", new Integer(524350));
		identifierCodes.put("width", new Integer(524351));
		identifierCodes.put("height", new Integer(524352));
		identifierCodes.put("filled-slot-color", new Integer(524353));
		identifierCodes.put("filled-slot-image", new Integer(524354));
		identifierCodes.put("item-separator-color", new Integer(524355));
		identifierCodes.put("item-separator-visible", new Integer(524356));
		identifierCodes.put("missing-small-image", new Integer(524357));
		identifierCodes.put("missing-image", new Integer(524358));
		identifierCodes.put("pending-image", new Integer(524359));
		identifierCodes.put("separator-color", new Integer(524360));
		identifierCodes.put("separator-image", new Integer(524361));
		identifierCodes.put("auto-hide-scrollers", new Integer(524362));
		identifierCodes.put("missing-color", new Integer(524363));
		identifierCodes.put("pending-color", new Integer(524364));
		identifierCodes.put("overlay-scrollers", new Integer(524365));
		identifierCodes.put("scroller-width", new Integer(524366));
		identifierCodes.put("item-separator-height", new Integer(524367));
		identifierCodes.put("item-separator-image", new Integer(524368));
		identifierCodes.put("show-veil", new Integer(524369));
		identifierCodes.put("background-orientation", new Integer(524370));
		identifierCodes.put("alignment", new Integer(524371));
		identifierCodes.put("info-icon", new Integer(524372));
		identifierCodes.put("query-icon", new Integer(524373));
		identifierCodes.put("warn-icon", new Integer(524374));
		identifierCodes.put("error-icon", new Integer(524375));
		identifierCodes.put("max-width", new Integer(524376));
		identifierCodes.put("max-height", new Integer(524377));
		identifierCodes.put("menu-tip-image", new Integer(524378));
		identifierCodes.put("menu-tip-image-bottom", new Integer(524379));
		identifierCodes.put("menu-tip-image-top", new Integer(524380));
		identifierCodes.put("menu-tip-image-left", new Integer(524381));
		identifierCodes.put("menu-tip-image-right", new Integer(524382));
		identifierCodes.put("numeric-case-image", new Integer(524383));
		identifierCodes.put("lower-case-image", new Integer(524384));
		identifierCodes.put("upper-case-image", new Integer(524385));
		identifierCodes.put("title-case-image", new Integer(524386));
		identifierCodes.put("text-wrap", new Integer(524387));
		identifierCodes.put("highlight-orientation", new Integer(524388));
		identifierCodes.put("determinate-progress", new Integer(524389));
		identifierCodes.put("row-spacing", new Integer(524390));
		identifierCodes.put("column-spacing", new Integer(524391));
		identifierCodes.put("url", new Integer(1048576));
		identifierCodes.put("px", new Integer(1048577));
		identifierCodes.put("em", new Integer(1048578));
		identifierCodes.put("transparent", new Integer(1048579));
		identifierCodes.put("none", new Integer(1048580));
		identifierCodes.put("scroll", new Integer(1048581));
		identifierCodes.put("fixed", new Integer(1048582));
		identifierCodes.put("normal", new Integer(1048583));
		identifierCodes.put("italic", new Integer(1048584));
		identifierCodes.put("bold", new Integer(1048585));
		identifierCodes.put("left", new Integer(1048586));
		identifierCodes.put("center", new Integer(1048587));
		identifierCodes.put("right", new Integer(1048588));
		identifierCodes.put("small", new Integer(1048589));
		identifierCodes.put("medium", new Integer(1048590));
		identifierCodes.put("large", new Integer(1048591));
		identifierCodes.put("highlighted", new Integer(1048592));
		identifierCodes.put("disabled", new Integer(1048593));
		identifierCodes.put("on", new Integer(1048594));
		identifierCodes.put("off", new Integer(1048595));
		identifierCodes.put("horizontal", new Integer(1048596));
		identifierCodes.put("vertical", new Integer(1048597));
		identifierCodes.put("solid", new Integer(1048598));
		identifierCodes.put("directory", new Integer(1048599));
		identifierCodes.put("archive", new Integer(1048600));
		identifierCodes.put("lod-url", new Integer(1048601));
		identifierCodes.put("top", new Integer(1048602));
		identifierCodes.put("bottom", new Integer(1048603));
		identifierCodes.put("portrait", new Integer(1048604));
		identifierCodes.put("landscape", new Integer(1048605));
		// playing shares its code with on, and stopped shares its code with off, so
		// parseQualifiers treats each pair as the same word.
		identifierCodes.put("playing", new Integer(1048594));
		identifierCodes.put("stopped", new Integer(1048595));
		identifierCodes.put("play", new Integer(1048606));
		identifierCodes.put("play-native", new Integer(1048607));
		identifierCodes.put("play-prelisten", new Integer(1048608));
		identifierCodes.put("pause", new Integer(1048609));
		identifierCodes.put("skip", new Integer(1048610));
		identifierCodes.put("seek", new Integer(1048611));
		identifierCodes.put("skip-seek", new Integer(1048612));
		identifierCodes.put("pressed", new Integer(1048613));
		identifierCodes.put("word", new Integer(1048614));
		identifierCodes.put("character", new Integer(1048615));
		identifierCodes.put("clip", new Integer(1048616));
		identifierCodes.put("truncate-head", new Integer(1048617));
		identifierCodes.put("truncate-tail", new Integer(1048618));
		identifierCodes.put("truncate-middle", new Integer(1048619));
		identifierCodes.put("marquee-scroll", new Integer(1048620));

		//注册方法
		int[] sizes = {2, 2};
		// The three gradients share one argument array of two type-2 entries, so each takes two
		// colors. The array is only read after registration.
		registerFunction("h-gradient", 0, sizes);
		registerFunction("v-gradient", 1, sizes);
		registerFunction("r-gradient", 2, sizes);
		// An empty argument list means the call is written with nothing between its parentheses.
		registerFunction("plastic", 3, StringUtils.EMPTY_INTS);
		registerFunction("faint-line-color", 7, StringUtils.EMPTY_INTS);
		registerFunction("round-rect", 4, StringUtils.EMPTY_INTS);
		registerFunction("shadow-rect", 5, StringUtils.EMPTY_INTS);
		// faint-line takes one type-10 argument, an integer. three-image-border takes an integer
		// followed by three none-or-url arguments.
		registerFunction("faint-line", 6, new int[]{10});
		registerFunction("three-image-border", 8, new int[]{10, 3, 3, 3});
	}

	/**
	 * Gives a function the code 0x110000 + index, so it resolves through identCode like any
	 * keyword, and records its argument types under the same code. parseFunction subtracts
	 * 0x110000 again to recover the index for the DataBlock, so each function needs its own index.
	 */
	private static void registerFunction(String name, int index, int[] sizes)
	{
		int code = 1113856 + index;
		identifierCodes.put(name, new Integer(code));
		functionRegistry.put(code, sizes);
	}

	/**
	 * Resets every cursor field, including the lookahead flag, so a token peeked in an earlier
	 * call cannot leak in. On success the new sheet is returned. An error that escapes parseAll is
	 * rethrown in strict mode and otherwise yields null. The finally block drops the named blocks,
	 * sheet and bag so the instance can be reused.
	 */
	public final StyleSheet parse(String text)
			throws LineParseException
	{
		StyleSheet result = null;
		styleSheet = new StyleSheet();
		chars = text.toCharArray();
		position = 0;
		length = text.length();
		lineNumber = 1;
		hasPeekedToken = false;
		try {
			parseAll();
			return styleSheet;
		} catch (LineParseException e) {
			if (strictMode)
				throw e;
			return result;
		} finally {
			namedBlocks.clear();
			styleSheet = null;
			currentBlock = null;
			stringValue = null;
		}
	}

	/**
	 * Reads rules until the lexer reports end of input (-1). In non-strict mode a failed rule is
	 * abandoned, and reading resumes from wherever the lexer stopped, which may be partway through
	 * that rule.
	 */
	private void parseAll()
			throws LineParseException
	{
		while (peekToken() != -1) {
			try {
				parseRule();
			} catch (LineParseException e) {
				if (strictMode)
					throw e;
			}
		}
	}

	/**
	 * Reads ':' and the block name. A name already stored during this parse is an error, so each
	 * name is defined once per text.
	 */
	private String parseBlockName()
			throws LineParseException
	{
		expectToken(nextToken(), 58, ":");
		expectToken(nextToken(), 1000, "identifier");
		String name = identValue;
		if (namedBlocks.containsKey(name))
			throw new LineParseException(new StringBuffer().append("identifier ").append(name).append(" already in use").toString(), lineNumber);
		return name;
	}

	/**
	 * Reads an optional ':name' after a selector and returns null when no ':' follows. The name
	 * must refer to a block that completed earlier in the same text, because namedBlocks is filled
	 * only when a rule ends. The consumed ':' means a rule cannot use ':' for anything else here.
	 */
	private PropertyBag parsePseudoClass()
			throws LineParseException
	{
		if (peekToken() != 58)
			return null;
		nextToken();
		expectToken(nextToken(), 1000, "pseudo class");
		PropertyBag pseudoClass;
		if ((pseudoClass = (PropertyBag) namedBlocks.get(identValue)) == null)
			throw new LineParseException("unknown pseudo class", lineNumber);
		return pseudoClass;
	}

	/**
	 * Builds the packed selector key from an optional prefix, a name and an optional '.sub' part.
	 * No prefix gives flags 8, '.' gives 12, and '@' gives 2 and resolves the name through
	 * IdCodec.idOf instead of the keyword table. Only the low 16 bits of each code are packed:
	 * 'browser.title' gives flags 8, code 65536 & 0xffff = 0 and sub-code 131073 & 0xffff = 1.
	 */
	private int parseSelector()
			throws LineParseException
	{
		int flags = 8;
		int code = 0;
		int multiplier = 0;
		int isAtRule = 0;
		int token;
		if ((token = peekToken()) == 46) {
			nextToken();
			flags = 12;
		} else if (token == 64) {
			nextToken();
			flags = 2;
			isAtRule = 1;
		}
		expectToken(nextToken(), 1000, "selector");
		if (isAtRule == 0) {
			code = identCode();
		} else {
			code = IdCodec.idOf(identValue);
		}
		// Plain names need a code in the 0x10000 or 0x40000 band. In self mode the name must be
		// exactly self whatever the prefix, and bit 4 is cleared, so '.self' ends with flags 8
		// like a plain name.
		if (!selfMode && isAtRule == 0) {
			expectFlags(code, 327680, "selector");
		} else if (selfMode) {
			expectExact(code, 327679, "self");
			code = 0x10000 | selfIndex;
			flags &= ~4;
		}
		if (peekToken() == 46) {
			nextToken();
			expectToken(nextToken(), 1000, "sub-selector");
			multiplier = identCode();
			// A sub-selector needs the 0x20000 band, such as title or caption.
			expectFlags(multiplier, 131072, "sub-selector");
		}
		return IdCodec.pack(flags, code & 0xffff, multiplier & 0xffff);
	}

	/**
	 * A rule is either ':name { ... }', kept only in namedBlocks for later use as a pseudo class,
	 * or selector[:pseudo] { ... }, which goes into the sheet. With a pseudo class, the rule's bag
	 * is constructed from the named bag rather than empty.
	 */
	private void parseRule()
			throws LineParseException
	{
		int selector = 0;
		PropertyBag pseudoClass = null;
		String blockName = null;
		int first;
		int isNamed;
		if ((first = peekToken()) == 58) {
			blockName = parseBlockName();
			isNamed = 1;
		} else {
			selector = parseSelector();
			pseudoClass = parsePseudoClass();
			isNamed = 0;
		}
		expectToken(nextToken(), 123, "{");
		if (pseudoClass != null) {
			currentBlock = new PropertyBag(pseudoClass);
		} else {
			currentBlock = new PropertyBag();
		}
		// Declarations run until '}', each optionally ended by ';'. In non-strict mode a bad
		// declaration is skipped. At end of input the error is rethrown, because peekToken would
		// keep returning -1 and the loop would never see '}'.
		while (peekToken() != 125) {
			try {
				parseDeclaration();
				if (peekToken() == 59) {
					nextToken();
				}
			} catch (LineParseException e) {
				if (strictMode || peekToken() == -1)
					throw e;
			}
		}
		expectToken(nextToken(), 125, "}");
		// An empty bag is not stored for a selector rule, so a rule whose declarations all failed
		// or produced no value leaves no entry. Named blocks are stored even when empty.
		if (isNamed == 0) {
			if (!currentBlock.isEmpty()) {
				styleSheet.putRule(selector, currentBlock);
			}
		} else {
			namedBlocks.put(blockName, currentBlock);
		}
		currentBlock = null;
	}

	/**
	 * Reads 'property: value' and stores the value under the key built by parseProperty. The
	 * grammar comes from valueTypes at the key's low 16 bits. A null result, such as 'none' or the
	 * edge-value grammar that writes its own four keys, stores nothing under this key.
	 */
	private void parseDeclaration()
			throws LineParseException
	{
		Object unused = null;
		int property = parseProperty();
		expectToken(nextToken(), 58, ":");
		TypedValue value;
		if ((value = parseValue(valueTypes[property & 0xffff])) != null) {
			currentBlock.put(property, value);
		}
	}

	/**
	 * The identifier must carry the 0x80000 property band, and its low 16 bits become the property
	 * index. propertyFlags is zeroed before the optional '(...)' so flags from the previous
	 * declaration do not leak in. Index, flags with 0x80 set, and the qualifier byte are then
	 * packed into one key.
	 */
	private int parseProperty()
			throws LineParseException
	{
		int qualifiers = 0;
		expectToken(nextToken(), 1000, "property");
		expectFlags(identCode(), 524288, "property");
		int index = identCode() & 0xffff;
		propertyFlags = 0;
		if (peekToken() == 40) {
			qualifiers = parseQualifiers();
		}
		return KeyEncoder.pack(0x80 | propertyFlags, index, qualifiers);
	}

	/**
	 * Reads '(q1, q2, ...)' and folds each word into one byte. highlighted, disabled and pressed
	 * set 0x10, 0x20 and 0x40, and normal clears those bits. The play and media words set a state
	 * number from 0 to 3, with the last one winning. Orientation words change propertyFlags
	 * instead. For example, '(highlighted, pause)' yields 0x10 | 3 = 0x13.
	 */
	private int parseQualifiers()
			throws LineParseException
	{
		int qualifiers = 0;
		int state = 0;
		expectToken(nextToken(), 40, "qualifier");
		while (true) {
			expectToken(nextToken(), 1000, "qualifier");
			switch (identCode()) {
				case 1048583:
					// Words apply left to right, so normal only undoes flag words that came before
					// it.
					qualifiers = 0;
					break;
				case 1048592:
					qualifiers |= 0x10;
					break;
				case 1048593:
					qualifiers |= 0x20;
					break;
				case 1048594:
					state = 1;
					break;
				case 1048595:
					state = 0;
					break;
				case 1048596:
					propertyFlags &= ~0x20;
					break;
				case 1048597:
					propertyFlags |= 0x20;
					break;
				case 1048604:
					propertyFlags &= ~0x40;
					break;
				case 1048605:
					propertyFlags |= 0x40;
					break;
				case 1048606:
					state = 0;
					break;
				case 1048607:
					state = 1;
					break;
				case 1048608:
					state = 2;
					break;
				case 1048609:
					state = 3;
					break;
				case 1048610:
					state = 0;
					break;
				case 1048611:
					state = 1;
					break;
				case 1048612:
					state = 2;
					break;
				case 1048613:
					qualifiers |= 0x40;
					break;
				default:
					throw new LineParseException("expected qualifier", lineNumber);
			}
			if (peekToken() != 44) {
				expectToken(nextToken(), 41, ")");
				// State and flag bits share the byte. State stays within 0 to 3, so it never
				// touches the 0x10 to 0x40 bits.
				return (qualifiers | state) & 0xff;
			}
			nextToken();
		}
	}

	/**
	 * Dispatches on a value-type number taken from valueTypes or from a function's argument list.
	 * Most branches return one TypedValue. Type 9 writes its four values straight into
	 * currentBlock and returns null, and a number with no branch also returns null, so the caller
	 * stores nothing.
	 */
	private TypedValue parseValue(int type)
			throws LineParseException
	{
		TypedValue value = null;
		switch (type) {
			case 0:
				value = TypedValue.ofString(2, parseUrl());
				break;
			case 1:
				value = parseString();
				break;
			case 2:
				value = parseColor();
				break;
			case 3:
				value = parseNoneOrUrl();
				break;
			case 4:
				value = parseLength();
				break;
			case 5:
				value = parseTextAlign();
				break;
			case 6:
				value = parseFontSize();
				break;
			case 7:
				value = parseFontStyle();
				break;
			case 8:
				value = parseAttachment();
				break;
			case 9:
				parseEdgeValues();
				break;
			case 10:
				value = parseInteger();
				break;
			case 11:
				value = parseOrientation();
				break;
			case 12:
				value = parseUrlList();
				break;
			case 13:
				value = parseColorOrFunction();
				break;
			case 14:
				value = parseBorderStyle();
				break;
			case 15:
				value = parseBorderOrFunction();
				break;
			case 16:
				value = parseImagePackType();
				break;
			case 17:
				value = parseLodUrl();
				break;
			case 18:
				value = parseBoolean();
				break;
			case 19:
				value = parseImageAlign();
				break;
			case 20:
				value = parseTextWrap();
		}
		return value;
	}

	/**
	 * Accepts exactly url("...") and returns the quoted text. The leading word must be url itself,
	 * not any other identifier.
	 */
	private String parseUrl()
			throws LineParseException
	{
		expectToken(nextToken(), 1000, "url");
		expectExact(identCode(), 1048576, "url");
		expectToken(nextToken(), 40, "(");
		expectToken(nextToken(), 1001, "string");
		String url = stringValue;
		expectToken(nextToken(), 41, ")");
		return url;
	}

	/**
	 * Accepts either a plain url(...), returned as a string, or lod-url("a", n, "b", ...),
	 * returned as a list. In the list, strings and integers alternate and the last item must be a
	 * string. A terminating integer 0 is always appended, so lod-url("a", 10, "b") gives [a, 10,
	 * b, 0].
	 */
	private TypedValue parseLodUrl()
			throws LineParseException
	{
		ObjectVector items = new ObjectVector();
		int next;
		// This is only a peek: identCode reads the identValue set by peekToken, and parseUrl then
		// consumes the same token.
		if ((next = peekToken()) == 1000 && identCode() == 1048576)
			return TypedValue.ofString(2, parseUrl());
		expectToken(nextToken(), 1000, "lod-url");
		expectExact(identCode(), 1048601, "lod-url");
		expectToken(nextToken(), 40, "(");
		while (true) {
			expectToken(nextToken(), 1001, "string");
			items.add(TypedValue.ofString(2, stringValue));
			int next1;
			// Stopping at end of input lets the ')' check below report the error.
			if ((next1 = peekToken()) == 41 || next1 == -1)
				break;
			expectToken(nextToken(), 44, ",");
			expectToken(nextToken(), 1002, "integer");
			items.add(TypedValue.ofInts(11, intValue));
			expectToken(nextToken(), 44, ",");
		}
		items.add(TypedValue.ofInts(11, 0));
		expectToken(nextToken(), 41, ")");
		TypedValue[] values = new TypedValue[items.count];
		items.copyInto(values);
		return TypedValue.ofValues(18, values);
	}

	private TypedValue parseString()
			throws LineParseException
	{
		expectToken(nextToken(), 1001, "string");
		return TypedValue.ofString(1, stringValue);
	}

	private TypedValue parseInteger()
			throws LineParseException
	{
		expectToken(nextToken(), 1002, "integer");
		return TypedValue.ofInts(11, intValue);
	}

	/**
	 * true and false are not in the keyword table, so they are compared as raw text; any other
	 * identifier is an error.
	 */
	private TypedValue parseBoolean()
			throws LineParseException
	{
		expectToken(nextToken(), 1000, "boolean");
		if (identValue.equals("true"))
			return TypedValue.TRUE_VALUE;
		if (identValue.equals("false"))
			return TypedValue.FALSE_VALUE;
		throw new LineParseException(new StringBuffer().append("invalid boolean ").append(identValue).toString(), lineNumber);
	}

	/**
	 * Only transparent, stored as 0, or a '#' color token count as colors. The color's int comes
	 * from readHexColor through intValue.
	 */
	private TypedValue parseColor()
			throws LineParseException
	{
		int next;
		switch (next = nextToken()) {
			case 1000:
				expectExact(identCode(), 1048579, "color");
				return TypedValue.ofInts(3, 0);
			case 1003:
				return TypedValue.ofInts(3, intValue);
		}
		throw new LineParseException("expected color", lineNumber);
	}

	/**
	 * Any identifier other than transparent is treated as a function call. A known keyword that is
	 * not a function therefore fails with 'Unknown function', and an unregistered word already
	 * fails in identCode.
	 */
	private TypedValue parseColorOrFunction()
			throws LineParseException
	{
		int next;
		if ((next = peekToken()) == 1000 && identCode() != 1048579)
			return parseFunction();
		return parseColor();
	}

	/**
	 * Parses name(arg, ...) with exactly as many comma-separated arguments as the registered type
	 * list. A null argument, such as none in a type-3 slot, becomes NULL_VALUE so positions stay
	 * aligned. The stored block holds the function index: v-gradient(#..., #...) gives 1113857 -
	 * 1113856 = 1 with two color values.
	 */
	private TypedValue parseFunction()
			throws LineParseException
	{
		expectToken(nextToken(), 1000, " function identifier");
		int code = identCode();
		int[] sizes;
		if ((sizes = (int[]) functionRegistry.getValue2(code)) == null)
			throw new LineParseException("Unknown function", lineNumber);
		expectToken(nextToken(), 40, "'('");
		TypedValue[] values = new TypedValue[sizes.length];
		for (int i = 0; i < sizes.length; i++) {
			TypedValue value;
			if ((value = parseValue(sizes[i])) != null) {
				values[i] = value;
			} else {
				values[i] = TypedValue.NULL_VALUE;
			}
			if (i < sizes.length - 1)
				expectToken(nextToken(), 44, "','");
		}
		expectToken(nextToken(), 41, "')'");
		return TypedValue.ofObject(15, new DataBlock(code - 1113856, values));
	}

	/**
	 * none is consumed and returns null. A declaration then stores nothing, and a function
	 * argument becomes NULL_VALUE. Anything else must be url(...).
	 */
	private TypedValue parseNoneOrUrl()
			throws LineParseException
	{
		int next;
		if ((next = peekToken()) == 1000 && identCode() == 1048580) {
			nextToken();
			return null;
		}
		return TypedValue.ofString(2, parseUrl());
	}

	/**
	 * Reads a comma-separated list of none or url(...) items. none keeps its place as a null
	 * entry, so 'none, url("a")' gives [null, a]. Each item must start with an identifier, which
	 * is only peeked so parseUrl can consume it itself.
	 */
	private TypedValue parseUrlList()
			throws LineParseException
	{
		ObjectVector urls = new ObjectVector();
		while (true) {
			expectToken(peekToken(), 1000, "none, url or lod-url");
			int code;
			if ((code = identCode()) == 1048580) {
				nextToken();
				urls.add(null);
			} else {
				urls.add(parseUrl());
			}
			int next;
			if ((next = peekToken()) != 44) {
				int count;
				String[] strings = new String[count = urls.count];
				urls.copyInto(strings);
				return TypedValue.ofStrings(13, strings);
			}
			nextToken();
		}
	}

	/**
	 * Reads an integer with an optional unit. No unit or px gives unit 5, em gives 7, '%' gives 6
	 * and '%%' gives 21, so '50%' yields ofInts(6, 50). Any other identifier right after the
	 * number is consumed and rejected.
	 */
	private TypedValue parseLength()
			throws LineParseException
	{
		int unused = 0;
		int unit = 5;
		expectToken(nextToken(), 1002, "integer");
		int amount = intValue;
		int next;
		if ((next = peekToken()) == 37) {
			nextToken();
			unit = 6;
			if (peekToken() == 37) {
				nextToken();
				unit = 21;
			}
		} else if (next == 1000) {
			nextToken();
			switch (identCode()) {
				case 1048577:
					unit = 5;
					break;
				case 1048578:
					unit = 7;
					break;
				default:
					throw new LineParseException("expected integer", lineNumber);
			}
		}
		return TypedValue.ofInts(unit, amount);
	}

	/**
	 * Maps left to 0, right to 1 and center to 2.
	 */
	private TypedValue parseTextAlign()
			throws LineParseException
	{
		int unused = 0;
		expectToken(nextToken(), 1000, "text alignment");
		int align;
		switch (identCode()) {
			case 1048586:
				align = 0;
				break;
			case 1048587:
				align = 2;
				break;
			case 1048588:
				align = 1;
				break;
			default:
				throw new LineParseException("expected text alignment", lineNumber);
		}
		return TypedValue.ofInts(10, align);
	}

	/**
	 * Maps word, character, clip and the three truncate modes to 0 through 5, and marquee-scroll
	 * to 9. The stored number is this mode, not the keyword's table code.
	 */
	private TypedValue parseTextWrap()
			throws LineParseException
	{
		int unused = 0;
		expectToken(nextToken(), 1000, "text wrap mode");
		int mode;
		switch (identCode()) {
			case 1048614:
				mode = 0;
				break;
			case 1048615:
				mode = 1;
				break;
			case 1048616:
				mode = 2;
				break;
			case 1048617:
				mode = 3;
				break;
			case 1048618:
				mode = 4;
				break;
			case 1048619:
				mode = 5;
				break;
			case 1048620:
				mode = 9;
				break;
			default:
				throw new LineParseException("expected text wrap mode", lineNumber);
		}
		return TypedValue.ofInts(22, mode);
	}

	/**
	 * The first word picks the vertical part: center 2, top 16, bottom 32. An optional second word
	 * adds the horizontal part: left 4, center 1, right 8, defaulting to 1. So 'top left' gives 16
	 * | 4 = 20, and 'bottom' alone gives 32 | 1 = 33.
	 */
	private TypedValue parseImageAlign()
			throws LineParseException
	{
		int unused = 0;
		expectToken(nextToken(), 1000, "image alignment");
		int base;
		switch (identCode()) {
			case 1048587:
				base = 2;
				break;
			case 1048602:
				base = 16;
				break;
			case 1048603:
				base = 32;
				break;
			default:
				throw new LineParseException("expected image alignment", lineNumber);
		}
		int combined;
		// Any following identifier is taken as the second word, so a keyword other than left,
		// center or right fails here.
		if (peekToken() == 1000) {
			expectToken(nextToken(), 1000, "image alignment");
			switch (identCode()) {
				case 1048586:
					combined = base | 4;
					break;
				case 1048587:
					combined = base | 1;
					break;
				case 1048588:
					combined = base | 8;
					break;
				default:
					throw new LineParseException("expected image alignment", lineNumber);
			}
		} else {
			combined = base | 1;
		}
		return TypedValue.ofInts(20, combined);
	}

	/**
	 * Maps small to 8, medium to 0 and large to 16.
	 */
	private TypedValue parseFontSize()
			throws LineParseException
	{
		int unused = 0;
		expectToken(nextToken(), 1000, "font size");
		int size;
		switch (identCode()) {
			case 1048589:
				size = 8;
				break;
			case 1048590:
				size = 0;
				break;
			case 1048591:
				size = 16;
				break;
			default:
				throw new LineParseException("expected font size", lineNumber);
		}
		return TypedValue.ofInts(8, size);
	}

	/**
	 * Maps normal to 0, bold to 1 and italic to 2.
	 */
	private TypedValue parseFontStyle()
			throws LineParseException
	{
		int unused = 0;
		expectToken(nextToken(), 1000, "font style");
		int style;
		switch (identCode()) {
			case 1048583:
				style = 0;
				break;
			case 1048584:
				style = 2;
				break;
			case 1048585:
				style = 1;
				break;
			default:
				throw new LineParseException("expected font style", lineNumber);
		}
		return TypedValue.ofInts(9, style);
	}

	/**
	 * Maps scroll to 0 and fixed to 1.
	 */
	private TypedValue parseAttachment()
			throws LineParseException
	{
		int unused = 0;
		expectToken(nextToken(), 1000, "attachment");
		int attachment;
		switch (identCode()) {
			case 1048581:
				attachment = 0;
				break;
			case 1048582:
				attachment = 1;
				break;
			default:
				throw new LineParseException("expected attachment", lineNumber);
		}
		return TypedValue.ofInts(4, attachment);
	}

	/**
	 * Maps horizontal to 0 and vertical to 1.
	 */
	private TypedValue parseOrientation()
			throws LineParseException
	{
		int unused = 0;
		expectToken(nextToken(), 1000, "orientation");
		int orientation;
		switch (identCode()) {
			case 1048596:
				orientation = 0;
				break;
			case 1048597:
				orientation = 1;
				break;
			default:
				throw new LineParseException("expected orientation", lineNumber);
		}
		return TypedValue.ofInts(12, orientation);
	}

	// Accepts one, two or four lengths (top, right, bottom, left) and stores each edge separately.
	private void parseEdgeValues()
			throws LineParseException
	{
		Object unused0 = null;
		Object unused1 = null;
		Object unused2 = null;
		Object unused3 = null;
		Object unused4 = null;
		Object unused5 = null;
		TypedValue firstValue = parseLength();
		TypedValue top;
		TypedValue right;
		TypedValue bottom;
		TypedValue left;
		// A further length is only read when the next token is an integer. With three lengths, the
		// fourth parseLength finds no integer and throws. Two lengths give top and bottom the
		// first value, and left and right the second.
		if (peekToken() == 1002) {
			TypedValue second = parseLength();
			if (peekToken() == 1002) {
				top = firstValue;
				right = second;
				bottom = parseLength();
				left = parseLength();
			} else {
				top = firstValue;
				bottom = firstValue;
				left = second;
				right = second;
			}
		} else {
			top = firstValue;
			left = firstValue;
			bottom = firstValue;
			right = firstValue;
		}
		// The four values go to fixed keys 0x80000008 to 0x8000000B. Their low bits, 8 to 11, are
		// the same low 16 bits as padding-top, padding-left, padding-bottom and padding-right in
		// the keyword table. The key built from the declaration's own property is not used.
		currentBlock.put(-2147483640, top);
		currentBlock.put(-2147483639, left);
		currentBlock.put(-2147483638, bottom);
		currentBlock.put(-2147483637, right);
	}

	/**
	 * Reads up to four words, stopping early at ';'. solid sets bit 'count' and none leaves it
	 * clear, so 'solid none solid none' gives 1 | 4 = 5. Only one or four words are allowed. A
	 * single solid is widened to all four bits, 0xF, while a single none stays 0.
	 */
	private TypedValue parseBorderStyle()
			throws LineParseException
	{
		int count = 0;
		int styles = 0;
		int next;
		while (count < 4 && (next = peekToken()) != 59) {
			expectToken(nextToken(), 1000, "border style");
			switch (identCode()) {
				case 1048580:
					break;
				case 1048598:
					styles |= 1 << count;
					break;
				default:
					throw new LineParseException("expected border style", lineNumber);
			}
			count++;
		}
		if (count != 1 && count != 4)
			throw new LineParseException("expected 1 or 4 values", lineNumber);
		if (count == 1 && styles != 0) {
			int step1;
			int step2;
			int step3;
			styles = (step3 = (step2 = (step1 = styles | 1) | 2) | 4) | 8;
		}
		return TypedValue.ofInts(16, styles);
	}

	/**
	 * An identifier registered as a function goes to parseFunction; anything else, including other
	 * keywords, goes to the border-style reader. identCode on the peeked token already fails for
	 * words outside the keyword table.
	 */
	private TypedValue parseBorderOrFunction()
			throws LineParseException
	{
		int next;
		if ((next = peekToken()) == 1000) {
			int code = identCode();
			int[] sizes;
			if ((sizes = (int[]) functionRegistry.getValue2(code)) != null)
				return parseFunction();
		}
		return parseBorderStyle();
	}

	/**
	 * Maps directory to 1 and archive to 0.
	 */
	private TypedValue parseImagePackType()
			throws LineParseException
	{
		int unused = 0;
		expectToken(nextToken(), 1000, "image pack type");
		int packType;
		switch (identCode()) {
			case 1048599:
				packType = 1;
				break;
			case 1048600:
				packType = 0;
				break;
			default:
				throw new LineParseException("expected image pack type", lineNumber);
		}
		return TypedValue.ofInts(17, packType);
	}

	// Looks at the next token without consuming it; the token's values are cached for nextToken().
	private int peekToken()
			throws LineParseException
	{
		// A repeated peek returns the cached token without lexing again, so peeks can be stacked.
		// The payload fields are copied back so they describe the cached token.
		if (hasPeekedToken) {
			stringValue = savedStringValue;
			identValue = savedIdentValue;
			intValue = savedIntValue;
			return savedTokenType;
		}
		// Lexes once and caches the type and all three payloads. There is only one token of
		// lookahead, so nextToken must consume it before a different token can be seen.
		int token = lexToken();
		savedStringValue = stringValue;
		savedIdentValue = identValue;
		savedIntValue = intValue;
		savedTokenType = token;
		hasPeekedToken = true;
		return token;
	}

	/**
	 * Consumes the cached lookahead if there is one, restoring its payloads and clearing the flag;
	 * otherwise it lexes a fresh token.
	 */
	private int nextToken()
			throws LineParseException
	{
		if (hasPeekedToken) {
			stringValue = savedStringValue;
			identValue = savedIdentValue;
			intValue = savedIntValue;
			hasPeekedToken = false;
			return savedTokenType;
		}
		return lexToken();
	}

	// Token types: 1000 identifier, 1001 string, 1002 integer, 1003 color, -1 end of input, else the character itself.
	private int lexToken()
			throws LineParseException
	{
		// Whitespace and comments loop back for another character; every other case returns a
		// token.
		while (position < length) {
			char ch;
			switch (ch = chars[position]) {
				case '\t':
				case ' ':
					position++;
					break;
				case '\n':
					position++;
					lineNumber++;
					break;
				// '\r\n' counts as one line break, and a lone '\r' also counts as one.
				case '\r':
					position++;
					lineNumber++;
					if (position < length) {
						if (chars[position] == '\n')
							position++;
					}
					break;
				case '"':
					position++;
					stringValue = readString();
					return 1001;
				// position is left on the '#', so ColorUtil.parseColor receives the text starting
				// there.
				case '#':
					intValue = readHexColor();
					return 1003;
				// A sign always starts a number, so identifiers cannot begin with '-' or '+'. A
				// sign with no digits after it lexes as the integer 0.
				case '+':
				case '-':
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
					intValue = readNumber();
					return 1002;
				// A '/' that does not open a comment has already been consumed and is returned as
				// a one-character token.
				case '/':
					position++;
					if (position < length && chars[position] == '*') {
						position++;
						skipComment();
						break;
					} else
						return ch;
				default:
					// Identifiers start with a lowercase letter or '_'. Anything else, such as
					// ':', '{', '%' or ',', becomes a one-character token whose type is its
					// character code, for example 58 for ':' and 123 for '{'.
					if ((ch >= 'a' && ch <= 'z') || ch == '_') {
						identValue = readIdent();
						return 1000;
					}
					position++;
					return ch;
			}
		}
		return -1;
	}

	private void skipComment()
			throws LineParseException
	{
		while (position < length) {
			char ch;
			switch (ch = chars[position]) {
				case '\n':
					position++;
					lineNumber++;
					break;
				case '\r':
					position++;
					if (position < length && chars[position] == '\n') {
						position++;
						lineNumber++;
					}
					break;
				case '*':
					position++;
					if (position < length && chars[position] == '/') {
						position++;
						return;
					}
					break;
				default:
					position++;
			}
		}
		throw new LineParseException("premature end of file", lineNumber);
	}

	/**
	 * Consumes letters of either case, '-', '_', and digits after the first character. checkNotEnd
	 * runs before each character, so input that ends right after an identifier throws instead of
	 * returning it.
	 */
	private String readIdent()
			throws LineParseException
	{
		int start = position;
		while (true) {
			checkNotEnd();
			char ch;
			if (((ch = chars[position]) < 'a' || ch > 'z')
					&& (ch < 'A' || ch > 'Z') && ch != '-' && ch != '_'
					&& !(position != start && ch >= '0' && ch <= '9')) break;
			position++;
		}
		return new String(chars, start, position - start);
	}

	/**
	 * Returns the raw text up to the next '"' with no escape handling. A newline inside the string
	 * is kept and not counted in lineNumber. Input that ends before the closing quote throws.
	 */
	private String readString()
			throws LineParseException
	{
		int start = position;
		char ch;
		do {
			checkNotEnd();
		} while ((ch = chars[position++]) != '"');
		return new String(chars, start, position - 1 - start);
	}

	/**
	 * Reads an optional sign, then decimal digits. '-12px' yields -12 and leaves position on 'p'.
	 * Values beyond the int range wrap under int arithmetic. As with identifiers, the input must
	 * not end right after the digits.
	 */
	private int readNumber()
			throws LineParseException
	{
		int value = 0;
		int sign = 1;
		char ch;
		if ((ch = chars[position]) == '-') {
			position++;
			sign = -1;
		} else if (ch == '+') {
			position++;
			sign = 1;
		}
		while (true) {
			checkNotEnd();
			char ch1;
			if ((ch1 = chars[position]) < '0' || ch1 > '9')
				break;
			value = value * 10 + (ch1 - 48);
			position++;
		}
		return value * sign;
	}

	/**
	 * Delegates to ColorUtil.parseColor over the remaining characters, starting at '#'; the end
	 * index comes back through endPosition. Any exception from it becomes a LineParseException
	 * with the current line.
	 */
	private int readHexColor()
			throws LineParseException
	{
		int result;
		try {
			result = ColorUtil.parseColor(chars, position, length - position, endPosition);
		} catch (Exception e) {
			throw new LineParseException(e.getMessage(), lineNumber);
		}
		position = endPosition[0];
		return result;
	}

	/**
	 * Guards each character read inside a token, so a token cut off by the end of input raises an
	 * error.
	 */
	private void checkNotEnd()
			throws LineParseException
	{
		if (position >= length)
			throw new LineParseException("premature end of input", lineNumber);
	}

	/**
	 * Compares token types; the message is 'expected ' followed by what.
	 */
	private void expectToken(int actual, int expected, String what)
			throws LineParseException
	{
		if (actual != expected)
			throw new LineParseException(new StringBuffer().append("expected ").append(what).toString(), lineNumber);
	}

	/**
	 * Same check as expectToken, but used for identifier codes where one exact keyword is
	 * required.
	 */
	private void expectExact(int actual, int expected, String what)
			throws LineParseException
	{
		if (actual != expected)
			throw new LineParseException(new StringBuffer().append("expected ").append(what).toString(), lineNumber);
	}

	/**
	 * Passes when the code shares any bit with mask, so it tests a category band rather than one
	 * keyword.
	 */
	private void expectFlags(int flags, int mask, String what)
			throws LineParseException
	{
		if ((flags & mask) == 0)
			throw new LineParseException(new StringBuffer().append("expected ").append(what).toString(), lineNumber);
	}

	/**
	 * Looks up identValue from the last lexed or peeked identifier, so callers must make sure the
	 * current token is an identifier; otherwise identValue may hold an older one. Unknown words
	 * throw. true, false, block names and '@' names avoid this lookup by reading identValue
	 * directly.
	 */
	private int identCode()
			throws LineParseException
	{
		Integer code;
		if ((code = (Integer) identifierCodes.get(identValue)) == null)
			throw new LineParseException(new StringBuffer().append("unknown identifier <").append(identValue).append(">").toString(), lineNumber);
		return code.intValue();
	}
}
