// Stand-in for the engine's plug-in for a third-party tree model.
package net.sf.saxon.lib;

public interface ExternalObjectModel {
}
