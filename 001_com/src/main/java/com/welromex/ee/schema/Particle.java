package com.welromex.ee.schema;

import net.sf.saxon.expr.CallableDelegate;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.z.IntHashSet;

/**
 * Particle. This corresponds to a reference to an element declaration, a model group, or a wildcard.
 * The actual object referenced by the particle is known as a Term
 *
 */

public abstract class Particle
        extends SimpleComponentReference
        implements UserSchemaComponent {

    /**
     * Both bounds default to 1, the exactly-once case.
     */
    private int maxOccurs = 1;
    private int minOccurs = 1;
    private boolean vulnerable = false;

    /**
     * Negative sentinel for an unbounded maxOccurs; callers test for it before treating maxOccurs
     * as a count.
     */
    public final static int UNBOUNDED = -1;

    /**
     * Get the maxOccurs of the compositor. (-1 for unbounded)
     *
     * @return the maximum occurrences of this particular particle
     */

    public final int getMaxOccurs() {
        return maxOccurs;
    }

    /**
     * Get the minOccurs of the compositor
     *
     * @return the minimum occurrences of this particular particle
     */

    public final int getMinOccurs() {
        return minOccurs;
    }

    /**
     * Set the maxOccurs of the compositor (-1 for unbounded)
     *
     * @param max the maximum occurrences of this particular particle
     */

    public final void setMaxOccurs(int max) {
        maxOccurs = max;
    }

    /**
     * Set the minOccurs of the compositor
     *
     * @param min the minimum occurrences of this particular particle
     */

    public final void setMinOccurs(int min) {
        minOccurs = min;
    }

    /**
     * Get the term in this particle
     *
     * @return the term
     * @throws MissingComponentException if the particle has not been fully defined
     */

    public abstract Term getTerm() throws MissingComponentException;

    /**
     * Set vulnerable
     *
     * @param vulnerable true if the particle is vulnerable, otherwise false
     */

    public final void setVulnerable(boolean vulnerable) {
        this.vulnerable = vulnerable;
    }

    /**
     * Mark vulnerable particles within this particle.
     *
     * @throws MissingComponentException if the particle has not been fully defined
     */

    public void markVulnerableSubParticles() throws MissingComponentException {
        // default: no action
    }

    /**
     * Ask whether the particle is vulnerable
     */
    public final boolean isVulnerable() {
        return vulnerable;
    }


    /**
     * Maps the occurrence bounds to a cardinality mask, e.g. min 0 max 1 gives zero-or-one.
     */
    public static int computeParticleCardinality(int min, int max) {
        // results are cardinality bit masks: one-or-more, zero-or-more, zero-or-one, exactly-one
        if (max == Particle.UNBOUNDED || max > 1) {
            // A min of 0 is reported as zero-or-more; any higher min gives one-or-more, so min
            // 2 max 5 gives one-or-more.
            return min == 0 ? 57344 : 49152;
        } else if (max == 1) {
            // A max of 1 with a min above 1 still reports exactly-one.
            return min == 0 ? 24576 : 16384;
        } else {
            // A max of 0 means the particle can never match, giving an empty mask.
            return 0;
        }
    }

    /**
     * Determine whether this particle contains an element wildcard.
     *
     * @return true if the particle contains an element wildcard.
     * This version of the method is overridden for elements and other particles
     * @throws MissingComponentException if the particle has not been fully defined
     */

    public abstract boolean containsElementWildcard() throws MissingComponentException;

    /**
     * Ask whether the particle can match any element, when a name is supplied
     *
     * @param elements       used if this method is called to gather elements,
     *                       when this particle is matched against a name
     * @param ignoreWildcard allows the wildcard components
     *                       to be ignored, so only names explicitly in the model are checked
     * @throws SchemaException if any error occurs in evaluating the unique particle attribution constraint
     */

    public abstract void gatherAllPermittedElements(IntHashSet elements, boolean ignoreWildcard)
            throws SchemaException;


    /**
     * Get the cardinality of particles that invoke this element declaration (it's not inherent in the particle,
     * because of substitution groups).
     *
     * @param fingerprint identifies the relevant element name
     * @return the cardinality of the particle in relation to the particular element name (or wildcard namespace) in question
     */

    public abstract int getElementParticleCardinality(int fingerprint) throws MissingComponentException;

    /**
     * Get the "emptiable" property as defined in the spec.
     *
     * @return true if the particle can match an empty sequence of child element nodes
     */

    public abstract boolean isEmptiable() throws MissingComponentException;


    /**
     * Ask if this particle (when minOccurs=maxOccurs=1) matches elements with a given fingerprint,
     * and, if so, ask what the type of the matching element is
     *
     * @param fingerprint the name of the element being tested
     * @return the type annotation if the term matches the name; null otherwise
     */

    /*@Nullable*/
    public abstract SchemaType getElementParticleType(int fingerprint) throws MissingComponentException;

    /**
     * Perform any fixups that were delayed pending full definition of the element
     *
     * @param compiler the schema compiler: includes the location of the top-level schema document
     * @throws net.sf.saxon.type.SchemaException
     *          if fixup is not possible
     */

    public abstract boolean fixup(/*@NotNull*/ SchemaCompiler compiler) throws SchemaException;

    /**
     * Validate the particle
     *
     * @param compiler the schema compiler, for recording error messages
     * @return true if the component is valid
     * @throws SchemaException if  validation fails and the fatal flag is set
     */

    public abstract boolean validate(/*@NotNull*/ SchemaCompiler compiler)
            throws SchemaException;

    /**
     * Compile the particle
     *
     * @param compiler the schema compiler, for recording error messages
     * @throws SchemaException if compilation finds errors
     */

    public abstract void compile(/*@NotNull*/ SchemaCompiler compiler)
            throws SchemaException;

    /**
     * Ask whether the particle is pointless (applies to local element declarations).
     *
     * @param container the model group which contains this particle
     * @return true if the particle is effectively pointless
     */

    public abstract boolean isPointless(/*@NotNull*/ ModelGroup container) throws MissingComponentException;

    /**
     * Serialize the particle. For a local component, this should write out
     * a reference to one that is globally defined.
     */
    public abstract void serializeParticle(SchemaModelSerializer serializer)
            throws XPathException, MissingComponentException;

    /**
     * Get a function that allows the properties of this component to be enumerated programmatically
     *
     * @return the corresponding function
     */
    @Override
    public FunctionItem getComponentAsFunction() {
        Particle thisParticle = this;
        CallableDelegate callable = new CallableDelegate((context, arguments) ->  {
                String key = arguments[0].head().getStringValue();
                switch(key) {
                case "class":
                    return StringValue.bmp("Particle");
                case "implementation":
                    return new ObjectValue<Particle>(thisParticle);
                case "min occurs":
                    return new Int64Value(getMinOccurs(), BuiltInAtomicType.NON_NEGATIVE_INTEGER, false);
                case "max occurs":
                    // Unbounded maxOccurs is reported as the string "unbounded" rather than a
                    // number, so callers get a value of a different type.
                    if (getMaxOccurs() < 0) {
                        return StringValue.bmp("unbounded");
                    } else {
                        return new Int64Value(getMaxOccurs(), BuiltInAtomicType.NON_NEGATIVE_INTEGER, false);
                    }
                case "term":
                    // Resolves the term on demand, so an unresolved particle throws here rather
                    // than when the function is created.
                    return ((SchemaComponent)getTerm()).getComponentAsFunction();
                default:
                    return EmptySequence.getInstance();
                }
            });
        return new CallableFunction(1, callable, SpecificFunctionType.COMPONENT_FUNCTION_TYPE);

    }


}
