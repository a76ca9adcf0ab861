/*
 * Points at a field in one or more rows of a data source, adding a non-empty list of row IDs to
 * the inherited source and field. composeFormInputName turns such a pointer into a form input
 * name, and decomposeFormInputName parses it back. The row IDs are joined by slashes, and every
 * character other than a digit or a period is escaped as an ampersand-to-semicolon code, so no
 * delimiter ever appears inside the row part. Equality and hashing take the row list and its order
 * into account.
 */
package mellevex.layout.datasource.pointer;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

public class FieldInstancePointer extends FieldPointer
{

  private static final long serialVersionUID = 1L;
  /**
   * Never empty: each constructor rejects a null row ID or a null or empty list with an exception;
   * the reference is final, but the list's contents can still change.
   */
  public final List<String> m_rowIDs; // can be singleton

  private static final char SEPARATOR = '/';
  /**
   * Only digits and '.' are written unchanged, so '_', '/', '&' and ';' are always escaped, which
   * keeps the name's delimiters unambiguous when it is parsed back.
   */
  private static final Set<Character> goodChars = new HashSet<Character>();
  static {
    goodChars.add('.');
    for (int i = 0; i < 10; i++) {
      goodChars.add((char)('0' + i));
    }
  }

  public FieldInstancePointer(FieldPointer b, String rowID) {
    super(b);
    if (rowID != null) {
      this.m_rowIDs = new Vector<String>();
      this.m_rowIDs.add(rowID);
    } else {
      throw new RuntimeException("invalid FieldInstancePointer initialization: rowID is NULL.");
    }
  }
  public FieldInstancePointer(FieldPointer b, List<String> rowIDs) {
    super(b);
    if (rowIDs != null && rowIDs.size() != 0) {
      this.m_rowIDs = new Vector<String>();
      // The caller's list is copied, so later changes to it do not affect this pointer.
      this.m_rowIDs.addAll(rowIDs);
    } else {
      throw new RuntimeException("invalid FieldInstancePointer initialization: rowID is NULL.");      
    }
  }
  public FieldInstancePointer(String source, String rowID, String fieldID) {
    super(source,fieldID);
    if (rowID != null) {
      this.m_rowIDs = new Vector<String>();
      this.m_rowIDs.add(rowID);
    } else {
      throw new RuntimeException("invalid FieldInstancePointer initialization: rowID is NULL.");
    }
  }
  public FieldInstancePointer(String source, List<String> rowIDs, String fieldID) {
    super(source,fieldID);
    if (rowIDs != null && rowIDs.size() != 0) {
      this.m_rowIDs = new Vector<String>();
      this.m_rowIDs.addAll(rowIDs);
    } else {
      throw new RuntimeException("invalid FieldInstancePointer initialization: rowID is NULL.");      
    }
  }
  /**
   * {@inheritDoc}
   */
  public boolean equals(Object obj) {
    if (obj != null && obj instanceof FieldInstancePointer) {
      FieldInstancePointer b = (FieldInstancePointer)obj;
      // Row order matters because list equality compares element by element; an object that is
      // only a FieldPointer is never equal.
      return (this.m_source.equals(b.m_source) &&
        this.m_rowIDs.equals(b.m_rowIDs) &&
        this.m_sfieldID.equals(b.m_sfieldID));
    } else {
      return false;
    }
  }
  /**
   * {@inheritDoc}
   */
  public int hashCode() {
    // Combines the row list's hash, scaled by 100, with the inherited hash.
    return (this.m_rowIDs.hashCode() * 100 + super.hashCode());
  }
  /**
   * {@inheritDoc}
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    // Example: rows [7] print as 7@ followed by the inherited text, and rows [7, 9] print as
    // (7,9)@ followed by it.
    if (this.m_rowIDs.size() == 1) {
      sb.append(this.m_rowIDs.get(0));
    } else {
      // plural
      sb.append("(");
      if (this.m_rowIDs.size() > 0) {
        sb.append(this.m_rowIDs.get(0));
        for (int i = 1; i < this.m_rowIDs.size(); i++) {
          sb.append("," + this.m_rowIDs.get(i));
        }
      }
      sb.append(")");
    }
    return sb + "@" + super.toString();
  }
  // static methods
  public static FieldInstancePointer decomposeFormInputName(String input) {
    if (input == null) return null;
    // Expected shape is _FFP_<table>_<rows>__<field>_, so _FFP_STUDY_12/15__name_ gives source
    // STUDY, rows 12 and 15 and field name; any text before the marker is ignored.
    int i = input.indexOf("_FFP_");
    if (i >= 0) {
      String rightStr = input.substring(i + "_FFP_".length());
      int i1 = rightStr.indexOf('_');
      // The table part ends at its first underscore and must be non-empty, so a table name
      // containing '_' cannot round-trip.
      if (i1 > 0) {
        String source = rightStr.substring(0, i1);
        rightStr = rightStr.substring(i1 + 1);
        int i2 = rightStr.indexOf("__");
        if (i2 >= 0) {
          String encRowIDs = rightStr.substring(0, i2);
          List<String> rowIDs;
          try {
            rowIDs = FieldInstancePointer.decode(encRowIDs);
          } catch (RuntimeException e) {
            return null; // a bad escape, such as '&' with no later ';'
          }
          // Example: rows [""] encode to nothing, giving _FFP_T___f_, and the single empty ID is
          // restored here.
          if (i2 == 0) {
            rowIDs.add(""); // to make for empty Strings (we get no tokens)
          }
          if (rowIDs != null && rowIDs.size() != 0) {
            rightStr = rightStr.substring(i2 + 2);
            // The field ID ends at the next underscore, so it must not contain one; input without
            // a closing underscore yields null.
            int i3 = rightStr.indexOf('_');
            if (i3 >= 0) {
              String fieldID = rightStr.substring(0, i3);
              return new FieldInstancePointer(source,rowIDs,fieldID);
            }
          }
        }
      }
    }
    return null;
  }
  public static String encode(List<String> rowIDs) {
    if (rowIDs == null || rowIDs.size() == 0) return "";
    StringBuffer sb = new StringBuffer();
    for (String w:rowIDs) {
      sb.append(SEPARATOR + encode(w));
    }
    // Each ID is prefixed with the separator and the first separator is then dropped, so [12, 3.5]
    // builds /12/3.5 and returns 12/3.5.
    return sb.substring(1);
  }
  private static String encode(String w) {
    if (w==null) {
      return "";
    }
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < w.length(); i++) {
      char ch = w.charAt(i);
      if (goodChars.contains(ch)) {
        sb.append(ch);
      } else {
        // decodeSingle reads a code up to the first ';' and decode splits on '/', so maxRadEncode
        // output must contain neither for a round trip to work.
        sb.append("&" + maxRadEncode(ch) + ";");
      }
    }
    return sb.toString();
  }
  public static List<String> decode(String rowIDs) {
    List<String> lret = new Vector<String>();
    // StringTokenizer skips empty tokens, so empty IDs before, between or after separators are
    // dropped, and an empty input gives an empty list.
    StringTokenizer st = new StringTokenizer(rowIDs,SEPARATOR+"");
    while (st.hasMoreTokens()) {
      lret.add(decodeSingle(st.nextToken()));
    }
    return lret;
  }
  private static String decodeSingle(String rid) {
    if (rid==null) {
      return "";
    }
    int i1 = rid.indexOf('&');
    int i2 = rid.indexOf(';', i1);
    while (i1>-1) {
      // Each pass replaces one &...; escape with the single character decoded from the text
      // between the two marks.
      char rep = maxRadDecodeSingle(rid.substring(i1+1,i2));
      rid = rid.substring(0,i1) + rep + rid.substring(i2+1);
      // The search resumes after the inserted character, so a decoded '&' is never taken as the
      // start of another escape.
      i1 = rid.indexOf('&', i1+1);
      i2 = rid.indexOf(';', i1);
    }
    return rid;
  }
  // main member methods
  public String composeFormInputName() {
    // The source's table name forms the leading part, and decomposeFormInputName reads it back as
    // the source string.
    return "_FFP_" + m_source.m_stable + "_" + encode(m_rowIDs) + "__" + m_sfieldID + "_";
  }

}
