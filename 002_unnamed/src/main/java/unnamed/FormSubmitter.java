/*
 * Sends the values of a panel's labelled children to a URL when the submit action fires.
 * matchesValue catches that action, hides the owning frame screen, and calls submit. submit picks
 * the target URL, chooses a content type from encodingType, and has buildXml write the children
 * either as an XML document or as name=value pairs. The result goes out through the Messenger from
 * getTheme(), either as a request body or appended to the query string. matchesKey answers the
 * same action by enabling the item.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public final class FormSubmitter extends FlowPanel {

   private final String rootTag;
   private final String defaultUrl;
   /**
    * Selects the wire format: 0 puts the parameters in the query string, 1 sends an XML body and 2
    * a form-encoded body. submit throws IllegalArgumentException for any other value.
    */
   public int encodingType = 1;

   public FormSubmitter(String rootTag, String defaultUrl) {
      this.rootTag = rootTag;
      this.defaultUrl = defaultUrl;
   }

   public final boolean matchesValue(String actionName, Actionable item) {
      if ("com.altarel.mobile.ui.browser.submit" != actionName) {
         return super.matchesValue(actionName, item);
      }
      submitForm(item);
      return true;
   }

   private void submitForm(Actionable item) {
      // The item's payload is taken as the target URL; an empty one falls back to defaultUrl in
      // submit.
      String url = (String) item.getPayload();
      Window parent;
      // Menu items resolve to the application's bottom layer; any other item must be a
      // SizedWidget, and its root window is used.
      if (!(item instanceof MenuItem)) {
         parent = ((SizedWidget)item).root;
      } else {
         parent = GameMidlet.getInstance().getBottomLayer();
      }
      // The frame's screen is hidden before the request is built and sent.
      if (parent instanceof FramePanel) {
         ((FramePanel)parent).hideScreen();
      }
      submit(url);
   }

   public final boolean matchesKey(String actionName, Actionable item) {
      if ("com.altarel.mobile.ui.browser.submit" != actionName) {
         return super.matchesKey(actionName, item);
      }
      // Only enables the item; nothing is submitted on this path.
      item.setEnabled(true);
      return true;
   }

   // Encoding type 1 builds an XML document, the others a URL-encoded parameter list.
   private String buildXml() {
      boolean xmlMode = this.encodingType == 1;
      StringBuffer sb = new StringBuffer();
      int count = getChildCount();
      if (xmlMode) {
         sb.append('<').append(rootTag).append(">\n");
      }
      boolean firstParam = true;
      for (int i = 0; i < count; i++) {
         SizedWidget child = getChild2(i);
         // Children that are not LabeledItem, or whose label is empty, are skipped, so they add
         // neither an element nor a separator.
         if (!(child instanceof LabeledItem)) {
            continue;
         }
         LabeledItem item = (LabeledItem) child;
         String value = item.describe();
         String name = item.label;
         if (!StringUtils.isNotEmpty(name)) {
            continue;
         }
         if (xmlMode) {
            sb.append('<');
            sb.append(name);
            sb.append('>');
            sb.append(StringUtils.escapeXml(value));
            sb.append("</");
            sb.append(name);
            sb.append(">\n");
         } else {
            // The & goes before every parameter but the first, so two fields give p1&p2, each part
            // written by UrlUtil.appendParam.
            if (firstParam) {
               firstParam = false;
            } else {
               sb.append('&');
            }
            UrlUtil.appendParam(sb, name, value, false);
         }
      }
      if (xmlMode) {
         sb.append("</").append(rootTag).append(">\n");
      }
      return sb.toString();
   }

   private void submit(String url) {
      String targetUrl = url;
      // If url is empty, defaultUrl is used; if that is empty too, the method returns before
      // encodingType is ever checked.
      if (!StringUtils.isNotEmpty(targetUrl)) {
         targetUrl = defaultUrl;
      }
      if (!StringUtils.isNotEmpty(targetUrl)) {
         return;
      }

      String contentType;
      switch (encodingType) {
         case 0:
            contentType = null;
            break;
         case 1:
            contentType = "text/xml; charset=UTF-8";
            break;
         case 2:
            contentType = "application/x-www-form-urlencoded";
            break;
         default:
            throw new IllegalArgumentException();
      }

      String xml = buildXml();
      byte[] bodyBytes = null;
      if (contentType == null) {
         // Without a body the parameters go into the query string.
         char sep = targetUrl.indexOf('?') >= 0 ? '&' : '?';
         StringBuffer sb = new StringBuffer();
         // For example "/p" becomes "/p?" plus the parameters, and "/p?x=2" becomes "/p?x=2&" plus
         // them; with no fields only the separator is added.
         sb.append(targetUrl).append(sep).append(xml);
         targetUrl = sb.toString();
      } else {
         try {
            // The body is UTF-8; if the platform lacks that charset, its default encoding is used
            // instead.
            bodyBytes = xml.getBytes("UTF-8");
         } catch (UnsupportedEncodingException e) {
            bodyBytes = xml.getBytes();
         }
      }

      ActionKey actionKey = new ActionKey(targetUrl, null, 0, 1, null);
      Messenger form = getTheme();
      // In query-string mode bodyBytes is still null, so send gets a null body together with a
      // null content type.
      form.send(actionKey, bodyBytes, contentType);
   }
}
