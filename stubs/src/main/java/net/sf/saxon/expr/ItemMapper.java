// Stand-in for the engine's item mapper.
package net.sf.saxon.expr;

public class ItemMapper {
    public static ItemMappingFunction of(ItemMappingFunction function) {
        return function;
    }
}
