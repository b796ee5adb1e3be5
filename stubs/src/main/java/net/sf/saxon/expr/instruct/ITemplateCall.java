// Stand-in for the engine's I template call.
package net.sf.saxon.expr.instruct;

public interface ITemplateCall {
    WithParam[] getActualParams();

    WithParam[] getTunnelParams();
}
