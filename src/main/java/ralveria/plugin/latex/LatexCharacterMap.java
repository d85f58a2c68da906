/*
 * Builds a table from single characters to LaTeX source strings once, at class load, and answers
 * lookups against it. The static block fills a HashMap keyed by character code, then copies it
 * into two parallel arrays, input and output, where output[i] replaces input[i].
 * getLatexEquivalent scans input linearly and returns the matching output, or null when the
 * character has no entry. Replacements cover LaTeX's special characters, accented and other
 * letters, dashes and quotes, and a set of math symbols.
 */
package ralveria.plugin.latex;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Maps unicode characters to their latex equivalents.
 */

public class LatexCharacterMap {

  /**
   * Parallel to output, with the same length and index order. That order is whatever the map's
   * entry set yields; lookup does not depend on it because each key appears once.
   */
  static char[] input;
  static String[] output;

  static {
    // Keys are Integer codes. A second put with an equal key would replace the first, leaving one
    // entry.
    Map m = new HashMap();
    // Angle brackets are not escaped but replaced, so '<' in text comes out as '(' and '>' as ')'.
    m.put(new Integer((int)'<'), "(");
    m.put(new Integer((int)'>'), ")");
    // LaTeX's special characters become backslash-escaped forms so they print literally instead of
    // entering math mode, starting a comment, a subscript, a macro parameter or an alignment cell.
    m.put(new Integer((int)'$'), "{\\$}");
    m.put(new Integer((int)'%'), "{\\%}");
    m.put(new Integer((int)'_'), "{\\_}");
    // A backslash in the text is printed by its text-mode command.
    m.put(new Integer((int)'\\'), "{\\textbackslash}");
    m.put(new Integer((int)'#'), "{\\#}");
    m.put(new Integer((int)'&'), "{\\&}");
    // nbsp ??
    m.put(new Integer(0x00a0), "{~}");
    m.put(new Integer(0x00a1), "{!`}");
    // Symbols that exist only in math mode are wrapped in \mbox{$...$}, so they typeset inside
    // ordinary text and inside an enclosing formula alike.
    m.put(new Integer(0x00a2), "{\\mbox{$\\not{c}$}}");
    m.put(new Integer(0x00a3), "{\\pounds}");
    m.put(new Integer(0x00a7), "{\\S}");
    // An accent command on an empty group prints the accent by itself; the standalone accent
    // characters use this form.
    m.put(new Integer(0x00a8), "{\\\"{}}");
    m.put(new Integer(0x00a9), "{\\copyright}");
    m.put(new Integer(0x00af), "{\\={}}");
    m.put(new Integer(0x00ac), "{\\mbox{$\\neg$}}");
    m.put(new Integer(0x00ad), "{\\-}");
    m.put(new Integer(0x00b0), "{\\mbox{$^\\circ$}}");
    m.put(new Integer(0x00b1), "{\\mbox{$\\pm$}}");
    m.put(new Integer(0x00b2), "{\\mbox{$^2$}}");
    m.put(new Integer(0x00b3), "{\\mbox{$^3$}}");
    m.put(new Integer(0x00b4), "{\\'{}}");
    //mu, micro
    m.put(new Integer(0x00b5), "{\\mbox{$\\mu$}}");
    m.put(new Integer(0x00b6), "{\\P}");
    m.put(new Integer(0x00b7), "{\\mbox{$\\cdot$}}");
    m.put(new Integer(0x00b8), "{\\c{}}");
    m.put(new Integer(0x00b9), "{\\mbox{$^1$}}");
    // Inverted punctuation uses the ?` and !` ligatures of TeX's standard text fonts.
    m.put(new Integer(0x00bf), "{?`}");
    m.put(new Integer(0x00c0), "{\\`A}");
    m.put(new Integer(0x00c1), "{\\'A}");
    m.put(new Integer(0x00c2), "{\\^A}");
    m.put(new Integer(0x00c3), "{\\~A}");
    m.put(new Integer(0x00c4), "{\\\"A}");
    m.put(new Integer(0x00c5), "{\\AA}");
    m.put(new Integer(0x00c6), "{\\AE}");
    m.put(new Integer(0x00c7), "{\\c{C}}");
    m.put(new Integer(0x00c8), "{\\`E}");
    m.put(new Integer(0x00c9), "{\\'E}");
    m.put(new Integer(0x00ca), "{\\^E}");
    m.put(new Integer(0x00cb), "{\\\"E}");
    m.put(new Integer(0x00cc), "{\\`I}");
    m.put(new Integer(0x00cd), "{\\'I}");
    m.put(new Integer(0x00ce), "{\\^I}");
    m.put(new Integer(0x00cf), "{\\\"I}");
    m.put(new Integer(0x00d1), "{\\~N}");
    m.put(new Integer(0x00d2), "{\\`O}");
    m.put(new Integer(0x00d3), "{\\'O}");
    m.put(new Integer(0x00d4), "{\\^O}");
    m.put(new Integer(0x00d5), "{\\~O}");
    m.put(new Integer(0x00d6), "{\\\"O}");
    // multiplication symbol
    m.put(new Integer(0x00d7), "{\\mbox{$\\times$}}");
    m.put(new Integer(0x00d8), "{\\O}");
    m.put(new Integer(0x00d9), "{\\`U}");
    m.put(new Integer(0x00da), "{\\'U}");
    m.put(new Integer(0x00db), "{\\^U}");
    m.put(new Integer(0x00dc), "{\\\"U}");
    m.put(new Integer(0x00dd), "{\\'Y}");
    // The outer braces matter most for letter-named commands: without them, \ss followed by the
    // text letter e would read as the command \sse.
    m.put(new Integer(0x00df), "{\\ss}");
    m.put(new Integer(0x00e0), "{\\`a}");
    m.put(new Integer(0x00e1), "{\\'a}");
    m.put(new Integer(0x00e2), "{\\^a}");
    m.put(new Integer(0x00e3), "{\\~a}");
    m.put(new Integer(0x00e4), "{\\\"a}");
    m.put(new Integer(0x00e5), "{\\aa}");
    m.put(new Integer(0x00e6), "{\\ae}");
    m.put(new Integer(0x00e7), "{\\c{c}}");
    m.put(new Integer(0x00e8), "{\\`e}");
    //é -> \'e
    m.put(new Integer(0x00e9), "{\\'e}");
    m.put(new Integer(0x00ea), "{\\^e}");
    m.put(new Integer(0x00eb), "{\\\"e}");
    // \i or \j to avoid accent gets printed (wrong) when i or j are capitalized
    m.put(new Integer(0x00ec), "{\\`\\i}");
    m.put(new Integer(0x00ed), "{\\'\\i}");
    m.put(new Integer(0x00ee), "{\\^\\i}");
    m.put(new Integer(0x00ef), "{\\\"\\i}");
    m.put(new Integer(0x00f1), "{\\~n}");
    m.put(new Integer(0x00f2), "{\\`o}");
    m.put(new Integer(0x00f3), "{\\'o}");
    m.put(new Integer(0x00f4), "{\\^o}");
    m.put(new Integer(0x00f5), "{\\~o}");
    m.put(new Integer(0x00f6), "{\\\"o}");
    m.put(new Integer(0x00f7), "{\\mbox{$\\div$}}");
    m.put(new Integer(0x00f8), "{\\o}");
    m.put(new Integer(0x00f9), "{\\`u}");
    m.put(new Integer(0x00fa), "{\\'u}");
    m.put(new Integer(0x00fb), "{\\^u}");
    m.put(new Integer(0x00fc), "{\\\"u}");
    m.put(new Integer(0x00fd), "{\\'y}");
    m.put(new Integer(0x00ff), "{\\\"y}");
    m.put(new Integer(0x0100), "{\\=A}");
    m.put(new Integer(0x0101), "{\\=a}");
    m.put(new Integer(0x0102), "{\\u{A}}");
    m.put(new Integer(0x0103), "{\\u{a}}");
    m.put(new Integer(0x0104), "{\\c{A}}");
    m.put(new Integer(0x0105), "{\\c{a}}");
    m.put(new Integer(0x0106), "{\\'C}");
    m.put(new Integer(0x0107), "{\\'c}");
    m.put(new Integer(0x0108), "{\\^C}");
    m.put(new Integer(0x0109), "{\\^c}");
    m.put(new Integer(0x010a), "{\\.C}");
    m.put(new Integer(0x010b), "{\\.c}");
    m.put(new Integer(0x010c), "{\\v{C}}");
    m.put(new Integer(0x010d), "{\\v{c}}");
    m.put(new Integer(0x010e), "{\\v{D}}");
    m.put(new Integer(0x010f), "{\\v{d}}");
    m.put(new Integer(0x0112), "{\\=E}");
    m.put(new Integer(0x0113), "{\\=e}");
    m.put(new Integer(0x0114), "{\\u{E}}");
    m.put(new Integer(0x0115), "{\\u{e}}");
    m.put(new Integer(0x0116), "{\\.E}");
    m.put(new Integer(0x0117), "{\\.e}");
    m.put(new Integer(0x0118), "{\\c{E}}");
    m.put(new Integer(0x0119), "{\\c{e}}");
    m.put(new Integer(0x011a), "{\\v{E}}");
    m.put(new Integer(0x011b), "{\\v{e}}");
    m.put(new Integer(0x011c), "{\\^G}");
    m.put(new Integer(0x011d), "{\\^g}");
    m.put(new Integer(0x011e), "{\\u{G}}");
    m.put(new Integer(0x011f), "{\\u{g}}");
    m.put(new Integer(0x0120), "{\\.G}");
    m.put(new Integer(0x0121), "{\\.g}");
    m.put(new Integer(0x0122), "{\\c{G}}");
    m.put(new Integer(0x0123), "{\\c{g}}");
    m.put(new Integer(0x0124), "{\\^H}");
    m.put(new Integer(0x0125), "{\\^h}");
    m.put(new Integer(0x0128), "{\\~I}");
    m.put(new Integer(0x0129), "{\\~\\i}");
    m.put(new Integer(0x012a), "{\\=I}");
    m.put(new Integer(0x012b), "{\\=\\i}");
    m.put(new Integer(0x012c), "{\\u{I}}");
    m.put(new Integer(0x012d), "{\\u\\i}");
    m.put(new Integer(0x012e), "{\\c{I}}");
    m.put(new Integer(0x012f), "{\\c{i}}");
    m.put(new Integer(0x0130), "{\\.I}");
    m.put(new Integer(0x0131), "{\\i}");
    // Some characters have no LaTeX command and are written as plain letters, so these outputs
    // contain no backslash.
    m.put(new Integer(0x0132), "{IJ}");
    m.put(new Integer(0x0133), "{ij}");
    m.put(new Integer(0x0134), "{\\^J}");
    // \j to avoid accent gets printed (wrong) when i or j are capitalized
    m.put(new Integer(0x0135), "{\\^\\j}");
    m.put(new Integer(0x0136), "{\\c{K}}");
    m.put(new Integer(0x0137), "{\\c{k}}");
    m.put(new Integer(0x0139), "{\\'L}");
    m.put(new Integer(0x013a), "{\\'l}");
    m.put(new Integer(0x013b), "{\\c{L}}");
    m.put(new Integer(0x013c), "{\\c{l}}");
    m.put(new Integer(0x013d), "{\\v{L}}");
    m.put(new Integer(0x013e), "{\\v{l}}");
    m.put(new Integer(0x0141), "{\\L}");
    m.put(new Integer(0x0142), "{\\l}");
    m.put(new Integer(0x0143), "{\\'N}");
    m.put(new Integer(0x0144), "{\\'n}");
    m.put(new Integer(0x0145), "{\\c{N}}");
    m.put(new Integer(0x0146), "{\\c{n}}");
    m.put(new Integer(0x0147), "{\\v{N}}");
    m.put(new Integer(0x0148), "{\\v{n}}");
    m.put(new Integer(0x014c), "{\\=O}");
    m.put(new Integer(0x014d), "{\\=o}");
    m.put(new Integer(0x014e), "{\\u{O}}");
    m.put(new Integer(0x014f), "{\\u{o}}");
    m.put(new Integer(0x0150), "{\\H{O}}");
    m.put(new Integer(0x0151), "{\\H{o}}");
    m.put(new Integer(0x0152), "{\\OE}");
    m.put(new Integer(0x0153), "{\\oe}");
    m.put(new Integer(0x0154), "{\\'R}");
    m.put(new Integer(0x0155), "{\\'r}");
    m.put(new Integer(0x0156), "{\\c{R}}");
    m.put(new Integer(0x0157), "{\\c{r}}");
    m.put(new Integer(0x0158), "{\\v{R}}");
    m.put(new Integer(0x0159), "{\\v{r}}");
    m.put(new Integer(0x015a), "{\\'S}");
    m.put(new Integer(0x015b), "{\\'s}");
    m.put(new Integer(0x015c), "{\\^S}");
    m.put(new Integer(0x015d), "{\\^s}");
    m.put(new Integer(0x015e), "{\\c{S}}");
    m.put(new Integer(0x015f), "{\\c{s}}");
    m.put(new Integer(0x0160), "{\\v{S}}");
    m.put(new Integer(0x0161), "{\\v{s}}");
    m.put(new Integer(0x0162), "{\\c{T}}");
    m.put(new Integer(0x0163), "{\\c{t}}");
    m.put(new Integer(0x0164), "{\\v{T}}");
    m.put(new Integer(0x0165), "{\\v{t}}");
    m.put(new Integer(0x0168), "{\\~U}");
    m.put(new Integer(0x0169), "{\\~u}");
    m.put(new Integer(0x016a), "{\\=U}");
    m.put(new Integer(0x016b), "{\\=u}");
    m.put(new Integer(0x016c), "{\\u{U}}");
    m.put(new Integer(0x016d), "{\\u{u}}");
    m.put(new Integer(0x016e), "{\\r{U}}");
    m.put(new Integer(0x016f), "{\\r{u}}");
    m.put(new Integer(0x0170), "{\\H{U}}");
    m.put(new Integer(0x0171), "{\\H{u}}");
    m.put(new Integer(0x0172), "{\\c{U}}");
    m.put(new Integer(0x0173), "{\\c{u}}");
    m.put(new Integer(0x0174), "{\\^W}");
    m.put(new Integer(0x0175), "{\\^w}");
    m.put(new Integer(0x0176), "{\\^Y}");
    m.put(new Integer(0x0177), "{\\^y}");
    m.put(new Integer(0x0178), "{\\\"Y}");
    m.put(new Integer(0x0179), "{\\'Z}");
    m.put(new Integer(0x017a), "{\\'z}");
    m.put(new Integer(0x017b), "{\\.Z}");
    m.put(new Integer(0x017c), "{\\.z}");
    m.put(new Integer(0x017d), "{\\v{Z}}");
    m.put(new Integer(0x017e), "{\\v{z}}");
    // Digraph characters are spelled out letter by letter, with a caron command on the second
    // letter where needed.
    m.put(new Integer(0x01c4), "{D\\v{Z}}");
    m.put(new Integer(0x01c5), "{D\\v{z}}");
    m.put(new Integer(0x01c6), "{d\\v{z}}");
    m.put(new Integer(0x01c7), "{LJ}");
    m.put(new Integer(0x01c8), "{Lj}");
    m.put(new Integer(0x01c9), "{lj}");
    m.put(new Integer(0x01ca), "{NJ}");
    m.put(new Integer(0x01cb), "{Nj}");
    m.put(new Integer(0x01cc), "{nj}");
    m.put(new Integer(0x01cd), "{\\v{A}}");
    m.put(new Integer(0x01ce), "{\\v{a}}");
    m.put(new Integer(0x01cf), "{\\v{I}}");
    m.put(new Integer(0x01d0), "{\\v\\i}");
    m.put(new Integer(0x01d1), "{\\v{O}}");
    m.put(new Integer(0x01d2), "{\\v{o}}");
    m.put(new Integer(0x01d3), "{\\v{U}}");
    m.put(new Integer(0x01d4), "{\\v{u}}");
    m.put(new Integer(0x01e6), "{\\v{G}}");
    m.put(new Integer(0x01e7), "{\\v{g}}");
    m.put(new Integer(0x01e8), "{\\v{K}}");
    m.put(new Integer(0x01e9), "{\\v{k}}");
    m.put(new Integer(0x01ea), "{\\c{O}}");
    m.put(new Integer(0x01eb), "{\\c{o}}");
    m.put(new Integer(0x01f0), "{\\v\\j}");
    m.put(new Integer(0x01f1), "{DZ}");
    m.put(new Integer(0x01f2), "{Dz}");
    m.put(new Integer(0x01f3), "{dz}");
    m.put(new Integer(0x01f4), "{\\'G}");
    m.put(new Integer(0x01f5), "{\\'g}");
    m.put(new Integer(0x01fc), "{\\'\\AE}");
    m.put(new Integer(0x01fd), "{\\'\\ae}");
    m.put(new Integer(0x01fe), "{\\'\\O}");
    m.put(new Integer(0x01ff), "{\\'\\o}");
    // These spacing accent characters reuse the empty-group form of the Latin-1 ones above.
    m.put(new Integer(0x02c6), "{\\^{}}");
    m.put(new Integer(0x02dc), "{\\~{}}");
    m.put(new Integer(0x02d8), "{\\u{}}");
    m.put(new Integer(0x02d9), "{\\.{}}");
    m.put(new Integer(0x02da), "{\\r{}}");
    m.put(new Integer(0x02dd), "{\\H{}}");
    m.put(new Integer(0x02db), "{\\c{}}");
    m.put(new Integer(0x02c7), "{\\v{}}");
    //fi ??
    m.put(new Integer(0xfb01), "{fi}");
    // fl ??
    m.put(new Integer(0xfb02), "{fl}");
    // --
    m.put(new Integer(0x2013), "{--}");
    // ---
    m.put(new Integer(0x2014), "{---}");
    // `
    m.put(new Integer(0x2018), "{`}");
    // '
    m.put(new Integer(0x2019), "{'}");
    // ``
    m.put(new Integer(0x201c), "{``}");
    // ''
    m.put(new Integer(0x201d), "{''}");
    // dag
    m.put(new Integer(0x2020), "{\\dag}");
    // ddag
    m.put(new Integer(0x2021), "{\\ddag}");
    // trademark
    m.put(new Integer(0x2122), "{\\mbox{$^\\mbox{TM}$}}");
    // mbox{$\bullet$}
    m.put(new Integer(0x2022), "{\\mbox{$\\bullet$}}");
    // dots ??
    m.put(new Integer(0x2026), "{\\ldots}");
    // partial derivative
    m.put(new Integer(0x2202), "{\\mbox{$\\partial$}}");
    // product operator
    m.put(new Integer(0x220f), "{\\mbox{$\\prod$}}");
    // summation operator
    m.put(new Integer(0x2211), "{\\mbox{$\\sum$}}");
    // square root symbol
    m.put(new Integer(0x221a), "{\\mbox{$\\surd$}}");
    // infinity
    m.put(new Integer(0x221e), "{\\mbox{$\\infty$}}");
    // integral
    m.put(new Integer(0x222b), "{\\mbox{$\\int$}}");
    // approximately equals
    m.put(new Integer(0x2248), "{\\mbox{$\\approx$}}");
    // not equal to
    m.put(new Integer(0x2260), "{\\mbox{$\\neq$}}");
    // less-than or equal to
    m.put(new Integer(0x2264), "{\\mbox{$\\leq$}}");
    // greater-than or equal to
    m.put(new Integer(0x2265), "{\\mbox{$\\geq$}}");
    // pi
    m.put(new Integer(0x3c0), "{\\mbox{$\\pi$}}");

    // Both arrays are sized from the finished map, so their length equals the number of distinct
    // keys.
    input = new char[m.keySet().size()];
    int i = 0;
    output = new String[m.keySet().size()];
    for (Iterator it = m.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry me = (Map.Entry)it.next();
      Integer character = (Integer)me.getKey();
      String val = (String)me.getValue();
      // Narrowing to char keeps every key here intact because the largest, 0xfb02, is below
      // 0x10000. A key above 0xffff would lose its high bits.
      input[i] = (char)character.intValue();
      output[i] = val;
      i++;
    }
  }

  /**
   * Linear search over every entry on each call. '%' stops at its entry and returns {\%}, while a
   * plain 'a' scans the whole table and falls through to null.
   */
  public final static String getLatexEquivalent(char c) {
    for (int i = 0; i < input.length; i++) {
      if (c == input[i]) {
        return output[i];
      }
    }
    // Null means the character has no replacement; escapeChar passes this value on unchanged.
    return null;
  }

}
