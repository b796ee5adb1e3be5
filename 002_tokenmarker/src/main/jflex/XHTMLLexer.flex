package com.valtevik.tokenmarker.xhtml;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import com.valtevik.tokenmarker.AbstractLexer;
import com.valtevik.tokenmarker.LexerException;
import com.valtevik.tokenmarker.LexicalState;
import com.valtevik.tokenmarker.Symbol;

/**
 * Lexer for XHTML and HTML pages, with PHP and JSP blocks. Tags are marked as by the XML lexer; the
 * content of script and style (and in HTML of textarea and title) is raw text up to the element's
 * end tag, and in HTML the start tag of a void element gets its own id. Entity references inside
 * the values of escapable attributes get their own id. JSP blocks ("&lt;% %&gt;") are marked as
 * processing instructions, also inside tags and raw text; in PHP mode PHP blocks are too.
 */
%%

%public
%class XHTMLLexer
%extends AbstractLexer
%unicode
%type Symbol
%function yylex
%yylexthrow LexerException

%eofval{
  return null;
%eofval}

%{
  private static final Set<String> VOID_ELEMENTS = new HashSet<String>(Arrays.asList(
      "area", "base", "br", "col", "embed", "hr", "img", "input", "link", "meta", "param", "source",
      "track", "wbr"));

  /**
   * Whether PHP blocks are recognised inside tags, attribute values and raw text.
   */
  private boolean php;

  /**
   * Whether the page is HTML (void elements, raw textarea and title) rather than XHTML.
   */
  private boolean forHTML;

  /**
   * The name of the start tag being read, or of the element whose raw content is being read.
   */
  private String tagName;

  /**
   * The name of the last attribute read in the current start tag.
   */
  private String attributeName;

  private byte inSpecialElement = LexicalStateOverLong4HTML.NO_SPECIAL_ELEMENT;

  private byte inSpecialAttribute = LexicalStateOverLong4HTML.NO_SPECIAL_ATTR;

  private boolean inVoidTag;

  /**
   * @param php     <code>true</code> to recognise PHP blocks inside tags and raw text.
   * @param forHTML <code>true</code> if the page is HTML.
   */
  public XHTMLLexer(boolean php, boolean forHTML) {
    this((java.io.Reader) null);
    this.php = php;
    this.forHTML = forHTML;
  }

  @Override
  public String getName() {
    return "XHTML";
  }

  @Override
  public LexicalState createLexicalState() {
    return new LexicalStateOverLong4HTML();
  }

  @Override
  public LexicalState getLexicalState() {
    LexicalStateOverLong4HTML state = (LexicalStateOverLong4HTML) super.getLexicalState();
    state.tagName = tagName;
    state.inSpecialElement = inSpecialElement;
    state.inSpecialAttribute = inSpecialAttribute;
    state.inVoidTag = inVoidTag;
    return state;
  }

  @Override
  public void setLexicalState(LexicalState state) {
    super.setLexicalState(state);
    LexicalStateOverLong4HTML html = state instanceof LexicalStateOverLong4HTML
        ? (LexicalStateOverLong4HTML) state : new LexicalStateOverLong4HTML();
    tagName = html.tagName;
    inSpecialElement = html.inSpecialElement;
    inSpecialAttribute = html.inSpecialAttribute;
    inVoidTag = html.inVoidTag;
    attributeName = null;
  }

  private Symbol symbol(byte id) {
    return new Symbol(id, yylength());
  }

  /**
   * Keeps only the first character of the match, with the given id.
   */
  private Symbol firstChar(byte id) {
    yypushback(yylength() - 1);
    return symbol(id);
  }

  private String htmlName(String name) {
    return forHTML && name != null ? name.toLowerCase() : name;
  }

  /**
   * A start tag: "&lt;name" (its attributes follow) or a complete one without attributes.
   */
  private Symbol startTag(boolean complete) {
    String text = yytext();
    int end = text.length();
    while (end > 1 && (text.charAt(end - 1) == '>' || text.charAt(end - 1) == '/')) {
      end--;
    }
    tagName = text.substring(1, end);
    inVoidTag = forHTML && VOID_ELEMENTS.contains(tagName.toLowerCase());
    byte id = inVoidTag ? XHTMLTokens.XML_VOID_TAG : XHTMLTokens.XML_TAG;
    if (complete) {
      startTagEnd(text.endsWith("/>"));
    } else {
      attributeName = null;
      yybegin(TAG);
    }
    return symbol(id);
  }

  /**
   * After the end of a start tag: the content of a special element is raw text.
   */
  private void startTagEnd(boolean empty) {
    String name = htmlName(tagName);
    inVoidTag = false;
    inSpecialElement = LexicalStateOverLong4HTML.NO_SPECIAL_ELEMENT;
    if (!empty) {
      if ("script".equals(name)) {
        inSpecialElement = LexicalStateOverLong4HTML.IN_SCRIPT_ELEMENT;
      } else if ("style".equals(name)) {
        inSpecialElement = LexicalStateOverLong4HTML.IN_STYLE_ELEMENT;
      } else if (forHTML && "textarea".equals(name)) {
        inSpecialElement = LexicalStateOverLong4HTML.IN_TEXTAREA_ELEMENT;
      } else if (forHTML && "title".equals(name)) {
        inSpecialElement = LexicalStateOverLong4HTML.IN_TITLE_ELEMENT;
      }
    }
    switch (inSpecialElement) {
      case LexicalStateOverLong4HTML.IN_SCRIPT_ELEMENT:
      case LexicalStateOverLong4HTML.IN_STYLE_ELEMENT:
        yybegin(RAW);
        break;
      case LexicalStateOverLong4HTML.NO_SPECIAL_ELEMENT:
        tagName = null;
        yybegin(YYINITIAL);
        break;
      default:
        yybegin(ESCAPABLE_RAW);
    }
  }

  /**
   * An end tag inside raw text: it ends the raw text only if it closes the special element.
   */
  private Symbol rawEndTag(boolean complete) {
    String name = yytext().substring(2).replaceAll("[\\s>]", "");
    if (!name.equalsIgnoreCase(tagName)) {
      return symbol((byte) 0);
    }
    inSpecialElement = LexicalStateOverLong4HTML.NO_SPECIAL_ELEMENT;
    tagName = null;
    yybegin(complete ? YYINITIAL : END_TAG);
    return symbol(XHTMLTokens.XML_TAG);
  }

  /**
   * A quoted value: one holding references of an escapable attribute, JSP or PHP blocks is marked
   * piece by piece.
   */
  private Symbol value(byte id, int pieceState) {
    String text = yytext();
    boolean escapeable = EscapeableAttributesRecognizer.getInstance().isSpecialAttribute(
        htmlName(tagName), attributeName);
    int split = text.length();
    split = firstAfterQuote(text, escapeable ? "&" : null, split);
    split = firstAfterQuote(text, "<%", split);
    split = firstAfterQuote(text, php ? "<?" : null, split);
    if (split < text.length() || !text.endsWith(text.substring(0, 1)) || text.length() == 1) {
      yypushback(text.length() - split);
      yybegin(pieceState);
      inSpecialAttribute = escapeable ? LexicalStateOverLong4HTML.IN_ESCAPEABLE_ATTR
          : LexicalStateOverLong4HTML.NO_SPECIAL_ATTR;
    }
    return symbol(id);
  }

  private static int firstAfterQuote(String text, String toFind, int before) {
    int index = toFind == null ? -1 : text.indexOf(toFind, 1);
    return index > 0 && index < before ? index : before;
  }

  /**
   * The closing quote of a value.
   */
  private Symbol valueEnd(byte id) {
    inSpecialAttribute = LexicalStateOverLong4HTML.NO_SPECIAL_ATTR;
    yybegin(TAG);
    return symbol(id);
  }

  private Symbol valueEntity(byte id) {
    return symbol(inSpecialAttribute == LexicalStateOverLong4HTML.IN_ESCAPEABLE_ATTR ? XHTMLTokens.ENTITY : id);
  }
%}

WS = [ \t\f\r\n]+
NAME_START = [a-zA-Z_:\u00C0-\uFFFF]
NAME = {NAME_START} ({NAME_START} | [0-9.\-\u00B7])*
ENTITY = & ({NAME} | "#" [0-9]+ | "#" [xX] [0-9a-fA-F]+) ;
COMMENT_TAIL = ([^\-] | "-" [^\-] | "-" "-"+ [^\->])+ "-"* | "-"+
CDATA_TAIL = ([^\]] | "]" [^\]] | "]" "]"+ [^\]>])+ "]"* | "]"+
PI_TAIL = ([^?] | \?+ [^?>])+ \?* | \?+
JSP_TAIL = ([^%] | %+ [^%>])+ %* | %+
RAW_TEXT = ([^<] | "<" [^/<?%])+
ESCAPABLE_RAW_TEXT = ([^<&] | "<" [^/<?%&])+

%state TAG, END_TAG, DQ_VALUE, SQ_VALUE, COMMENT, CDATA, PI, XML_HEADER, DOCTYPE, DOCTYPE_INNER
%state JSP, RAW, ESCAPABLE_RAW

%%

<YYINITIAL> {
  [^<&]+                        { return symbol((byte) 0); }
  {ENTITY}                      { return symbol(XHTMLTokens.ENTITY); }
  "<!--" ~"-->"                 { return symbol(XHTMLTokens.COMMENT); }
  "<!--" {COMMENT_TAIL}?        { yybegin(COMMENT); return symbol(XHTMLTokens.COMMENT); }
  "<![CDATA[" ~"]]>"            { return symbol(XHTMLTokens.CDATA); }
  "<![CDATA[" {CDATA_TAIL}?     { yybegin(CDATA); return symbol(XHTMLTokens.CDATA); }
  "<?xml" {WS} ~"?>"            { return symbol(XHTMLTokens.XML_HEADER); }
  "<?xml" {WS} {PI_TAIL}?       { yybegin(XML_HEADER); return symbol(XHTMLTokens.XML_HEADER); }
  "<?" ~"?>"                    { return symbol(XHTMLTokens.PI); }
  "<?" {PI_TAIL}?               { yybegin(PI); return symbol(XHTMLTokens.PI); }
  "<%--" ~"--%>"                { return symbol(XHTMLTokens.COMMENT); }
  "<%" {JSP_TAIL}?              { yybegin(JSP); return symbol(XHTMLTokens.PI); }
  "<!" [dD][oO][cC][tT][yY][pP][eE]
                                { yybegin(DOCTYPE); return symbol(XHTMLTokens.DOCTYPE); }
  "<" {NAME} "/"? ">"           { return startTag(true); }
  "<" {NAME}                    { return startTag(false); }
  "</" {NAME} {WS}? ">"         { return symbol(XHTMLTokens.XML_TAG); }
  "</" {NAME}                   { yybegin(END_TAG); return symbol(XHTMLTokens.XML_TAG); }
}

<YYINITIAL, TAG, DQ_VALUE, SQ_VALUE, RAW, ESCAPABLE_RAW> {
  "<%" ~"%>"                    { return symbol(XHTMLTokens.PI); }
}

<TAG, DQ_VALUE, SQ_VALUE, RAW, ESCAPABLE_RAW> {
  "<?" ~"?>"                    { if (!php) {
                                    return firstChar(yystate() == TAG ? XHTMLTokens.ATTRIBUTE_NAME
                                        : yystate() == DQ_VALUE ? XHTMLTokens.ATTRIBUTE_VALUE_DQ
                                        : yystate() == SQ_VALUE ? XHTMLTokens.ATTRIBUTE_VALUE_SQ : 0);
                                  }
                                  return symbol(XHTMLTokens.PI); }
}

<TAG> {
  {WS}                          { return symbol(XHTMLTokens.ATTRIBUTE_NAME); }
  {NAME}                        { attributeName = htmlName(yytext()); return symbol(XHTMLTokens.ATTRIBUTE_NAME); }
  "="                           { return symbol(XHTMLTokens.EQ); }
  \" [^\"]* \"?                 { return value(XHTMLTokens.ATTRIBUTE_VALUE_DQ, DQ_VALUE); }
  \' [^\']* \'?                 { return value(XHTMLTokens.ATTRIBUTE_VALUE_SQ, SQ_VALUE); }
  "/"? ">"                      { byte id = inVoidTag ? XHTMLTokens.XML_VOID_TAG : XHTMLTokens.XML_TAG;
                                  startTagEnd(yylength() == 2);
                                  return symbol(id); }
  "<" {NAME}                    { return startTag(false); }
  [^]                           { return symbol(XHTMLTokens.ATTRIBUTE_NAME); }
}

<END_TAG> {
  {WS}                          { return symbol(XHTMLTokens.ATTRIBUTE_NAME); }
  ">"                           { yybegin(YYINITIAL); return symbol(XHTMLTokens.XML_TAG); }
}

<DQ_VALUE> {
  [^\"&<]* \"                   { return valueEnd(XHTMLTokens.ATTRIBUTE_VALUE_DQ); }
  [^\"&<]+ | [&<]               { return symbol(XHTMLTokens.ATTRIBUTE_VALUE_DQ); }
  {ENTITY}                      { return valueEntity(XHTMLTokens.ATTRIBUTE_VALUE_DQ); }
}

<SQ_VALUE> {
  [^\'&<]* \'                   { return valueEnd(XHTMLTokens.ATTRIBUTE_VALUE_SQ); }
  [^\'&<]+ | [&<]               { return symbol(XHTMLTokens.ATTRIBUTE_VALUE_SQ); }
  {ENTITY}                      { return valueEntity(XHTMLTokens.ATTRIBUTE_VALUE_SQ); }
}

<RAW, ESCAPABLE_RAW> {
  "</" {NAME} {WS}? ">"         { return rawEndTag(true); }
  "</" {NAME}                   { return rawEndTag(false); }
}

<RAW> {
  {RAW_TEXT}                    { return symbol((byte) 0); }
}

<ESCAPABLE_RAW> {
  {ESCAPABLE_RAW_TEXT}          { return symbol((byte) 0); }
  {ENTITY}                      { return symbol(XHTMLTokens.ENTITY); }
}

<COMMENT> {
  ~"-->"                        { yybegin(YYINITIAL); return symbol(XHTMLTokens.COMMENT); }
  {COMMENT_TAIL}                { return symbol(XHTMLTokens.COMMENT); }
}

<CDATA> {
  ~"]]>"                        { yybegin(YYINITIAL); return symbol(XHTMLTokens.CDATA); }
  {CDATA_TAIL}                  { return symbol(XHTMLTokens.CDATA); }
}

<PI> {
  ~"?>"                         { yybegin(YYINITIAL); return symbol(XHTMLTokens.PI); }
  {PI_TAIL}                     { return symbol(XHTMLTokens.PI); }
}

<XML_HEADER> {
  ~"?>"                         { yybegin(YYINITIAL); return symbol(XHTMLTokens.XML_HEADER); }
  {PI_TAIL}                     { return symbol(XHTMLTokens.XML_HEADER); }
}

<JSP> {
  ~"%>"                         { yybegin(YYINITIAL); return symbol(XHTMLTokens.PI); }
  {JSP_TAIL}                    { return symbol(XHTMLTokens.PI); }
}

<DOCTYPE> {
  [^\[>]+                       { return symbol(XHTMLTokens.DOCTYPE); }
  "["                           { yybegin(DOCTYPE_INNER); return symbol(XHTMLTokens.DOCTYPE_INNER); }
  ">"                           { yybegin(YYINITIAL); return symbol(XHTMLTokens.DOCTYPE); }
}

<DOCTYPE_INNER> {
  [^\]]+                        { return symbol(XHTMLTokens.DOCTYPE_INNER); }
  "]"                           { yybegin(DOCTYPE); return symbol(XHTMLTokens.DOCTYPE_INNER); }
}

<YYINITIAL, RAW, ESCAPABLE_RAW> [^]
                                { return symbol((byte) 0); }
[^]                             { return symbol(XHTMLTokens.XML_TAG); }
