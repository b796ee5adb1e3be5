// Stand-in for the engine's declaration of a component in a stylesheet module.
package net.sf.saxon.style;

public class ComponentDeclaration {
    private final StyleElement sourceElement;

    public ComponentDeclaration(StyleElement sourceElement) {
        this.sourceElement = sourceElement;
    }

    public StyleElement getSourceElement() {
        return sourceElement;
    }
}
