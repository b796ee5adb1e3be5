// Stand-in for the engine's invalidity.
package net.sf.saxon.lib;

import net.sf.saxon.om.AbsolutePath;
import net.sf.saxon.om.NodeInfo;

public interface Invalidity {
    int getSchemaPart();

    String getConstraintName();

    String getConstraintClauseNumber();

    String getConstraintReference();

    String getMessage();

    String getErrorCode();

    String getSystemId();

    int getLineNumber();

    int getColumnNumber();

    AbsolutePath getPath();

    AbsolutePath getContextPath();

    NodeInfo getInvalidNode();
}
