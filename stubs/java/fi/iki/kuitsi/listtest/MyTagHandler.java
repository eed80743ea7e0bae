// A stand-in for MyTagHandler (fi.iki.kuitsi.listtest), written for this project: an
// Html.TagHandler that renders ul/ol/li lists, with bullets for ul, numbers for ol, one item
// per line and nested lists indented.
package fi.iki.kuitsi.listtest;

import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.util.ArrayDeque;
import java.util.Deque;

public class MyTagHandler implements Html.TagHandler {

    private static final int INDENT = 40;

    private Editable output;
    /** Per open list: 0 for ul, else the next number of an ol. */
    private final Deque<int[]> lists = new ArrayDeque<>();
    private final Deque<Integer> itemStarts = new ArrayDeque<>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        this.output = output;
        // Newer platforms render ul and li themselves and pass on only unknown tags (html and body
        // come first), so the reader's handler is wrapped to see the list tags before it.
        if (!(xmlReader.getContentHandler() instanceof ListFilter)) {
            xmlReader.setContentHandler(new ListFilter(xmlReader.getContentHandler()));
        }
        if (!isList(tag)) {
            return;
        }
        if (opening) {
            start(tag);
        } else {
            end(tag);
        }
    }

    private static boolean isList(String tag) {
        return tag.equalsIgnoreCase("ul") || tag.equalsIgnoreCase("ol") || tag.equalsIgnoreCase("li");
    }

    private void newLine() {
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
            output.append('\n');
        }
    }

    private void start(String tag) {
        newLine();
        if (tag.equalsIgnoreCase("ul")) {
            lists.push(new int[]{0});
        } else if (tag.equalsIgnoreCase("ol")) {
            lists.push(new int[]{1});
        } else {
            itemStarts.push(output.length());
            int[] list = lists.peek();
            output.append(list == null || list[0] == 0 ? "\u2022 " : (list[0]++) + ". ");
        }
    }

    private void end(String tag) {
        newLine();
        if (tag.equalsIgnoreCase("li")) {
            if (!itemStarts.isEmpty()) {
                // Margins of nested items add up, so each item adds one indent step.
                output.setSpan(new LeadingMarginSpan.Standard(INDENT), itemStarts.pop(), output.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } else if (!lists.isEmpty()) {
            lists.pop();
        }
    }

    /** Sends ul/ol/li to this handler and everything else on to the platform's converter. */
    private class ListFilter implements ContentHandler {
        private final ContentHandler next;

        ListFilter(ContentHandler next) {
            this.next = next;
        }

        public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
            if (isList(localName)) start(localName); else next.startElement(uri, localName, qName, atts);
        }

        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (isList(localName)) end(localName); else next.endElement(uri, localName, qName);
        }

        public void setDocumentLocator(Locator locator) { next.setDocumentLocator(locator); }
        public void startDocument() throws SAXException { next.startDocument(); }
        public void endDocument() throws SAXException { next.endDocument(); }
        public void startPrefixMapping(String prefix, String uri) throws SAXException { next.startPrefixMapping(prefix, uri); }
        public void endPrefixMapping(String prefix) throws SAXException { next.endPrefixMapping(prefix); }
        public void characters(char[] ch, int start, int length) throws SAXException { next.characters(ch, start, length); }
        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException { next.ignorableWhitespace(ch, start, length); }
        public void processingInstruction(String target, String data) throws SAXException { next.processingInstruction(target, data); }
        public void skippedEntity(String name) throws SAXException { next.skippedEntity(name); }
    }
}
