// Stand-in for the engine's tree-size statistics used to size new trees.
package net.sf.saxon.tree.tiny;

public class Statistics {

    private final double averageNodes;
    private final double averageAttributes;
    private final double averageNamespaces;
    private final double averageCharacters;

    public Statistics() {
        this(1000, 100, 20, 4000);
    }

    public Statistics(double nodes, double attributes, double namespaces, double characters) {

        this.averageNodes = nodes;
        this.averageAttributes = attributes;
        this.averageNamespaces = namespaces;
        this.averageCharacters = characters;
    }
}

