package com.welromex.ee.schema;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import net.sf.saxon.expr.CallableDelegate;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SchemaValidationStatus;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.z.IntHashMap;
import net.sf.saxon.z.IntHashSet;

/**
 * Represents a schema model group. 
 * <p>This class can represent:</p>
 * <ol>
 * <li>&lt;xs:group ref="name"/&gt;</li>
 * <li>&lt;xs:all&gt;...&lt;/xs:all&gt;</li>
 * <li>&lt;xs:choice&gt;...&lt;/xs:choice&gt;</li>
 * <li>&lt;xs:sequence&gt;...&lt;/xs:sequence&gt;</li>
 * <li>&lt;group name="name"&gt;...&lt;/xs:group&gt;</li>
 * </ol>
 *
 */

public abstract class ModelGroup
        extends SchemaStructure
        implements UserSchemaComponent, Term
{

    // The contained particles. Each contained group (or restricted group) is represented by
    // a ModelGroupParticle.

    protected List<Particle> contentModel = new ArrayList<Particle>(20);

    // The simplified content model (no pointless nested groups)
    protected List<Particle> simplifiedContentModel;

    /**
	 * Constructor
     */

    public ModelGroup(){
    }

    /**
     * Return the name of the kind of compositor. Used in diagnostics
     * @return "choice" or "sequence" or "all"
     */

    public abstract String getCompositorName();

    /**
     * Add a particle (contained within this model group) to the content model
     *
     * @param particle the particle to be added to the contentModel
     */

    public void addParticle(Particle particle){
        // A null particle is ignored, so callers may pass the result of a failed parse without
        // checking it.
        if (particle==null) return;
        // A particle with minOccurs=0 and maxOccurs=0 can never match anything, so it is dropped
        // rather than stored; the content model therefore holds only particles that can occur at
        // least once.
        if (particle.getMinOccurs()==0 && particle.getMaxOccurs()==0) return;
        contentModel.add(particle);
    }

    /**
     * Set the content model to a given set of particles
     * @param particles a list of particles comprising the new content model
     */
    public void setContentModel(List<Particle> particles){
        // The list is stored as given, not copied, so later changes by the caller show through.
        // Any simplified model already cached is not rebuilt.
        contentModel = particles;
    }

    /**
     * Return true if this model group is emptiable (that is, if it matches empty content)
     *
     * @return true if the content model is "emptiable".
     */

    public abstract boolean isEmptiable() throws MissingComponentException;

    /**
     * Determine whether this Particle is pointless (a pointless particle is one which makes no
     * semantic difference to the content model: they arise especially as result of a restriction
     * operation)
     *
     *
     * @return true if the particle is pointless in the context of its parent particle.
     * @param container the parent of this particle
     */

    public boolean isPointless(ModelGroup container) throws MissingComponentException{
        // A group is pointless here only when simplification leaves no particles; the container
        // argument is not consulted at this level.
        return getSimplifiedContentModel().isEmpty();
    }

    /**
     * Get the list of child particles
     *
     * @return the child particles as a list of the underlying {@link Particle} type.
     */

    public List<Particle> getParticles() {
        return contentModel;
    }

    /**
     * Return the number of particles in the content model.
     *
     * @return the number of particles in the model group.
     */
    public int getContentModelSize(){
        return contentModel.size();
    }

    public boolean isEmpty(){
        return getParticles().isEmpty();
    }

    /**
     * Determine whether this choice model group contains an all mode group.
     * @param simplified whether to use the simplified particle structure
     * @return whether this group contains a group with an all mode compositor as a particle
     */
    public boolean containsAll (boolean simplified) throws MissingComponentException {
        // The recursion follows only ModelGroupParticle children, so element particles and
        // wildcards never count. An empty group returns false.
        List<Particle> particles = simplified ? getSimplifiedContentModel() : contentModel;
        for( Particle p : particles){
            if( p instanceof ModelGroupParticle && ((ModelGroupParticle) p).getGroup().containsAll(simplified))
                return true;
        }
        return false;
    }

    /**
     * Get the simplified content model. No references to anonymous groups.
     */

    public List<Particle> getSimplifiedContentModel() throws MissingComponentException {
        // The simplified model is computed once and cached. Changes to contentModel after the
        // first call are not reflected in it.
        if (simplifiedContentModel==null) {
            simplifiedContentModel = new ArrayList<Particle>(contentModel.size());
            for (Particle p : contentModel) {
                if (p instanceof ModelGroupParticle) {
                    ModelGroup mgd = (((ModelGroupParticle)p).getGroup());
                    // A pointless nested group is flattened by splicing in its own simplified
                    // particles, so the nesting disappears from the result.
                    if (p.isPointless(this)) {
                        simplifiedContentModel.addAll(mgd.getSimplifiedContentModel());
                    } else if (this instanceof AllModelGroup && mgd instanceof AllModelGroup) {
                        // An all group nested directly in an all group is merged into the parent,
                        // even when it is not pointless.
                        simplifiedContentModel.addAll(mgd.getSimplifiedContentModel());
                    } else {
                        simplifiedContentModel.add(p);
                    }
                } else {
                    simplifiedContentModel.add(p);
                }
            }
        }
        return simplifiedContentModel;
    }

    /**
     * Mark the vulnerable particles. A particle is vulnerable if it is optional (and should really
     * be skipped), and by consuming a character events, moves from an unambiguous content model to
     * an ambiguous one. This distinction is immaterial for pattern validation, but is important
     * for finding the effect of a trigger event in a streaming application.
     * @param isRepeatable whether the particle can be repeated (true if maxOccurs>1)
     */

    public void markVulnerableSubParticles(boolean isRepeatable)
        throws MissingComponentException {
        // There are potentially vulnerable children if there are multiple children,
        // at least one of which is optional
        if (isRepeatable) {
            // A particle counts as optional if it has minOccurs=0 or can match empty content.
            int numberOfOptionalSubParticles = 0;
            for (Particle p : contentModel) {
                if (p.getMinOccurs() == 0 || p.isEmptiable()) {
                    numberOfOptionalSubParticles++;
                }
            }
            // When every child is optional, each one is marked vulnerable. An empty content model
            // also reaches this branch, since 0 == 0, and simply marks nothing.
            if (numberOfOptionalSubParticles == contentModel.size()) {
                // all particles are optional. Unsurprisingly, they're all vulnerable
                for (Particle p : contentModel) {
                    p.setVulnerable(true);
                }
            } else if (numberOfOptionalSubParticles == contentModel.size() - 1) {
                // only one particle is not optional: it alone is vulnerable
                for (Particle p : contentModel) {
                    // This uses the same test as the counting loop, negated, so the first required
                    // particle found is the only one marked.
                    if (p.getMinOccurs() != 0 && !p.isEmptiable()) {
                        p.setVulnerable(true);
                        break;
                    }
                }
            }
        }

        // Now try to identify "really vulnerable" sub-particles, ie potentially vulnerable
        // ModelGroups whose subparticles are also vulnerable
        for (Particle p : contentModel) {
            if (p instanceof ModelGroupParticle) {
                p.markVulnerableSubParticles();
            }
        }
    }

    public void lookForCycles(Stack<SchemaComponent> references, SchemaCompiler compiler) throws SchemaException {
        // This group stays on the stack while its particles are examined, so a reference back to
        // it from below can be detected. It is popped afterwards, so sibling branches do not see
        // it.
        references.push(this);
        for (Particle p : getParticles()) {
            p.lookForCycles(references, compiler);
        }
        references.pop();
    }

    /**
     * Validate the schema component
     *
     * @param compiler the schema compiler
     * @return true if the component is valid
     * @throws SchemaException if the component is invalid
     */
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // see spec 3.8.6
        // Valid Model Group (Schema Component Constraint)

        // if the model group's children are themselves group definitions,
        // then those are valid and resolved

        boolean result = true;
        for (Particle p : getParticles()){
            if (p instanceof ModelGroupParticle){
                ModelGroupParticle ref = (ModelGroupParticle)p;
                // Resolution is attempted here, just before it is needed. An unresolved group
                // reference makes the component INCOMPLETE rather than INVALID, and validation
                // stops at the first such reference.
                ref.tryToResolve(compiler, false);                
                if (ref.isResolved()){
                    ModelGroup mgd = ref.getGroup();
                    // The &= lets validation carry on through the remaining particles after a
                    // failure, so more errors get reported before the status is set.
                    result &= mgd.validate(compiler);
                } else {
                    // If we found one, but its itself not declared..
                    String err = "Group " + ref.getTargetComponentName().getDisplayName()
                            + " is referenced, but has not been declared";
                    compiler.error(err, this);
                    setValidationStatus(SchemaValidationStatus.INCOMPLETE);
                    return false;
                }
            } else {
                result &= p.validate(compiler);
            }
        }
        if (!result) {
            setValidationStatus(SchemaValidationStatus.INVALID);
            return false;
        }

        // Check that if elements appear in the content model multiple times, they all have
        // the same type. This applies to explicit element declarations, to elements appearing
        // as members of the same substitution group, and to local element declarations whose names
        // match global element declarations that are potentially matched by strict or lax wildcards
        // in the model group. This check must wait until the tree is resolved.

        IntHashMap<ElementDecl> elements = new IntHashMap<ElementDecl>(20);
        // This runs only after every child has validated, because the check needs resolved element
        // declarations.
        result &= checkElements(elements, compiler);
        if (!result) {
            setValidationStatus(SchemaValidationStatus.INVALID);
            return false;
        }

        return true;
    }

    /**
     * Check that element particles do not include two elements with the same name but different types
     * @param map a map providing the types for the elements already seen
     * @param compiler ths schema compiler
     * @return true if checks succeed, false if they fail; error messages are reported as a side-effect
     * @throws net.sf.saxon.type.SchemaException if a schema error is found
     * @throws MissingComponentException if a component required for a check is missing
     */

    protected boolean checkElements(IntHashMap<ElementDecl> map, SchemaCompiler compiler) throws SchemaException, MissingComponentException {
        // Check that there are no two elements with the same name and different types
        // To support this check, we record all the local element declarations that we find
        // in this model group (with their types), and recursively call the Local Element Declarations
        // Consistent check from each contained model group.
        Set<ElementWildcard> wildcards = new HashSet<ElementWildcard>();
        for (Particle p : getParticles()){
            if (p instanceof ModelGroupParticle){
                // Nested groups share the same map, so names are checked for consistency across
                // the whole nesting. The first failure stops the walk.
                boolean b = ((ModelGroupParticle)p).getGroup().checkElements(map, compiler);
                if (!b){
                    return false;
                }
            } else if (p instanceof ElementWildcard) {
                wildcards.add((ElementWildcard)p);

            } else if (p instanceof ElementParticle) {
                if (!p.isResolved()){
                    String err = "Unresolved reference to element " + Err.wrap(p.getTargetComponentName().getDisplayName(), Err.ELEMENT);
                    compiler.error(err, this);
                    return false;
                }
                ElementDecl e = ((ElementParticle)p).getDeclaration();
                // Declarations are keyed by name fingerprint, so two declarations with the same
                // name collide in the map whatever their namespace prefix.
                int key = e.getFingerprint();
                ElementDecl prev = map.get(key);
                // The first declaration seen for a name is the one kept, and later ones are
                // compared against it.
                if (prev==null){
                    // first occurrence of an element with this name
                    map.put(key, e);
                } else {
                    // if elements appear more than once, then the types must match
                    if (!e.getType().equals(prev.getType())){
                        String err = "Two elements in the content model have the same name " +
                                Err.wrap(e.getDisplayName(), Err.ELEMENT) +
                                " but different types. This violates the constraint 'Element Declarations Consistent'.";
                        compiler.error(err, this);
                        return false;
                    }

                    // the type-alternatives must also match
                    if (!e.hasSameTypeTable(prev)) {
                        String err = "Two elements in the content model have the same name " +
                                Err.wrap(e.getDisplayName(), Err.ELEMENT) +
                                " but different type alternatives. This violates the constraint 'Element Declarations Consistent'.";
                        compiler.error(err, this);
                        return false;
                    }
                }
            }
        }

        // If a global element declaration appears in the group, then the members of its substitution group are added. So
        // if an element of the same name but a different type appears as a local declaration, this
        // is an error. And if a member of the substitution group appears earlier in the model group with a different
        // type, again this is an error.

        Iterator<ElementDecl> iterM = map.valueIterator();
        // Only declarations already in the map are considered. A substitution group member clashes
        // only if a different declaration with the same fingerprint was recorded.
        while (iterM.hasNext()) {
            ElementDecl e = iterM.next();
            if (e.isGlobal()) {
                for (ElementDecl member : e.getSubstitutionGroupMembers()) {
                    ElementDecl local = map.get(member.getFingerprint());
                    // local == member means the member itself appears in the model group, which is
                    // consistent by definition.
                    if (local != null && local != member) {
                        // There are certainly two different elements with the same name in the model group
                        if (!member.getType().isSameType(local.getType())) {
                            String err = "An element " + Err.wrap(member.getDisplayName(), Err.ELEMENT) +
                                    " appears in the content model both as a local element and also as a member of " +
                                    "the substitution group of element " + Err.wrap(e.getDisplayName(), Err.ELEMENT) +
                                    ", and the two element declarations have different types. " +
                                    "This violates the constraint 'Element Declarations Consistent'.";
                            compiler.error(err, this);
                            setValidationStatus(SchemaValidationStatus.INVALID);
                            return false;
                        }
                        // the type-alternatives must also match
                        if (!member.hasSameTypeTable(local)) {
                            String err = "An element " + Err.wrap(member.getDisplayName(), Err.ELEMENT) +
                                    " appears in the content model both as a local element and also as a member of " +
                                    "the substitution group of element " + Err.wrap(e.getDisplayName(), Err.ELEMENT) +
                                    ", and the two element declarations have different type alternatives. " +
                                    "This violates the constraint 'Element Declarations Consistent'.";
                            compiler.error(err, this);
                            return false;
                        }
                    }
                }
            }
        }

        // If there is a local element declaration that is not a global element with the same name,
        // and there is a matching strict or lax wildcard in the content model, then there must be no possibility of a
        // global element declaration with the same name and a different type. This check
        // is skipped for XSD 1.0.

        // Note at present this check is overkill. Two different type
        // alternative tables for the two elements is a violation of the Element Declarations Consistent constraint only
        // if the global type declaration is actually selected in some valid instance, but here we've
        // tested ANY instance, valid or not.

        if (!wildcards.isEmpty() && compiler.getConfiguration().getXsdVersion() != 10) {
            // Wildcards are collected only at this level, but the map also holds elements from
            // nested groups, so nested locals are checked against these wildcards too.
            iterM = map.valueIterator();
            while (iterM.hasNext()) {
                ElementDecl local = iterM.next();
                if (!local.isGlobal()) {
                    ElementDecl global = compiler.getPreparedSchema().getElementDecl(local.getComponentName());
                    if (global != null) {
                        // See if there's a matching wildcard, and if so, if the type alternatives are consistent.
                        for (ElementWildcard wild : wildcards) {
                            Wildcard card = wild.getWildcard();
                            // Skip wildcards never validate their content, so they cannot cause an
                            // inconsistent type assignment. Only strict and lax wildcards are
                            // tested.
                            if (!card.getProcessContents().equals("skip") &&
                                    card.matches(global.getComponentName(), true, getConfiguration(), null)) {
                                // Found a wildcard that could match this element: now check the type alternatives.
                                if (!local.hasSameTypeTable(global)) {
                                    String err = "A local element " + Err.wrap(local.getDisplayName(), Err.ELEMENT) +
                                            " appears in the content model that has the same name as a global element declaration " +
                                            "that could match a strict or lax wildcard in the content model. " +
                                            "The table of type alternatives differs between the local element declaration and the global element declaration, " +
                                            "which violates the Element Declarations Consistent constraint.";
                                    compiler.error(err, this);
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        }

        return true;
    }

    /**
     * Returns the type annotation of the child element particle with a particular name
     * (which must be unique if the schema is valid against XSD 1.1)
     * @param elementName the name of the child element being searched for
     * @return the type of the first matching element particle, or null if there is none
     */

    public SchemaType getElementParticleType(int elementName)
            throws MissingComponentException {
        // Note the method will not return the actual element particle declaration
        // but only its type annotation.
        for (Particle p : getParticles()) {
            // The search is in document order, so the first matching particle's type wins even if
            // later particles also match.
            SchemaType t = p.getElementParticleType(elementName);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /**
     * Get the cardinality of a child element particle with a particular name
     * @param elementName the name of the child element being searched for
     * @return the cardinality of the number of times such element is allowed to appear
     */

    public int getElementParticleCardinality(int elementName)
            throws MissingComponentException {
        // The cardinality starts at EMPTY, meaning the element is not allowed. In a sequence the
        // occurrences add up; in choice or all, each branch is an alternative, so the union is
        // taken. For example, two optional occurrences in a sequence give zero-or-more, while the
        // same two in a choice give zero-or-one.
        int card = StaticProperty.EMPTY;
        for (Particle p : getParticles()) {
            int t = p.getElementParticleCardinality(elementName);
            if (t != StaticProperty.EMPTY) {
                if (this instanceof SequenceModelGroup) {
                    card = Cardinality.sum(card, t);
                } else {
                    card = Cardinality.union(card, t);
                }
            }
        }
        return card;
    }

    /**
     * Test if the model group contains an element wildcard.
     * @return true if the content model includes an element wildcard
     */

    public boolean containsElementWildcard() throws MissingComponentException {
        for (Particle p : getParticles()) {
            if (p.containsElementWildcard()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gather the names of all the element particles in this model group, without duplicates
     * @param result the resulting list of element particle names
     * @param ignoreWildcards if true, the presence of a wildcard in the content model may mean
     * that all set of elements is actually unbounded. If this flag is true, however, the wildcards
     * are ignored, and only element particle names are returned
     */

    public void gatherAllPermittedElements(IntHashSet result, boolean ignoreWildcards)
            throws SchemaException {
        for (Particle p : getParticles()) {
            p.gatherAllPermittedElements(result, ignoreWildcards);
        }
    }

    /**
     *  Compile this model group into the target package
     *
     * @param compiler the schema compiler
     * @throws SchemaException if there is a schema error
     */

    public void compile(SchemaCompiler compiler) throws SchemaException {
        for (Particle p : getParticles()){
            p.compile(compiler);
        }
    }

    /**
     * Do any fixup required on a validated component. This includes de-referencing type
     * references where cycles occur
     *
     * @param compiler the schema compiler
     * @return false if fixup fails
     * @throws SchemaException if there are errors in the schema documents
     * @throws MissingComponentException if a component referenced from this component is
     *                                   missing from the schema
     */
    public boolean fixup(SchemaCompiler compiler) throws SchemaException, MissingComponentException {
        // The VALIDATING status acts as a re-entrancy guard, so a recursive fixup reaching this
        // group does not process its particles again.
        if (getFixupStatus() == SchemaValidationStatus.UNVALIDATED) {
            setFixupStatus(SchemaValidationStatus.VALIDATING);
            for (Particle p : contentModel) {
                p.fixup(compiler);
            }
            // The cycle check runs only on the first fixup, after the particles are fixed up, so
            // that group references are available to follow.
            lookForCycles(new Stack<SchemaComponent>(), compiler);
        }
        // The status is set to VALIDATED even when fixup was skipped because it was already in
        // progress.
        setFixupStatus(SchemaValidationStatus.VALIDATED);
        return true;
    }

    public Term getTerm() {
        return this;
    }

    /**
     * Serialize this model group (and its children)
     * @param serializer used to emit the serialized fragment
     * @throws XPathException for example in the event of input/output errors
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException, MissingComponentException {
        String compositor = getCompositorName();
        serializer.startElement(compositor);
        for (Particle p : getParticles()) {
            p.serializeParticle(serializer);
        }
        serializer.endElement();
    }

    /**
     * Return a function item representing the underlying schem component
     *
     * @return a function item that can be queried to obtain the properties of the underlying schema component
     */

    public FunctionItem getComponentAsFunction() {
        final ModelGroup thisModelGroup = this;
        // The returned function answers a property name given as its single argument. Unknown
        // names yield an empty sequence.
        CallableDelegate callable = new CallableDelegate((context, arguments) -> {
            String key = arguments[0].head().getStringValue();
            switch (key) {
                case "class":
                    return StringValue.bmp("Model Group");
                case "implementation":
                    return new ObjectValue<>(thisModelGroup);
                case "compositor":
                    return new StringValue(getCompositorName());
                case "particles":
                    List<Item> particles = new ArrayList<>();
                    for (Particle p : getParticles()) {
                        particles.add(p.getComponentAsFunction());
                    }
                    // Particles are returned in their original order, not in the simplified order.
                    return SequenceExtent.makeSequenceExtent(particles);
                default:
                    return EmptySequence.getInstance();
            }
        });
        return new CallableFunction(1, callable, SpecificFunctionType.COMPONENT_FUNCTION_TYPE);
    }
}
