// Stand-in for the engine's tree-size statistics kept per kind of tree.
package net.sf.saxon.tree.tiny;

public class TreeStatistics {
    public final Statistics RESULT_TREE_STATISTICS = new Statistics();
    public final Statistics FN_PARSE_STATISTICS = new Statistics();
}
