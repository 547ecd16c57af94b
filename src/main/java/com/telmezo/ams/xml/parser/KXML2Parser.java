package com.telmezo.ams.xml.parser;

import org.cybergarage.xml.parser.JaxpParser;

/**
 * The XML parser the app uses for feeds: CyberLink's parser, which builds a tree of
 * {@link org.cybergarage.xml.Node} from a stream, a string or a URL.
 */
public class KXML2Parser extends JaxpParser {
}
