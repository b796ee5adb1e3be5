package com.valtevik.tokenmarker.xhtml;

import com.valtevik.tokenmarker.LexicalState;
import com.valtevik.tokenmarker.LexicalStateOverLong;

/**
 * Lexical state for the HTML lexer: the inherited bits plus which special element or attribute the
 * lexer is in, a void tag flag and the current tag name.
 */
public class LexicalStateOverLong4HTML extends LexicalStateOverLong implements Cloneable {

  
  /**
   * Returned by every instance, so equal states always share a hash code even though equals
   * compares several fields.
   */
  static final int HASH_CODE = 18;
  
  
  public static final byte NO_SPECIAL_ATTR        = 0;

  
  public static final byte IN_ESCAPEABLE_ATTR     = 1;
  
  
  public static final byte NO_SPECIAL_ELEMENT      = 0;

  
  public static final byte IN_SCRIPT_ELEMENT       = 1;

  
  public static final byte IN_STYLE_ELEMENT       = 2;

  
  public static final byte IN_TEXTAREA_ELEMENT       = 3;

  public static final byte IN_TITLE_ELEMENT       = 4;

	
	/**
	 * Holds one of the element constants above; NO_SPECIAL_ELEMENT is the default.
	 */
	public byte 		inSpecialElement = NO_SPECIAL_ELEMENT;
	/**
	 * Holds one of the attribute constants above; only IN_ESCAPEABLE_ATTR is reported by toString.
	 */
	public byte   inSpecialAttribute = NO_SPECIAL_ATTR;

  /** <code>true</code> if we're inside a void tag, such as &lt;br>. */
  public boolean inVoidTag = false;

	
	/**
	 * May be null; equals treats two null names as equal and a null and a non-null name as
	 * different.
	 */
	public String tagName = null;

	/**
	 * Equality considers the bits, the special element and attribute state,
	 * the void tag flag and the tag name.
	 * 
	 * @return        Whether this object and the specified object are equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof LexicalStateOverLong4HTML) {
		  LexicalStateOverLong4HTML lsw = (LexicalStateOverLong4HTML)obj;
			if (bits==lsw.bits &&
					inSpecialElement == lsw.inSpecialElement && inSpecialAttribute == lsw.inSpecialAttribute) {
			  if (inVoidTag!=lsw.inVoidTag) {
			    return false;
			  }
			  // Both names set: compare them by content rather than by reference.
			  if (tagName != null && lsw.tagName != null) {
				  return tagName.equals(lsw.tagName);
				}
        return tagName==null && lsw.tagName==null;
			}
		}
		return false;
	}


	/**
	 * Returns the hash code for this object.
	 *
	 * @return		The hash code.
	 */
	@Override
	public int hashCode() {
		return HASH_CODE;
	}


	/**
	 * @return        A clone of this object.
	 */
	@Override
	public LexicalState clone() {
		// Fields are copied explicitly after super.clone; the tag name string is shared, not
		// duplicated.
		LexicalStateOverLong4HTML lsw = (LexicalStateOverLong4HTML)super.clone();
		lsw.bits = bits;
		lsw.inSpecialElement = inSpecialElement;
		lsw.inSpecialAttribute = inSpecialAttribute;
		lsw.inVoidTag = inVoidTag;
		lsw.tagName = tagName;
		return lsw;
	}
	
	/**
	 * Returns a string representation of this object.
	 *
	 * @return		The superclass representation followed by the element
	 * 				and attribute state.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(super.toString());
		switch (inSpecialElement) {
		  case IN_SCRIPT_ELEMENT:
		    sb.append(" { in <script> element: true }");
		    break;
		  case IN_STYLE_ELEMENT:
		    sb.append(" { in <style> element: true }");
		    break;
		  case IN_TEXTAREA_ELEMENT:
		    sb.append(" { in <textarea> element: true }");
		    break;
		  case IN_TITLE_ELEMENT:
		    sb.append(" { in <title> element: true }");
		    break;
		  default:
	      // Tag name and void flag are shown only when no special element is set, so a special
	      // element hides them.
	      if (tagName!=null || inVoidTag) {
	        sb.append(" { in ");
	        if (inVoidTag) {
	          sb.append("void ");
	        }
	        sb.append("element");
	        if (tagName!=null) {
	          sb.append(": ").append(tagName);
	        }
	        sb.append(" }");
	      }
		}
		if (inSpecialAttribute == IN_ESCAPEABLE_ATTR) {
		  sb.append(" { in escapeable attribute: true }");
		}
		return sb.toString();
		
	}


}
