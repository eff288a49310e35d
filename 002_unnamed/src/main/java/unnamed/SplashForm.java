/*
 * A page that, when entered, gives its menu bar a splash background image, zero padding and a
 * black background through an inline style sheet.
 */
package unnamed;

public final class SplashForm extends BrowserPage2 {
	public SplashForm() {
		super();
		this.setEnabled(true);
	}

	public final void onEnter() {
        BaseWidget menu = getMenuBar();
		try {
        	StyleParser parser = new StyleParser();
        	parser.strictMode = true;
			parser.selfMode = true;
			// The self rule is bound to the menu's own style id.
			parser.selfIndex = menu.styleId;
			StyleSheet styles = parser.parse(
			        "self { " +
			            "background-image: url(\"theme://splash_n.png\"); " +
			            "padding: 0px; " +
			            "background-color: #000; " + 
			        "}" 
			);
			menu.setStyleSheet(styles);
		} catch (LineParseException e) {
			e.printStackTrace();
		}
    }
}
