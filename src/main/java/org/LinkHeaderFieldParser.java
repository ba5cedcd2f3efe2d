/*
 * Collects every link from all header values at construction, in header order and then textual
 * order, so a lookup is a plain scan of a list. parse finds each <target>, then reads
 * ";"-separated parameters up to the next comma outside a quoted string. It keeps only the rel
 * values, split on whitespace and lower-cased; other parameters are read and dropped. Malformed
 * input is not rejected: scanning stops at the first "<" that has no closing ">", and a value
 * without "<" adds nothing.
 */
package org;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;

/**
 * Parses HTTP "Link" header fields (RFC 8288): {@code <target>; rel="next"; title="..."}, links
 * separated by commas, any number of header fields.
 */
public class LinkHeaderFieldParser {

    private final List<Link> links = new ArrayList<>();

    public LinkHeaderFieldParser(Header[] headers) {
        if (headers != null) {
            for (Header header : headers) {
                if (header != null && header.getValue() != null) {
                    parse(header.getValue());
                }
            }
        }
    }

    /**
     * @param relation relation type, e.g. "next" (compared case-insensitively)
     * @return target of the first link that has this relation type, or null
     */
    public String getFirstTargetForRelation(String relation) {
        // relation must not be null; stored relations are lower-cased too, so "Next" finds
        // rel="next".
        String wanted = relation.toLowerCase(Locale.ROOT);
        for (Link link : links) {
            // The first match in link order wins, e.g. for <a>; rel="next", <b>; rel="next" the
            // result is a.
            if (link.relations.contains(wanted)) {
                return link.target;
            }
        }
        return null;
    }

    private void parse(String value) {
        int pos = 0;
        int len = value.length();
        while (pos < len) {
            int start = value.indexOf('<', pos);
            if (start < 0) {
                return;
            }
            // Without a closing ">" the rest of the value is dropped, including any later links.
            int end = value.indexOf('>', start + 1);
            if (end < 0) {
                return;
            }
            Link link = new Link(value.substring(start + 1, end).trim());
            pos = end + 1;
            // link-params: *( OWS ";" OWS link-param ), up to the next "," outside quotes
            while (pos < len) {
                char c = value.charAt(pos);
                // A comma ends this link's parameters; any other character before the next ";",
                // such as whitespace, is skipped one at a time.
                if (c == ',') {
                    pos++;
                    break;
                }
                if (c != ';') {
                    pos++;
                    continue;
                }
                int nameStart = ++pos;
                // The name runs up to "=", ";" or ","; a parameter without "=" keeps a null value
                // and so is never taken as rel.
                while (pos < len && "=;,".indexOf(value.charAt(pos)) < 0) {
                    pos++;
                }
                String name = value.substring(nameStart, pos).trim().toLowerCase(Locale.ROOT);
                String paramValue = null;
                if (pos < len && value.charAt(pos) == '=') {
                    pos++;
                    while (pos < len && Character.isWhitespace(value.charAt(pos))) {
                        pos++;
                    }
                    StringBuilder sb = new StringBuilder();
                    if (pos < len && value.charAt(pos) == '"') {
                        pos++;
                        while (pos < len && value.charAt(pos) != '"') {
                            // A backslash makes the next character literal, so an escaped quote
                            // does not end the value.
                            if (value.charAt(pos) == '\\' && pos + 1 < len) {
                                pos++;
                            }
                            sb.append(value.charAt(pos++));
                        }
                        // Steps past the closing quote; if the quote is missing, pos ends one past
                        // len, which still ends both loops.
                        pos++;
                    } else {
                        // An unquoted value ends at ";" or ","; surrounding spaces are trimmed
                        // below.
                        while (pos < len && value.charAt(pos) != ';' && value.charAt(pos) != ',') {
                            sb.append(value.charAt(pos++));
                        }
                    }
                    paramValue = sb.toString().trim();
                }
                // only the first occurrence of "rel" counts (RFC 8288, 3.3)
                if ("rel".equals(name) && paramValue != null && link.relations.isEmpty()) {
                    // rel="next Last" gives the relations next and last, so the link matches
                    // either.
                    for (String rel : paramValue.split("\\s+")) {
                        if (!rel.isEmpty()) {
                            link.relations.add(rel.toLowerCase(Locale.ROOT));
                        }
                    }
                }
            }
            // Links without rel are kept too; they simply never match a lookup.
            links.add(link);
        }
    }

    private static final class Link {
        private final String target;
        private final List<String> relations = new ArrayList<>();

        private Link(String target) {
            this.target = target;
        }
    }
}
