/*
 * Turns the element events of a parsed WBXML document into pages, dialogs and download requests
 * for a BrowserListener. parse runs the inherited parseStream with this object as callback target:
 * onResult gets each opening tag code and its attributes, onMessage its text, and onProgress its
 * close, with nodeStack and textStack carrying attributes and text from opening to close. Events
 * are ignored until tag 17 opens, and its close saves changed settings and sends queued downloads.
 * Widget code shares a cursor (currentContainer, currentItem, currentQueue), a 24-slot image table
 * used by the next widget, pendingItems for list-like widgets and currentSpec for downloads, all
 * cleared by endDocument.
 */
package unnamed;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

import javax.microedition.lcdui.Font;

/**
 * The parser can be reused for several documents: parse ends every run in endDocument, which
 * empties the stacks, vectors, image slots and cursor fields. The fields set by the owner
 * (listener, navigator, submitAction, defaultAction, commandListener, baseTime, flagged) keep
 * their values between documents.
 */
public final class BrowserPageParser extends ResponseParser implements StatusListener {

    // values accepted by the "type" attribute of an image
    private static final String[] IMAGE_TYPES = {
        "default",
        "tag",
        "overlay"
    };

    /**
     * Several paths check it for null before use, but finishPlaylist and startTrackListDownload
     * call it directly, so it must be set whenever a document holds playlist blocks or download
     * specs.
     */
    public BrowserListener listener;   // receives pages, dialogs and download requests
    /**
     * Set by beginDocument. beginPage builds each page URL from it, adding '#' and the anchor when
     * one is given, and finishMenu stores it on each menu's owner under key 10004.
     */
    private String baseUrl;     // URL of the parsed document
    /**
     * Must be set before parsing documents with navigation elements (tag 19), or with multi-track
     * music download observers that have no fifth caption, because both paths call it without a
     * null check.
     */
    public UiFactory navigator;
    public String submitAction;  // action used by submit commands and buttons
    public String defaultAction; // action used by all other items
    /**
     * Default command receiver for commands, links, buttons and lists. Submit commands and submit
     * buttons are sent to currentItem instead, which is then the enclosing form.
     */
    public KeyValueMatcher commandListener;

    // document state
    private boolean documentStarted;

    // state for current screen
    private FramePanel currentScreen;     // dialog being built
    /**
     * beginDialog pushes the page that was open, possibly null, and endDialog pops it. A dialog
     * declared inside a page therefore lets the page continue after the dialog closes.
     */
    private Stack screenStack;     // containers suspended while a dialog is built
    /**
     * Set by beginPage and beginDialog and cleared by endPage. Headers, footers, queues,
     * navigation and filters dereference it, so those elements need an open page or dialog.
     */
    private Page currentContainer; // page acting as current item's parent
    /**
     * Null inside a queue element, where addItem appends to currentQueue instead. Forms, input
     * groups and grids replace it with themselves and restore their parent on close.
     */
    private FilterableListScreen currentItem;    // item receiving new children

    // Images
    private Bitmap[] images;  // images for the current item
    /**
     * Counts the bitmaps stored since the last resetImageSlots. For a single bare name given as
     * element text, an even count puts the image in the normal slot and an odd count in the
     * alternate slot, so two such images in a row form a normal and alternate pair.
     */
    private int slotCount;
    /**
     * Non-null from the opening of tags 15, 21, 39 or 48 until their close, when the list builder
     * sets it back to null. addMenuItem and both tag 26 cases test it to tell a visible entry from
     * a collected one.
     */
    private ObjectVector pendingItems;  // entries collected for a list-like item

    /**
     * Pushed in onResult and popped in onProgress together with textStack. When an element closes,
     * both its attributes and its text are at hand, and nested elements do not disturb their
     * parent's entries.
     */
    private Stack nodeStack;          // attribute stack
    private Stack textStack;      // text value stack
    /**
     * -1 means unset. When set, it is applied to music specs before their attributes, so an
     * attribute 35 can replace it. It is applied to tracks after their attributes, so there it
     * replaces attribute 35.
     */
    private int expiry = -1;

    /**
     * Spec being filled between the opening and close of tag 33 or 52. While it is set, a tag 8
     * close fills it through finishSpec instead of building a track.
     */
    private DownloadItem currentSpec;
    /**
     * Sent as one request when tag 17 closes and then replaced by a fresh vector, so the vector
     * handed to the listener is not filled again.
     */
    private ObjectVector trackList;        // specs for a bulk track list download
    /**
     * Name from attribute 6 of the playlist block being closed; finishPlaylist needs it non-empty
     * to send a request.
     */
    private String playlistName;
    private String playlistType;
    /**
     * -1 means the block had no attribute 5, which stops the playlist request.
     */
    private int startNumber;
    /**
     * Attribute 76 of the block, 0 when absent; sent as a Long with the playlist request.
     */
    private long expectedSize;
    private ObjectVector pendingPlaylists; // specs collected inside a playlist block
    /**
     * Tracks and album infos built at tag 8 closes collect here, and finishMenu and addMediaInfo
     * read them. Only endDocument clears the vector, so items from earlier sections of the same
     * document remain.
     */
    private ObjectVector matchedItems; // media items for the next menu or media info
    /**
     * Menu created by the last tag 6 close. Opening tag 12 resets it to null, so addMediaView at
     * the tag 12 close sees only a menu finished inside that element, unless an id attribute names
     * one.
     */
    private ItemGroup2 currentMenu;
    /**
     * Set when tag 6 opens and cleared at the end of finishMenu. While it is set, tag 8 builds an
     * AlbumInfo instead of a Track.
     */
    private boolean inImageSection;
    /**
     * Non-null between a tag 8 opening and its close inside an image section. While it is set,
     * addCommand gives commands to it before any dialog or page.
     */
    private AlbumInfo imageInfo;
    /**
     * Time stamp passed with each rating to media info items.
     */
    public long baseTime;
    /**
     * Passed to setActive of each page that is created.
     */
    public boolean flagged;
    /**
     * True between the opening and close of tag 54. Valid download and purchase specs closed
     * meanwhile go to pendingPlaylists instead of trackList.
     */
    private boolean inPlaylistBlock;
    /**
     * Set once any storeSetting call changes the library. The tag 17 close then saves and
     * dispatches once for the whole document.
     */
    private boolean libraryChanged;
    /**
     * Settings store shared by setting elements and by addMediaInfo, which reads the cover size
     * limits from it.
     */
    private AppConfig contentLibrary = AppConfig.getInstance();

    /**
     * Created on first use. It maps an attribute 77 name to the PlaylistInfo parsed with it, so a
     * later music observer with the same name reuses that selection instead of its own attributes.
     */
    private Hashtable namedQueues;
    /**
     * Reset to true at each page start. The noPlayer page option clears it, and addNavigation
     * passes it to the navigator.
     */
    private boolean playerEnabled;
    /**
     * Created on first use by registerObserver and cleared when a page ends. Each key maps to an
     * Object[2] that pairs an observed item with its observers.
     */
    private Hashtable observers;
    /**
     * Radio button groups by name, created on first use and dropped by endDocument, so a group
     * spans the whole document.
     */
    private Hashtable handlers;
    /**
     * Queue opened by tag 59. addItem appends to it while currentItem is null, and endPage links
     * observers through it.
     */
    private QueueItem currentQueue;

    // style sheets
    private StyleSheet defaultStyle;
    /**
     * addLabel parses a private sheet from this source so that its text rules leave the shared
     * defaultStyle unchanged.
     */
    private String defaultStyleCode; // source of the document style
    /**
     * Style for the element that is open. applyStyle sets it at the opening, widget builders read
     * it, and clearStyle sets it to null after most closes.
     */
    private StyleSheet currentStyle;

    /**
     * Only allocates the containers that live across documents; per-document state is set by
     * beginDocument and cleared by endDocument.
     */
    public BrowserPageParser() {
        super(new ParseHandler());

        nodeStack = new Stack();
        textStack = new Stack();
        screenStack = new Stack();

        // 3 image types × 4 modes × 2 variants = 24 slots, the range that slotIndex maps into.
        images = new Bitmap[4 * IMAGE_TYPES.length * 2];

        matchedItems = new ObjectVector();
        trackList = new ObjectVector();
        pendingPlaylists = new ObjectVector();
    }

    /**
     * Layer is an IMAGE_TYPES index, mode runs from 0 to 3, and alternate picks the second
     * variant. For example, layer 2, mode 0, normal gives (2*4+0)*2+0 = 16 and its alternate 17;
     * layer 1, mode 0 gives 8 and 9.
     */
    private static int slotIndex(int layer, int mode, boolean alternate) {
        return (layer * 4 + mode) * 2 + (alternate ? 1 : 0);
    }

    /*
     * Parses a WBXML document synchronously.
     *
     * @param stream the input stream containing WBXML
     * @param url original document URL
     * @param contentType MIME content type
     */
    public final void parse(InputStream stream, String url, String contentType) {
        // Exceptions that reach here, such as IllegalArgumentException or NumberFormatException
        // from attribute handling, stop the document and are passed to the listener as an
        // ErrorCodeException.
        try {
            // beginDocument runs first, so the listener sees onParseStart before any page, dialog
            // or request.
            beginDocument(url);
            parseStream(stream, null, this);
        } catch (Exception ex) {
            // Without a listener the exception is dropped.
            if (listener != null) {
                ErrorCodeException e;
                // A known content type that is not WBXML gives code 45556 with no detail. A WBXML
                // type or a null content type gives 45555 with the exception text.
                if (contentType != null && !contentType.startsWith("application/vnd.wap.wbxml")) {
                    e = new ErrorCodeException(45556);
                } else {
                    e = new ErrorCodeException(45555, ex.toString());
                }
                listener.onError(e);
            }
        } finally {
            // Runs on success and on failure, so state left half-built by an exception never
            // reaches the next parse. The listener gets onParseEnd after any onError.
            endDocument();
        }
    }

    /**
     * Clearing documentStarted makes onResult skip everything until tag 17 opens. libraryChanged
     * starts over, so only this document's setting changes trigger a save.
     */
    private void beginDocument(String url) {
        documentStarted = false;
        libraryChanged = false;
        baseUrl = url;
        if (listener != null) {
            listener.onParseStart();
        }
    }

    /**
     * Resets the builder after each parse. It leaves baseUrl, currentMenu, defaultStyleCode and
     * the playlist fields as they are, and does not touch the fields set by the owner.
     */
    private void endDocument() {
        resetImageSlots();
        currentItem = null;
        currentContainer = null;
        currentScreen = null;
        pendingItems = null;
        namedQueues = null;
        imageInfo = null;
        currentSpec = null;
        currentQueue = null;
        observers = null;
        // The stacks are emptied here because a parse that ends in an exception leaves pushed
        // entries without matching pops.
        screenStack.removeAllElements();
        nodeStack.removeAllElements();
        textStack.removeAllElements();
        matchedItems.clear();
        trackList.clear();
        pendingPlaylists.clear();
        inImageSection = false;
        documentStarted = false;
        inPlaylistBlock = false;
        defaultStyle = null;
        currentStyle = null;
        handlers = null;

        // onParseEnd comes last, after the state is cleared.
        if (listener != null) {
            listener.onParseEnd();
        }
    }

    /*
     * WbxmlHandler interface implementation
     */
    public final void onResult(int tagCode, ObjectVector items) {
        // Until tag 17 opens, elements are neither pushed nor handled. The tag 17 opening itself
        // only sets documentStarted, so its close in onProgress pops nothing.
        if (!documentStarted) {
            if (tagCode == 17) {
                documentStarted = true;
            }
            return;
        }

        // Every element inside the document is pushed here, whether handled or not, so each close
        // in onProgress can pop one entry from each stack.
        nodeStack.push(items);
        // The empty string is the text of an element with no content; onMessage replaces it.
        textStack.push("");

        // Most openings only choose the style for the widget built at the close. The second
        // argument of applyStyle is the index StyleParser gets for an inline style attribute.
        switch (tagCode) {
            // Tag 5 acts entirely at its opening: the download check request is sent before any
            // child element is read.
            case 5:
                checkDownload(items);
                return;
            case 6:
                inImageSection = true;
                return;
            // Outside an image section nothing happens at the opening; the Track is built from the
            // attributes at the close.
            case 8:
                if (inImageSection) {
                    imageInfo = new AlbumInfo();
                    return;
                }
                break;
            case 10:
                beginDialog(items);
                return;
            case 11:
                applyStyle(items, 14);
                return;
            case 12:
                applyStyle(items, 13);
                // The menu for a media view must be finished inside the element, because this line
                // drops any menu left by earlier elements.
                currentMenu = null;
                return;
            case 15:
                applyStyle(items, 9);
                // Tags 15, 21, 39 and 48 start a list-like widget. The vector collects menu item
                // entries until the matching close builds the widget from them.
                pendingItems = new ObjectVector();
                return;
            case 16:
                applyStyle(items, 21);
                return;
            case 18:
                beginPage(items);
                return;
            case 19:
                applyStyle(items, 2);
                return;
            case 21:
                applyStyle(items, 35);
                pendingItems = new ObjectVector();
                return;
            case 22:
                applyStyle(items, 0);
                // The footer points currentItem at the page's right bar until tag 22 closes.
                beginFooter();
                return;
            case 23:
                applyStyle(items, 3);
                return;
            case 24:
                applyStyle(items, 34);
                return;
            case 25:
                applyStyle(items, 15);
                return;
            case 26:
                // A menu item inside a list-like element gets no style of its own and keeps the
                // style chosen by the list, since it becomes a PendingEntry rather than a widget.
                if (pendingItems == null) {
                    applyStyle(items, 4);
                    return;
                }
                break;
            case 27:
                applyStyle(items, 0);
                // The header points currentItem at the page toolbar until tag 27 closes.
                beginHeader();
                return;
            case 28:
                applyStyle(items, 5);
                return;
            case 29:
                applyStyle(items, 6);
                return;
            case 30:
                applyStyle(items, 7);
                return;
            case 31:
                applyStyle(items, 38);
                return;
            case 32:
                applyStyle(items, 11);
                return;
            case 33:
                // A download spec opens here. Its type, id, sizes and URLs are read at once; the
                // rest comes from the tag 8 close inside it.
                beginDownloadSpec(items);
                return;
            case 38:
                applyStyle(items, 12);
                return;
            case 39:
                applyStyle(items, 10);
                pendingItems = new ObjectVector();
                return;
            case 40:
                applyStyle(items, 16);
                return;
            case 41:
                applyStyle(items, 17);
                return;
            case 45:
                applyStyle(items, 45);
                // The input group becomes currentItem, so tag 65541 fields are added to it.
                beginInputGroup();
                return;
            case 47:
                // The form is added to the current item and then becomes currentItem until tag 47
                // closes.
                beginForm(items);
                return;
            case 48:
                applyStyle(items, 8);
                pendingItems = new ObjectVector();
                return;
            case 52:
                // Tag 52 opens a purchase spec, and tag 53 openings inside it add sizes and URLs.
                beginPurchaseSpec(items);
                return;
            case 53:
                fillPurchaseSpec(items);
                return;
            case 54:
                // Specs closed while this is set go to pendingPlaylists, and the tag 54 close
                // sends them as one playlist.
                inPlaylistBlock = true;
                return;
            case 59:
                applyStyle(items, 19);
                // Inside a queue, currentItem is null and widgets go to the queue.
                beginQueue();
                return;
            case 61:
                applyStyle(items, 18);
                // Grid children are added to the grid itself; its column widths and spacing are
                // read at its close.
                beginGrid();
                return;
            case 62:
                applyStyle(items, 20);
                return;
            case 65541:
                applyStyle(items, 46);
                // Input fields are built at the opening with the style just chosen; the close only
                // clears the style.
                addInputField(items);
                break;
            default:
                break;
        }
    }

    /**
     * Only the last text event of an element is kept, since each call replaces the top of
     * textStack. Text before tag 17 opens is ignored.
     */
    public final void onMessage(String message) {
        if (documentStarted) {
            textStack.pop();
            textStack.push(message);
        }
    }

    /**
     * Pops the entries pushed for this element at its opening and dispatches on the tag code to
     * the builder that uses them.
     */
    public final void onProgress(int tagCode) {
        if (!documentStarted) {
            return;
        }

        ObjectVector items = null;
        String payload = null;
        // The tag 17 opening was not pushed, so its close must not pop.
        if (tagCode != 17) {
            items = (ObjectVector) nodeStack.pop();
            payload = (String) textStack.pop();
        }

        // Cases that break end in clearStyle, so the style chosen at the opening applies only to
        // that widget. Cases that return leave currentStyle as it is.
        switch (tagCode) {
            case 6:
                finishMenu(items);
                return;
            // Images are only stored in slots here; the next widget that reads the slots uses
            // them.
            case 7:
                addImage(items, payload);
                return;
            // A tag 8 close fills the open download spec when there is one. Otherwise it builds an
            // AlbumInfo inside an image section, or a Track outside one, and adds it to
            // matchedItems.
            case 8: {
                if (currentSpec != null) {
                    finishSpec(items, payload);
                    return;
                }
                Labeled media;
                if (inImageSection) {
                    fillImageInfo(items);
                    media = imageInfo;
                    // Cleared here so that commands after the close no longer go into this
                    // AlbumInfo.
                    imageInfo = null;
                } else {
                    media = createTrack(items);
                }
                matchedItems.add(media);
                return;
            }
            case 10:
                // Shows the dialog and returns to the page that was open before it.
                endDialog();
                return;
            case 11:
                addSpacer();
                break;
            case 12:
                addMediaView(items);
                break;
            case 13:
                openLink(items);
                return;
            case 14:
                addCommand(items);
                return;
            case 15:
                addIconList(items);
                break;
            case 16:
                addRatingItem(items);
                break;
            case 17:
                // If library was modified, inform UI about it.
                if (libraryChanged) {
                    contentLibrary.save();
                    contentLibrary.dispatchEvent();
                    libraryChanged = false;
                }
                // Queued downloads are sent after the library is saved. Clearing documentStarted
                // then makes any later events ignored.
                startTrackListDownload();
                documentStarted = false;
                return;
            case 18:
                endPage(items);
                return;
            case 19:
                addNavigation(items);
                break;
            case 20:
                // Tag 20 holds the document style sheet as text; it applies to widgets built after
                // it.
                setDefaultStyle(payload);
                return;
            case 21:
                addTabBar(items);
                break;
            case 22:
                endFooter();
                break;
            case 23:
                addButton(items);
                break;
            case 24:
                addPlayerProgress();
                break;
            case 25:
                addText(items, payload);
                break;
            case 26:
                addMenuItem(items);
                // Inside a list-like element, the return keeps the list's style for the list's own
                // close.
                if (pendingItems == null) {
                    break;
                }
                return;
            case 27:
                endHeader();
                break;
            case 28:
                addTextField(items);
                break;
            case 29:
                addCheckBox(items);
                break;
            case 30:
                addHeading(items);
                break;
            case 31:
                addLink(items);
                break;
            case 32:
                addDownloadObserver(items);
                break;
            case 33:
                endDownloadSpec();
                return;
            case 37:
                storeSetting(items);
                return;
            case 38:
                addMediaInfo(items);
                break;
            case 39:
                addTabs(items);
                break;
            case 40:
                addLabel(items, payload);
                break;
            case 41:
                addVolumeSlider();
                break;
            case 43:
                addRadioButton(items);
                break;
            case 45:
                endInputGroup();
                break;
            case 47:
                endForm();
                return;
            case 48:
                addSlideshow(items);
                break;
            case 49:
                // Tag 49's text is the URL for a licence update request.
                requestLicenseUpdate(payload);
                return;
            case 52:
                endPurchaseSpec();
                return;
            case 54:
                inPlaylistBlock = false;
                // The flag is cleared before finishPlaylist, so a later spec does not join this
                // block.
                finishPlaylist(items);
                return;
            case 55:
                revokeLicense(payload);
                return;
            case 59:
                endQueue();
                break;
            case 60:
                registerQueueOwner(items);
                return;
            case 61:
                endGrid(items);
                break;
            case 62:
                addPlayerBar(items);
                break;
            case 63:
                // Tag 63 parses a track selection. When it has attribute 77 the selection is kept
                // by name for later observers, and a missing id list throws
                // IllegalArgumentException.
                parsePlaylistInfo(items);
                return;
            case 65541:
                // The field was already added at the opening, so only the style is cleared.
                break;
            default:
                // Unknown tags return without touching the style, which stays as the enclosing
                // element left it.
                return;
        }

        clearStyle();
    }

    /**
     * The element text is appended after url= as it is, with no encoding in this method. Nothing
     * is sent without a listener.
     */
    private void requestLicenseUpdate(String url) {
        if (listener != null) {
            listener.request("rn1://browser/licenseUpdate?url=" + url, null);
        }
    }

    /**
     * An empty or missing id sends the request with no query; otherwise it is sent with id= and
     * the id.
     */
    private void revokeLicense(String id) {
        if (listener == null) {
            return;
        }
        if (!StringUtils.isNotEmpty(id)) {
            listener.request("rn1://browser/revokeLicense", null);
            return;
        }
        listener.request("rn1://browser/revokeLicense?id=" + id, null);
    }

    /**
     * If the sheet fails to parse, defaultStyle becomes null and elements without inline styles
     * get no style.
     */
    private void setDefaultStyle(String code) {
        defaultStyleCode = code;
        defaultStyle = buildStyle(code, false, 0);
    }

    /**
     * selfMode and tagIndex let an inline style attribute parse as rules for one element. Any
     * exception from StyleParser gives null instead of ending the document.
     */
    private static StyleSheet buildStyle(String code, boolean selfMode, int tagIndex) {
        try {
            StyleParser parser = new StyleParser();
            parser.selfMode = selfMode;
            parser.selfIndex = tagIndex;
            return parser.parse(code);
        } catch (Exception ex) {
            return null;
        }
    }

    // an inline style attribute overrides the document style for this element
    private void applyStyle(ObjectVector items, int tagIndex) {
        // Starts from the document style, so an element without attribute 84 inherits it. The
        // first attribute 84 replaces it with a sheet parsed for tagIndex; for example, a tag 25
        // element with an inline style parses it with index 15.
        currentStyle = defaultStyle;
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            if (item.type == 84) {
                currentStyle = buildStyle(item.value, true, tagIndex);
                return;
            }
        }
    }

    /**
     * Called after most closes, so the next element does not inherit this one's inline style.
     */
    private void clearStyle() {
        currentStyle = null;
    }

    /**
     * Dispatches on the spec's content type. The element text is not used, and type 1 and unknown
     * types leave the spec unchanged.
     */
    private void finishSpec(ObjectVector items, String text) {
        switch (currentSpec.type) {
            case 0:
                fillMusicSpec(items);
                return;
            case 1:
                return;
            case 2:
                fillRingtoneSpec(items);
                return;
            case 3:
                fillThemeSpec(items);
                return;
            case 4:
                fillWallpaperSpec(items);
                break;
            default:
                break;
        }
    }

    /**
     * Reads the clock once, so rangeStart and rangeEnd, set by attributes 11 and 60, get the same
     * value within one element.
     */
    private void fillMusicSpec(ObjectVector items) {
        long now = System.currentTimeMillis();
        // Applied before the loop, so an attribute 35 in the element replaces it.
        if (expiry != -1) {
            currentSpec.expiry = expiry;
        }
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            switch (item.type) {
                case 5:
                    currentSpec.serviceId = item.getInt(0);
                    break;
                case 6:
                    currentSpec.key = item.value;
                    break;
                case 7:
                    currentSpec.rightsId = item.value;
                    break;
                case 10:
                    currentSpec.licenseId = item.value;
                    break;
                case 11:
                    currentSpec.keyType = (byte) item.getInt(0);
                    currentSpec.rangeStart = now;
                    break;
                case 16:
                    currentSpec.sortIndex = item.getInt(-1);
                    break;
                case 24:
                    currentSpec.url = item.value;
                    break;
                case 25:
                    currentSpec.token = item.value;
                    break;
                case 35:
                    currentSpec.expiry = item.getInt(-1);
                    break;
                case 41:
                    // preview can only be switched on here; a false value leaves an earlier true
                    // in place.
                    if (item.getBoolean(false)) {
                        currentSpec.preview = true;
                    }
                    break;
                case 44:
                    // The file key arrives URL-encoded and is stored decoded.
                    currentSpec.fileKey = UrlUtil.decode(item.value);
                    break;
                // Bitrate changes only when asInteger yields a number; otherwise the spec keeps
                // its earlier value.
                case 50: {
                    Integer number = item.asInteger();
                    if (number != null) {
                        currentSpec.bitrate = number.intValue();
                    }
                    break;
                }
                case 60:
                    currentSpec.keyFlag = (byte) item.getInt(0);
                    currentSpec.rangeEnd = now;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Ringtone specs take only the service id, key, rights id and URL.
     */
    private void fillRingtoneSpec(ObjectVector items) {
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            switch (item.type) {
                case 5:
                    currentSpec.serviceId = item.getInt(0);
                    break;
                case 6:
                    currentSpec.key = item.value;
                    break;
                case 7:
                    currentSpec.rightsId = item.value;
                    break;
                case 24:
                    currentSpec.url = item.value;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Themes store attribute 5 as a signature string rather than a numeric service id, with its
     * version from attribute 37.
     */
    private void fillThemeSpec(ObjectVector items) {
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            switch (item.type) {
                case 5:
                    currentSpec.signature = item.value;
                    break;
                case 6:
                    currentSpec.key = item.value;
                    break;
                case 24:
                    currentSpec.url = item.value;
                    break;
                case 37:
                    currentSpec.signatureVersion = item.getInt(0);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Wallpaper specs read the same attributes as themes except the signature version.
     */
    private void fillWallpaperSpec(ObjectVector items) {
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            switch (item.type) {
                case 5:
                    currentSpec.signature = item.value;
                    break;
                case 6:
                    currentSpec.key = item.value;
                    break;
                case 24:
                    currentSpec.url = item.value;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Starts with source 1 and reads the clock once for the rating time. Each attribute then
     * overwrites its field, so when an attribute repeats, the last one wins.
     */
    private Labeled createTrack(ObjectVector items) {
        Track track = new Track();
        track.setSource(1);
        long now = System.currentTimeMillis();
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            switch (item.type) {
                case 5:
                    track.trackId = item.getInt(0);
                    break;
                case 6:
                    track.name = item.value;
                    break;
                case 7:
                    track.artist = item.value;
                    break;
                case 9:
                    track.selectable = item.getBoolean(true);
                    break;
                case 10:
                    track.album = item.value;
                    break;
                case 11:
                    track.rating = item.asByte();
                    track.ratingTime = now;
                    break;
                case 12:
                    // isNavigable turns one attribute into two flags: next allows only next,
                    // previous allows only previous, and any other value is a boolean for both.
                    track.canGoPrevious = isNavigable(item, false);
                    track.canGoNext = isNavigable(item, true);
                    break;
                case 16:
                    track.sortIndex = item.getInt(-1);
                    break;
                case 24: {
                    String url = item.value;
                    track.setUrl(url);
                    // An rtsp URL switches the source to 2, but a later attribute 54 can set it
                    // again, because the last attribute processed decides. For example, an rtsp
                    // URL followed by source local ends with source 0.
                    if (url.startsWith("rtsp:")) {
                        track.setSource(2);
                    }
                    break;
                }
                case 25:
                    track.genre = item.value;
                    break;
                case 35:
                    track.expiry = item.getInt(-1);
                    break;
                case 41:
                    track.setProtected(item.getBoolean(false));
                    break;
                case 44:
                    track.setImageUrl(UrlUtil.decode(item.value));
                    break;
                case 50: {
                    Integer number = item.asInteger();
                    if (number != null) {
                        track.trackNumber = number;
                    }
                    break;
                }
                case 54: {
                    String source = item.value;
                    // Source names are matched without regard to case. mradea also sets DRM type
                    // 1, and unknown names leave the source unchanged.
                    if ("mradea".equalsIgnoreCase(source)) {
                        track.setSource(2);
                        track.setDrmType(1);
                        break;
                    }
                    if ("local".equalsIgnoreCase(source)) {
                        track.setSource(0);
                        break;
                    }
                    if ("remote".equalsIgnoreCase(source)) {
                        track.setSource(2);
                    }
                    break;
                }
                case 60:
                    item.asByte().byteValue();
                    break;
                default:
                    break;
            }
        }
        // Applied after the loop, so a set expiry replaces attribute 35 here.
        if (expiry != -1) {
            track.expiry = expiry;
        }
        return track;
    }

    /**
     * Fills the AlbumInfo created at the tag 8 opening; unknown attributes are skipped.
     */
    private void fillImageInfo(ObjectVector items) {
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            switch (item.type) {
                case 5:
                    imageInfo.index = item.getInt(0);
                    break;
                case 9:
                    imageInfo.setLocked(item.getBoolean(true));
                    break;
                case 12:
                    imageInfo.setReadOnly(isNavigable(item, false));
                    imageInfo.setHidden(isNavigable(item, true));
                    break;
                case 14:
                    imageInfo.name = item.value;
                    break;
                case 22: {
                    // audio gives 0, video 1 and image 2; any other value also gives 0.
                    int kind = 0;
                    String s = item.value;
                    if ("audio".equals(s)) {
                        kind = 0;
                    } else if ("video".equals(s)) {
                        kind = 1;
                    } else if ("image".equals(s)) {
                        kind = 2;
                    }
                    imageInfo.year = kind;
                    break;
                }
                case 24:
                    imageInfo.title = item.value;
                    break;
                case 27:
                    imageInfo.coverHeight = item.getInt(0);
                    break;
                case 28:
                    imageInfo.coverWidth = item.getInt(0);
                    break;
                case 30:
                    imageInfo.description = item.value;
                    break;
                case 44:
                    imageInfo.imageUrl = item.value;
                    break;
                case 46:
                    imageInfo.sourceUrl = item.value;
                    break;
                case 69:
                    imageInfo.setEnabled(item.getBoolean(true));
                    break;
                case 80:
                    imageInfo.sortKey = item.getLong(0L);
                    break;
                default:
                    break;
            }
        }
        // An overlay-layer image (slot 16) declared inside the element becomes the info's owner.
        Bitmap overlay = images[slotIndex(2, 0, false)];
        if (overlay != null) {
            imageInfo.owner = overlay;
        }
        // Slots are emptied so these images do not attach to the next item.
        resetImageSlots();
    }

    /**
     * Runs at the tag 54 close. It reads the block's name, start number, type and size, sends the
     * collected specs as one playlist download, and empties the collection either way.
     */
    private void finishPlaylist(ObjectVector items) {
        playlistName = null;
        playlistType = null;
        startNumber = -1;
        expectedSize = 0L;
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            switch (item.type) {
                case 5:
                    startNumber = item.getInt(-1);
                    break;
                case 6:
                    playlistName = item.value;
                    break;
                case 22:
                    playlistType = item.value;
                    break;
                case 76:
                    expectedSize = item.getLong(0L);
                    break;
                default:
                    break;
            }
        }

        // All three conditions must hold. A block without a name or attribute 5, or whose specs
        // were all invalid, sends nothing.
        if (playlistName != null && playlistName.length() != 0 &&
                startNumber != -1 && !pendingPlaylists.isEmpty()) {

            // The listener receives, in this order: name, the spec vector, mode, start number and
            // expected size.
            ObjectVector params = new ObjectVector(5);
            params.add(playlistName);
            params.add(pendingPlaylists);
            Integer mode;
            // Type copy gives mode 1; any other or missing type gives mode 2.
            if ("copy".equals(playlistType)) {
                mode = new Integer(1);
            } else {
                mode = new Integer(2);
            }
            params.add(mode);
            params.add(new Integer(startNumber));
            params.add(new Long(expectedSize));
            listener.request("rn1://downloads/startPlaylistDownload", params);
        }

        // A new vector replaces the old one, whose specs were either handed to the listener or are
        // dropped.
        pendingPlaylists = new ObjectVector();
        playlistName = null;
        startNumber = -1;
    }

    /**
     * True only for the exact value ayce.
     */
    private static boolean isAyce(ConfigValue item) {
        return "ayce".equals(item.value);
    }

    /**
     * Maps a content type name to its code, case-sensitively. none gives -1, and any other name
     * throws, which ends the document through the error path of parse.
     */
    private static int contentTypeOf(String value) {
        if (value.equals("music")) {
            return 0;
        }
        if (value.equals("video")) {
            return 1;
        }
        if (value.equals("ringtone")) {
            return 2;
        }
        if (value.equals("theme")) {
            return 3;
        }
        if (value.equals("wallpaper")) {
            return 4;
        }
        if (value.equals("none")) {
            return -1;
        }
        throw new IllegalArgumentException("illegal content type");
    }

    /**
     * Runs at the tag 5 opening. Without attribute 86 the check is for type 0, and a missing title
     * or notify URL is sent as an empty string, with size 0.
     */
    private void checkDownload(ObjectVector items) {
        long size = 0L;
        String title = "";
        String notifyUrl = "";
        int contentType = 0;
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            switch (item.type) {
                case 14:
                    title = item.value;
                    break;
                case 34:
                    notifyUrl = item.value;
                    break;
                case 78:
                    size = item.getLong(0L);
                    break;
                case 86:
                    contentType = contentTypeOf(item.value);
                    break;
                default:
                    break;
            }
        }
        ContinuationEntity check = new ContinuationEntity(contentType, size, title, notifyUrl);
        // Only type 0 reads the extra required ids and context flag.
        switch (contentType) {
            case 0:
                fillDownloadCheck(items, check);
                break;
            default:
                break;
        }
        if (listener != null) {
            listener.request("rn1://downloads/downloadCheck", check);
        }
    }

    /**
     * Attribute 5 holds the ids, which the entity parses itself; attribute 54 sets the flag only
     * for ayce.
     */
    private void fillDownloadCheck(ObjectVector items, ContinuationEntity check) {
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            switch (item.type) {
                case 5:
                    check.parseRequiredIds(item.value);
                    break;
                case 54:
                    check.contextFlag = isAyce(item);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Opens the spec of tag 33. A first pass finds the content type so it is set before the other
     * attributes, whatever their order. A second pass reads id, sizes, URLs, format and checksum.
     */
    private void beginDownloadSpec(ObjectVector items) {
        currentSpec = new DownloadItem(1);
        int contentType = 0;
        String format = null;
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            if (item.type == 86) {
                contentType = contentTypeOf(item.value);
                break;
            }
        }
        currentSpec.setType(contentType);
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            switch (item.type) {
                case 5:
                    // Parsing and printing normalizes the id, so 007 is stored as 7; a value that
                    // is not a number throws NumberFormatException.
                    currentSpec.contentId = String.valueOf(Long.parseLong(item.value));
                    break;
                case 8:
                    // Each attribute 8 adds one size, and repeated attributes add several, as
                    // attributes 24 and 34 do for URLs.
                    currentSpec.addSize(Long.parseLong(item.value));
                    break;
                case 24:
                    currentSpec.addUrl(item.value);
                    break;
                case 34:
                    currentSpec.addNextUrl(item.value);
                    break;
                case 57:
                    format = item.value;
                    break;
                case 88:
                    currentSpec.checksum = item.value;
                    break;
                default:
                    break;
            }
        }
        // Each type gets a default download format. Types without a case here keep none unless
        // attribute 57 gives one.
        switch (currentSpec.type) {
            case 0:
                currentSpec.downloadType = "omadrm1";
                // Only music reads the subscription flag from attribute 54.
                readSubscriptionFlag(items);
                break;
            case 2:
                currentSpec.downloadType = "omadrm1";
                break;
            case 3:
                currentSpec.downloadType = "thmipa";
                break;
            case 4:
                currentSpec.downloadType = "png";
                break;
            default:
                break;
        }
        // an explicit format overrides the default of the content type
        if (StringUtils.isNotEmpty(format)) {
            currentSpec.downloadType = format;
        }
    }

    /**
     * The last attribute 54 decides; with none, the spec is not offline-only.
     */
    private void readSubscriptionFlag(ObjectVector items) {
        boolean subscription = false;
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            switch (item.type) {
                case 54:
                    subscription = isAyce(item);
                    break;
                default:
                    break;
            }
        }
        currentSpec.offlineOnly = subscription;
    }

    /**
     * Runs at the tag 33 close. A spec without attribute 5 takes its service id, filled by the tag
     * 8 close, as content id.
     */
    private void endDownloadSpec() {
        if (currentSpec != null && currentSpec.contentId == null) {
            currentSpec.contentId = String.valueOf(currentSpec.serviceId);
        }
        // Invalid specs are dropped. Valid ones go to the playlist block when inside tag 54, and
        // otherwise to the track list sent at document end.
        if (currentSpec != null && currentSpec.isValid()) {
            if (!inPlaylistBlock) {
                trackList.add(currentSpec);
            } else {
                pendingPlaylists.add(currentSpec);
            }
        }
        // Cleared so that later tag 8 closes build tracks again.
        currentSpec = null;
    }

    /**
     * Opens the spec of tag 52. As in beginDownloadSpec, the type is found first, then the id and
     * format, and the kind of DownloadItem depends on both.
     */
    private void beginPurchaseSpec(ObjectVector items) {
        // Without attribute 5, the content id is stored as the string -1.
        long contentId = -1L;
        int contentType = 0;
        String format = null;
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            if (item.type == 86) {
                contentType = contentTypeOf(item.value);
                break;
            }
        }
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            switch (item.type) {
                case 5:
                    contentId = Long.parseLong(item.value);
                    break;
                case 57:
                    format = item.value;
                    break;
                default:
                    break;
            }
        }
        // A missing format defaults by type: omadrm1 for music and ringtones, thmipa for themes,
        // png for wallpapers. Other types keep what attribute 57 gave, possibly null.
        switch (contentType) {
            case 0:
                if (!StringUtils.isNotEmpty(format)) {
                    format = "omadrm1";
                }
                // Music is the only type whose DownloadItem kind depends on the format: mradea
                // gives kind 2, anything else kind 1.
                currentSpec = createMusicSpec(items, format);
                break;
            case 2:
                if (!StringUtils.isNotEmpty(format)) {
                    format = "omadrm1";
                }
                currentSpec = createSimpleSpec();
                break;
            case 3:
                if (!StringUtils.isNotEmpty(format)) {
                    format = "thmipa";
                }
                currentSpec = createThemeSpec();
                break;
            case 4:
                if (!StringUtils.isNotEmpty(format)) {
                    format = "png";
                }
                currentSpec = createSimpleSpec();
                break;
            default:
                currentSpec = createSimpleSpec();
                break;
        }
        // Type, id and format are set after the DownloadItem is chosen, since the creation helpers
        // return fresh items.
        currentSpec.setType(contentType);
        currentSpec.contentId = String.valueOf(contentId);
        currentSpec.downloadType = format;
    }

    /**
     * Reads the ayce flag as readSubscriptionFlag does, but onto a new item before it becomes
     * currentSpec.
     */
    private DownloadItem createMusicSpec(ObjectVector items, String format) {
        boolean subscription = false;
        int specType = 1;
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            switch (item.type) {
                case 54:
                    subscription = isAyce(item);
                    break;
                default:
                    break;
            }
        }
        if ("mradea".equals(format)) {
            specType = 2;
        }
        DownloadItem spec = new DownloadItem(specType);
        spec.offlineOnly = subscription;
        return spec;
    }

    /**
     * Themes use DownloadItem kind 2, the same kind as music in mradea format.
     */
    private static DownloadItem createThemeSpec() {
        return new DownloadItem(2);
    }

    private static DownloadItem createSimpleSpec() {
        return new DownloadItem(1);
    }

    /**
     * Runs at the tag 52 close. The content id was set at the opening, so no fallback is needed
     * here.
     */
    private void endPurchaseSpec() {
        if (currentSpec != null && currentSpec.isValid()) {
            if (!inPlaylistBlock) {
                trackList.add(currentSpec);
            } else {
                pendingPlaylists.add(currentSpec);
            }
        }
        currentSpec = null;
    }

    /**
     * Runs at each tag 53 opening and needs an open purchase spec. Each attribute adds one more
     * size, URL or next URL.
     */
    private void fillPurchaseSpec(ObjectVector items) {
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            switch (item.type) {
                case 8:
                    currentSpec.addSize(Long.parseLong(item.value));
                    break;
                case 24:
                    currentSpec.addUrl(item.value);
                    break;
                case 34:
                    currentSpec.addNextUrl(item.value);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Nothing is sent when no valid spec was collected; otherwise the whole list goes in one
     * request.
     */
    private void startTrackListDownload() {
        if (trackList.isEmpty()) {
            return;
        }
        listener.request("rn1://downloads/startTrackListDownload", trackList);
        trackList = new ObjectVector();
    }

    /**
     * Runs at the tag 37 close. It needs both a non-empty key (attribute 6) and a value (attribute
     * 43), and the value may be empty.
     */
    private void storeSetting(ObjectVector items) {
        String key = null;
        String value = null;
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            switch (item.type) {
                case 6:
                    key = item.value;
                    break;
                case 43:
                    value = item.value;
                    break;
                default:
                    break;
            }
        }
        if (StringUtils.isNotEmpty(key) && value != null) {
            // The key is removed first, so putString stores the new value whatever was there
            // before.
            contentLibrary.remove(key);
            // |= keeps the flag set once any setting in the document reports a change.
            libraryChanged |= contentLibrary.putString(key, value);
        }
    }

    /**
     * Requests the first attribute 24 at the tag 13 close; without a listener nothing happens.
     */
    private void openLink(ObjectVector items) {
        String url = null;
        if (listener == null) {
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            if (item.type == 24) {
                url = item.value;
                break;
            }
        }
        listener.request(url, null);
    }

    /**
     * Builds a soft-key command and attaches it to the innermost owner: an open AlbumInfo first,
     * then an open dialog, then the current page. With none of these, the command is dropped.
     */
    private void addCommand(ObjectVector items) {
        boolean inDialog = currentScreen != null;
        boolean inMediaFile = imageInfo != null;
        String title = "";
        String url = null;
        // Type 7 is the default. Attribute 22 maps select to 6, ok to 4, cancel to 5, options to 7
        // and back to 0; other values keep the type already set.
        int commandType = 7;
        boolean submit = false;
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            String s = item.value;
            switch (item.type) {
                case 14:
                    title = s.trim();
                    break;
                case 22:
                    if ("select".equals(s)) {
                        commandType = 6;
                        break;
                    }
                    if ("ok".equals(s)) {
                        commandType = 4;
                        break;
                    }
                    if ("cancel".equals(s)) {
                        commandType = 5;
                        break;
                    }
                    if ("options".equals(s)) {
                        commandType = 7;
                        break;
                    }
                    if ("back".equals(s)) {
                        commandType = 0;
                    }
                    break;
                case 24:
                    url = s.trim();
                    break;
                case 42:
                    if ("submit".equals(s)) {
                        submit = true;
                    }
                    break;
                default:
                    break;
            }
        }
        MenuItem command = new MenuItem();
        command.setTitle(title);
        command.setType(commandType);
        // A submit command uses submitAction and, when currentItem is a form, the form as its
        // listener. Otherwise it uses defaultAction and commandListener.
        if (submit) {
            command.action = submitAction;
        } else {
            command.action = defaultAction;
        }
        if (submit && currentItem instanceof FormSubmitter) {
            command.listener = currentItem;
        } else {
            command.listener = commandListener;
        }
        // The trimmed URL travels as the command's data for the listener.
        command.data = url;
        if (inMediaFile) {
            imageInfo.addItem(command);
            return;
        }
        if (inDialog) {
            currentScreen.addCommand(command);
            return;
        }
        if (currentContainer != null) {
            // On a soft-key layout, ok and cancel commands of a dialog-style menu get flag bits
            // set before they are added.
            if (Page.isSoftKeyLayout() && currentContainer.isDialogMenu()
                    && (command.type == 4 || command.type == 5)) {
                command.setFlagBits(17, 0);
            }
            currentContainer.addCommand(command);
        }
    }

    /**
     * Volume sliders take no attributes.
     */
    private void addVolumeSlider() {
        addItem(UiFactory.createVolumeSlider());
    }

    /**
     * Attribute 43 with value 1 checks the box; any other value leaves the default state. The
     * label holds the form field name from attribute 31.
     */
    private void addCheckBox(ObjectVector items) {
        TitledItem checkBox = UiFactory.createTitledItemThree();
        String name = null;
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            String s = item.value;
            switch (item.type) {
                case 14:
                    checkBox.setTitle(s.trim());
                    break;
                case 31:
                    name = s;
                    break;
                case 43:
                    if ("1".equals(s)) {
                        checkBox.setState(1);
                    }
                    break;
                default:
                    break;
            }
        }
        checkBox.label = name;
        addItem(checkBox);
    }

    /**
     * Attribute 6 names a radio group that is shared across the document; a button with no
     * attribute 6 joins no group.
     */
    private void addRadioButton(ObjectVector items) {
        TitledItem radio = UiFactory.createTitledItemTwo();
        String name = null;
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            String s = item.value;
            switch (item.type) {
                case 6:
                    groupFor(s).add(radio);
                    break;
                case 14:
                    radio.setTitle(s.trim());
                    break;
                case 31:
                    name = s;
                    break;
                case 43:
                    if ("1".equals(s)) {
                        radio.setState(1);
                    }
                    break;
                default:
                    break;
            }
        }
        radio.label = name;
        addItem(radio);
    }

    /**
     * Returns the group for a name, creating and storing it the first time, so buttons with the
     * same name end up in one Playlist.
     */
    private Playlist groupFor(String groupName) {
        if (handlers == null) {
            handlers = new Hashtable();
        }
        Playlist group = (Playlist) handlers.get(groupName);
        if (group == null) {
            group = new Playlist();
            handlers.put(groupName, group);
        }
        return group;
    }

    /**
     * The rating widget shows attribute 43 as its selected index and is not focusable.
     */
    private void addRatingItem(ObjectVector items) {
        SegmentBar valueItem = UiFactory.createSegmentBar();
        valueItem.setFocusable(false);
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            switch (item.type) {
                case 43:
                    valueItem.setSelectedIndex(item.getInt(0));
                    break;
                default:
                    break;
            }
        }
        addItem(valueItem);
    }

    /**
     * Reads one image element and stores the bitmap in the slot for its layer and mode; the next
     * widget that uses images takes it from there.
     */
    private void addImage(ObjectVector items, String text) {
        int width = 0;
        int height = 0;
        int mode = 0;
        int layer = 0;
        String url = null;
        String alternateUrl = null;
        boolean substitute = false;
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            switch (item.type) {
                case 22:
                    // Attribute 22 picks the layer by its position in IMAGE_TYPES; an unknown name
                    // falls back to layer 0.
                    if ((layer = StringUtils.indexOfStringFrom(item.value, IMAGE_TYPES, 0)) == -1) {
                        layer = 0;
                    }
                    break;
                case 24:
                    url = item.value;
                    break;
                case 27:
                    height = item.getInt(0);
                    break;
                case 28:
                    width = item.getInt(0);
                    break;
                case 42:
                    mode = item.getInt(0);
                    break;
                case 85:
                    alternateUrl = item.value;
                    break;
                case 90:
                    substitute = item.getBoolean(false);
                    break;
                default:
                    break;
            }
        }
        // exactly one of the text and the url attribute names the image
        if (StringUtils.isNotEmpty(text) == StringUtils.isNotEmpty(url)) {
            throw new IllegalArgumentException();
        }
        // Modes 0 to 3 fit the four mode positions of each layer in slotIndex.
        if (mode >= 4) {
            throw new IllegalArgumentException("invalid mode");
        }
        // With no url attribute, the text names the image: a|b gives a normal and an alternate
        // image, each URL-decoded and renamed by mapImageName.
        if (!StringUtils.isNotEmpty(url)) {
            ObjectVector parts = StringUtils.split(text, '|');
            if (parts != null && parts.count > 1) {
                url = mapImageName(UrlUtil.decode((String) parts.get(0)));
                alternateUrl = mapImageName(UrlUtil.decode((String) parts.get(1)));
            } else {
                String mapped = mapImageName(UrlUtil.decode(text));
                // A single name goes to the normal or the alternate slot depending on how many
                // bitmaps were stored before; see slotCount.
                if (slotCount % 2 == 0) {
                    url = mapped;
                } else {
                    alternateUrl = mapped;
                }
            }
        }
        if (StringUtils.isNotEmpty(url)) {
            if (substitute) {
                // With attribute 90 true, the WIDTH and HEIGHT placeholders in the URL get the
                // element's size. For example, width 40 and height 30 put 40 and 30 in their
                // places.
                url = fillSizePlaceholders(url, width, height);
            }
            // A later image with the same layer and mode overwrites the earlier slot.
            images[slotIndex(layer, mode, false)] = Bitmap.load(url, width, height, 1);
            slotCount++;
        }
        if (StringUtils.isNotEmpty(alternateUrl)) {
            if (substitute) {
                alternateUrl = fillSizePlaceholders(alternateUrl, width, height);
            }
            images[slotIndex(layer, mode, true)] = Bitmap.load(alternateUrl, width, height, 1);
            slotCount++;
        }
    }

    /**
     * Fills the WIDTH and HEIGHT keys through UrlUtil.substitute; if it rejects the URL, the URL
     * is used unchanged.
     */
    private static String fillSizePlaceholders(String url, int width, int height) {
        Hashtable values = new Hashtable();
        values.put("WIDTH", String.valueOf(width));
        values.put("HEIGHT", String.valueOf(height));
        try {
            return UrlUtil.substitute(url, values);
        } catch (IllegalArgumentException e) {
            return url;
        }
    }

    // replaces a known legacy image file name by its current name
    private static String mapImageName(String name) {
        // Pairs of old name and new name. The search walks the even indexes and returns at the
        // first old name found anywhere in the text, keeping the text before it and dropping the
        // rest; for example, skin/Buy_Sel.png becomes skin/buy_h.png. Matching is case-sensitive
        // and by substring, so table order matters where one old name contains another.
        String[] renames = {"topdownload_unsel.png", "charts_n.png", "topdownload_sel.png", "charts_h.png", "yml_unsel.png",
                "recommendation_n.png", "yml_sel.png", "recommendation_h.png", "purchase_hist_unsel.png",
                "phistory_n.png", "purchase_hist_sel.png", "phistory_h.png", "About_Sel.png", "about_h.png",
                "About_Unsel.png", "about_n.png", "addToPlaylist_Sel.png", "add_to_playlist_h.png",
                "addToPlaylist_Unsel.png", "add_to_playlist_n.png", "add_tracks_Sel.png", "add_tracks_h.png",
                "add_tracks_Unsel.png", "add_tracks_n.png", "Album_Sel.png", "album_h.png", "Album_Unsel.png",
                "album_n.png", "All_Albums_Sel.png", "all_albums_h.png", "All_Albums_Unsel.png", "all_albums_n.png",
                "all_artists_Sel.png", "all_artists_h.png", "all_artists_Unsel.png", "all_artists_n.png",
                "all_tracks_sel.png", "all_tracks_h.png", "all_tracks_unsel.png", "all_tracks_n.png",
                "application_sel.png", "application_h.png", "application_unsel.png", "application_n.png",
                "appTopLeftCorner.png", "app_topleft_n.png", "appTopRightCorner.png", "app_topright_n.png",
                "Artist_Sel.png", "artist_h.png", "Artist_Unsel.png", "artist_n.png", "btn_buy_track_down.png",
                "buy_track_p.png", "btn_buy_track_norm.png", "buy_track_n.png", "btn_search_ok.png", "search_ok_n.png",
                "btn_search_ok_selected.png", "search_ok_h.png", "Buy_Sel.png", "buy_h.png", "Buy_Unsel.png",
                "buy_n.png", "callertune_sel.png", "callertune_h.png", "callertune_unsel.png", "callertune_n.png",
                "categories_sel.png", "categories_h.png", "categories_unsel.png", "categories_n.png", "Charts_Sel.png",
                "charts_h.png", "Charts_Unsel.png", "charts_n.png", "Checkbox_Checked.png", "checkbox_checked_h.png",
                "Checkbox_Checked_Unsel.png", "checkbox_checked_n.png", "Checkbox_Unchecked.png",
                "checkbox_unchecked_h.png", "Checkbox_Unchecked_Unsel.png", "checkbox_unchecked_n.png",
                "clear_download_history_sel.png", "clear_download_history_h.png", "clear_download_history_unsel.png",
                "clear_download_history_n.png", "currently_playing_sel.png", "playing_h.png",
                "currently_playing_unsel.png", "playing_n.png", "Delete_Sel.png", "delete_h.png", "Delete_Unsel.png",
                "delete_n.png", "downloading_back.png", "downloading_back_n.png", "downloading_fill.png",
                "downloading_fill_n.png", "download_done_sel.png", "download_done_h.png", "download_done_unsel.png",
                "download_done_n.png", "Download_Failed_Sel.png", "download_failed_h.png", "Download_Failed_Unsel.png",
                "download_failed_n.png", "download_Highlight.png", "download_h.png", "download_unsel.png",
                "download_n.png", "Down_Arrow.png", "down_arrow_n.png", "Down_Arrow_Inv.png", "down_arrow_h.png",
                "Down_Arrow_pressed.png", "down_arrow_p.png", "exit_sel.png", "exit_h.png", "exit_unsel.png",
                "exit_n.png", "faves_sel.png", "faves_h.png", "faves_unsel.png", "faves_n.png", "games_sel.png",
                "games_h.png", "games_unsel.png", "games_n.png", "genres_sel.png", "genres_h.png", "genres_unsel.png",
                "genres_n.png", "header_play.png", "header_play_n.png", "header_repeat.png", "header_repeat_n.png",
                "header_shufle.png", "header_shufle_n.png", "Help_Sel.png", "help_h.png", "Help_Unsel.png",
                "help_n.png", "home_library.png", "home_library_n.png", "home_library_sel.png", "home_library_h.png",
                "home_store.png", "home_store_n.png", "home_store_sel.png", "home_store_h.png",
                "image_selector_arrow_next_sel.png", "next_arrow_h.png", "image_selector_arrow_next_unsel.png",
                "next_arrow_n.png", "image_selector_arrow_prev_sel.png", "prev_arrow_h.png",
                "image_selector_arrow_prev_unsel.png", "prev_arrow_n.png", "Left_Arrow.png", "left_arrow_n.png",
                "Left_Arrow_Inv.png", "left_arrow_h.png", "Left_Arrow_pressed.png", "left_arrow_p.png",
                "memory_mgr_pressed.png", "memory_mgr_p.png", "memory_mgr_Sel.png", "memory_mgr_h.png",
                "memory_mgr_Unsel.png", "memory_mgr_n.png", "mobile_playlist.png", "mobile_playlist_n.png",
                "mobile_playlist_h.png", "mobile_playlist_h.png", "more_help_Sel.png", "more_help_h.png",
                "more_help_Unsel.png", "more_help_n.png", "mp3_icon.png", "mp3_icon_n.png", "Music_App_Icon.png",
                "music_app_icon_n.png", "My_Account_Sel.png", "my_account_h.png", "My_Account_Unsel.png",
                "my_account_n.png", "my_callertune_sel.png", "my_callertune_h.png", "my_callertune_unsel.png",
                "my_callertune_n.png", "My_Purchase_Sel.png", "my_purchase_h.png", "My_Purchase_Unsel.png",
                "my_purchase_n.png", "My_Ratings.png", "my_ratings_n.png", "My_Ratings_Highlight.png",
                "my_ratings_h.png", "new_release_sel.png", "new_release_h.png", "new_release_unsel.png",
                "new_release_n.png", "next_pressed.png", "next_p.png", "next_sel.png", "next_h.png", "next_sml.png",
                "next_sml_n.png", "next_sml_highlight.png", "next_sml_h.png", "next_sml_pressed.png", "next_sml_p.png",
                "next_unsel.png", "next_n.png", "Now_Playing_Sel.png", "now_playing_h.png", "Now_Playing_Unsel.png",
                "now_playing_n.png", "pad_next.png", "pad_next_n.png", "pad_next_sel.png", "pad_next_h.png",
                "pad_pause.png", "pad_pause_n.png", "pad_play.png", "pad_play_n.png", "pad_prev.png", "pad_prev_n.png",
                "pad_prev_sel.png", "pad_prev_h.png", "pad_vol_minus.png", "pad_vol_minus_n.png",
                "pad_vol_minus_sel.png", "pad_vol_minus_h.png", "pad_vol_plus.png", "pad_vol_plus_n.png",
                "pad_vol_plus_sel.png", "pad_vol_plus_h.png", "pause_sml.png", "pause_sml_n.png",
                "pause_sml_highlight.png", "pause_sml_h.png", "pause_sml_pressed.png", "pause_sml_p.png", "pending.png",
                "pending_n.png", "phistory_sel.png", "phistory_h.png", "phistory_unsel.png", "phistory_n.png",
                "placeholder_sel.png", "placeholder_h.png", "placeholder_unsel.png", "placeholder_n.png",
                "playinfo_small_nosel.png", "playinfo_small_n.png", "playinfo_small_sel.png", "playinfo_small_h.png",
                "playInfo_sml.png", "playinfo_sml_n.png", "playInfo_sml_highlight.png", "playinfo_sml_h.png",
                "playInfo_sml_pressed.png", "playinfo_sml_p.png", "playlist_fav_music.png", "playlist_fav_music_n.png",
                "playlist_fav_music_Highlight.png", "playlist_fav_music_h.png", "playlist_last_added.png",
                "playlist_last_added_n.png", "playlist_last_added_Highlight.png", "playlist_last_added_h.png",
                "playlist_last_added_sel.png", "X", "playlist_last_added_unsel.png", "X", "playlist_last_played.png",
                "playlist_last_played_n.png", "playlist_last_played_Highlight.png", "playlist_last_played_h.png",
                "Playlist_Sel.png", "playlist_h.png", "Playlist_Unsel.png", "playlist_n.png", "preview_sel.png",
                "preview_h.png", "preview_unsel.png", "preview_n.png", "prev_pressed.png", "prev_p.png", "prev_sel.png",
                "prev_h.png", "prev_sml.png", "prev_sml_n.png", "prev_sml_highlight.png", "prev_sml_h.png",
                "prev_sml_pressed.png", "prev_sml_p.png", "prev_unsel.png", "prev_n.png", "Radiobox_Checked.png",
                "radiobox_checked_h.png", "Radiobox_Checked_Unsel.png", "radiobox_checked_n.png",
                "Radiobox_Unchecked.png", "radiobox_unchecked_h.png", "Radiobox_Unchecked_Unsel.png",
                "radiobox_unchecked_n.png", "Rating_None_Sel.png", "rating_none_h.png", "Rating_None_Sel_Highlight.png",
                "rating_none_p.png", "Rating_None_Unsel.png", "rating_none_n.png", "Rating_Star_Sel.png",
                "rating_star_h.png", "Rating_Star_Sel_Highlight.png", "rating_star_p.png", "Rating_Star_Unsel.png",
                "rating_star_n.png", "repeat_once_nosel.png", "repeat_once_n.png", "repeat_once_sel.png",
                "repeat_once_h.png", "repeat_sel.png", "repeat_h.png", "repeat_unsel.png", "repeat_n.png",
                "resume_downloads_sel.png", "resume_downloads_h.png", "resume_downloads_unsel.png",
                "resume_downloads_n.png", "Right_Arrow.png", "right_arrow_n.png", "Right_Arrow_Inv.png",
                "right_arrow_h.png", "Right_Arrow_pressed.png", "right_arrow_p.png", "ringtone_sel.png",
                "ringtone_h.png", "ringtone_unsel.png", "ringtone_n.png", "Setup_Sel.png", "setup_h.png",
                "Setup_Unsel.png", "setup_n.png", "Show_More_Sel.png", "show_more_h.png", "Show_More_Unsel.png",
                "show_more_n.png", "show_my_library.png", "my_library_n.png", "show_my_library_Highlight.png",
                "my_library_h.png", "show_my_library_pressed.png", "my_library_p.png", "shuffle_play_all_sel.png",
                "shuffle_play_all_h.png", "shuffle_play_all_unsel.png", "shuffle_play_all_n.png", "shuffle_sel.png",
                "shuffle_h.png", "shuffle_unsel.png", "shuffle_n.png", "splash.png", "splash_n.png", "stop_sel.png",
                "stop_h.png", "stop_unsel.png", "stop_n.png", "t-moblie_logo.png", "t-moblie_logo_n.png",
                "theme_sel.png", "theme_h.png", "theme_unsel.png", "theme_n.png", "TMobileHeader.png",
                "tmobileheader_n.png", "Top_Artist_Sel.png", "top_artist_h.png", "Top_Artist_Unsel.png",
                "top_artist_n.png", "Track_Sel.png", "track_h.png", "Track_Unsel.png", "track_n.png", "track_sel.png",
                "track_h.png", "track_unsel.png", "track_n.png", "unlimited_music.png", "unlimited_music_n.png",
                "unlimited_music_Highlight.png", "unlimited_music_h.png", "Update_Sel.png", "update_h.png",
                "Update_Unsel.png", "update_n.png", "Up_Arrow.png", "up_arrow_n.png", "Up_Arrow_Inv.png",
                "up_arrow_h.png", "Up_Arrow_pressed.png", "up_arrow_p.png", "video_sel.png", "video_h.png",
                "video_unsel.png", "video_n.png", "viewall_sel.png", "viewall_h.png", "viewall_unsel.png",
                "viewall_n.png", "view_sel.png", "view_h.png", "view_tracklist.png", "view_tracklist_n.png",
                "view_tracklist_h.png", "view_tracklist_h.png", "view_unsel.png", "view_n.png", "wallpaper_sel.png",
                "wallpaper_h.png", "wallpaper_unsel.png", "wallpaper_n.png", "you_may_also_like_sel.png",
                "recommendation_h.png", "you_may_also_like_unsel.png", "recommendation_n.png", "Missing.png",
                "missing_n.png", "Missing_Small.png", "missing_small_n.png", "Missing.jpg", "missing_n.jpg",
                "Missing_Small.jpg", "missing_small_n.jpg"};
        for (int i = 0; i < renames.length; i += 2) {
            int index = name.indexOf(renames[i]);
            if (index != -1) {
                return name.substring(0, index) + renames[i + 1];
            }
        }
        return name;
    }

    /**
     * Empties all 24 slots and the counter. Each image user calls it, so images apply only to the
     * next widget.
     */
    private void resetImageSlots() {
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
        slotCount = 0;
    }

    /**
     * Attribute 89 chooses the encoding: post-url-encoded gives 2, get gives 0, and anything else
     * keeps 1.
     */
    private void beginForm(ObjectVector items) {
        String id = null;
        String url = null;
        int method = 1;
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            String s = item.value;
            switch (item.type) {
                case 5:
                    id = s;
                    break;
                case 24:
                    url = s;
                    break;
                case 89:
                    if ("post-url-encoded".equals(s)) {
                        method = 2;
                        break;
                    }
                    if ("get".equals(s)) {
                        method = 0;
                    }
                    break;
                default:
                    break;
            }
        }
        // The form takes its id from attribute 5 and its target URL from attribute 24.
        FormSubmitter form = new FormSubmitter(id, url);
        form.encodingType = method;
        // The form is added to the current parent before it becomes the parent itself, so the form
        // sits in the page and its fields sit inside it.
        addItem(form);
        currentItem = form;
    }

    /**
     * Restores the parent the form was added to, which must be a FilterableListScreen for the
     * cast.
     */
    private void endForm() {
        currentItem = (FilterableListScreen) currentItem.getParent();
    }

    /**
     * The contact picker is added and then made currentItem, so tag 65541 openings build fields
     * inside it.
     */
    private void beginInputGroup() {
        ContactPicker group = UiFactory.createContactPicker();
        addItem(group);
        currentItem = group;
    }

    private void endInputGroup() {
        currentItem = (FilterableListScreen) currentItem.getParent();
    }

    /**
     * Runs at the tag 65541 opening. currentItem must be the contact picker of an enclosing tag
     * 45, and the picker creates the field itself.
     */
    private void addInputField(ObjectVector items) {
        ContactPicker group = (ContactPicker) currentItem;
        String title = null;
        int kind = 0;
        String name = null;
        String text = null;
        Enumeration e = items.elements();
        while (e.hasMoreElements()) {
            ConfigValue item = (ConfigValue) e.nextElement();
            switch (item.type) {
                case 14:
                    title = item.value;
                    break;
                // nameComposite gives kind 1, phoneAny kind 2, and anything else 0.
                case 22: {
                    String s = item.value;
                    if ("nameComposite".equals(s)) {
                        kind = 1;
                        break;
                    }
                    if ("phoneAny".equals(s)) {
                        kind = 2;
                    }
                    break;
                }
                case 31:
                    name = item.value;
                    break;
                case 43:
                    text = item.value;
                    break;
                default:
                    break;
            }
        }
        BrowserTextPanel field = group.createContactPicker(name, kind, title);
        field.setStyleSheet(currentStyle);
        // An empty initial text leaves the field's own default.
        if (StringUtils.isNotEmpty(text)) {
            field.setText(text);
        }
    }

    private void beginGrid() {
        GridLayout grid = UiFactory.createGridLayout();
        addItem(grid);
        currentItem = grid;
    }

    /**
     * Widgets inside a header go to the page toolbar.
     */
    private void beginHeader() {
        currentItem = currentContainer.getToolbar();
    }

    /**
     * Widgets inside a footer go to the page's right bar.
     */
    private void beginFooter() {
        currentItem = currentContainer.getRightBar();
    }

    /**
     * Runs at the tag 6 close. It registers the items collected in matchedItems as a playlist in
     * cache 13 under attribute 5, then styles that playlist from the remaining attributes.
     */
    private void finishMenu(ObjectVector items) {
        int playlistId = 0;
        boolean reset = false;
        String name = null;
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            switch (item.type) {
                case 5:
                    playlistId = item.getInt(0);
                    break;
                case 34:
                    name = item.value;
                    break;
                case 42:
                    // reset removes an existing playlist with that id before the new one is added;
                    // prepend is accepted and changes nothing.
                    if ("reset".equals(item.value)) {
                        reset = true;
                        break;
                    }
                    if ("prepend".equals(item.value)) {
                        // nothing to do for prepend
                    }
                    break;
                default:
                    break;
            }
        }
        // Without a non-zero id, the method returns before any playlist is made.
        if (playlistId == 0) {
            return;
        }
        ChannelManager playlists = (ChannelManager) CacheManager.getOrCreateCache(13);
        if (reset) {
            playlists.removeItem(playlistId);
        }
        // The playlist name comes from attribute 34.
        currentMenu = playlists.addEntry(playlistId, ElementList.fromStream(matchedItems), name);
        if (baseUrl != null) {
            currentMenu.getOwner().put(10004, baseUrl);
        }
        // A second pass applies display attributes to the menu just created, since the menu only
        // exists after addEntry.
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            switch (item.type) {
                case 9:
                    currentMenu.sortable = item.getBoolean(true);
                    break;
                case 12:
                    currentMenu.visible = isNavigable(item, false);
                    currentMenu.selectable = isNavigable(item, true);
                    break;
                case 14:
                    currentMenu.detail = item.value;
                    break;
                case 27:
                    currentMenu.indent = item.getInt(0);
                    break;
                case 28:
                    currentMenu.sortOrder = item.getInt(0);
                    break;
                case 30:
                    currentMenu.subtitle = item.value;
                    break;
                case 44:
                    currentMenu.iconPath = UrlUtil.decode(item.value);
                    break;
                case 69:
                    currentMenu.enabled = item.getBoolean(true);
                    break;
                case 82:
                    currentMenu.title = item.value;
                    break;
                case 83:
                    currentMenu.hint = item.value;
                    break;
                default:
                    break;
            }
        }
        // An overlay-layer image inside the section becomes the menu style.
        Bitmap overlay = images[slotIndex(2, 0, false)];
        if (overlay != null) {
            currentMenu.style = overlay;
        }
        resetImageSlots();
        // Ends the image section so that later tag 8 elements build tracks again.
        inImageSection = false;
    }

    /**
     * For example, value next gives false when next is false and true when next is true, and
     * previous gives the reverse. true or false gives that value for both. Any other text goes
     * through getBoolean with default true.
     */
    private static boolean isNavigable(ConfigValue item, boolean next) {
        String s = item.value;
        if ("next".equals(s)) {
            return next;
        }
        if ("previous".equals(s)) {
            return !next;
        }
        return item.getBoolean(true);
    }

    /**
     * The view shows the last menu built in this document unless an id attribute picks a stored
     * playlist. An id that is not found leaves the view without a collection; it is added all the
     * same, as a view without media.
     */
    private void addMediaView(ObjectVector items) {
        // Starts from currentMenu; an attribute 5 replaces it with the stored playlist of that id.
        AbstractMediaList collection = currentMenu;
        MediaItemView view = UiFactory.createMediaItemView();
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            switch (item.type) {
                case 5: {
                    ChannelManager playlists = (ChannelManager) CacheManager.getOrCreateCache(13);
                    collection = playlists.findItem(item.getInt(0));
                    break;
                }
                case 13:
                    view.setLoop(item.getBoolean(true));
                    break;
                case 19:
                    view.setShuffle(item.getBoolean(true));
                    break;
                case 27:
                    view.height = item.getInt(0);
                    break;
                case 28:
                    view.width = item.getInt(0);
                    break;
                case 44:
                    view.label = item.value;
                    break;
                case 81:
                    view.link = item.value;
                    break;
                default:
                    break;
            }
        }
        if (collection != null) {
            view.applyMedia(collection);
        }
        // hasMedia is true only with a non-empty collection. fillMediaInfo also adds the view to
        // the current parent.
        fillMediaInfo(items, view, collection != null && collection.size() > 0);
        // The display mode is set after the view has been added.
        view.setDisplayMode(1);
    }

    /**
     * Runs at the tag 61 close. Attribute 28 is a comma list of column widths, so 40,60 gives {40,
     * 60}, and a value that is not a number throws.
     */
    private void endGrid(ObjectVector items) {
        GridLayout grid = (GridLayout) currentItem;
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            switch (item.type) {
                case 28: {
                    ObjectVector parts = StringUtils.split(item.value, ',');
                    int count = parts.count;
                    int[] widths = new int[count];
                    for (int k = 0; k < count; k++) {
                        widths[k] = Integer.parseInt((String) parts.get(k));
                    }
                    grid.setColumnWidths(widths);
                    break;
                }
                case 71:
                    grid.setRowHeight(item.getInt(0));
                    break;
                case 72:
                    grid.setSpacing(item.getInt(0));
                    break;
                default:
                    break;
            }
        }
        // Returns to the grid's parent, as endForm does.
        currentItem = (FilterableListScreen) currentItem.getParent();
    }

    /**
     * Header and footer closes both return to the page's menu bar, not to the item that was
     * current before them.
     */
    private void endHeader() {
        currentItem = currentContainer.getMenuBar();
    }

    private void endFooter() {
        currentItem = currentContainer.getMenuBar();
    }

    /**
     * The queue is placed in the page toolbar, and currentItem is set to null so addItem sends the
     * following widgets to the queue.
     */
    private void beginQueue() {
        QueueItem queue = new QueueItem();
        FilterableListScreen header = currentContainer.getToolbar();
        header.addChild(queue);
        currentItem = null;
        currentQueue = queue;
    }

    /**
     * Widgets after the queue go to the page menu bar.
     */
    private void endQueue() {
        currentItem = currentContainer.getMenuBar();
    }

    /**
     * Runs at the tag 60 close. Under the key in attribute 63, it registers the queue's most
     * recent child as the observed item, so the queue needs at least one child.
     */
    private void registerQueueOwner(ObjectVector items) {
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            switch (item.type) {
                case 63: {
                    SizedWidget queue = currentQueue;
                    registerObserver(item.value, (SizedWidget) queue.getChild(queue.childCount - 1), 0);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Attribute 14 holds up to three labels separated by |. One label fills all three; two give
     * the first, then the second twice; three fill one each. For example, Play|Pause gives Play,
     * Pause, Pause. Four or more leave all labels unset.
     */
    private void addPlayerBar(ObjectVector items) {
        boolean mini = false;
        String url = null;
        boolean showControls = false;
        String firstLabel = null;
        String secondLabel = null;
        String thirdLabel = null;
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            switch (item.type) {
                case 14: {
                    ObjectVector labels = StringUtils.split(item.value, '|');
                    switch (labels.count) {
                        case 1:
                            secondLabel = firstLabel = (String) labels.get(0);
                            thirdLabel = firstLabel;
                            break;
                        case 2:
                            firstLabel = (String) labels.get(0);
                            secondLabel = thirdLabel = (String) labels.get(1);
                            break;
                        case 3:
                            firstLabel = (String) labels.get(0);
                            secondLabel = (String) labels.get(1);
                            thirdLabel = (String) labels.get(2);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 24:
                    url = item.value;
                    break;
                case 42:
                    if ("mini".equals(item.value)) {
                        mini = true;
                    }
                    break;
                case 75:
                    showControls = item.getBoolean(false);
                    break;
                default:
                    break;
            }
        }
        PlayerBar bar;
        // Attribute 42 with value mini chooses the compact bar.
        if (mini) {
            bar = UiFactory.createMiniPlayerBar();
        } else {
            bar = UiFactory.createPlayerBar();
        }
        if (firstLabel != null) {
            bar.setLabel(firstLabel, 0);
        }
        if (secondLabel != null) {
            bar.setLabel(secondLabel, 1);
        }
        if (thirdLabel != null) {
            bar.setLabel(thirdLabel, 2);
        }
        // A non-empty attribute 24 becomes a link of type 1 on the bar.
        if (StringUtils.isNotEmpty(url)) {
            Link link = new Link();
            link.type = 1;
            link.url = url;
            bar.setLink(link);
        }
        bar.showControls = showControls;
        addItem(bar);
    }

    // slot 0 holds the observed item, slot 1 the list of its observers
    private void registerObserver(String key, SizedWidget item, int slot) {
        // Creates the table and the entry on first use. An observed item replaces any earlier one
        // for the key, while observers are appended in order, so one key can have many observers
        // and either side may be registered first.
        if (observers == null) {
            observers = new Hashtable(10);
        }
        Object[] entry = (Object[]) observers.get(key);
        if (entry == null) {
            entry = new Object[2];
        }
        if (slot == 0) {
            entry[slot] = item;
        } else {
            ObjectVector list = (ObjectVector) entry[1];
            if (list == null) {
                list = new ObjectVector();
            }
            list.add(item);
            entry[1] = list;
        }
        observers.put(key, entry);
    }

    /**
     * Reads the title (14), kind (22) and icon URL (44), then makes a dialog frame and a dialog
     * page that receive the widgets until tag 10 closes.
     */
    private void beginDialog(ObjectVector items) {
        String title = null;
        String iconUrl = null;
        String kind = null;
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            switch (item.type) {
                case 14:
                    title = item.value;
                    break;
                case 22:
                    kind = item.value;
                    break;
                case 44:
                    iconUrl = item.value;
                    break;
                default:
                    break;
            }
        }
        int dialogType;
        // warn gives dialog type 3, error 4, and anything else 1.
        if ("warn".equals(kind)) {
            dialogType = 3;
        } else if ("error".equals(kind)) {
            dialogType = 4;
        } else {
            dialogType = 1;
        }
        currentScreen = UiFactory.createFramePanel(dialogType);
        currentScreen.setTitle(title);
        // An empty icon URL removes the image. A missing icon removes it only when no kind was
        // given; otherwise the image chosen by createFramePanel stays.
        if (iconUrl != null) {
            if (iconUrl.length() == 0) {
                currentScreen.setImage((Bitmap) null);
            } else {
                currentScreen.setImage(Bitmap.fromUrl(iconUrl));
            }
        } else if (kind == null) {
            currentScreen.setImage((Bitmap) null);
        }
        // The open page, possibly null, is saved so that endDialog can resume it.
        screenStack.push(currentContainer);
        currentContainer = UiFactory.createDialogPage();
        currentItem = currentContainer.getMenuBar();
    }

    /**
     * Applies the document style to the current parent widget and to the frame, hands the filled
     * page to the listener as content, then restores the saved page and its menu bar.
     */
    private void endDialog() {
        currentItem.setStyleSheet(defaultStyle);
        currentScreen.setStyleSheet(defaultStyle);
        // Without a listener, the dialog is built but never shown.
        if (listener != null) {
            currentScreen.setContent(currentContainer);
            listener.showDialog(currentScreen);
        }
        currentScreen = null;
        currentItem = null;
        currentContainer = (Page) screenStack.pop();
        if (currentContainer != null) {
            currentItem = currentContainer.getMenuBar();
        }
    }

    /**
     * Starts a page. Attribute 5 is an anchor appended to baseUrl, 18 a comma list of options, 34
     * a subtitle and 87 a time stamp. The listener gets the page and the option flags before any
     * widget is added.
     */
    private void beginPage(ObjectVector items) {
        int flags = 1;
        Page page = UiFactory.createPage();
        page.setActive(flagged);
        playerEnabled = true;
        String options = null;
        String anchor = null;
        String subtitle = null;
        long timestamp = 0L;
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            switch (item.type) {
                case 5:
                    anchor = item.value;
                    break;
                case 18:
                    options = item.value;
                    break;
                case 34:
                    subtitle = item.value;
                    break;
                case 87:
                    timestamp = item.getLong(0L);
                    break;
                default:
                    break;
            }
        }
        String url;
        if (StringUtils.isNotEmpty(anchor)) {
            // For example, baseUrl store/home with anchor top gives store/home#top.
            url = baseUrl + '#' + anchor;
        } else {
            url = baseUrl;
        }
        page.setURL(url);
        page.subtitle = subtitle;
        page.setTimestamp(timestamp);
        if (options != null) {
            flags = applyPageOptions(options, page);
        }
        if (listener != null) {
            listener.onPageStart(page, flags);
        }
        // The new page replaces any open one; pages are not stacked, unlike dialogs.
        currentContainer = page;
        currentItem = currentContainer.getMenuBar();
    }

    /**
     * Options are split on commas and trimmed, and anything after & is the argument. For example,
     * noHistory, selectNoScroll&3 sets no history, turns scrolling off and selects index 3. Only
     * noMenuOption changes the returned flags, clearing bit 1 so the default 1 becomes 0.
     */
    private int applyPageOptions(String optionList, Page page) {
        ObjectVector options = StringUtils.split(optionList, ',');
        int flags = 1;
        for (int i = 0; i < options.count; i++) {
            String option = ((String) options.get(i)).trim();
            ObjectVector parts = StringUtils.split(option, '&');
            String argument = parts.count > 1 ? (String) parts.get(1) : null;
            // noHistory, noPlayer and noMenuOption must match the whole option, so an option that
            // carries an argument is not recognised as any of them.
            if ("noHistory".equals(option)) {
                page.setNoHistory(true);
            } else if ("noPlayer".equals(option)) {
                playerEnabled = false;
            } else if (option.startsWith("selectNoScroll")) {
                // A filter argument is skipped. Scrolling is turned off before the number is
                // parsed, so an argument that is not a number leaves scrolling off with the
                // default selection.
                if (argument != null && !"filter".equals(argument)) {
                    try {
                        page.setScrollable(false);
                        page.selectedIndex = Integer.parseInt(argument);
                    } catch (NumberFormatException e) {
                        // keep the default selection
                    }
                }
            } else if ("noMenuOption".equals(option)) {
                flags &= ~1;
            } else if (option.startsWith("menuType") && argument != null) {
                // menuType&dialog makes the page a dialog menu; any other argument turns that off.
                page.setDialogMenu("dialog".equalsIgnoreCase(argument));
            }
        }
        return flags;
    }

    /**
     * Runs at the tag 18 close. Attribute 22 picks a remote filter, which also needs URL 24, or a
     * local one, each with title 14 and initial value 43. The page is then styled, queue observers
     * are linked, and the page goes to the listener.
     */
    private void endPage(ObjectVector items) {
        String url = null;
        String filterType = null;
        String value = null;
        String title = "";
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            switch (item.type) {
                case 14:
                    title = item.value;
                    break;
                case 22:
                    filterType = item.value;
                    break;
                case 24:
                    url = item.value;
                    break;
                case 43:
                    value = item.value;
                    break;
                default:
                    break;
            }
        }
        if ("remoteFilter".equals(filterType) && StringUtils.isNotEmpty(url)) {
            currentContainer.showFilter(title, value, url);
        } else if ("localFilter".equals(filterType)) {
            currentContainer.showFilter(title, value, null);
        }
        currentItem.setStyleSheet(defaultStyle);
        // Observers are linked only if the page had a queue and something was registered.
        if (currentQueue != null && observers != null) {
            linkObservers();
        }
        if (listener != null) {
            listener.onPageComplete(currentContainer);
        }
        // The cursor and per-page tables are cleared, so widgets after the page have no parent.
        currentItem = null;
        currentContainer = null;
        currentQueue = null;
        observers = null;
    }

    /**
     * For each key that has both an observed item and observers, links every observer to the item
     * through the queue; keys with only one side are skipped.
     */
    private void linkObservers() {
        Enumeration keys = observers.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            Object[] entry = (Object[]) observers.get(key);
            if (entry[0] != null && entry[1] != null) {
                Enumeration members = ((ObjectVector) entry[1]).elements();
                while (members.hasMoreElements()) {
                    SizedWidget observer = (SizedWidget) members.nextElement();
                    currentQueue.link((SizedWidget) entry[0], observer);
                }
            }
        }
    }

    /**
     * The navigator builds the title items in the page toolbar, using the title from attribute 14,
     * the page's player setting and the current style.
     */
    private void addNavigation(ObjectVector items) {
        String title = null;
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            switch (item.type) {
                case 14:
                    title = item.value;
                    break;
                default:
                    break;
            }
        }
        navigator.addTitleItems(currentContainer.getToolbar(), title, playerEnabled, currentStyle);
    }

    private void addSpacer() {
        addItem(UiFactory.createBackdrop());
    }

    /**
     * Gives the widget the current style and adds it to currentItem, or to the open queue when
     * currentItem is null; one of the two must be set.
     */
    private void addItem(SizedWidget item) {
        item.setStyleSheet(currentStyle);
        if (currentItem != null) {
            currentItem.addChild(item);
            return;
        }
        currentQueue.add(item);
    }

    /**
     * Links use the default action and listener, with title 14 and the target URL 24 as data.
     */
    private void addLink(ObjectVector items) {
        TitleBarItem link = UiFactory.createTitleBarItem();
        link.setAction(defaultAction);
        link.setCommand(commandListener);
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            String s = item.value;
            switch (item.type) {
                case 14:
                    link.setTitle(s);
                    break;
                case 24:
                    link.setData(s);
                    break;
                default:
                    break;
            }
        }
        addItem(link);
    }

    /**
     * The button class is chosen in a first pass, since it cannot change after creation: any
     * non-empty attribute 46 needs a two-line row for the secondary text.
     */
    private void addButton(ObjectVector items) {
        boolean rich = false;
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            if (item.type == 46 && StringUtils.isNotEmpty(item.value)) {
                rich = true;
                break;
            }
        }
        TitleBarItem button;
        if (rich) {
            button = UiFactory.createDualLabelRow();
            button.setStyle(-2147483645);
        } else {
            button = UiFactory.createTitleBarItem();
        }
        button.setAction(defaultAction);
        button.setCommand(commandListener);
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            String s = item.value;
            switch (item.type) {
                case 14:
                    button.setTitle(s);
                    break;
                case 22:
                    if ("grey".equals(s)) {
                        applyGreyStyle(button);
                    }
                    break;
                case 24:
                    button.setData(s);
                    break;
                case 42:
                    // A submit button sends through submitAction to the enclosing form, which must
                    // be currentItem.
                    if ("submit".equals(s)) {
                        button.setAction(submitAction);
                        button.setCommand((KeyValueMatcher) currentItem);
                    }
                    break;
                case 46:
                    ((DualLabelRow) button).setSecondaryText(s);
                    break;
                case 63:
                    // Registers the button as an observer under the key in attribute 63; the queue
                    // link is made at page end.
                    registerObserver(s, button, 1);
                    break;
                case 70:
                    // The first character of attribute 70 is the access key.
                    button.setAccessKey(s.charAt(0));
                    break;
                default:
                    break;
            }
        }
        addItem(button);
    }

    // paints the entry in the theme's disabled colour
    private static void applyGreyStyle(TitleBarItem entry) {
        // Reads the colour stored in the current theme for one packed key of the entry's style id,
        // writes it under three packed keys of a new rule for the same style id, and sets the new
        // sheet on the entry.
        int styleId = entry.styleId;
        StyleSheet sheet = new StyleSheet();
        PropertyBag rule = new PropertyBag();
        ThemeRef theme = ThemeManager.getInstance().current;
        StyleSheet styles = theme.properties;
        int color = styles.getInt(styleId, KeyEncoder.packEventFlags(-2147483643, 512), 0);
        rule.putInt(KeyEncoder.packEventFlags(-2147483643, 0), 3, color);
        rule.putInt(KeyEncoder.packEventFlags(-2147483643, 512), 3, color);
        rule.putInt(KeyEncoder.packEventFlags(-2147483643, 256), 3, color);
        sheet.putRule(styleId, rule);
        entry.setStyleSheet(sheet);
    }

    /**
     * Runs at the tag 26 close. Outside a list-like element, it builds a visible entry from the
     * attributes and image slots; inside one, it stores a PendingEntry for the list's close.
     */
    private void addMenuItem(ObjectVector items) {
        String iconUrl = null;
        String title = null;
        String subtitle = null;
        String url = null;
        String shortcut = null;
        String observerKey = null;
        boolean grey = false;
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            String s = item.value;
            switch (item.type) {
                case 14:
                    title = s;
                    break;
                case 22:
                    if ("grey".equals(s)) {
                        grey = true;
                    }
                    break;
                case 24:
                    url = s;
                    break;
                case 46:
                    subtitle = s;
                    break;
                case 47:
                    iconUrl = s;
                    break;
                case 63:
                    observerKey = s;
                    break;
                case 70:
                    shortcut = s;
                    break;
                default:
                    break;
            }
        }
        if (pendingItems == null) {
            // Side images come from layer 1, mode 0, slots 8 and 9; main icons come from layer 0,
            // mode 0, slots 0 and 1.
            int sideSlot = slotIndex(1, 0, false);
            int alternateSideSlot = slotIndex(1, 0, true);
            Bitmap sideImage = images[sideSlot];
            Bitmap alternateSideImage = images[alternateSideSlot];
            // A two-line row is used when there is text for the top or bottom line or a side
            // image; otherwise a plain entry with a fixed style is used.
            boolean rich = StringUtils.isNotEmpty(iconUrl) || StringUtils.isNotEmpty(subtitle)
                    || sideImage != null || alternateSideImage != null;
            TitleBarItem entry;
            if (rich) {
                DualLabelRow richEntry = UiFactory.createDualLabelRow();
                // Attribute 47 fills the top line of the rich row; icons come from the image slots.
                richEntry.setPrimaryText(iconUrl);
                richEntry.setSecondaryText(subtitle);
                richEntry.setTrailingValueAt(sideImage, 0);
                richEntry.setTrailingValueAt(alternateSideImage, 256);
                entry = richEntry;
            } else {
                entry = UiFactory.createTitleBarItem();
                entry.setStyle(-2147483644);
            }
            entry.setAction(defaultAction);
            entry.setCommand(commandListener);
            if (grey) {
                applyGreyStyle(entry);
            }
            entry.setData(url);
            entry.setTitle(title);
            // Icons are set on both kinds of entry, the normal one at key 0 and the alternate at
            // key 256.
            entry.setIconSourceAt(images[slotIndex(0, 0, false)], 0);
            entry.setIconSourceAt(images[slotIndex(0, 0, true)], 256);
            if (StringUtils.isNotEmpty(shortcut)) {
                entry.setAccessKey(shortcut.charAt(0));
            }
            if (StringUtils.isNotEmpty(observerKey)) {
                // The entry registers as an observer under attribute 63, as buttons do.
                registerObserver(observerKey, entry, 1);
            }
            addItem(entry);
        } else {
            // inside a list-like item the entry is kept for its closing tag
            PendingEntry pending = new PendingEntry();
            // Only the title, subtitle, URL and the normal layer-0 icon are kept; the grey flag,
            // shortcut, observer key and other images are not.
            pending.title = title;
            pending.subtitle = subtitle;
            pending.url = url;
            pending.icon = images[slotIndex(0, 0, false)];
            pendingItems.add(pending);
        }
        // Slots are emptied in both cases, so images do not carry over to the next entry.
        resetImageSlots();
    }

    /**
     * Runs at the tag 48 close; with no collected entries, nothing is added.
     */
    private void addSlideshow(ObjectVector items) {
        if (pendingItems.isEmpty()) {
            pendingItems = null;
            return;
        }
        SlideshowItem slideshow = UiFactory.createSlideshow();
        slideshow.setAction(defaultAction);
        slideshow.setCommand(commandListener);
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            switch (item.type) {
                case 5:
                    slideshow.id = item.value;
                    break;
                case 22: {
                    int order = 0;
                    // random gives order 1; sequence or any other value gives 0.
                    if ("random".equals(item.value)) {
                        order = 1;
                    } else if ("sequence".equals(item.value)) {
                        order = 0;
                    }
                    slideshow.setOrder(order);
                    break;
                }
                default:
                    break;
            }
        }
        int count = pendingItems.count;
        int added = 0;
        for (int i = 0; i < count; i++) {
            PendingEntry pending = (PendingEntry) pendingItems.get(i);
            // Only entries with an icon become slides, with the entry's URL as slide data.
            if (pending.icon != null) {
                ImageEntry slide = new ImageEntry();
                slide.image = pending.icon;
                slide.data = pending.url;
                slideshow.addSlide(slide);
                added++;
            }
        }
        // A slideshow with no slides is not added.
        if (added > 0) {
            addItem(slideshow);
        }
        pendingItems = null;
    }

    private void addPlayerProgress() {
        FormItem progress = UiFactory.createPlayerProgressPage();
        progress.setAction(defaultAction);
        progress.setCommand(commandListener);
        addItem(progress);
    }

    /**
     * Runs at the tag 15 close and builds a cover list from the collected entries that have an
     * icon.
     */
    private void addIconList(ObjectVector items) {
        if (pendingItems.isEmpty()) {
            pendingItems = null;
            return;
        }
        CoverFlowMenu list = UiFactory.createCoverFlowMenu();
        list.setAction(defaultAction);
        list.setCommand(commandListener);
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            String s = item.value;
            switch (item.type) {
                case 14:
                    list.setTitle(s);
                    break;
                case 18:
                    // noCounter in attribute 18 hides the counter.
                    if ("noCounter".equals(item.value)) {
                        list.setShowCounter(false);
                    }
                    break;
                default:
                    break;
            }
        }
        int count = pendingItems.count;
        int added = 0;
        int withSubtitle = 0;
        for (int i = 0; i < count; i++) {
            PendingEntry pending = (PendingEntry) pendingItems.get(i);
            if (pending.icon != null) {
                StoreListScreen.Entry entry = new StoreListScreen.Entry();
                entry.topText = pending.title;
                entry.bottomText = pending.subtitle;
                entry.cover = pending.icon;
                entry.data = pending.url;
                list.addItem(entry);
                added++;
                if (StringUtils.isNotEmpty(entry.bottomText)) {
                    withSubtitle++;
                }
            }
        }
        // The bottom label is shown when at least one added entry has a subtitle.
        if (withSubtitle > 0) {
            list.setBottomLabelVisible(true);
        }
        if (added > 0) {
            addItem(list);
        }
        pendingItems = null;
    }

    private void addTabBar(ObjectVector items) {
        // Unlike slideshows and icon lists, a tab bar keeps entries without an icon.
        if (pendingItems.isEmpty()) {
            pendingItems = null;
            return;
        }
        // Each collected entry becomes a tab with the default font and the entry's title, URL and
        // icon.
        PlaylistMenu tabBar = UiFactory.createPlaylistMenu();
        ObjectVector tabs = new ObjectVector();
        int count = pendingItems.count;
        for (int i = 0; i < count; i++) {
            PendingEntry pending = (PendingEntry) pendingItems.get(i);
            RingtoneItem tab = new RingtoneItem();
            tab.title = pending.title;
            tab.url = pending.url;
            tab.iconSource = pending.icon;
            tab.titleFont = Font.getDefaultFont();
            tabs.add(tab);
        }
        // The tabs are set before attribute 74 is read, so the selected index refers to them.
        tabBar.setItems(tabs);
        pendingItems = null;
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            switch (item.type) {
                case 74:
                    // the tab of the page on show
                    tabBar.setSelected(item.getInt(0));
                    break;
                default:
                    break;
            }
        }
        addItem(tabBar);
    }

    /**
     * Collects a selection of tracks: attribute 5 lists track ids and 55 content ids, both sorted
     * ascending, plus subscription type, playlist flag, playlist id and size. Attribute 77
     * registers the selection by name. Both lists are required, or IllegalArgumentException is
     * thrown.
     */
    private PlaylistInfo parsePlaylistInfo(ObjectVector items) {
        PlaylistInfo info = new PlaylistInfo();
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            switch (item.type) {
                case 5:
                    info.trackIds = parseSortedInts(item.value);
                    break;
                case 54:
                    if ("ayce".equals(item.value)) {
                        // ayce gives 1, ftmd 2, and any other value 0.
                        info.subscriptionType = 1;
                        break;
                    }
                    if ("ftmd".equals(item.value)) {
                        info.subscriptionType = 2;
                        break;
                    }
                    info.subscriptionType = 0;
                    break;
                case 55:
                    info.contentIds = parseSortedLongs(item.value);
                    break;
                case 57:
                    if ("playlist".equals(item.value)) {
                        info.isPlaylist = true;
                        break;
                    }
                    info.isPlaylist = false;
                    break;
                case 61:
                    info.playlistId = item.getInt(-1);
                    break;
                case 76:
                    info.playlistSize = item.getLong(0L);
                    break;
                case 77: {
                    if (namedQueues == null) {
                        namedQueues = new Hashtable();
                    }
                    // The same object is stored by name while its attributes are still being read,
                    // so attributes after 77 still reach the registered info.
                    namedQueues.put(item.value, info);
                    break;
                }
                default:
                    break;
            }
        }
        // A blank list parses to null as well, so an empty id list also throws.
        if (info.contentIds == null) {
            throw new IllegalArgumentException();
        }
        if (info.trackIds == null) {
            throw new IllegalArgumentException();
        }
        return info;
    }

    /**
     * Runs at the tag 32 close. It builds a download observer with up to five slots, each holding
     * a caption (attribute 6), a data value (17) and icons, plus the tracks it watches according
     * to the content type (86).
     */
    private void addDownloadObserver(ObjectVector items) {
        Object data1 = null;
        Object data2 = null;
        Object data3 = null;
        Object data4 = null;
        Object data5 = null;
        String caption1 = null;
        String caption2 = null;
        String caption3 = null;
        String caption4 = null;
        String caption5 = null;
        ObjectVector types = new ObjectVector();
        ObjectVector contentIds = new ObjectVector();
        ObjectVector ids = new ObjectVector();
        int contentType = 0;
        TrackGroupWidget observer = UiFactory.createTrackGroupWidget();
        observer.setAction(defaultAction);
        observer.setCommand(commandListener);
        observer.setListening(false);
        // Slots are used from index 1 to 5; index 0 stays empty and is not passed to the observer.
        TrackGroupWidget.ItemSlot[] slots = new TrackGroupWidget.ItemSlot[6];
        for (int i = 1; i < slots.length; i++) {
            slots[i] = new TrackGroupWidget.ItemSlot();
        }
        // Without attribute 86, the observer watches music.
        types.add("music");
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            switch (item.type) {
                case 5:
                    ids = StringUtils.split(item.value, ',');
                    break;
                case 6: {
                    ObjectVector names = StringUtils.split(item.value, '|');
                    // One name fills slots 1 to 4. Two give the first to slots 1, 2 and 4 and the
                    // second to slot 3. Three fill slots 1 to 3, with slot 4 repeating the first.
                    // Four or five fill the slots in order. Slot 5 is filled later when no fifth
                    // name is given.
                    switch (names.count) {
                        case 1:
                            caption2 = caption1 = (String) names.get(0);
                            caption3 = caption1;
                            caption4 = caption1;
                            break;
                        case 2:
                            caption2 = caption1 = (String) names.get(0);
                            caption3 = (String) names.get(1);
                            caption4 = caption1;
                            break;
                        case 3:
                            caption1 = (String) names.get(0);
                            caption2 = (String) names.get(1);
                            caption3 = (String) names.get(2);
                            caption4 = caption1;
                            break;
                        case 4:
                            caption1 = (String) names.get(0);
                            caption2 = (String) names.get(1);
                            caption3 = (String) names.get(2);
                            caption4 = (String) names.get(3);
                            break;
                        case 5:
                            caption1 = (String) names.get(0);
                            caption2 = (String) names.get(1);
                            caption3 = (String) names.get(2);
                            caption4 = (String) names.get(3);
                            caption5 = (String) names.get(4);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 17: {
                    ObjectVector values = StringUtils.split(item.value, '|');
                    if (values != null) {
                        // One value fills all five slots. Two fill slots 1 and 3, leave 2 and 4
                        // null, and slot 5 repeats the first. Three fill 1 to 3, and four fill 1
                        // to 4, each with slot 5 repeating the first. Five fill the slots in
                        // order.
                        switch (values.count) {
                            case 1:
                                data2 = data1 = values.get(0);
                                data3 = data1;
                                data4 = data1;
                                data5 = data1;
                                break;
                            case 2:
                                data1 = values.get(0);
                                data3 = values.get(1);
                                data5 = data1;
                                break;
                            case 3:
                                data1 = values.get(0);
                                data2 = values.get(1);
                                data3 = values.get(2);
                                data5 = data1;
                                break;
                            case 4:
                                data1 = values.get(0);
                                data2 = values.get(1);
                                data3 = values.get(2);
                                data4 = values.get(3);
                                data5 = data1;
                                break;
                            case 5:
                                data1 = values.get(0);
                                data2 = values.get(1);
                                data3 = values.get(2);
                                data4 = values.get(3);
                                data5 = values.get(4);
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                }
                case 22:
                    if ("grey".equals(item.value)) {
                        applyGreyStyle(observer);
                    }
                    break;
                case 55:
                    contentIds = StringUtils.split(item.value, ',');
                    break;
                case 62: {
                    // Attribute 62 flags only slots 2, 3 and 4.
                    boolean highlighted = item.getBoolean(false);
                    slots[2].flagged = highlighted;
                    slots[3].flagged = highlighted;
                    slots[4].flagged = highlighted;
                    break;
                }
                case 86:
                    types = StringUtils.split(item.value, ',');
                    break;
                default:
                    break;
            }
        }
        // A single type is handled by the matching fill method. none (-1) only sets the observer
        // state, and video has no handler here.
        if (types != null && types.count == 1) {
            switch (contentType = contentTypeOf((String) types.get(0))) {
                case -1:
                    fillObserverState(observer, items);
                    break;
                case 0:
                    fillMusicObserver(observer, items);
                    break;
                case 2:
                    fillRingtoneObserver(observer, items);
                    break;
                case 3:
                    fillThemeObserver(observer, items);
                    break;
                case 4:
                    fillWallpaperObserver(observer, items);
                    break;
                default:
                    break;
            }
        } else if (types != null && types.count > 1) {
            int count = types.count;
            ValueSelector[] refs = new ValueSelector[count];
            for (int i = 0; i < count; i++) {
                contentType = contentTypeOf((String) types.get(i));
                int id = Integer.parseInt((String) ids.get(i));
                long contentId = Long.parseLong((String) contentIds.get(i));
                ValueSelector ref = new ValueSelector();
                switch (contentType) {
                    case 0:
                        ref.setCodeValue(id);
                        break;
                    case 2:
                        ref.setStatusValue(id);
                        break;
                    default:
                        throw new IllegalArgumentException("unsupported content type in mixed downloadobserver scenario");
                }
                ref.expiry = contentId;
                refs[i] = ref;
            }
            observer.setTracks(refs);
            for (int i = 0; i < items.size(); i++) {
                ConfigValue item = (ConfigValue) items.get(i);
                switch (item.type) {
                    case 54: {
                        int subscriptionType;
                        if ("ayce".equals(item.value)) {
                            subscriptionType = 1;
                        } else if ("ftmd".equals(item.value)) {
                            subscriptionType = 2;
                        } else {
                            subscriptionType = 0;
                        }
                        // In the mixed case, the subscription filter comes straight from attribute
                        // 54, with the same ayce and ftmd mapping as in parsePlaylistInfo.
                        observer.setFilterMode(subscriptionType);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        slots[1].value = data1;
        slots[2].value = data2;
        slots[3].value = data3;
        slots[4].value = data4;
        slots[5].value = data5;
        if (!StringUtils.isNotEmpty(caption5)) {
            // Without a fifth caption, multi-track music uses the soft-key name from the
            // navigator, and everything else repeats the first caption. In the mixed case,
            // contentType holds the last type read.
            if (contentType == 0 && observer.tracks.length > 1) {
                caption5 = navigator.getSoftKeyName(-22);
            } else {
                caption5 = caption1;
            }
        }
        slots[1].text = caption1;
        slots[2].text = caption2;
        slots[3].text = caption3;
        slots[4].text = caption4;
        slots[5].text = caption5;
        // Layer-0 images of modes 0 to 3 go to slots 1 to 4, the normal one at key 0 and the
        // alternate at key 256. For example, an image with mode 2 ends in slot 3.
        for (int i = 0; i < 4; i++) {
            int slot = i + 1;
            LayoutGrid icons = new LayoutGrid(1);
            icons.put(images[slotIndex(0, i, false)], 0);
            icons.put(images[slotIndex(0, i, true)], 256);
            slots[slot].box = icons;
        }
        // Slots 3 and 5 fall back to theme image sets when no extra box is set.
        if (slots[3].extraBox == null) {
            slots[3].extraBox = ThemeImages.getImageSet(-1014);
        }
        if (slots[5].extraBox == null) {
            slots[5].extraBox = ThemeImages.getImageSet(-1015);
        }
        resetImageSlots();
        for (int i = 1; i < slots.length; i++) {
            observer.setSlot(i, slots[i]);
        }
        addItem(observer);
    }

    /**
     * Attribute 18 with value playState makes the observer active. A selection named by attribute
     * 77 is looked up first; if none was registered under that name, the element's own attributes
     * are parsed and must hold both id lists.
     */
    private void fillMusicObserver(TrackGroupWidget observer, ObjectVector items) {
        PlaylistInfo info = null;
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            switch (item.type) {
                case 18:
                    if ("playState".equals(item.value)) {
                        observer.setActive(true);
                    }
                    break;
                case 77:
                    if (namedQueues != null) {
                        info = (PlaylistInfo) namedQueues.get(item.value);
                    }
                    break;
                default:
                    break;
            }
        }
        if (info == null) {
            info = parsePlaylistInfo(items);
        }
        // Each reference pairs trackIds[i] with contentIds[i]. Both arrays were sorted separately,
        // so pairs are formed by position after sorting.
        ValueSelector[] refs = new ValueSelector[info.trackIds.length];
        for (int i = 0; i < info.trackIds.length; i++) {
            ValueSelector ref = new ValueSelector();
            ref.setCodeValue(info.trackIds[i]);
            ref.expiry = info.contentIds[i];
            refs[i] = ref;
        }
        observer.setTracks(refs);
        // The filter mode is the subscription type: 0, 1 for ayce, or 2 for ftmd.
        observer.setFilterMode(info.subscriptionType);
        // the playlist download the tracks belong to, as DownloadControllerBase stores it
        observer.hasSelection = info.isPlaylist;
        observer.selectedIndex = info.playlistId;
        observer.selectedId = info.playlistSize;
    }

    /**
     * A theme is watched by its key (attribute 5) and version (37); the content id is -1 without
     * attribute 55.
     */
    private static void fillThemeObserver(TrackGroupWidget observer, ObjectVector items) {
        String key = null;
        int version = 0;
        long contentId = -1L;
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            switch (item.type) {
                case 5:
                    key = item.value;
                    break;
                case 37:
                    version = item.getInt(0);
                    break;
                case 55:
                    contentId = item.getLong(-1L);
                    break;
                default:
                    break;
            }
        }
        ValueSelector ref = new ValueSelector();
        ref.setNamedValue(key, version);
        ref.expiry = contentId;
        observer.setTrack(ref);
    }

    /**
     * A wallpaper is watched by its key alone, plus the content id.
     */
    private static void fillWallpaperObserver(TrackGroupWidget observer, ObjectVector items) {
        String key = null;
        long contentId = -1L;
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            switch (item.type) {
                case 5:
                    key = item.value;
                    break;
                case 55:
                    contentId = item.getLong(-1L);
                    break;
                default:
                    break;
            }
        }
        ValueSelector ref = new ValueSelector();
        ref.setTextValue(key);
        ref.expiry = contentId;
        observer.setTrack(ref);
    }

    /**
     * A ringtone is watched by a numeric id from attribute 5, which is -1 when absent.
     */
    private static void fillRingtoneObserver(TrackGroupWidget observer, ObjectVector items) {
        int id = -1;
        long contentId = -1L;
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            switch (item.type) {
                case 5:
                    id = item.getInt(-1);
                    break;
                case 55:
                    contentId = item.getLong(-1L);
                    break;
                default:
                    break;
            }
        }
        ValueSelector ref = new ValueSelector();
        ref.setStatusValue(id);
        ref.expiry = contentId;
        observer.setTrack(ref);
    }

    /**
     * For type none, the observer gets a state one above attribute 42, so 0 gives 1; with no
     * attribute 42, the state is not set.
     */
    private static void fillObserverState(TrackGroupWidget observer, ObjectVector items) {
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            switch (item.type) {
                case 42:
                    observer.setState(item.getInt(0) + 1);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs at the tag 38 close. It finds the media to show, either from matchedItems or from the
     * library by attribute 5, loads a cover from attribute 44, and lets fillMediaInfo finish and
     * add the item.
     */
    private void addMediaInfo(ObjectVector items) {
        Task info = UiFactory.createTask();
        info.setDisplayMode(1);
        String coverUrl = null;
        int width = 140;
        int height = 140;
        int id = -1;
        boolean album = false;
        boolean hasMedia = false;
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            switch (item.type) {
                case 5:
                    id = item.getInt(0);
                    break;
                case 22:
                    if ("album".equalsIgnoreCase(item.value)) {
                        album = true;
                    }
                    break;
                case 27:
                    height = item.getInt(0);
                    break;
                case 28:
                    width = item.getInt(0);
                    break;
                case 44:
                    coverUrl = UrlUtil.decode(item.value);
                    break;
                default:
                    break;
            }
        }
        Labeled track = null;
        DownloadList group;
        // Without tracks collected in an image section, the id is looked up in the library. An
        // unknown id yields an empty placeholder album or a placeholder track with source 1, so
        // the item always has media.
        if (matchedItems.isEmpty()) {
            // Library lookups use cache 2.
            MediaLibraryStore library = (MediaLibraryStore) CacheManager.getOrCreateCache(2);
            if (album) {
                group = null;
                try {
                    group = library.getAlbumById(id);
                } catch (ErrorCodeException e) {
                    // not in the library
                }
                if (group == null) {
                    // state 3: the (empty) track list is held in memory, not read from the library
                    TrackContainer placeholder = new TrackContainer();
                    placeholder.id = id;
                    placeholder.state = 3;
                    group = placeholder;
                }
            } else if ((track = library.findTrackById(id)) != null) {
                // A track found in the library is wrapped as a one-element list.
                group = ElementList.fromElement(track);
            } else {
                Track placeholder = new Track();
                placeholder.trackId = id;
                placeholder.setSource(1);
                group = ElementList.fromElement(placeholder);
                track = placeholder;
            }
        } else if (album) {
            // With the album type, the collected items become the children of a new album with the
            // given id.
            TrackContainer matchedAlbum = new TrackContainer();
            matchedAlbum.id = id;
            matchedAlbum.setChildren(matchedItems);
            group = matchedAlbum;
        } else {
            // Otherwise the first collected item is the current track, and a copy of all collected
            // items is its list.
            track = (Labeled) matchedItems.get(0);
            group = ElementList.fromStream(matchedItems.copy());
        }
        if (group != null) {
            if (track != null) {
                info.setTrackInfo(track, group);
            } else {
                info.setTrackInfo(null, group);
            }
            hasMedia = true;
        }
        // The cover size is capped by the album.cover settings, 140 by default. For example,
        // attribute 28 of 200 with no setting gives width 140, while attribute 28 of 100 gives
        // 100.
        int coverWidth = Math.min(contentLibrary.getInt("album.cover.width", 140), width);
        int coverHeight = Math.min(contentLibrary.getInt("album.cover.height", 140), height);
        if (StringUtils.isNotEmpty(coverUrl)) {
            info.setCover(Bitmap.load(coverUrl, coverWidth, coverHeight, 0));
        }
        fillMediaInfo(items, info, hasMedia);
    }

    /**
     * Shared by media views and media info items. It sets texts, rating, navigation and actions,
     * then the background and overlay images from the slots, and finally adds the item to the
     * current parent.
     */
    private void fillMediaInfo(ObjectVector items, Task info, boolean hasMedia) {
        boolean active = hasMedia;
        String primaryAction = null;
        String secondaryAction = null;
        boolean selectable = true;
        boolean canGoNext = true;
        boolean canGoPrevious = true;
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            switch (item.type) {
                case 6:
                case 46:
                    // Attributes 14 and 15 fill text slot 0, attributes 6 and 46 slot 1, and a
                    // non-empty attribute 43 slot 4. When an attribute repeats, the last one wins.
                    info.setText(1, item.value);
                    break;
                case 9:
                    selectable = item.getBoolean(true);
                    break;
                case 11:
                    info.setRating((byte) item.getInt(0), baseTime);
                    break;
                // next allows only next, previous allows only previous, and other values are a
                // boolean for both, with default true.
                case 12: {
                    String s = item.value;
                    if ("next".equals(s)) {
                        canGoNext = true;
                        canGoPrevious = false;
                        break;
                    }
                    if ("previous".equals(s)) {
                        canGoNext = false;
                        canGoPrevious = true;
                        break;
                    }
                    boolean both = item.getBoolean(true);
                    canGoNext = both;
                    canGoPrevious = both;
                    break;
                }
                case 14:
                case 15:
                    info.setText(0, item.value);
                    break;
                case 30:
                    // Attribute 30 replaces the cover with text.
                    info.setShowCover(false);
                    info.setCoverText(item.value);
                    break;
                case 33:
                    secondaryAction = item.value;
                    break;
                case 34:
                    primaryAction = item.value;
                    break;
                case 43:
                    if (item.value.length() > 0) {
                        info.setText(4, item.value);
                    }
                    break;
                case 75:
                    info.setShowPlayer(item.getBoolean(false));
                    break;
                case 79:
                    info.setExpanded(item.getBoolean(false));
                    break;
                default:
                    break;
            }
        }
        // Each direction's state is derived from whether that direction is allowed and whether the
        // item is selectable (attribute 9).
        info.nextState = InputToolbar.stateFor(canGoNext, selectable);
        info.prevState = InputToolbar.stateFor(canGoPrevious, selectable);
        if (StringUtils.isNotEmpty(primaryAction)) {
            info.setPrimaryAction(primaryAction);
            // An action makes the item active even without media.
            active = true;
        }
        if (StringUtils.isNotEmpty(secondaryAction)) {
            info.setSecondaryAction(secondaryAction);
            active = true;
        }
        info.setActive(active);
        // The normal layer-1 image (slot 8) becomes the background; a layer-2 overlay hides the
        // cover and the cover text.
        info.setBackground(images[slotIndex(1, 0, false)]);
        Bitmap overlay = images[slotIndex(2, 0, false)];
        if (overlay != null) {
            info.setShowCover(false);
            info.setCoverText(null);
            info.setOverlay(overlay);
        }
        resetImageSlots();
        addItem(info);
    }

    /**
     * Runs at the tag 39 close. Every collected entry becomes a two-line page, with or without an
     * icon.
     */
    private void addTabs(ObjectVector items) {
        if (pendingItems.isEmpty()) {
            pendingItems = null;
            return;
        }
        SlideTabPanel tabs = UiFactory.createSlideTabPanel();
        tabs.setAction(defaultAction);
        tabs.setCommand(commandListener);
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            switch (item.type) {
                case 14:
                    tabs.setTitle(item.value);
                    break;
                case 18:
                    // noCounter hides the page indicator.
                    if ("noCounter".equals(item.value)) {
                        tabs.setPageIndicatorVisible(false);
                    }
                    break;
                default:
                    break;
            }
        }
        for (int i = 0; i < pendingItems.count; i++) {
            PendingEntry pending = (PendingEntry) pendingItems.get(i);
            DualLabelRow tab = UiFactory.createDualLabelRow();
            tab.setAction(defaultAction);
            tab.setCommand(commandListener);
            tab.setData(pending.url);
            tab.setTitle(pending.title);
            tab.setSecondaryText(pending.subtitle);
            tab.setIconSource(pending.icon);
            tabs.addPage(tab);
        }
        addItem(tabs);
        pendingItems = null;
    }

    /**
     * With attributes, the text becomes an address bar with the normal layer-0 image as prefix.
     * With no attributes, it becomes a plain text panel, and only if there is text.
     */
    private void addText(ObjectVector items, String text) {
        if (items != null && !items.isEmpty()) {
            AddressBar block = UiFactory.createAddressBar();
            if (text != null) {
                block.setString(text);
            }
            block.setPrefixItem(images[slotIndex(0, 0, false)]);
            for (int i = 0; i < items.size(); i++) {
                ConfigValue item = (ConfigValue) items.get(i);
                String s = item.value;
                switch (item.type) {
                    // Attribute 24 makes the block a link with the default action and listener.
                    case 24:
                        block.setAction(defaultAction);
                        block.setCommand(commandListener);
                        block.setData(s);
                        break;
                    case 29:
                        // Attribute 29 must be an integer; other text throws.
                        block.setMaxLines(Integer.parseInt(s));
                        break;
                    case 33:
                        block.setStartButtonText(s);
                        break;
                    case 34:
                        block.setEndButtonText(s);
                        break;
                    default:
                        break;
                }
            }
            // Without a link, the block gets a fixed expand action with the command listener.
            if (block.getAction() == null) {
                block.setAction("com.altarel.mobile.ui.browser.expand");
                block.setCommand(commandListener);
            }
            addItem(block);
            // Slots are emptied only in the address bar case; the plain text panel uses no images.
            resetImageSlots();
            return;
        }
        if (text != null) {
            TextPanel textItem = UiFactory.createTextPanel();
            textItem.setString(text);
            addItem(textItem);
        }
    }

    /**
     * Runs at the tag 40 close. Alignment (20), weight (22) and size (27) become a text rule for
     * the label's style id, added to the current style sheet.
     */
    private void addLabel(ObjectVector items, String text) {
        TextPanel label = UiFactory.createTextPanel();
        int align = -1;
        int size = -1;
        int weight = -1;
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            String s = item.value;
            // center gives 2, right 1 and left 0; bold gives 1 and normal 0; medium gives 0, large
            // 16 and small 8. Other values leave -1, meaning unset.
            switch (item.type) {
                case 20:
                    if ("center".equals(s)) {
                        align = 2;
                        break;
                    }
                    if ("right".equals(s)) {
                        align = 1;
                        break;
                    }
                    if ("left".equals(s)) {
                        align = 0;
                    }
                    break;
                case 22:
                    if ("bold".equals(s)) {
                        weight = 1;
                        break;
                    }
                    if ("normal".equals(s)) {
                        weight = 0;
                    }
                    break;
                case 27:
                    if ("medium".equals(s)) {
                        size = 0;
                        break;
                    }
                    if ("large".equals(s)) {
                        size = 16;
                        break;
                    }
                    if ("small".equals(s)) {
                        size = 8;
                    }
                    break;
                default:
                    break;
            }
        }
        if (align != -1 || size != -1 || weight != -1) {
            // When the element uses the shared default sheet, a fresh copy is parsed from
            // defaultStyleCode first, so the label rule does not change the document default for
            // later widgets.
            if (currentStyle != null && currentStyle == defaultStyle) {
                currentStyle = buildStyle(defaultStyleCode, false, 0);
            }
            currentStyle = withTextStyle(currentStyle, label.styleId, align, size, weight);
        }
        label.setString(text);
        addItem(label);
    }

    /**
     * With no base sheet, a new one is made. The rule holds only the values that are set, under
     * packed property keys, and is put under the given style id.
     */
    private static StyleSheet withTextStyle(StyleSheet base, int styleId, int align, int size, int weight) {
        StyleSheet sheet = base;
        if (base == null && (align != -1 || size != -1 || weight != -1)) {
            sheet = new StyleSheet();
        }
        if (sheet == null) {
            return null;
        }
        PropertyBag rule = new PropertyBag();
        if (align != -1) {
            rule.putInt(-2147483635, 10, align);
        }
        if (size != -1) {
            rule.putInt(-2147483642, 8, size);
        }
        if (weight != -1) {
            rule.putInt(-2147483641, 9, weight);
        }
        sheet.putRule(styleId, rule);
        return sheet;
    }

    /**
     * Attribute 20: right gives title gap 1, center 2, and anything else 0.
     */
    private void addHeading(ObjectVector items) {
        Header heading = UiFactory.createHeader();
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            String s = item.value;
            switch (item.type) {
                case 14:
                    heading.setTitle(s);
                    break;
                case 20:
                    if ("right".equals(s)) {
                        heading.setTitleGap(1);
                        break;
                    }
                    if ("center".equals(s)) {
                        heading.setTitleGap(2);
                        break;
                    }
                    heading.setTitleGap(0);
                    break;
                case 46:
                    heading.setSubtitle(s);
                    break;
                default:
                    break;
            }
        }
        addItem(heading);
    }

    /**
     * Attribute 22 chooses the widget: text and password give input panels, and any other value or
     * none gives a search list that sends its input to the URL of attribute 24 with a fixed search
     * action.
     */
    private void addTextField(ObjectVector items) {
        boolean numeric = false;
        String url = null;
        String title = null;
        String text = null;
        String name = null;
        String kind = null;
        for (int i = 0; i < items.size(); i++) {
            ConfigValue item = (ConfigValue) items.get(i);
            String s = item.value;
            switch (item.type) {
                case 14:
                    title = s;
                    break;
                case 22:
                    kind = s;
                    break;
                case 24:
                    url = s;
                    break;
                case 31:
                    name = s;
                    break;
                case 42:
                    if ("number".equals(s)) {
                        numeric = true;
                    }
                    break;
                case 43:
                    text = s;
                    break;
                default:
                    break;
            }
        }
        BrowserTextPanel field;
        if ("text".equals(kind)) {
            field = UiFactory.createBrowserTextPanel();
        } else if ("password".equals(kind)) {
            field = UiFactory.createSecureBrowserTextPanel();
        } else {
            field = UiFactory.createDelayedSelectList();
            field.setData(url);
            field.setAction("com.altarel.mozart.store.search");
            field.setCommand(commandListener);
        }
        field.setHint(title);
        if (text != null) {
            field.setText(text);
        }
        // Attribute 42 with value number switches the field to input mode 0.
        if (numeric) {
            field.setInputMode(0);
        }
        // The form parameter name.
        field.label = name;
        addItem(field);
    }

    /**
     * A blank list gives null. Otherwise each comma part is trimmed and parsed, then the array is
     * sorted, so 3, 1,2 gives {1, 2, 3}. A part that is not a number throws NumberFormatException.
     */
    private static int[] parseSortedInts(String list) {
        if (!StringUtils.isNotEmpty(list.trim())) {
            return null;
        }
        ObjectVector parts = StringUtils.split(list, ',');
        int count = parts.count;
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = Integer.parseInt(((String) parts.get(i)).trim());
        }
        Sorter.sort(values);
        return values;
    }

    // parses the list with an insertion sort
    private static long[] parseSortedLongs(String list) {
        // Each new value goes after the last earlier value that is not above it. For example,
        // 5,2,9,2 builds [5], [2,5], [2,5,9], then [2,2,5,9], keeping equal values in input order.
        if (!StringUtils.isNotEmpty(list.trim())) {
            return null;
        }
        ObjectVector parts = StringUtils.split(list, ',');
        int count = parts.count;
        long[] values = new long[count];
        // The first value starts the sorted prefix; each later step shifts the larger tail right
        // by one with arraycopy.
        values[0] = Long.parseLong(((String) parts.get(0)).trim());
        for (int i = 1; i < count; i++) {
            long value = Long.parseLong(((String) parts.get(i)).trim());
            int position = 0;
            for (int k = i - 1; k >= 0; k--) {
                if (value >= values[k]) {
                    position = k + 1;
                    break;
                }
            }
            System.arraycopy(values, position, values, position + 1, i - position);
            values[position] = value;
        }
        return values;
    }

    // track selection of a download observer, shareable by name
    private static final class PlaylistInfo {
        /**
         * Sorted ascending and paired by index with trackIds.
         */
        public long[] contentIds;
        public int[] trackIds;
        /**
         * 0, 1 for ayce, or 2 for ftmd.
         */
        public byte subscriptionType;
        /**
         * Set by attribute 57: true only for the value playlist.
         */
        public boolean isPlaylist;
        /**
         * -1 when attribute 61 is absent.
         */
        public int playlistId;
        /**
         * Attribute 76, 0 when absent.
         */
        public long playlistSize;
    }

    // entry collected for a list-like item until its closing tag
    private static final class PendingEntry {
        /**
         * The title, subtitle, URL and normal layer-0 icon of a menu item, copied in addMenuItem.
         */
        public String title;
        public String subtitle;
        public String url;
        public Bitmap icon;
    }
}
