/*
 * Builds a panel of text fields that a picked contact fills in. Each field made by
 * createContactPicker records a priority, and all priorities are OR-ed into pickFlags, which are
 * passed to contact base cache 21 when the pick action fires. dispatch hands the picked entry to
 * the UI thread. There, each field takes the contact's name or number according to its priority,
 * and fields whose value is empty keep their text.
 */
package unnamed;

public final class ContactPicker extends FlowPanel {
	private int pickFlags;
	
	/**
	 * Only the first child gets the pick button and action. Adding fields with priorities 1 and 2
	 * leaves pickFlags at 3, and priority 2 also sets input mode 0.
	 */
	public final BrowserTextPanel createContactPicker(String label, int priority, String hint) {
		BrowserTextPanel textPanel;
		(textPanel = UiFactory.createBrowserTextPanel()).setStyle(-2147483602);
		if (getChildCount() == 0) {
			CaptionedItem selectButton;
			selectButton = textPanel.selectButton;
			selectButton.action = "com.altarel.browser.contact.pick";
			selectButton.target = this;
			textPanel.setAction("com.altarel.browser.contact.pick");
			textPanel.setCommand((KeyValueMatcher)this);
		}
		super.addChild(textPanel);
		pickFlags |= priority;
		textPanel.setHint(hint);
		((BrowserTextPanel)textPanel).priority = priority;
		((BrowserTextPanel)textPanel).label = label;
		if (priority == 2) {
			textPanel.setInputMode(0);
		}
		return textPanel;
	}
	
	/**
	 * The action is compared by reference with the literal, so only that interned string enables
	 * the item.
	 */
	public final boolean matchesKey(String action, Actionable item) {
		if ("com.altarel.browser.contact.pick" == action) {
			item.setEnabled(true);
			return true;
		}
		return super.matchesKey(action, item);
	}
	
	public final boolean matchesValue(String action, Actionable item) {
		if ("com.altarel.browser.contact.pick" == action) {
			launchContactPicker();
			return true;
		}
		return super.matchesValue(action, item);
	}
	
	private void launchContactPicker() {
		ContactBase contactBase;
		contactBase = (ContactBase)CacheManager.getOrCreateCache(21);
		contactBase.attach(this, pickFlags);
	}
	
	/**
	 * The UI update is posted through runOnUi rather than run on the calling thread.
	 */
	public final void dispatch(ContactEntry entry) {
		GameMidlet.getInstance().runOnUi(new Runnable() {
			private final ContactEntry entry2;
			private final ContactPicker picker;
			
			{
				picker = ContactPicker.this;
				entry2 = entry;
			}
			
			public final void run() {
				ContactPicker.refreshEntries(picker, entry2);
			}
		});
	}
	
	/**
	 * Fields whose selected value is null or empty keep their current text.
	 */
	private void updateEntries(ContactEntry entry) {
		String value;
		BrowserTextPanel textPanel;
		for (int i = 0; i < getChildCount(); i++) {
			if (StringUtils.isNotEmpty(value = selectField((textPanel = (BrowserTextPanel)getChild2(i)).priority, entry))) {
				textPanel.setText(value);
			}
		}
	}
	
	/**
	 * Priority 1 selects the contact's name and 2 its number; any other value gives null, so that
	 * field's text is left unchanged.
	 */
	private static String selectField(int flags, ContactEntry entry) {
		switch (flags) {
			case 1:
				return entry.title;
			case 2:
				return entry.subtitle;
			default:
				return null;
		}
	}
	
	public static void refreshEntries(ContactPicker picker, ContactEntry entry) {
		picker.updateEntries(entry);
	}
}
