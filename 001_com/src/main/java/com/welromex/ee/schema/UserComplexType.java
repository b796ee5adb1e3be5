/*
 * Models a user-defined XML Schema complex type. It stores the declared content variety, particle,
 * attributes, simple-content reference, open content and assertions. From these it derives a
 * combined attribute group, an extended particle that folds in base-type content, and a finite
 * state machine over child element names. The expected order is fixup, then validate, which checks
 * extension or restriction rules and calls compile; compile fixes the extended particle and asks
 * the compiler to schedule the automaton that makeAutomaton builds. Elaborate fills the same
 * derived state without those checks, and the query, checking, atomizing and serializing methods
 * read that state.
 */
package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.fsa.AutomatonState;
import com.welromex.ee.schema.fsa.CountingState;
import com.welromex.ee.schema.fsa.Edge;
import com.welromex.ee.schema.fsa.FiniteStateMachine;
import com.welromex.ee.schema.fsa.NonDeterminizedState;
import com.welromex.ee.schema.fsa.State;
import com.welromex.ee.schema.fsa.SuffixState;
import com.welromex.ee.schema.sdoc.SimpleTypeDefinition;
import com.welromex.ee.stream.Sweep;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.CallableDelegate;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Operand;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.instruct.Block;
import net.sf.saxon.expr.instruct.FixedAttribute;
import net.sf.saxon.expr.instruct.FixedElement;
import net.sf.saxon.expr.sort.SimpleTypeComparison;
import net.sf.saxon.functions.CallableFunction;
import net.sf.saxon.lib.Logger;
import net.sf.saxon.om.AtomicArray;
import net.sf.saxon.om.AtomicSequence;
import net.sf.saxon.om.EmptyAtomicSequence;
import net.sf.saxon.om.FunctionItem;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Affinity;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.ComplexVariety;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.OpenContentVariety;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SchemaValidationStatus;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.SpecificFunctionType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.Untyped;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AnyURIValue;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.z.IntHashMap;
import net.sf.saxon.z.IntHashSet;
import net.sf.saxon.z.IntIterator;

/**
 * Implements the ComplexType contract for types defined in a schema document. Most derived fields
 * are filled lazily and cached, so the order of fixup, validate, compile and the query methods
 * matters. Several getters return null or throw until the build step they depend on has run.
 */
public class UserComplexType extends UserDefinedType
        implements ComplexType, UserSchemaComponent, SerializableSchemaComponent {

    /**
     * When true, compile, makeAutomaton and recompile write progress to the configuration's
     * logger, including both the nondeterministic and the deterministic automaton.
     */
    private boolean debug = false;
    /**
     * Content kind of the type. It is not fixed once set: the derivation checks and
     * makeExtendedParticle can turn ELEMENT_ONLY into EMPTY, turn an empty extension of a mixed
     * base into MIXED, or switch a type to SIMPLE and validate it again.
     */
    private ComplexVariety variety;
    private boolean _abstract = false;
    /**
     * Cached answer of computeIsAllContent. It stays false until that method runs, so isAllContent
     * read before validate or elaborate reports false.
     */
    private boolean allContent = false;
    private AttributeGroupDecl attributes = null;       // the attribute uses and attribute wildcard declared on this type
    /**
     * Effective attribute set, including inherited uses. It is null until
     * makeCombinedAttributeGroup or setEmptyCombinedAttributeGroup runs, and
     * getCombinedAttributeGroup throws while it is null. In several cases it is the very same
     * object as the declared group, so a change made through one shows through the other.
     */
    private AttributeGroupDecl extendedAttributes = null;
    /**
     * Bit set of DERIVATION_EXTENSION and DERIVATION_RESTRICTION flags naming the derivations that
     * may not stand in for this type; zero means nothing is blocked.
     */
    private int block = 0;
    /**
     * Reference to the simple content type. When it is not set explicitly,
     * getSimpleContentTypeReference or validateSimpleContent fills it from the base type and keeps
     * it here.
     */
    private TypeReference simpleContentTypeRef = null;
    private Particle particle;                         // the complex content declared on this type
    /**
     * The complete content model, computed once by makeExtendedParticle or copied from the
     * declared particle by elaborate. Null means there is no element content. getParticle returns
     * this field, not the declared particle.
     */
    private Particle extendedParticle = null;
    private boolean restricted = false;
    private FiniteStateMachine machine;                 // for deterministic/finite automaton
    /**
     * Set at the start of compile so that compile does its work at most once; recompile and
     * cancelValidation clear it.
     */
    private boolean compiled = false;
    /**
     * Created on the first addAssertion. Validate also copies the base type's assertions in, so
     * after validation the set holds inherited assertions too.
     */
    private Set<Assertion> assertions;
    private Wildcard openContentWildcard;
    /**
     * ABSENT until setOpenContentWildcard or the inheritance step in validateExtension sets it.
     * Only INTERLEAVE and SUFFIX are serialized or exposed as open content.
     */
    private OpenContentVariety openContentMode = OpenContentVariety.ABSENT;
    /**
     * When false, an open content wildcard does not stop an otherwise empty element-only model
     * from being reduced to empty content.
     */
    private boolean openContentAppliesToEmpty;
    /**
     * Name-to-type maps, each filled once by its makeContextDeterminedTypeMap method. Until then
     * the matching getter returns null for every name.
     */
    private Map<StructuredQName, SchemaType> contextDeterminedTypesForElements;
    private Map<StructuredQName, SimpleType> contextDeterminedTypesForAttributes;
    /**
     * Language version recorded from the compiler during validate or elaborate; XSD10 unless one
     * of those has run.
     */
    private int xsdVersion = Configuration.XSD10;

    /**
     * Starts with an empty declared attribute group located where the type is, and a new automaton
     * that compile or makeAutomaton completes later.
     */
    public UserComplexType(EnterpriseConfiguration config, SourceLocator locator) {
        setConfiguration(config);
        setLocator(locator);
        attributes = new AttributeGroupDecl(config);
        attributes.setLocator(locator);
        machine = new FiniteStateMachine(this, false);
    }

    @Override
    public ComplexVariety getVariety() {
        return variety;
    }

    @Override
    public String getEQName() {
        // Builds an expanded name of the form Q{uri}local; a type T in namespace N gives "Q{N}T".
        return "Q{" + getTargetNamespace() + "}" + getName();
    }

    public void setSaxonDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * Returns the XSD version captured from the compiler by validate or elaborate.
     */
    public int getLanguageVersion() {
        return xsdVersion;
    }

    /**
     * Replaces the automaton read by getInitialState, analyzeContentExpression and serialize.
     * makeAutomaton also replaces it, with the determinized machine.
     */
    public void setFiniteStateMachine(FiniteStateMachine machine) {
        this.machine = machine;
    }

    /**** Build the content model of the complex type ****/

    public void addAttributeUse(AttributeUse use) {
        // Adds to the declared group only. makeCombinedAttributeGroup returns at once when the
        // combined group already exists, so uses added after that point are not merged in.
        attributes.addAttributeUse(use);
    }

    public void setEmptyCombinedAttributeGroup() {
        // Gives the type an empty combined group. addNonInheritedAttributeUse and
        // setNonInheritedAnyAttribute write into it, so they need this first. It also makes
        // makeCombinedAttributeGroup return at once, so no base attributes are merged in later.
        extendedAttributes = new AttributeGroupDecl(getConfiguration());
    }

    /**
     * Adds the use to both the declared and the combined group. Until a combined group exists this
     * dereferences null and throws a NullPointerException.
     */
    public void addNonInheritedAttributeUse(AttributeUse use) {
        attributes.addAttributeUse(use);
        extendedAttributes.addAttributeUse(use);
    }

    public void addAttributeGroupReference(AttributeGroupReference attrGroupRef) {
        attributes.addAttributeGroupReference(attrGroupRef);
    }

    /**
     * Returns the declared group only, without the attributes inherited from the base type.
     */
    public AttributeGroupDecl getAttributeGroup() {
        return attributes;
    }

    public AttributeGroupDecl getCombinedAttributeGroup() {
        if (extendedAttributes == null) {
            throw new IllegalStateException(
                    "Extended attribute group for complex type " + getDescription() + " has not been computed");
        }
        return extendedAttributes;
    }

    /**
     * Get and validate the combined attributes of the base type and the current type
     *
     * @param compiler the Schema compiler
     * @return true if a valid set of combined attributes was found
     * @throws SchemaException
     */

    private boolean makeCombinedAttributeGroup(SchemaCompiler compiler) throws SchemaException {
        if (extendedAttributes != null) {
            return true;
        }
        if (getDerivationMethod() == SchemaType.DERIVATION_EXTENSION) {
            // If the complex type is derived by extension, then the set of attribute declarations is the union
            // of the attribute declarations explicitly specified in its {attribute uses} and the attribute
            // declarations in the {attribute uses} of the base type definition
            if (compiler != null) {
                // A false result leaves the combined group null, so a later call tries again.
                boolean result = attributes.validate(compiler);
                if (!result) {
                    return false;
                }
            }
            SchemaType base = getBaseType();
            // A simple base contributes no attributes, so the declared group itself serves as the
            // combined group.
            if (base.isSimpleType()) {
                extendedAttributes = attributes;
                return true;
            }
            if (base instanceof UserComplexType) {
                // Builds the base's combined group first, which also covers the base's own
                // ancestors. If that fails, this type's combined group stays null.
                boolean result = ((UserComplexType)base).makeCombinedAttributeGroup(compiler);
                if (!result) {
                    return false;
                }
                extendedAttributes = new AttributeGroupDecl(getConfiguration());
                extendedAttributes.setLocator(this);
                // Puts this type's uses first and the base's uses after them into a fresh group,
                // leaving the declared group unchanged.
                for (AttributeUse att : getAttributeGroup().getAttributeUses()) {
                    extendedAttributes.addAttributeUse(att);
                }
                AttributeGroupDecl baseAtts = ((UserComplexType)base).getCombinedAttributeGroup();
                for (AttributeUse att : baseAtts.getAttributeUses()) {
                    extendedAttributes.addAttributeUse(att);
                }
                AttributeWildcard baseWild = baseAtts.getAttributeWildcard(compiler);
                AttributeWildcard thisWild = attributes.getAttributeWildcard(compiler);
                // Wildcard merge. When both types have one, the result is their union, or this
                // type's wildcard alone when the union cannot be expressed. When only the base has
                // one, the result is the base's. Otherwise it is this type's wildcard, which may
                // be null, and then the combined group has no wildcard.
                if (baseWild != null) {
                    if (thisWild != null) {
                        Wildcard union = Wildcard.makeUnion(thisWild.getWildcard(), baseWild.getWildcard(), getNamePool());
                        AttributeWildcard newawc = union.isInexpressible() ? thisWild : new AttributeWildcard(union);
                        extendedAttributes.setAnyAttribute(newawc);
                    } else {
                        extendedAttributes.setAnyAttribute(baseWild);
                    }
                } else {
                    extendedAttributes.setAnyAttribute(thisWild);
                }
            } else {
                // Any other base, such as xs:anyType, adds nothing here, and the declared group is
                // reused.
                extendedAttributes = attributes;
            }
            return true;
        } else {
            // If the complex type is derived by restriction, the attribute uses of the base type are
            // taken, except that attribute uses declared on this type replace those of the base type
            // with the same name, and prohibited attribute uses remove them
            if (compiler != null) {
                boolean result = attributes.validate(compiler);
                if (!result) {
                    return false;
                }
            }
            SchemaType base = getBaseType();
            extendedAttributes = new AttributeGroupDecl(getConfiguration());
            extendedAttributes.setLocator(this);
            // Keyed by attribute fingerprint, so a local use replaces or removes the base use with
            // the same name.
            IntHashMap<AttributeUse> map = new IntHashMap<>(20);
            if (base instanceof UserComplexType) {
                ((UserComplexType)base).makeCombinedAttributeGroup(compiler);
                AttributeGroupDecl baseAtts = ((UserComplexType)base).getCombinedAttributeGroup();
                for (AttributeUse att : baseAtts.getAttributeUses()) {
                    // Uses that the base already prohibits are dropped before the local uses are
                    // applied.
                    if (!att.isProhibited()) {
                        map.put(att.getAttributeDeclaration().getFingerprint(), att);
                    }
                }
                // Example: base uses a and b, with local uses b (prohibited) and c, give a and c.
                // b is removed because it is both prohibited and present in the base, and c is
                // added. A local use with no base counterpart is added whether or not it is
                // prohibited.
                for (AttributeUse att : getAttributeGroup().getAttributeUses()) {
                    int key = att.getAttributeDeclaration().getFingerprint();
                    AttributeUse old = map.get(key);
                    if (old != null) {
                        if (att.isProhibited()) {
                            map.remove(key);
                        } else {
                            map.put(key, att);
                        }
                    } else {
                        map.put(key, att);
                    }
                }
                // The combined uses come out in the map's iteration order, not in declaration
                // order.
                Iterator<AttributeUse> iter2 = map.valueIterator();
                while (iter2.hasNext()) {
                    extendedAttributes.addAttributeUse(iter2.next());
                }
                // Only the local wildcard is carried. In a restriction the base's wildcard is not
                // merged in, so no local wildcard means no wildcard at all.
                AttributeWildcard wat = getAttributeGroup().getAttributeWildcard(compiler);
                if (wat != null) {
                    extendedAttributes.setAnyAttribute(wat);
                }
            } else {
                // For a base that is not user-defined, the group made above is dropped and the
                // declared group is used as it is.
                extendedAttributes = attributes;
            }
        }
        return true;
    }

    public int getBlock() {
        return block;
    }

    public boolean isAbstract() {
        return _abstract;
    }

    /**
     * True for every variety except SIMPLE, including EMPTY and a variety that has not been set
     * yet.
     */
    public boolean isComplexContent() {
        return variety != ComplexVariety.SIMPLE;
    }

    public boolean isSimpleContent() {
        return variety == ComplexVariety.SIMPLE;
    }

    public boolean isAllContent() {
        return allContent;
    }

    /**
     * Compute whether this complex type is an xs:all type, and cache the result in the complexType
     * object. It's an xs:all type if the particle contains an xs:all compositor, or if it is an
     * extension with no particle of an xs:all type.
     *
     * @return true if this type has all content.
     * @throws SchemaException
     */

    public boolean computeIsAllContent() throws SchemaException {
        if (isSimpleContent()) {
            return false;
        }
        // A group counts whenever containsAll finds an xs:all, so a sequence or choice that wraps
        // one counts too; this is why getAllCompositor has to search for the nested group.
        if (particle instanceof ModelGroupParticle) {
            if (((ModelGroupParticle)particle).getGroup().containsAll(true)) {
                allContent = true;
                return true;
            }
        }
        // If extension, see if the base type was an xs:all type
        SchemaType base;
        if (particle == null && getDerivationMethod() == DERIVATION_EXTENSION &&
                (base = getBaseType()) instanceof ComplexType &&
                ((ComplexType)base).isAllContent()) {
            allContent = true;
            return true;
        }
        allContent = false;
        return false;
    }

    /**
     * Given a complex type with all content, get the "xs:all" compositor for this type - that is,
     * get the underlying unsimplified particle, since simplification can hide the all compositor.
     * If we're doing an "extend" of an "all" particle, then return the compositor of the
     * base type.
     *
     * @return the particle, or null if none is found
     */

    public ModelGroupParticle getAllCompositor() throws MissingComponentException {
        if (extendedParticle instanceof ModelGroupParticle) {
            ModelGroup group = ((ModelGroupParticle)extendedParticle).getGroup();
            if (group instanceof AllModelGroup) {
                return (ModelGroupParticle)extendedParticle;
            } else if (group.containsAll(true)) {
                // handle the case where this group is a sequence or choice whose first particle leads to an xs:all
                ModelGroupParticle gpref = (ModelGroupParticle)extendedParticle;
                // Follows the first particle of each nested group downward until an xs:all group
                // turns up. It throws in three cases: a group is empty, a first particle is not a
                // model group, or a group's first particle is the very particle that holds it.
                while (true) {
                    Iterator<Particle> iter = group.getParticles().iterator();
                    if (!iter.hasNext()) {
                        throw new IllegalStateException("Empty group");
                    }
                    Particle part = iter.next();
                    if (!(part instanceof ModelGroupParticle)) {
                        break;
                    }
                    if (part == gpref) {
                        throw new IllegalStateException("Circular group");
                    }
                    gpref = (ModelGroupParticle)part;
                    group = gpref.getGroup();
                    if (group instanceof AllModelGroup) {
                        return gpref;
                    }
                }
                throw new IllegalStateException("Failure finding xs:all model group");
            } else {
                return null;
            }
        } else if (extendedParticle == null && getDerivationMethod() == DERIVATION_EXTENSION) {
            // If extension, see if the base type was an xs:all type
            SchemaType base = getBaseType();
            // An extension with no content of its own takes its xs:all from the base. The cast
            // assumes that a base reporting all content is user-defined.
            if (base instanceof ComplexType && ((ComplexType)base).isAllContent()) {
                return ((UserComplexType)base).getAllCompositor();
            }
        }
        return null;
    }


    public void setSimpleContentTypeReference(TypeReference ref) {
        this.simpleContentTypeRef = ref;
    }

    /**
     * Get a TypeReference to the definition of the simple content of this complex type, without resolving
     * the reference.
     *
     * @return the reference if there is one, otherwise null.
     */

    public TypeReference getSimpleContentTypeReference() {
        if (simpleContentTypeRef == null && isSimpleContent()) {
            SchemaType base = getBaseType();
            if (base.isSimpleType()) {
                simpleContentTypeRef = getBaseTypeReference();
            } else if (base instanceof UserComplexType) {
                simpleContentTypeRef = ((UserComplexType)base).getSimpleContentTypeReference();
            }
        }
        return simpleContentTypeRef;
    }

    /**
     * Resolves the reference and returns null when there is none. A SimpleTypeDefinition target is
     * swapped for its working type, so callers see the type that actually validates.
     */
    public SimpleType getSimpleContentType() throws MissingComponentException {
        TypeReference ref = getSimpleContentTypeReference();
        if (ref == null) {
            return null;
        }
        SimpleType simpleContentType = (SimpleType)ref.getTarget();
        // if the referenced type is a simple type definition, return its working type
        if (simpleContentType instanceof SimpleTypeDefinition) {
            simpleContentType = ((SimpleTypeDefinition)simpleContentType).getWorkingType();
        }
        return simpleContentType;
    }

    public boolean isRestricted() {
        return restricted;
    }

    public boolean isEmptyContent() {
        return variety == ComplexVariety.EMPTY;
    }

    public boolean isMixedContent() {
        return variety == ComplexVariety.MIXED;
    }

    public boolean isSimpleType() {
        return false;
    }

    public boolean isAtomicType() {
        return false;
    }

    public boolean isIdType() throws MissingComponentException {
        // The && matters: getSimpleContentType is only reached for simple content.
        return isSimpleContent() && (getSimpleContentType()).isIdType();
    }

    public boolean isIdRefType() throws MissingComponentException {
        return isSimpleContent() && (getSimpleContentType()).isIdRefType();
    }

    public Wildcard getOpenContentWildcard() {
        return openContentWildcard;
    }

    public OpenContentVariety getOpenContentMode() {
        return openContentMode;
    }

    /**
     * Returns null for any constant not listed in the switch.
     */
    public String getOpenContentModeString() {
        switch(openContentMode) {
            case ABSENT:
                return "absent";
            case NONE:
                return "none";
            case INTERLEAVE:
                return "interleave";
            case SUFFIX:
                return "suffix";
        }
        return null;
    }

    /**
     * Set the {@code abstract} property. This indicates whether the type is abstract, meaning that
     * it cannot be used to validate an element instance
     *
     * @param isAbstract true if the type is abstract
     */

    public void setAbstract(boolean isAbstract) {
        this._abstract = isAbstract;
    }

    /**
     * Set the {@code anyAttribute} property. This indicates whether any attributes not
     * defined in the attribute group are permitted
     *
     * @param wildcard the attribute wildcard
     */

    public void setAnyAttribute(AttributeWildcard wildcard) {
        attributes.setAnyAttribute(wildcard);
    }

    public void setNonInheritedAnyAttribute(AttributeWildcard wildcard) {
        attributes.setAnyAttribute(wildcard);
        extendedAttributes.setAnyAttribute(wildcard);
    }

    /**
     * Set the {@code block} property. This identifies what forms of subtype cannot
     * be used to validate instances of this type.
     *
     * @param block the value of the block property, as a bit-mapped integer.
     */

    public void setBlock(int block) {
        this.block = block;
    }


    /**
     * Set the kind of content for this UserComplexType object.
     *
     * @param variety the kind of content
     */
    public void setVariety(ComplexVariety variety) {
        this.variety = variety;
    }

    /**
     * Set whether this type is a restriction of its base type
     *
     * @param restricted true if this type is a restriction
     */

    public void setRestriction(boolean restricted) {
        this.restricted = restricted;
    }

    /**
     * Set the particle defining the content of the complex type
     *
     * @param particle the particle (content model) of the complex type
     */

    public void setParticle(Particle particle) {
        this.particle = particle;
    }

    /**
     * Accepts only "interleave", "suffix" and "none". Anything else, including "absent" or null,
     * throws IllegalArgumentException after the wildcard field has already been assigned, and the
     * mode field keeps its earlier value.
     */
    public void setOpenContentWildcard(Wildcard wildcard, String mode, boolean appliesToEmpty) {
        openContentWildcard = wildcard;
        if ("interleave".equals(mode)) {
            openContentMode = OpenContentVariety.INTERLEAVE;
        } else if ("suffix".equals(mode)) {
            openContentMode = OpenContentVariety.SUFFIX;
        } else if ("none".equals(mode)) {
            openContentMode = OpenContentVariety.NONE;
        } else {
            throw new IllegalArgumentException("Invalid value of open content mode - " + mode);
        }
        openContentAppliesToEmpty = appliesToEmpty;
    }

    /**
     * Add an assertion to this type.
     * @param assertion the assertion to be added
     */

    public void addAssertion(Assertion assertion) {
        // The set is created on first use, so types without assertions carry no set.
        if (assertions == null) {
            assertions = new HashSet<>(4);
        }
        assertions.add(assertion);
    }

    public boolean hasAssertions() {
        return assertions != null && !assertions.isEmpty();
    }

    /**
     * Returns the live set, which includes inherited assertions once validate has run, or an empty
     * set when the type has none.
     */
    public Set<Assertion> getAssertions() {
        if (assertions == null) {
            return Collections.emptySet();
        } else {
            return assertions;
        }
    }

    /**
     * Builds a new set on each call, holding only the assertions whose sweep is the same object as
     * the one passed in.
     */
    public Set<Assertion> getAssertions(Sweep sweep) {
        if (assertions == null) {
            return Collections.emptySet();
        } else {
            HashSet<Assertion> filtered = new HashSet<>(assertions.size());
            for (Assertion a : assertions) {
                if (a.getSweep() == sweep) {
                    filtered.add(a);
                }
            }
            return filtered;
        }
    }

    /**
     * Check that the chain of base types of this complex type definition is not circular.
     *
     * @param references the stack of components already encountered
     * @param compiler   the schema compiler
     * @throws net.sf.saxon.type.SchemaException
     *                               if a cycle is found
     * @throws net.sf.saxon.type.MissingComponentException
     *                               if a component has not yet been resolved
     */

    public void lookForCycles(Stack<SchemaComponent> references, SchemaCompiler compiler)
            throws SchemaException, MissingComponentException {
        for (Object reference : references) {
            if (((SchemaType)reference).isSameType(this)) {
                compiler.error("The definition of the complex type " + getDescription() + " is circular", this);
                throw new SchemaException("Circular definition found");
            }
        }
        // Pushed before the recursion and popped after it, so on return the stack is as the caller
        // left it.
        references.push(this);
        getBaseTypeReference().tryToResolve(compiler, false);
        if (getBaseTypeReference().isResolved()) {
            SchemaType base = (SchemaType)getBaseTypeReference().getTarget();
            if (base instanceof UserSchemaComponent) {
                ((UserSchemaComponent)base).lookForCycles(references, compiler);
            }
        }
        references.pop();
    }


    /********** Validation and compilation ***********/

    /**
     * Resolve the references from this type to other components.
     * @param compiler Provides access to the Schema being compiled,
     * and collects error messages.
     */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        if (getFixupStatus() == SchemaValidationStatus.UNVALIDATED) {
            setFixupStatus(SchemaValidationStatus.VALIDATING);
            if (attributes != null) {
                boolean ok = attributes.fixup(compiler);
                if (!ok) {
                    setFixupStatus(SchemaValidationStatus.INVALID);
                    return false;
                }
            }

            // If the content type cannot be resolved, or a user-defined content type fails its own
            // fixup, the type is marked INVALID and the method stops.
            if (simpleContentTypeRef != null) {
                SchemaType type = (SchemaType)PreparedSchema.validateReference(simpleContentTypeRef, compiler, false);
                if (type == null) {
                    setFixupStatus(SchemaValidationStatus.INVALID);
                    return false;
                }
                if (type instanceof UserSchemaComponent) {
                    boolean ok = ((UserSchemaComponent)type).fixup(compiler);
                    if (!ok) {
                        setFixupStatus(SchemaValidationStatus.INVALID);
                        return false;
                    }
                }
            }
            // If the base cannot be resolved, the type is marked INVALID. Otherwise the base
            // component's own fixup runs, so its references get resolved too.
            if (getBaseTypeReference() != null) {
                SchemaType type = (SchemaType)PreparedSchema.validateReference(getBaseTypeReference(), compiler, true);
                if (type == null) {
                    setFixupStatus(SchemaValidationStatus.INVALID);
                    return false;
                }
                if (type instanceof UserSchemaComponent) {
                    ((UserSchemaComponent)type).fixup(compiler);
                }
            }

            if (particle != null) {
                particle.fixup(compiler);
            }
        }
        setFixupStatus(SchemaValidationStatus.VALIDATED);
        return true;
    }


    /**
     * Validate the type.
     * @param compiler Provides access to the Schema being compiled,
     * and collects error messages.
     * @return true if the type was validated successfully, false if errors were found
     * @throws SchemaException should not occur
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        boolean result = true;

        if (getFixupStatus() == SchemaValidationStatus.INVALID) {
            return false;
        }
        // Returns early when isValidationNeeded reports nothing to do, so an already validated
        // type is not checked twice.
        if (!isValidationNeeded()) {
            return true;
        }
        setValidationStatus(SchemaValidationStatus.VALIDATING);
        // Recorded for getLanguageVersion, and read again through the compiler by
        // validateExtension to choose between the XSD 1.0 and 1.1 rules.
        xsdVersion = compiler.getLanguageVersion();
        if (particle != null) {
            result = particle.validate(compiler);
            if (!result) {
                setValidationStatus(SchemaValidationStatus.INVALID);
                return false;
            }
        }
        if (getBaseTypeReference() != null) {
            PreparedSchema.validateReference(getBaseTypeReference(), compiler, true);
            if (!getBaseTypeReference().isResolved()) {
                setValidationStatus(SchemaValidationStatus.INVALID);
                return false;
            }
        }

        SchemaType base = getBaseType();
        if (base instanceof UserComplexType) {
            // The cycle check runs before the recursive validate of the base; without it a
            // circular base chain would recurse without end.
            lookForCycles(new Stack<>(), compiler);
            // The base's validation result replaces the running result, which is still true at
            // this point.
            result = ((UserComplexType)base).validate(compiler);

            // Add the assertions defined on this type's base type, if any
            for (Assertion a : ((UserComplexType)base).getAssertions()) {
                // Copying the base's assertions in means a restriction's assertion set always
                // contains its base's, which is exactly what subsumes tests.
                addAssertion(a);
            }
        }

        // Simple content is only checked when every earlier step has passed.
        if (result & isSimpleContent()) {
            result &= validateSimpleContent(compiler, base);
        }

        if (result) {
            result = makeCombinedAttributeGroup(compiler); // needed to get effective attributes for a simple extension
        }
        if (result) {
            // Checks the merged set, so clashes between inherited and local attributes are caught.
            result = extendedAttributes.validate(compiler);
        }

        // 3.4.3 Derivation Valid (Extension)
        if (getDerivationMethod() == DERIVATION_EXTENSION) {
            // The derivation checks run even after an earlier failure, and their results are ANDed
            // into the total.
            result &= validateExtension(compiler, base);
        }

        if (getDerivationMethod() == DERIVATION_RESTRICTION) {
            result &= validateRestriction(compiler, base);
        }

        // Recomputed after the derivation checks because they may replace the particle or change
        // the variety.
        allContent = computeIsAllContent();

        if (result) {
            compile(compiler);
        }

        setValidationStatus(result ? SchemaValidationStatus.VALIDATED : SchemaValidationStatus.INVALID);
        return result;
    }

    /**
     * XSD 3.4.2 Complex Type Definition Representation OK
     *
     * @param compiler
     * @param base
     * @return true if the defintion of the simple content type is valid
     * @throws SchemaException
     */

    private boolean validateSimpleContent(SchemaCompiler compiler, SchemaType base) throws SchemaException {
        // 3.4.2 (2) Simple content
        if (simpleContentTypeRef == null) {
            // a base type was not defined
            if (getValidationStatus() == SchemaValidationStatus.INVALID) {
                setValidationStatus(SchemaValidationStatus.INVALID);
                return false;
            }
            // With no explicit content type, the reference is inherited from a simple base or from
            // a base with simple content. A base with complex content is an error.
            if (base.isSimpleType()) {
                simpleContentTypeRef = getBaseTypeReference();
            } else if (base.isComplexType() && ((ComplexType)base).isSimpleContent()) {
                simpleContentTypeRef = ((UserComplexType)base).getSimpleContentTypeReference();
            } else {
                String err = "The complex type " + getDescription();
                err += " has simple content but its base type has complex content";
                compiler.error(err, this);
                setValidationStatus(SchemaValidationStatus.INVALID);
                return false;
            }
        }
        // Resolved through getSimpleContentTypeReference, so a reference inherited above is the
        // one checked. A named simple type is then looked up in the prepared schema. An invalid or
        // complex result fails. Otherwise the reference is pointed at the working type, and a
        // user-defined content type is validated.
        SimpleType content = (SimpleType)PreparedSchema.validateReference(getSimpleContentTypeReference(), compiler, false);
        if (content instanceof SimpleTypeDefinition) {
            // if there is a named simple type definition, use it
            SchemaType type = compiler.getPreparedSchema().getSchemaType(content.getStructuredQName());
            if (type != null) {
                if (type.getValidationStatus() == SchemaValidationStatus.INVALID) {
                    setValidationStatus(SchemaValidationStatus.INVALID);
                    return false;
                }
                if (!type.isSimpleType()) {
                    String err = "The complex type " + getDescription();
                    err += " has simple content that references a complex type";
                    compiler.error(err, this);
                    setValidationStatus(SchemaValidationStatus.INVALID);
                    return false;
                }
                if (type instanceof SimpleTypeDefinition) {
                    type = ((SimpleTypeDefinition)type).getWorkingType();
                }
                // Retargets the reference, so later calls to getSimpleContentType return the
                // looked-up type.
                getSimpleContentTypeReference().setTarget(type);
            }
            if (getSimpleContentType() instanceof UserSimpleType) {
                if (!((UserSimpleType)getSimpleContentType()).validate(compiler)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Applies the extension rules, which differ between XSD 1.0 and 1.1, and on success registers
     * this type as an extension of each ancestor. Several checks also rewrite the type: the
     * variety may become EMPTY, MIXED or SIMPLE, open content may be inherited or merged, and the
     * extended particle is built. Each failure reports an error, marks the type INVALID and
     * returns false.
     */
    private boolean validateExtension(SchemaCompiler compiler, SchemaType base)
            throws SchemaException {
        // 3.4.3 Derivation Valid (Extension)

        if (base instanceof UserDefinedType) {
            // Check if this extension relationship has already been registered
            Set<UserComplexType> existingExtensions = ((UserDefinedType)base).getExtensionTypes();
            // A type already registered among the base's extensions has passed these checks
            // before, so it returns true at once. Registration only happens at the end of this
            // method.
            for (UserComplexType ex : existingExtensions) {
                if (ex.getTypeName().equals(getTypeName()) && ex.isSameType(this)) {
                    // this combination has already been checked
                    return true;
                }
            }
        }

        EnterpriseConfiguration config = getConfiguration();
        // A base whose namespace is sealed has already been used for validating or compiling, so
        // it cannot be extended.
        if (config.isSealedNamespace(base.getTargetNamespace())) {
            String err = "It is not possible to extend type " + base.getDescription();
            err += " because that type has already been used for validating instance documents or for compiling queries or stylesheets";
            compiler.error(err, this);
            setValidationStatus(SchemaValidationStatus.INVALID);
            return false;
        }


        if (!base.allowsDerivation(DERIVATION_EXTENSION)) {
            String err = "The complex type " + getDescription();
            err += " is derived by extension, but the base type prohibits extension";
            compiler.error(err, this);
            setValidationStatus(SchemaValidationStatus.INVALID);
            return false;
        }

        // An element-only type whose own content is empty and which extends an empty-content base
        // is reduced to empty content. Example: a base with empty content extended by an empty
        // xs:sequence ends up EMPTY with no particle.
        if (variety == ComplexVariety.ELEMENT_ONLY && isLocallyEmpty() && isEmptyContent(base)) {
            variety = ComplexVariety.EMPTY;
            particle = null;
        }

        // 2
        if (isComplexContent() && base.isSimpleType()) {
            String err = "The type " + getDescription() + " has complex content so it cannot be based on the simple type "
                    + base.getDescription();
            compiler.error(err, this);
            setValidationStatus(SchemaValidationStatus.INVALID);
            return false;
        }

        // 3
        if (compiler.getLanguageVersion() == Configuration.XSD10) {
            // XSD 1.0 rules: a type defined with xs:all may only extend a type with empty content,
            // and a type whose base uses xs:all may only extend it by adding nothing.
            if (isAllParticle(particle) && !isEmptyContent(base)) {
                String err = "The type " + getDescription() + " is defined with xs:all so (in XSD 1.0) it cannot be derived by extension from a non-empty type";
                compiler.error(err, this);
                setValidationStatus(SchemaValidationStatus.INVALID);
                return false;
            }

            // 8
            if (!isLocallyEmpty() && base instanceof UserComplexType &&
                    isAllParticle(((UserComplexType)base).particle)) {
                String err = "In XSD 1.0, a type cannot be derived by extension from a type defined using xs:all unless the extension is empty";
                compiler.error(err, this);
                setValidationStatus(SchemaValidationStatus.INVALID);
                return false;
            }
        } else {  // XSD 1.1

            // 3
            if (isAllParticle(particle) && base instanceof UserComplexType) {
                // XSD 1.1 rules when both types use xs:all. The base's xs:all must not be mixed
                // with no elements, and both xs:all particles need the same minOccurs. The merged
                // xs:all is built and validated now. A local xs:all over a base without xs:all
                // needs an empty base.
                if (isAllParticle(((UserComplexType)base).particle)) {
                    AllModelGroup amg = (AllModelGroup)((ModelGroupParticle)((UserComplexType)base).particle).getGroup();
                    if (amg.getSimplifiedContentModel().isEmpty() && ((UserComplexType)base).isMixedContent()) {
                        String err = "The type " + getDescription() + " defined with xs:all cannot be derived by extension from a base type that is defined using xs:all " +
                                "with mixed content but no element content. This is because the base type is treated as if the compositor were xs:sequence rather than xs:all";
                        compiler.error(err, this);
                        setValidationStatus(SchemaValidationStatus.INVALID);
                        return false;
                    }
                    // Example: a base xs:all with minOccurs 0 extended by an xs:all with minOccurs
                    // 1 is rejected.
                    if (particle.getMinOccurs() != ((UserComplexType)base).particle.getMinOccurs()) {
                        String err = "The type " + getDescription() + " defined with xs:all cannot be derived by extension from a base type that is defined " +
                                "using xs:all because the two xs:all particles have different minOccurs values";
                        compiler.error(err, this);
                        setValidationStatus(SchemaValidationStatus.INVALID);
                        return false;
                    }
                    // make an extended particle now, so as to test any element particles in it
                    Particle p = makeExtendedParticle(compiler);
                    boolean validParticle = p.validate(compiler);
                    if (!validParticle) {
                        setValidationStatus(SchemaValidationStatus.INVALID);
                        return false;
                    }
                } else if (!((UserComplexType)base).isEmptyContent()) {
                    String err = "The type " + getDescription() + " is defined with xs:all so it cannot be derived by extension unless the base type is empty or is itself defined with xs:all";
                    compiler.error(err, this);
                    setValidationStatus(SchemaValidationStatus.INVALID);
                    return false;
                }
            }

            // 8
            if (!isLocallyEmpty() && !isAllParticle(particle) && base instanceof UserComplexType &&
                    isAllParticle(((UserComplexType)base).particle)) {
                // In XSD 1.1, a non-empty extension of an xs:all base must itself use xs:all.
                String err = "A type cannot be derived by extension from a type defined using xs:all unless the extension is empty or the extension is itself " +
                        "defined using xs:all";
                compiler.error(err, this);
                setValidationStatus(SchemaValidationStatus.INVALID);
                return false;
            }
        }

        // 5
        if (isComplexContent() && base instanceof UserComplexType && ((UserComplexType)base).isSimpleContent()) {
            // Complex content extending a simple-content base. In XSD 1.0, an extension that adds
            // nothing is treated as simple content: its status is reset to UNVALIDATED, validate
            // runs again, and its result is returned. In that rerun this branch is not taken again
            // because the content is now simple. In every other case it is an error.
            if (isLocallyEmpty() && compiler.getLanguageVersion() == Configuration.XSD10) {
                setVariety(ComplexVariety.SIMPLE);
                // treat the type as having simple content and recheck it all from scratch
                setValidationStatus(SchemaValidationStatus.UNVALIDATED);
                return validate(compiler);
            } else {
                String err = "The type " + getDescription() + " has complex content so it cannot be derived by extension from the complex type "
                        + base.getDescription() + " which has simple content";
                compiler.error(err, this);
                setValidationStatus(SchemaValidationStatus.INVALID);
                return false;
            }
        }

        // Simple content can only extend a simple type or a complex type that itself has simple
        // content; xs:anyType gets its own message.
        if (isSimpleContent() && !base.isSimpleType()) {
            if (base instanceof AnyType) {
                String err = "The type " + getDescription() + " has simple content so it cannot be derived by extension from xs:anyType";
                compiler.error(err, this);
                setValidationStatus(SchemaValidationStatus.INVALID);
                return false;
            } else if (!((ComplexType)base).isSimpleContent()) {
                String err = "The type " + getDescription() + " has simple content so it cannot be derived by extension from the type "
                        + base.getDescription() + " which has complex content";
                compiler.error(err, this);
                setValidationStatus(SchemaValidationStatus.INVALID);
                return false;

            }
        }

        // if derived from base which is a complex type ...
        if (base.isComplexType()) {
            ComplexType cbase = (ComplexType)base;
            // Mixed content needs a mixed or empty base, except when the base is xs:anyType. An
            // element-only type with its own particle cannot extend a mixed base. An element-only
            // type with no particle becomes mixed when its base is mixed.
            if (isMixedContent()) {
                // 3
                if (!(base instanceof AnyType) && !cbase.isMixedContent() && !cbase.isEmptyContent()) {
                    String err = "The type " + getDescription() + " has mixed content, so its base type must have mixed or empty content";
                    compiler.error(err, this);
                    setValidationStatus(SchemaValidationStatus.INVALID);
                    return false;
                }
            } else {
                if (particle != null) {
                    // 4.2
                    if (base instanceof ComplexType && cbase.isMixedContent()) {
                        String err = "The type " + getDescription()
                                + " has element-only content, so it cannot be derived by extension from a type with mixed content";
                        compiler.error(err, this);
                        setValidationStatus(SchemaValidationStatus.INVALID);
                        return false;
                    }
                } else if (isLocallyEmpty() && base instanceof ComplexType && cbase.isMixedContent()) {
                    // 4.1
                    setVariety(ComplexVariety.MIXED);
                }
            }


            if (base instanceof UserComplexType) {
                if (openContentMode == OpenContentVariety.NONE) {
                    // no action
                }
                // A type that declares no open content inherits the base's wildcard and mode,
                // which may be null and ABSENT. When both declare one, an interleaved base
                // requires interleave here too, and the two wildcards are merged into their union.
                if (openContentWildcard == null) {
                    openContentWildcard = ((UserComplexType)base).getOpenContentWildcard();
                    openContentMode = ((UserComplexType)base).getOpenContentMode();
                } else {
                    Wildcard baseOpenWildcard = ((UserComplexType)base).getOpenContentWildcard();
                    boolean baseOpenWildcardInterleaved = ((UserComplexType)base).getOpenContentMode() == OpenContentVariety.INTERLEAVE;
                    if (baseOpenWildcard != null) {
                        if (openContentWildcard == null) {
                            String err = "Invalid extension. The base type of type " + getDescription() + " allows open content, but this type does not";
                            compiler.error(err, this);
                            setValidationStatus(SchemaValidationStatus.INVALID);
                            return false;
                        } else {
                            if (baseOpenWildcardInterleaved && openContentMode != OpenContentVariety.INTERLEAVE) {
                                String err = "Invalid extension. The type " + getDescription() + " has interleaved open content, but its base type has suffix open content";
                                compiler.error(err, this);
                                setValidationStatus(SchemaValidationStatus.INVALID);
                                return false;
                            } else {
                                openContentWildcard = Wildcard.makeUnion(openContentWildcard, baseOpenWildcard, getNamePool());
                            }
                        }
                    }
                }

            }

            // Building the extended particle here lets the element declarations merged in from the
            // base be validated together. A null result means no element content and passes.
            if (isComplexContent()) {
                // Construct the extended particle now so that it can be validated
                Particle p = makeExtendedParticle(compiler);
                boolean ok = p == null || p.validate(compiler);
                if (!ok) {
                    setValidationStatus(SchemaValidationStatus.INVALID);
                    return false;
                }
            }


            // For each local attribute, walks up the base chain. Wherever a link was derived by
            // restriction from a user-defined type g, an attribute of the same name in g's
            // combined group must have a type from which the local one validly derives. Example: A
            // has @x of xs:decimal, B restricts A, and C extends B with @x of xs:string; xs:string
            // does not derive from xs:decimal, so C fails.
            for (AttributeUse au : attributes.getAttributeUses()) {
                StructuredQName fp = au.getTargetComponentName();
                if (base instanceof UserComplexType) {
                    SchemaType baseComplexType = base;
                    while (baseComplexType instanceof UserComplexType) {
                        int derivation = baseComplexType.getDerivationMethod();
                        SchemaType g = baseComplexType.getBaseType();
                        if (g instanceof UserComplexType && derivation == DERIVATION_RESTRICTION) {
                            AttributeUse baseAttributeUse = ((UserComplexType)g).getCombinedAttributeGroup().getAttributeUse(fp);
                            if (baseAttributeUse != null) {
                                SchemaType original = baseAttributeUse.getAttributeDeclaration().getType();
                                if (original != null) {
                                    SchemaType derived = au.getAttributeDeclaration().getType();
                                    try {
                                        derived.checkTypeDerivationIsOK(original, 0);
                                    } catch (SchemaException se) {
                                        String err = "The type " + getDescription()
                                                + " is derived by extension, and reintroduces attribute "
                                                + fp.getStructuredQName().getEQName()
                                                + " which was defined in the content model of the ancestor type "
                                                + g.getDescription() + " with an incompatible type. " + se.getMessage();
                                        compiler.error(err, this);
                                        setValidationStatus(SchemaValidationStatus.INVALID);
                                        return false;
                                    }
                                }

                            }

                        }
                        baseComplexType = g;
                    }
                }
            }

            // check the types of elements reintroduced from ancestor types that were derived by restriction
            if (particle != null) {
                // Runs the same check for elements. Each element name permitted by the local
                // particle is compared with the type that g's content model gives that name, at
                // every restriction link up the chain.
                IntHashSet extensionElements = new IntHashSet(10);
                particle.gatherAllPermittedElements(extensionElements, true);
                IntIterator extensionElementIter = extensionElements.iterator();
                while (extensionElementIter.hasNext()) {
                    int fp = extensionElementIter.next();
                    if (base instanceof UserComplexType) {
                        SchemaType baseComplexType = base;
                        while (baseComplexType instanceof UserComplexType) {
                            int derivation = baseComplexType.getDerivationMethod();
                            SchemaType g = baseComplexType.getBaseType();
                            if (g instanceof UserComplexType && derivation == DERIVATION_RESTRICTION) {
                                SchemaType original = ((UserComplexType)g).getElementParticleType(fp, false);
                                if (original != null) {
                                    SchemaType derived = particle.getElementParticleType(fp);
                                    try {
                                        derived.checkTypeDerivationIsOK(original, 0);
                                    } catch (SchemaException se) {
                                        String err = "The type " + getDescription()
                                                + " is derived by extension, and reintroduces element "
                                                + getNamePool().getClarkName(fp)
                                                + " which was defined in the content model of the ancestor type "
                                                + g.getDescription() + " with an incompatible type. " + se.getMessage();
                                        compiler.error(err, this);
                                        setValidationStatus(SchemaValidationStatus.INVALID);
                                        return false;
                                    }
                                }
                            }
                            baseComplexType = g;
                        }
                    }
                }
            }
        }


        // Registers this type as an extension with every user-defined ancestor, swapping a
        // SimpleTypeDefinition for its working type first. Built-in simple ancestors are
        // registered with the prepared schema instead. The walk stops at the first ancestor that
        // is neither. These registrations feed getExtensionTypes, used by the early return above
        // and by the element and attribute queries.
        SchemaType ignoreUpdatesToType = base;
        while (true) {
            if (ignoreUpdatesToType instanceof UserDefinedType) {
                if (ignoreUpdatesToType instanceof SimpleTypeDefinition) {
                    ignoreUpdatesToType = ((SimpleTypeDefinition)ignoreUpdatesToType).getWorkingType();
                }
                ((UserDefinedType)ignoreUpdatesToType).registerExtensionType(this);
                ignoreUpdatesToType = ignoreUpdatesToType.getBaseType();
            } else if (ignoreUpdatesToType instanceof SimpleType && ((SimpleType)ignoreUpdatesToType).isBuiltInType()) {
                compiler.getPreparedSchema().registerExtensionOfBuiltInType(ignoreUpdatesToType.getFingerprint(), this);
                ignoreUpdatesToType = ignoreUpdatesToType.getBaseType();
            } else {
                break;
            }
        }

        return true;
    }

    /**
     * Applies the restriction rules. The base must allow restriction and be complex, and simple
     * and mixed content must agree with the base. A pointless declared model group is simplified,
     * then isValidRestriction checks attributes and content subsumption. An element-only type with
     * empty content is first reduced to empty content, unless its open content applies to empty
     * content.
     */
    private boolean validateRestriction(SchemaCompiler compiler, SchemaType base) throws SchemaException {

        if (!base.allowsDerivation(DERIVATION_RESTRICTION)) {
            String err = "The complex type " + getDescription();
            err += " is derived by restriction, but the base type prohibits restriction";
            compiler.error(err, this);
            setValidationStatus(SchemaValidationStatus.INVALID);
            return false;
        }
        if (variety == ComplexVariety.ELEMENT_ONLY
                && (openContentWildcard == null || !openContentAppliesToEmpty)
                && isLocallyEmpty()) {
            variety = ComplexVariety.EMPTY;
            particle = null;
        }
        if (base.isSimpleType()) {
            String err = "The complex type " + getDescription();
            err += " is defined as a restriction of the simple type ";
            err += base.getDescription();
            compiler.error(err, this);
            setValidationStatus(SchemaValidationStatus.INVALID);
            return false;
        }

        // 3.4.3 Derivation Valid (Restriction)
        if (base.isComplexType()) {
            ComplexType cbase = (ComplexType)base;
            boolean OK = false;
            // Handle the simple content cases
            if (isSimpleContent()) {
                if (cbase.isSimpleContent()) {
                    SimpleType thisContent = getSimpleContentType();
                    SimpleType baseContent = cbase.getSimpleContentType();
                    String reason;
                    if (thisContent == null || baseContent == null) {
                        reason = "Cannot establish the simple content type";
                    } else {
                        reason = UserSimpleType.isTypeDerivationOK(thisContent, baseContent, 0);
                    }
                    if (reason != null) {
                        String err = "The complex type " + getDescription();
                        err += " has simple content of a type that is not validly derived from that of the base type. ";
                        err += reason;
                        compiler.error(err, this);
                        setValidationStatus(SchemaValidationStatus.INVALID);
                        return false;
                    }
                    OK = true;
                }
                if (!OK) {
                    if (!cbase.isMixedContent()) {
                        String err = "The complex type " + getDescription();
                        err += " has simple content so its base type, if complex, must have mixed content";
                        compiler.error(err, this);
                        setValidationStatus(SchemaValidationStatus.INVALID);
                        return false;
                    }
                    if (!((ComplexType)base).isEmptiable()) {
                        String err = "The complex type " + getDescription();
                        err += " has simple content so its base type, if complex, must allow empty content";
                        compiler.error(err, this);
                        setValidationStatus(SchemaValidationStatus.INVALID);
                        return false;
                    }
                    SchemaType simpleContentBase = getSimpleContentType().getBaseType();
                    if (simpleContentBase == null || simpleContentBase instanceof AnySimpleType) {
                        String err = "The complex type " + getDescription();
                        err += " has simple content and its base type is a mixed complex type, so it must specify a simpleType";
                        compiler.error(err, this);
                        setValidationStatus(SchemaValidationStatus.INVALID);
                        return false;
                    }
                }
            } else {
                // Complex content cannot restrict simple content.
                if (cbase.isSimpleContent()) {
                    String err = "The complex type " + getDescription();
                    err += " has complex content, but is derived by restriction from a base type that has simple content";
                    compiler.error(err, this);
                    setValidationStatus(SchemaValidationStatus.INVALID);
                    return false;
                }
            }
            if (isMixedContent() && !((ComplexType)base).isMixedContent()) {
                String err = "The complex type " + getDescription();
                err += " has mixed content so its base type must also have mixed content";
                compiler.error(err, this);
                setValidationStatus(SchemaValidationStatus.INVALID);
                return false;
            }

            // An empty choice is not reduced to empty content, because a choice with no members
            // cannot be satisfied, unlike an empty sequence or xs:all. A group that collapses to
            // one member is replaced by that member, except for xs:all groups.
            if (particle != null) {
                if (particle.isPointless(null)) {
                    // A pointless model group: simplify it here
                    ModelGroup group = ((ModelGroupParticle)particle).getGroup();
                    List<Particle> contentModel = group.getSimplifiedContentModel();
                    if (variety == ComplexVariety.ELEMENT_ONLY && contentModel.isEmpty()
                            && (!(group instanceof ChoiceModelGroup))
                            && (openContentWildcard == null || !openContentAppliesToEmpty)) {
                        particle = null;
                        variety = ComplexVariety.EMPTY;
                    } else if (contentModel.size() == 1 && !(group instanceof AllModelGroup)) {
                        // the content model has collapsed to a single particle: promote it
                        particle = contentModel.get(0);
                    }
                } else if (particle instanceof ModelGroupParticle && particle.getMinOccurs() == 1 && particle.getMaxOccurs() == 1) {
                    ((ModelGroupParticle)particle).getGroup().getSimplifiedContentModel();
                }
            }
            return isValidRestriction(base, compiler);
        } else {
            return true;
        }
    }

    /**
     * Tests the declared particle, not the extended one; null gives false.
     */
    private static boolean isAllParticle(Particle particle) throws MissingComponentException {
        return particle instanceof ModelGroupParticle &&
                ((ModelGroupParticle)particle).getGroup() instanceof AllModelGroup;
    }

    /**
     * True when the type adds no element content of its own. That covers no particle, maxOccurs 0,
     * an empty xs:all or xs:sequence, or an empty xs:choice only when the particle is optional,
     * since a required empty choice cannot be satisfied. Simple content never counts as empty.
     */
    private boolean isLocallyEmpty() throws MissingComponentException {
        if (isSimpleContent()) {
            return false;
        }
        if (particle == null || particle.getMaxOccurs() == 0) {
            return true;
        }
        if (particle instanceof ModelGroupParticle) {
            ModelGroup group = ((ModelGroupParticle)particle).getGroup();
            return group.isEmpty() &&
                    (group instanceof AllModelGroup
                            || group instanceof SequenceModelGroup
                            || (group instanceof ChoiceModelGroup && particle.getMinOccurs() == 0));
        } else {
            return false;
        }
    }

    /**
     * See if this is an empty content type
     */
    private boolean isEmptyContent(SchemaType type) {
        // False for any simple type.
        return type instanceof ComplexType && ((ComplexType)type).isEmptyContent();
    }

    /**
     * Check whether this ComplexType is a valid restriction of a given base type; that is,
     * check all the content model (particle) constraints
     *
     * @param base     the base type; which must be a complex type (the caller ensures this)
     * @param compiler
     * @return true if the restriction conditions are met, false otherwise
     * @throws SchemaException
     */

    public boolean isValidRestriction(SchemaType base, SchemaCompiler compiler) throws SchemaException {
        if (base instanceof AnyType) {
            // the base type xs:anyType allows anything
            return true;
        }
        if (this == base) {
            return true;
        }
        if (getValidationStatus() == SchemaValidationStatus.INVALID || base.getValidationStatus() == SchemaValidationStatus.INVALID) {
            return false;
        }

        ComplexType cbase = (ComplexType)base;

        // Check the rules for validity of attributes

        makeCombinedAttributeGroup(compiler);
        if (cbase instanceof UserComplexType) {
            UserComplexType ucbase = (UserComplexType)cbase;
            ucbase.makeCombinedAttributeGroup(compiler);
            if (!ucbase.compiled) {
                ucbase.compile(compiler);
            }
        }
        if (cbase instanceof UserComplexType &&
                !getCombinedAttributeGroup().isValidRestriction(
                        ((UserComplexType)cbase).getCombinedAttributeGroup(), compiler)) {
            compiler.error("The attributes of complex type " + getDescription() +
                    " are not a restricted subset of the attributes of the type " + base.getDescription(), this);
            return false;
        }

        // Compiling first gives this type its extended particle, which isSubsumedBy and subsumes
        // read.
        if (!compiled) {
            compile(compiler);
        }
        String subsumeError = isSubsumedBy(cbase, compiler);
        if (subsumeError != null) {
            if (subsumeError.startsWith("?")) {
                compiler.error("Saxon is unable to determine whether or not the content model of the complex type " +
                        getDescription() + " is a valid restriction of the content model of the type " + base.getDescription() +
                        ". " + subsumeError.substring(1), this);
            } else {
                compiler.error("The content model of the complex type " + getDescription() +
                        " is not a valid restriction of the content model of the type " + base.getDescription() +
                        ". " + subsumeError, this);
            }
            return false;
        }
        return true;
    }

    /*****************************************************************
    * Compile a finite state machine to recognize instances of this
    * type.
    * @throws net.sf.saxon.type.SchemaException if a problem is found
    */

    public void compile(SchemaCompiler compiler) throws SchemaException {
        if (compiled || (getValidationStatus() == SchemaValidationStatus.INVALID)) {
            return;
        }
        if (debug) {
            Logger logger = compiler.getConfiguration().getLogger();
            logger.info("==== Compiling complex type " + getDescription());
            logger.info("  simple content: " + isSimpleContent());
            logger.info("  complex content: " + isComplexContent());
            logger.info("  all content: " + isAllContent());
            logger.info("  empty content: " + isEmptyContent());
            logger.info("  emptiable: " + isEmptiable());
            logger.info("  mixed content: " + isMixedContent());
            logger.info("  base type: " + getBaseType().getDescription());
        }
        compiled = true;
        if (isSimpleContent() || isEmptyContent()) {
            // there is no content model
            machine.getInitialState().setFinalState(true);
        } else if (isAllContent()) {
            // we do not make a finite state machine for an xs:all
            makeExtendedParticle(compiler);
        } else {
            Particle extended = makeExtendedParticle(compiler);
            if (extended == null) {
                machine.getInitialState().setFinalState(true);
                // With no element content, only the open content wildcard can allow child
                // elements.
                machine.setOpenContentWildcard(openContentWildcard, openContentMode == OpenContentVariety.INTERLEAVE);
            } else {
                compiler.scheduleAutomaton(this);
                if (particle != null) {
                    particle.compile(compiler);
                }
            }
        }
        makeCombinedAttributeGroup(compiler);
        makeContextDeterminedTypeMapForAttributes();
        makeContextDeterminedTypeMapForElements();
    }

    /**
     * Compiles the extended particle into a nondeterministic automaton that ends in one final
     * state, then replaces machine with its determinized form. The open content wildcard is
     * attached after determinization so it sits on the machine actually used. A failure is
     * reported against this type and then rethrown.
     */
    protected void makeAutomaton(SchemaCompiler compiler) throws SchemaException {
        // get the effective content model
        Particle extended = extendedParticle;
        // construct a non-deterministic automaton to recognize the content model
        NonDeterminizedState finalState = new NonDeterminizedState(machine);
        finalState.setFinalState(true);
        try {
            AutomatonState state = FiniteStateMachine.compileParticle(compiler, extended, finalState, this, machine);
            machine.setInitialState(state);
            if (debug) {
                Logger logger = compiler.getConfiguration().getLogger();
                logger.info("==== NFSA for complex type " + getDescription());
                machine.display(logger);
            }
            // convert this to a deterministic automaton
            machine = FiniteStateMachine.determinize(compiler, machine);

            if (debug) {
                Logger logger = compiler.getConfiguration().getLogger();
                logger.info("==== DFSA for complex type " + getDescription());
                machine.display(logger);
            }

            machine.setOpenContentWildcard(openContentWildcard, openContentMode == OpenContentVariety.INTERLEAVE);
        } catch (SchemaException err) {
            compiler.error("Error in complex type " + getDescription() + ": " + err.getMessage(), this);
            throw err;
        }
    }

    /**
     * Clears only the compiled flag, so the new compile reuses the cached extended particle,
     * combined attributes and context maps.
     */
    public void recompile(SchemaCompiler compiler) throws SchemaException {
        if (debug) {
            getConfiguration().getLogger().info("Recompiling type " + getDescription());
        }
        compiled = false;
        compile(compiler);
    }


    /**
     * Lets the type be validated and compiled again; derived data such as the extended particle is
     * kept.
     */
    public void cancelValidation() {
        setValidationStatus(SchemaValidationStatus.UNVALIDATED);
        compiled = false;
    }

    public FiniteStateMachine getFiniteStateMachine() {
        return machine;
    }

    /**
     * A state that needs a counter is wrapped in a new CountingState starting at zero, so each
     * caller gets its own count. Other states are returned directly and shared.
     */
    public State getInitialState() {
        AutomatonState as = machine.getInitialState();
        if (as.requiresCounter()) {
            return new CountingState(as, 0);
        } else {
            return as;
        }
    }

    /**
     * Construct an "extended particle", which is effectively a particle representing the complete
     * content of the type; if it's an extended type, the effect is to include base types up the
     * derivation chain.
     *
     * @return the constructed particle
     */

    public Particle makeExtendedParticle(SchemaCompiler compiler) throws SchemaException {

        if (extendedParticle != null) {
            return extendedParticle;
        }

        if (compiler != null) {
            // Check the derivation chain is OK
            lookForCycles(new Stack<>(), compiler);
        }


        if (getDerivationMethod() == DERIVATION_EXTENSION) {
            // If extension
            ComplexType cbase = (ComplexType)getBaseType();
            // The xs:all cases. An empty base leaves the local particle, and an empty extension
            // takes the base's particle. Otherwise the members of both groups go into one new
            // xs:all with the local minOccurs. The variety then becomes ELEMENT_ONLY unless it is
            // MIXED.
            if (isAllContent() || cbase.isAllContent()) {
                if (cbase.isEmptyContent()) {
                    extendedParticle = particle;
                } else if (isLocallyEmpty()) {
                    extendedParticle = ((UserComplexType)cbase).getParticle();
                } else {
                    // The composition of two "all" particles is an "all" particle
                    ModelGroup all = new AllModelGroup();
                    all.setLocator(this);
                    ModelGroupParticle base = (ModelGroupParticle)((UserComplexType)cbase).makeExtendedParticle(compiler);
                    for (Particle p : base.getGroup().getParticles()) {
                        all.addParticle(p);
                    }

                    for (Particle p : ((ModelGroupParticle)particle).getGroup().getParticles()) {
                        all.addParticle(p);
                    }
                    all.elaborate(compiler);

                    ModelGroupParticle mgp = new ModelGroupParticle(getConfiguration(), this);
                    mgp.setTarget(all);
                    mgp.setLocator(this);
                    extendedParticle = mgp;
                    extendedParticle.setMinOccurs(particle.getMinOccurs());
                    variety = (variety == ComplexVariety.MIXED ? ComplexVariety.MIXED : ComplexVariety.ELEMENT_ONLY);
                }
                return extendedParticle;
            } else if (cbase instanceof UserComplexType) {
                ModelGroup seq = new SequenceModelGroup();
                Particle base = ((UserComplexType)cbase).makeExtendedParticle(compiler);
                if (base != null) {
                    seq.addParticle(base);
                }
                if (particle != null) {
                    seq.addParticle(particle);
                }
                if (seq.isPointless(null)) {
                    // handle cases where the sequence can be collapsed
                    List<Particle> contentModel = seq.getSimplifiedContentModel();
                    if (contentModel.isEmpty() && (openContentWildcard == null || !openContentAppliesToEmpty)) {
                        extendedParticle = null;
                        if (variety == ComplexVariety.ELEMENT_ONLY) {
                            variety = ComplexVariety.EMPTY;
                        }
                    } else if (contentModel.size() == 1) {
                        extendedParticle = contentModel.get(0);
                    } else {
                        // The particle looks pointless, but can't be; for example (A, (B,C)*, D)
                        ModelGroupParticle mgp = new ModelGroupParticle(getConfiguration(), this);
                        mgp.setTarget(seq);
                        extendedParticle = mgp;
                    }
                } else {
                    ModelGroupParticle mgp = new ModelGroupParticle(getConfiguration(), this);
                    mgp.setTarget(seq);
                    extendedParticle = mgp;
                }
                if (extendedParticle != null) {
                    extendedParticle.markVulnerableSubParticles();
                }
                return extendedParticle;
            } else if (cbase instanceof AnyType) {
                // Any non-empty extension of xs:anyType is ambiguous. The empty one becomes a lax
                // element wildcard with minOccurs 0 and unbounded maxOccurs. When there is no
                // compiler to report to, the error is thrown instead.
                if (isLocallyEmpty()) {
                    ElementWildcard any = new ElementWildcard(getConfiguration());
                    any.setMinOccurs(0);
                    any.setMaxOccurs(-1);
                    any.getWildcard().setProcessContents("lax");
                    extendedParticle = any;
                } else {
                    setValidationStatus(SchemaValidationStatus.INVALID);
                    String err = "xs:anyType cannot be extended, because any non-empty extension creates an ambiguity";
                    if (compiler == null) {
                        throw new IllegalStateException(err);
                    } else {
                        compiler.error(err, this);
                        extendedParticle = particle;
                    }
                }
                return extendedParticle;
            } else {
                throw new IllegalStateException("Unknown implementation of ComplexType: " +
                        (cbase == null ? "null" : cbase.getClass()));
            }
        } else { // if restriction
            // For restriction, a required single group with one simplified member is replaced by
            // that member, except for xs:all. An empty, non-choice, element-only group then
            // reduces the type to empty content, and a one-member group reduces to its member.
            if (particle == null) {
                extendedParticle = null;
                return extendedParticle;
            }
            Particle p = particle;
            if (p instanceof ModelGroupParticle && p.getMinOccurs() == 1 && p.getMaxOccurs() == 1) {
                ModelGroup group = ((ModelGroupParticle)p).getGroup();
                if (group.getSimplifiedContentModel().size() == 1 && !(group instanceof AllModelGroup)) {
                    p = group.getSimplifiedContentModel().get(0);
                }
            }
            if (p.isPointless(null) && p instanceof ModelGroupParticle) {
                List<Particle> contentModel = ((ModelGroupParticle)p).getGroup().getSimplifiedContentModel();
                if (variety == ComplexVariety.ELEMENT_ONLY && contentModel.isEmpty()
                        && !(((ModelGroupParticle)p).getGroup() instanceof ChoiceModelGroup)
                        && (openContentWildcard == null || !openContentAppliesToEmpty)) {
                    extendedParticle = null;
                    variety = ComplexVariety.EMPTY;
                } else if (contentModel.size() == 1) {
                    extendedParticle = contentModel.get(0);
                } else {
                    extendedParticle = p;
                }
            } else {
                extendedParticle = p;
            }
            if (extendedParticle != null) {
                extendedParticle.markVulnerableSubParticles();
            }
            return extendedParticle;
        }
    }

    /*@Nullable*/

    public Particle getParticle() {
        return extendedParticle;
    }

    /**
     * Test whether this type is emptiable, that is, whether it allows
     * no element children
     */

    public boolean isEmptiable() throws MissingComponentException {
        Particle p = getParticle();
        return (p == null || p.isEmptiable());
    }

    /*@Nullable*/

    public SchemaType getElementParticleType(int elementName, boolean considerExtensions)
            throws MissingComponentException {
        Particle p = getParticle();
        SchemaType child = p == null ? null : p.getElementParticleType(elementName);
        if (child != null) {
            return child;
        }

        if (considerExtensions) {
            if (openContentWildcard != null && openContentWildcard.matches(elementName, true, getConfiguration(), this)) {
                return AnyType.getInstance();
            }
            for (UserComplexType ext : getExtensionTypes()) {
                SchemaType st = ext.getElementParticleType(elementName, false);
                if (st != null) {
                    if (child == null) {
                        child = st;
                    } else if (child != st) {
                        // found two different types for the same element
                        return AnyType.getInstance();
                    }
                }
            }
        }
        return child;
    }

    /**
     * Starts from the particle's cardinality for the name, or EMPTY when there is no particle. A
     * name matched by open content is zero-or-more regardless. Extensions widen the result by
     * union; for example, absent here (EMPTY) and exactly one in an extension gives zero-or-one.
     * The loop stops once zero-or-more is reached.
     */
    public int getElementParticleCardinality(int elementName, boolean considerExtensions)
            throws MissingComponentException {
        Particle p = getParticle();
        int baseCardinality;
        if (p == null) {
            baseCardinality = StaticProperty.EMPTY;
        } else {
            baseCardinality = p.getElementParticleCardinality(elementName);
        }

        if (openContentWildcard != null && openContentWildcard.matches(elementName, true, getConfiguration(), this)) {
            return StaticProperty.ALLOWS_ZERO_OR_MORE;
        }

        if (considerExtensions) {
            for (UserComplexType ext : getExtensionTypes()) {
                if (baseCardinality == StaticProperty.ALLOWS_ZERO_OR_MORE) {
                    return baseCardinality;
                }
                int extCardinality = ext.getElementParticleCardinality(elementName, false);
                baseCardinality = Cardinality.union(baseCardinality, extCardinality);
            }
        }
        return baseCardinality;
    }

    /*@Nullable*/

    public SimpleType getAttributeUseType(StructuredQName attributeName) throws SchemaException {
        AttributeGroupDecl ag = getCombinedAttributeGroup();
        AttributeUse use = ag.getAttributeUse(attributeName);
        if (use != null && !use.isProhibited()) {
            return ((AttributeDecl) use.getTarget()).getType();
        } else {
            SimpleType attType = null;
            for (UserComplexType ext : getExtensionTypes()) {
                SimpleType st = ext.getAttributeUseType(attributeName);
                if (st != null) {
                    if (attType == null) {
                        attType = st;
                    } else if (attType != st) {
                        return AnySimpleType.getInstance();
                    }
                }
            }
            if (attType != null) {
                return attType;
            } else {
                AttributeWildcard awild = ag.getAttributeWildcard(null);
                if (awild == null) {
                    return null;
                } else {
                    Wildcard wild = awild.getWildcard();
                    if (wild.matches(attributeName, false, getConfiguration(), null)) {
                        switch (wild.getProcessContents()) {
                            case "skip":
                                return AnySimpleType.getInstance();
                            case "strict": {
                                AttributeDecl decl = getConfiguration().getSuperSchema().getAttributeDecl(attributeName);
                                if (decl != null) {
                                    return decl.getType();
                                } else {
                                    return null;
                                }
                            }
                            default: {
                                AttributeDecl decl = getConfiguration().getSuperSchema().getAttributeDecl(attributeName);
                                if (decl != null) {
                                    return decl.getType();
                                } else {
                                    return AnySimpleType.getInstance();
                                }
                            }
                        }
                    } else {
                        return null;
                    }
                }
            }
        }
    }

    /**
     * A use in the combined group gives its own cardinality. Otherwise the extensions'
     * cardinalities are combined by bitwise OR. If none of them allows the attribute, a matching
     * wildcard gives zero-or-one. EMPTY means the attribute cannot occur.
     */
    public int getAttributeUseCardinality(StructuredQName attributeName) throws SchemaException {
        AttributeGroupDecl ag = getCombinedAttributeGroup();
        AttributeUse use = ag.getAttributeUse(attributeName);
        if (use != null) {
            return use.getCardinality();
        } else {
            int card = 0;
            for (UserComplexType ext : getExtensionTypes()) {
                int c = ext.getAttributeUseCardinality(attributeName);
                card |= c;
            }
            if (card != 0) {
                return card;
            }
            AttributeWildcard awild = ag.getAttributeWildcard(null);
            if (awild == null) {
                return StaticProperty.EMPTY;
            }
            Wildcard wild = awild.getWildcard();
            if (wild.matches(attributeName, false, getConfiguration(), null)) {
                return StaticProperty.ALLOWS_ZERO_OR_ONE;
            } else {
                return StaticProperty.EMPTY;
            }
        }
    }

    /**
     * True if the combined group has any use or a wildcard, or if any extension type allows
     * attributes.
     */
    public boolean allowsAttributes() throws MissingComponentException {
        AttributeGroupDecl ag = getCombinedAttributeGroup();
        if (!ag.getAttributeUses().isEmpty()) {
            return true;
        }
        if (ag.getAttributeWildcard(null) != null) {
            return true;
        }
        for (UserComplexType ext : getExtensionTypes()) {
            if (ext.allowsAttributes()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the extended particle first, then each extension type.
     */
    public boolean containsElementWildcard() throws MissingComponentException {
        if (extendedParticle != null && extendedParticle.containsElementWildcard()) {
            return true;
        }
        for (UserComplexType ext : getExtensionTypes()) {
            if (ext.containsElementWildcard()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Built once; later calls return straight away. Both compile and elaborate call it.
     */
    public void makeContextDeterminedTypeMapForElements() throws SchemaException {
        if (contextDeterminedTypesForElements != null) {
            return;
        }
        contextDeterminedTypesForElements = new HashMap<>();
        gatherContextDeterminedTypesForElements(contextDeterminedTypesForElements);
    }

    /**
     * Visits the base chain first, so this type's entries overwrite inherited ones with the same
     * name.
     */
    private void gatherContextDeterminedTypesForElements(Map<StructuredQName, SchemaType> map) throws SchemaException {
        SchemaType base = getBaseType();
        if (base instanceof UserComplexType) {
            ((UserComplexType)base).gatherContextDeterminedTypesForElements(map);
        }
        Particle p = getParticle();
        if (p != null) {
            IntHashSet children = new IntHashSet();
            p.gatherAllPermittedElements(children, true);
            IntIterator kids = children.iterator();
            while (kids.hasNext()) {
                int fp = kids.next();
                SchemaType type = getElementParticleType(fp, false);
                map.put(getNamePool().getStructuredQName(fp), type);
            }
        }
    }

    public SchemaType getContextDeterminedTypeForElement(StructuredQName fp) {
        if (contextDeterminedTypesForElements == null) {
            return null;
        } else {
            return contextDeterminedTypesForElements.get(fp);
        }
    }

    public void makeContextDeterminedTypeMapForAttributes() throws SchemaException {
        if (contextDeterminedTypesForAttributes != null) {
            return;
        }
        contextDeterminedTypesForAttributes = new HashMap<>();
        gatherContextDeterminedTypesForAttributes(contextDeterminedTypesForAttributes);
    }

    /**
     * At each level of the chain, base first, it uses only declared, non-prohibited attribute
     * uses. Each type still comes from getAttributeUseType, which reads the combined group and the
     * extensions.
     */
    private void gatherContextDeterminedTypesForAttributes(Map<StructuredQName, SimpleType> map) throws SchemaException {
        SchemaType base = getBaseType();
        if (base instanceof UserComplexType) {
            ((UserComplexType)base).gatherContextDeterminedTypesForAttributes(map);
        }
        for (AttributeUse use : getAttributeGroup().getAttributeUses()) {
            if (!use.isProhibited()) {
                StructuredQName fp = use.getTargetComponentName();
                SimpleType type = getAttributeUseType(fp);
                map.put(fp, type);
            }
        }
    }

    public SimpleType getContextDeterminedTypeForAttribute(StructuredQName fp) {
        if (contextDeterminedTypesForAttributes == null) {
            return null;
        } else {
            return contextDeterminedTypesForAttributes.get(fp);
        }
    }

    /**
     * Adds the names from the extended particle and from each type in extendedTypes. It returns
     * early when there is no particle, so extensions of a type without element content are not
     * visited.
     */
    public void gatherAllPermittedChildren(IntHashSet children, boolean ignoreWildcards) throws SchemaException {
        Particle p = getParticle();
        if (p == null) {
            return;
        }
        p.gatherAllPermittedElements(children, ignoreWildcards);
        if (extendedTypes != null) {
            for (Object extendedType : extendedTypes) {
                UserComplexType uct = (UserComplexType)extendedType;
                uct.gatherAllPermittedChildren(children, ignoreWildcards);
            }
        }
    }


    /**
     * A -1 in a set marks that any element may occur: either a permitted wildcard, or a complex
     * child type that is not user-defined. Once it appears, the method stops. Otherwise each newly
     * added child name recurses into its type. A name already in the set is not expanded again,
     * which keeps recursive content models finite.
     */
    public void gatherAllPermittedDescendants(IntHashSet descendants) throws SchemaException {
        Particle p = getParticle();
        if (p == null) {
            return;
        }

        IntHashSet permittedChildren = new IntHashSet(16);
        gatherAllPermittedChildren(permittedChildren, false);

        StructuredQName wildcardDummy = StandardNames.SQ_XS_INVALID_NAME;
        if (permittedChildren.contains(-1)) {
            descendants.add(-1);
            return;
        }

        IntIterator kids = permittedChildren.iterator();
        while (kids.hasNext()) {
            int c = kids.next();
            if (descendants.add(c)) {
                SchemaType childType = getElementParticleType(c, true);
                if (childType == null) {
                    throw new AssertionError("Child particle " + c + " not found");
                }
                if (childType instanceof ComplexType) {
                    if (childType instanceof UserComplexType) {
                        ((UserComplexType)childType).gatherAllPermittedDescendants(descendants);
                    } else {
                        descendants.add(-1);
                        return;
                    }
                }
            }
        }

    }

    /**
     * For a given child element, get the type annotation that will be used for any descendant
     * element with this name, in the case where the child element is validated against this
     * complexType.
     *
     * @param   elementName the name of the child element
     * @return the type annotation that will be used for all descendants with this name, including
     * indirect descendants; AnyType if different types are found; or null if there are none.
     */

    public SchemaType getDescendantElementType(int elementName) throws SchemaException {
        Set<SchemaType> parentsConsidered = new HashSet<>();
        Set<SchemaType> foundTypes = new HashSet<>();
        getDescendantElementTypes(elementName, parentsConsidered, foundTypes);
        if (foundTypes.isEmpty()) {
            return null;
        } else if (foundTypes.size() == 1) {
            Iterator<SchemaType> iter = foundTypes.iterator();
            if (iter.hasNext()) {
                return iter.next();
            }
        }
        return AnyType.getInstance();
    }

    /**
     * parentsConsidered holds the child types already visited, so recursive structures terminate.
     * A complex child type that is not user-defined is added as a found type, because its contents
     * cannot be inspected here.
     */
    private void getDescendantElementTypes(int elementName, Set<SchemaType> parentsConsidered, Set<SchemaType> foundTypes) throws SchemaException {
        Particle p = getParticle();
        if (p == null) {
            return;
        }
        SchemaType targetType = getElementParticleType(elementName, true);
        if (targetType != null) {
            foundTypes.add(targetType);
            if (targetType == AnyType.getInstance()) {
                return;
            }
        }

        IntHashSet permittedChildren = new IntHashSet(16);
        gatherAllPermittedChildren(permittedChildren, false);

        if (permittedChildren.contains(-1)) {
            foundTypes.add(AnyType.getInstance());
            return;
        }

        IntIterator kids = permittedChildren.iterator();
        while (kids.hasNext()) {
            int c = kids.next();
            SchemaType childType = getElementParticleType(c, true);
            if (childType == null) {
                throw new AssertionError("Child particle " + c + " not found");
            }
            if (!parentsConsidered.contains(childType)) {
                parentsConsidered.add(childType);
                if (childType instanceof ComplexType) {
                    if (childType instanceof UserComplexType) {
                        ((UserComplexType)childType).getDescendantElementTypes(elementName, parentsConsidered, foundTypes);
                    } else {
                        foundTypes.add(childType);
                    }
                }
            }
        }
    }


    /**
     * Calculate the maximum number of elements with the supplied name that can be found
     * among descendants of elements conforming to this particle, allowing for recursive
     * element usage
     *
     * @param elementFingerprint the elementFingerprint of the element being sought
     * @return the apparent cardinality (best guess because it might be infinite)
     * @throws net.sf.saxon.type.SchemaException if a problem is detected navigating the schema
     */

    public int getDescendantElementCardinality(int elementFingerprint) throws SchemaException {
        int cardinality = StaticProperty.ALLOWS_ZERO;
        IntHashSet children = new IntHashSet();
        gatherAllPermittedChildren(children, false);
        if (children.contains(-1)) {
            return StaticProperty.ALLOWS_ZERO_OR_MORE;
        }
        IntIterator kids = children.iterator();
        while (kids.hasNext()) {
            int child = kids.next();

            int childCard = getElementParticleCardinality(child, true);

            if (child == elementFingerprint) {
                cardinality = Cardinality.sum(cardinality, childCard);
                if (Cardinality.allowsMany(cardinality)) {
                    return cardinality;
                }
            }
            SchemaType childType = getElementParticleType(child, true);
            if (childType != null && childType.isComplexType()) {
                IntHashSet childDescendants = new IntHashSet();
                ((ComplexType)childType).gatherAllPermittedDescendants(childDescendants);
                if (childDescendants.contains(-1)) {
                    return StaticProperty.ALLOWS_ZERO_OR_MORE;
                }
                if (childDescendants.contains(elementFingerprint)) {
                    // A child that can appear within itself makes the content recursive, so the
                    // count of the sought element is unbounded.
                    if (childDescendants.contains(child)) {
                        return StaticProperty.ALLOWS_ZERO_OR_MORE;
                    }
                    cardinality = Cardinality.sum(cardinality,
                            Cardinality.multiply(childCard,
                                    ((ComplexType)childType).getDescendantElementCardinality(elementFingerprint)));
                    if (cardinality == StaticProperty.ALLOWS_ZERO_OR_MORE) {
                        return cardinality;
                    }
                }
            }
        }
        return cardinality;
    }


    /**
     * Checks open content first, then defers to the base's subsumes. When only the restricted type
     * has open content, the base must be an optional unbounded element wildcard covering that open
     * content, and the restricted type must have no element content. When both have it, the
     * restricted wildcard must be a subset, must not be weaker in processContents, and may be
     * interleaved only if the base's is.
     */
    public String isSubsumedBy(ComplexType base, SchemaCompiler compiler) throws SchemaException {
        if (base instanceof AnyType) {
            return null;
        } else if (base instanceof Untyped) {
            return "Untyped does not subsume any other type";
        }

        // The cast assumes that any base other than xs:anyType and untyped is user-defined.
        UserComplexType cbase = (UserComplexType)base;
        Wildcard bw = cbase.getOpenContentWildcard();
        Wildcard rw = getOpenContentWildcard();
        if (bw == null && rw != null) {
            // The restricted type has open content; this is acceptable only if the base type's particle
            // is an unbounded optional element wildcard that covers it
            Particle bp = cbase.getParticle();
            if (bp instanceof ElementWildcard &&
                    bp.getMinOccurs() == 0 &&
                    bp.getMaxOccurs() == -1 &&
                    ((isEmptyContent() || getParticle() == null || ((ModelGroup)getParticle().getTarget()).getContentModelSize() == 0) &&
                            rw.isSubset(((ElementWildcard)bp).getWildcard(), getNamePool()))) {
                return null;
            } else {
                return "Restricted type has open content; base type does not";
            }
        } else if (bw != null && rw != null) {
            if (!rw.isSubset(bw, compiler.getNamePool())) {
                return "Restricted type has an open content wildcard that matches names which are not " +
                        "matched by the open content of the base type";
            } else if (bw.compareStrength(rw) > 0) {
                return "The processContents on the open content wildcard of the restricted type is weaker " +
                        "than that on the open content wildcard of the base type";
            } else {
                if (!isLocallyEmpty()) {
                    boolean bInterleaved = cbase.getOpenContentMode() == OpenContentVariety.INTERLEAVE;
                    boolean rInterleaved = getOpenContentMode() == OpenContentVariety.INTERLEAVE;
                    if (rInterleaved && !bInterleaved) {
                        return "Restricted type allows interleaved open content, but base type only allows " +
                                "suffixed open content";
                    }
                }
            }
        }

        return cbase.subsumes(this, compiler);
    }

    /**
     * Check whether one complex type is subsumed by another
     *
     * @param sub      the sub-type
     * @param compiler
     * @return reason for failure (a message to be output) if subsumption fails, otherwise null
     * @throws SchemaException
     */

    private String subsumes(UserComplexType sub, SchemaCompiler compiler) throws SchemaException {
        computeIsAllContent();

        // sub must carry every base assertion. This holds once validate has copied the inherited
        // assertions into sub.
        if (!sub.getAssertions().containsAll(getAssertions())) {
            return "The assertions defined on complex type " + getDescription() + " are not a subset of the assertions defined on the type " + sub.getDescription();
        }

        sub.computeIsAllContent();

        if (isAllContent()) {
            return AllModelGroup.allSubsumes(this, sub, compiler);
        }
        if (sub.isAllContent()) {
            return subsumesAll(sub, compiler);
        }
        if (sub.isEmptyContent()) {
            if (isEmptiable()) {
                return null;
            } else {
                return "Derived type has empty content model, but base type does not allow empty content";
            }
        }

        // Otherwise the check is done later by the compiler, using the finite state machines of the two types
        compiler.scheduleAutomatonCheck(this, sub);
        return null;
    }


    /**
     * Assess whether an element particle in one content model is subsumed by another
     *
     * @param base     the element particle in the base type definition
     * @param sub      the element particle in the subtype definition
     * @param compiler
     * @return an error message to be displayed if a problem is found; null if there is no problem
     * @throws SchemaException
     */

    protected static String elementParticleMatches(ElementDecl base, ElementDecl sub, SchemaCompiler compiler)
            throws MissingComponentException {

        SchemaType baseType = base.getType();
        SchemaType subType = sub.getType();

        if (sub.isNillable() && !base.isNillable()) {
            return "Element " + eName(sub) + " in derived type is nillable but element " + eName(base) + " in base type is not";
        }

        if (base.getFixedValue() != null) {
            if (sub.getFixedValue() == null) {
                return "Element " + eName(base) + " in base type has a fixed value, but element " + eName(sub) + " in derived type does not";
            }
            if (!(SimpleTypeComparison.getInstance().equal(sub.getFixedValue(), base.getFixedValue()))) {
                return "Element " + eName(sub) + " in derived type has a different fixed value from element " + eName(base) + " in base type";
            }
        }


        boolean elementTypeOK = true;
        String reason = null;
        if (!subType.isSimpleType()) {
            // Example: sub type R3 restricts R2, which restricts base type B; the loop climbs R3,
            // then R2, then finds B. An extension step anywhere, or running off the top of the
            // chain, fails.
            do {
                if (baseType.isSameType(subType)) {
                    break;
                }
                int d = subType.getDerivationMethod();
                if (d != SchemaType.DERIVATION_RESTRICTION) {
                    elementTypeOK = false;
                    break;
                }
                subType = subType.getBaseType();
            } while (subType != null);
            if (subType == null) {
                elementTypeOK = false;
            }
        } else {
            reason = UserSimpleType.isTypeDerivationOK((SimpleType)subType, baseType, 0);
            elementTypeOK = (reason == null);
        }
        if (!elementTypeOK) {
            return "The type of element " + eName(sub) + " in the restricted content model is not validly derived from " +
                    "the type of the corresponding element " + eName(sub) + " in the base content model" +
                    (reason == null ? "" : ". " + reason);
        }

        // if base type has a fixed value, then the sub type must also have the same fixed value.
        if (!(base.getFixedValue() == null ||
                SimpleTypeComparison.getInstance().equal(base.getFixedValue(), sub.getFixedValue()))) {
            return "The fixed value of element " + eName(sub) +
                    " in the base content model is not reflected in the corresponding element " +
                    eName(sub) + " of the restricted content model";
        }

        // Constraint 7 of Schema Component Constraint, Particle Valid (Restriction) says that (a) each unique
        // constraint in base is unique sub, (b) each key in base is a key in sub, (c) each keyref in base is a keyref in sub.
        // So output an error message if any of these fail.

        HashSet<IdentityConstraint> baseUniqueSet = new HashSet<>(4);
        HashSet<IdentityConstraint> baseKeySet = new HashSet<>(4);
        HashSet<IdentityConstraint> baseKeyRefSet = new HashSet<>(4);
        for (IdentityConstraintReference icr : base.getIdentityConstraints()) {
            IdentityConstraint ic = icr.getTarget();
            if (ic instanceof Unique) {
                baseUniqueSet.add(ic);
            } else if (ic instanceof Key) {
                baseKeySet.add(ic);
            } else if (ic instanceof KeyRef) {
                baseKeyRefSet.add(ic);
            }
        }

        HashSet<IdentityConstraint> subUniqueSet = new HashSet<>(4);
        HashSet<IdentityConstraint> subKeySet = new HashSet<>(4);
        HashSet<IdentityConstraint> subKeyRefSet = new HashSet<>(4);
        for (IdentityConstraintReference icr : sub.getIdentityConstraints()) {
            IdentityConstraint ic = icr.getTarget();
            if (ic instanceof Unique) {
                subUniqueSet.add(ic);
            } else if (ic instanceof Key) {
                subKeySet.add(ic);
            } else if (ic instanceof KeyRef) {
                subKeyRefSet.add(ic);
            }
        }

        // Only the numbers of unique, key and keyref constraints are compared, not their
        // definitions; this is why a warning follows whenever the base element has any.
        if (baseUniqueSet.size() > subUniqueSet.size()) {
            return "Element " + eName(base) + "in the base type has an xs:unique constraint that is not present in the restricted type";
        }

        if (baseKeySet.size() > subKeySet.size()) {
            return "Element " + eName(sub) + " in the base type has an xs:key constraint that is not present in the restricted type";
        }

        if (baseKeyRefSet.size() > subKeyRefSet.size()) {
            return "Element " + eName(sub) + " in the base type has an xs:keyref constraint that is not present in the restricted type";
        }

        if (baseUniqueSet.size() + baseKeySet.size() + baseKeyRefSet.size() > 0) {
            compiler.warning("Saxon is not able to verify that the identity constraints in element " + eName(sub)
                                     + " are compatible with those in the base type", "SXSD1009", sub);
        }

        // note that BlockSet=0 means NO bits turned on; this is very convenient for testing subsets in this way...
        if ((base.getBlock() & ~sub.getBlock()) != 0) {
            // Every bit set in the base's block must also be set in sub's. Example: the base
            // blocks extension and sub blocks nothing, so the AND with the complement is non-zero
            // and the check fails.
            return "The disallowed substitutions of element " + eName(sub) + "in the restricted content model (@block) " +
                    "must be a superset of those in the base content model";
        }

        return null;
    }

    private static String eName(ElementDecl e) {
        return Err.wrap(e.getDisplayName(), Err.ELEMENT);
    }

    /**
     * Check that this type subsumes the supplied type, where the supplied type is an xs:all type.
     *
     * @param sub the supplied type
     * @return null if no reason is found why the restriction is invalid; otherwise, return
     *         a reason why it is invalid (which may be displayed as an error message)
     * @throws SchemaException
     */
    /*@Nullable*/
    public String subsumesAll(/*@NotNull*/ UserComplexType sub, /*@NotNull*/ SchemaCompiler compiler) throws SchemaException {
        // Handles a restricted type with xs:all content over a base without it. A single element
        // particle is treated as that particle alone: sub's declared particle is set to it,
        // subsumes runs again, and setParticle is then called with the value getParticle returned
        // beforehand. In every other case only a base that is an element wildcard can be
        // restricted this way.
        AllModelGroup subAll = (AllModelGroup)sub.getAllCompositor().getGroup();
        if (subAll.getNumberOfElementParticles() == 1) {
            // With a single element particle, test the sub-type with that particle in place of its xs:all
            ModelGroup seq = new SequenceModelGroup();
            seq.addParticle(subAll.getSimplifiedContentModel().get(0));
            Particle temp = sub.getParticle();
            sub.setParticle(subAll.getSimplifiedContentModel().get(0));
            String message = subsumes(sub, compiler);
            sub.setParticle(temp);
            return message;
        }
        Particle base = makeExtendedParticle(compiler);
        EnterpriseConfiguration config = getConfiguration();
        if (base instanceof ElementWildcard) {
            int min = 0;
            int max = 0;
            // Each xs:all member must match the wildcard, and the summed min and max occurrences
            // must fit the wildcard's bounds. Example: members a (1..1) and b (0..1) give min 1
            // and max 2, which fit a wildcard with minOccurs 0 and maxOccurs 3.
            for (Particle p : subAll.getParticles()) {
                min += p.getMinOccurs();
                max += p.getMaxOccurs();    // possible unbounded + unbounded = (-2), which is less than unbounded...
                if (!((ElementWildcard)base).getWildcard().matches(p.getTargetComponentName(), true, config, this)) {
                    NamespaceUri uri = p.getTargetComponentName().getNamespaceUri();
                    return "The base type does not allow elements in " +
                            (uri.isEmpty() ? "no namespace" : "namespace " + uri);
                }
            }
            if (min < base.getMinOccurs()) {
                return "The derived type allows fewer elements to appear " + "than the base type requires in its @minOccurs";
            }
            if (base.getMaxOccurs() >= 0 && max > base.getMaxOccurs()) {
                return "The derived type allows more elements to appear than the base type permits in its @maxOccurs";
            }
            return null;
        }
        return "A type using xs:all cannot be validly derived from " + "this base type";
    }

    /**
     * Checks at compile time that a constructor's content fits this type. Each required attribute
     * in the declared group needs an expression that may create attributes. Inside a Block, that
     * means either a fixed attribute of that name or a child that might produce attributes. A
     * Block's fixed child elements are then run through the automaton, and content ending in a
     * non-final state is an error.
     */
    public void analyzeContentExpression(Expression expression, int kind) throws XPathException {
        Configuration config = getConfiguration();
        TypeHierarchy th = config.getTypeHierarchy();
        for (AttributeUse use : getAttributeGroup().getAttributeUses()) {
            if (use.isRequired()) {
                if (th.relationship(expression.getItemType(), NodeKindTest.ATTRIBUTE) == Affinity.DISJOINT) {
                    throw new XPathException(
                            "Type " + getDescription() + " defines a mandatory attribute " + use.getTargetComponentName().getDisplayName() +
                                    ", but there is no instruction to create such an attribute")
                            .withLocation(expression.getLocation())
                            .asStaticError();
                }
                // Only a Block can be searched child by child; any other expression passes this
                // test once its item type might include attributes.
                if (expression instanceof Block) {
                    Operand[] children = ((Block)expression).getOperanda();
                    boolean foundPossible = false;
                    if (children != null) {
                        for (Operand o : children) {
                            Expression child = o.getChildExpression();
                            if (child instanceof FixedAttribute) {
                                if (((FixedAttribute)child).getAttributeFingerprint() ==
                                        use.getAttributeDeclaration().getFingerprint()) {
                                    foundPossible = true;
                                    break;
                                }
                            } else if (th.relationship(child.getItemType(), NodeKindTest.ATTRIBUTE) != Affinity.DISJOINT) {
                                foundPossible = true;
                                break;
                            }
                        }
                    }
                    if (!foundPossible) {
                        XPathException err = new XPathException(
                                "Type " + getDescription() + " defines a mandatory attribute " +
                                        use.getTargetComponentName().getDisplayName() +
                                        ", but there is no instruction to create such an attribute")
                                .withLocation(expression.getLocation())
                                .asStaticError();
                        throw err;
                    }
                }
            }
        }

        // The element checks below need a Block, whose children are the constructed content in
        // order.
        if (expression instanceof Block) {
            Operand[] children = ((Block)expression).getOperanda();
            if (children == null) {
                return;
            }
            for (Operand o : children) {
                o.getChildExpression().checkPermittedContents(this, false);
            }

            // xs:all content has no automaton, so there is nothing to step through.
            if (getFiniteStateMachine() == null || isAllContent()) {
                // there are no content constraints to check
                return;
            }

            State state = getInitialState();
            Expression child = null;
            for (Operand o : children) {
                child = o.getChildExpression();
                // Example: with content model (a, b), a Block making a and then c fails, because
                // after a there is no edge for c; the error lists the allowed elements.
                if (child instanceof FixedElement) {
                    NodeName elementName =
                            ((FixedElement)child).getFixedElementName();
                    int fingerprint = ((FixedElement)child).getFixedElementName().getFingerprint();
                    Edge edge = state.getTransition(fingerprint, this);
                    if (edge == null) {
                        // see if the child matches the open content wildcard
                        FiniteStateMachine machine = getFiniteStateMachine();
                        Wildcard openContentWildcard = machine.getOpenContentWildcard();
                        if (openContentWildcard != null && openContentWildcard.matches(elementName, true, getConfiguration(), this)) {
                            // Interleaved open content accepts the element without moving. Suffix
                            // open content is only allowed from a final state, and then switches
                            // to SuffixState, after which every further element must match the
                            // wildcard.
                            if (machine.isOpenContentInterleaved()) {
                                // remain in the same state
                                continue;
                            } else if (state.isFinalState()) {
                                state = SuffixState.getInstance();
                                // enforce that all following elements match the wildcard
                                continue;
                            }
                        }
                        // If the type has extensions, the check is deferred until run-time
                        if (state.isFinalState() && !(getExtensionTypes().isEmpty())) {
                            // From a final state with extension types registered, an extension
                            // could still allow the element, so checking stops here. The state is
                            // final, so the check after the loop passes.
                            break;
                        }
                        CharSequence sb = state.listAllowedElements();
                        String message;
                        if (state instanceof SuffixState) {
                            message = "The content model does not allow element " +
                                    Err.wrap(elementName.getDisplayName(), Err.ELEMENT) +
                                    " to appear after an element that matches the suffix open content wildcard. ";
                        } else {
                            message = "The content model does not allow element " +
                                    Err.wrap(elementName.getDisplayName(), Err.ELEMENT) +
                                    " to appear here" +
                                    (openContentWildcard == null ? "" : " (it does not match the open content wildcard)") +
                                    ". " + sb;
                        }
                        throw new XPathException(message, "XPTY0004")
                                .withLocation(child.getLocation());
                    }
                    try {
                        state = edge.makeTransition(state);
                    } catch (ValidationException e) {
                        throw new XPathException(e.getMessage(), "XPTY0004")
                                .withLocation(expression.getLocation());
                    }
                } else {
                    // A child that might produce elements makes the content unknowable at compile
                    // time, so the method gives up. Children that cannot produce elements, such as
                    // text, do not move the automaton.
                    ItemType t = child.getItemType();
                    if (th.relationship(t, NodeKindTest.ELEMENT) != Affinity.DISJOINT) {
                        // The content is computed, so it cannot be checked at compile time
                        return;
                    }
                }
            }

            // Every fixed child has been consumed, so a non-final state means required elements
            // are missing. It is reported as empty content when the Block has no children, and
            // otherwise at the last child.
            if (!state.isFinalState()) {
                int len = children.length;
                if (len == 0) {
                    throw new XPathException("The generated content is empty: " +
                            "the schema requires at least one child element")
                            .withErrorCode("XPTY0004")
                            .withLocation(expression.getLocation());
                } else {
                    throw new XPathException("The generated content is incomplete: " +
                            "the schema requires further child elements")
                            .withErrorCode("XPTY0004")
                            .withLocation(children[len-1].getChildExpression().getLocation());
                }
            }
        } else {
            // the constructor is not a simple list of child elements constructors.
            // Therefore we can't do the check at this point, and leave it until run-time
            expression.checkPermittedContents(this, true);
        }
    }

    /**
     * Simple content atomizes through the content type, and mixed content gives the string value
     * as untypedAtomic. Nilled simple or mixed elements and empty content give an empty sequence.
     * Element-only content raises FOTY0012 as a type error.
     */
    public AtomicSequence atomize(/*@NotNull*/ NodeInfo node) throws XPathException {
        if (isSimpleContent()) {
            if (node.isNilled()) {
                return EmptyAtomicSequence.getInstance();
            }
            try {
                return getSimpleContentType().atomize(node);
            } catch (MissingComponentException e) {
                throw new XPathException("Can't get typed value; node is annotated with an incomplete type definition");
            }
        } else if (isMixedContent()) {
            if (node.isNilled()) {
                return EmptyAtomicSequence.getInstance();
            }
            return StringValue.makeUntypedAtomic(node.getUnicodeStringValue());
        } else if (isEmptyContent()) {
            return EmptyAtomicSequence.getInstance();
        } else {
            throw new XPathException("Cannot get the typed value of an element (" + node.getDisplayName() +
                    ") with element-only content")
                    .withErrorCode("FOTY0012")
                    .asTypeError();
        }
    }

    /**
     * Succeeds when derived is base or reaches it by climbing base types, and throws otherwise;
     * each type's derivation method on the way is tested against block. Example: C extends B and B
     * restricts A, checked against A with restriction blocked. C passes, but B's restriction bit
     * is blocked, and the rethrown message says C is not validly derived from A.
     */
    public static void checkTypeDerivation(ComplexType derived, SchemaType base, int block)
            throws SchemaException {
        boolean sameType = derived.isSameType(base);
        if (!sameType && (derived.getDerivationMethod() & block) != 0) {
            throw new SchemaException("Derivation of the requested type " + derived.getDescription() +
                    " is blocked either by the base type " + derived.getDescription() + " or by the element declaration");
        }
        if (sameType) {
            return;
        }
        SchemaType bx = AnyType.getInstance();
        SchemaType baseTypeOfD = derived.getBaseType();
        if (baseTypeOfD != null) {
            bx = baseTypeOfD;
        }
        if (base.isSameType(bx)) {
            return;
        }
        // Reaching xs:anyType without meeting base means base is not an ancestor.
        if (bx == AnyType.getInstance()) {
            throw new SchemaException("The requested type " + derived.getDescription() + " is not derived from the declared type " + base.getDescription());
        }
        if (bx.isComplexType()) {
            try {
                checkTypeDerivation((ComplexType)bx, base, block);
            } catch (SchemaException err) {
                throw new SchemaException("The requested type " + derived.getDescription() +
                        " is not validly derived from the declared type " + base.getDescription());
            }
        } else {
            String err = UserSimpleType.isTypeDerivationOK(
                    (SimpleType)bx, base, block);
            if (err != null) {
                throw new SchemaException(
                        "The requested type " + derived.getDescription() +
                                " is not validly derived from the declared type " + base.getDescription() + ". " + err);
            }
        }
    }


    /**
     * Fills the derived state without the validation checks. It only runs while the status is not
     * VALIDATED, and then sets it. The base is elaborated first, and the extended particle is just
     * the declared particle. The combined group is built with a null compiler, so declared
     * attributes are not validated. No automaton is built here.
     */
    @Override
    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        if (getValidationStatus() != SchemaValidationStatus.VALIDATED) {
            SchemaType base = getBaseType();
            if (base instanceof UserComplexType) {
                ((UserComplexType)base).elaborate(compiler);
            }
            xsdVersion = compiler.getLanguageVersion();
            extendedParticle = particle;
            if (particle != null) {
                particle.elaborate(compiler);
            }
            makeCombinedAttributeGroup(null);
            computeIsAllContent();
            extendedAttributes.buildCounterMap();
            for (AttributeUse att : extendedAttributes.getAttributeUses()) {
                att.elaborate(compiler);
            }
            makeContextDeterminedTypeMapForAttributes();
            makeContextDeterminedTypeMapForElements();
            setValidationStatus(SchemaValidationStatus.VALIDATED);
        }
    }


    /**
     * Writes the type as a complexType element carrying id, name, base, derivation, variety and
     * the block and final tokens. Then come open content, the combined attributes, the extended
     * particle and automaton for complex content, and the assertions. Token lists are space
     * separated, so both derivation bits give "extension restriction".
     */
    @Override
    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        String id = serializer.getId(this, true);
        serializer.startElement("complexType");
        serializer.emitAttribute("id", id);
        if (!isAnonymousType()) {
            serializer.emitAttribute("name", getName());
            if (!getTargetNamespace().isEmpty()) {
                serializer.emitAttribute("targetNamespace", getTargetNamespace().toString());
            }
        }
        serializer.emitAttribute("base", serializer.getTypeLink(getBaseType()));

        if (finalProhibitions != 0) {
            String ex = "";
            if ((finalProhibitions & DERIVATION_EXTENSION) != 0) {
                ex += (ex.isEmpty() ? "" : " ") + "extension";
            }
            if ((finalProhibitions & DERIVATION_RESTRICTION) != 0) {
                ex += (ex.isEmpty() ? "" : " ") + "restriction";
            }
            serializer.emitAttribute("final", ex);
        }
        if (block != 0) {
            String dis = "";
            if ((block & DERIVATION_EXTENSION) != 0) {
                dis = "extension";
            }
            if ((block & DERIVATION_RESTRICTION) != 0) {
                dis += (dis.isEmpty() ? "" : " ") + "restriction";
            }
            serializer.emitAttribute("block", dis);
        }
        serializer.emitAttribute("derivationMethod", getDerivationMethod() == DERIVATION_EXTENSION ? "extension" : "restriction");
        serializer.emitAttribute("abstract", isAbstract() ? "true" : "false");
        String varietyName;
        switch (variety) {
            case EMPTY:
                varietyName = "empty";
                break;
            case MIXED:
                varietyName = "mixed";
                break;
            case SIMPLE:
                varietyName = "simple";
                break;
            case ELEMENT_ONLY:
            default:
                varietyName = "element-only";
                break;
        }
        serializer.emitAttribute("variety", varietyName);

        if (isSimpleContent()) {
            SimpleType st = getSimpleContentType();
            serializer.emitAttribute("simpleType", serializer.getTypeLink(st));
        }

        // Only interleave and suffix open content are written; the switch throws for any other
        // mode that reaches it.
        if (openContentWildcard != null && openContentMode != OpenContentVariety.ABSENT && openContentMode != OpenContentVariety.NONE) {
            String modeName;
            switch(openContentMode) {
                case INTERLEAVE:
                    modeName = "interleave";
                    break;
                case SUFFIX:
                    modeName = "suffix";
                    break;
                default:
                    throw new IllegalStateException("openContent mode must be suffix or interleave");
            }
            String openContentId = serializer.getId(openContentWildcard, false);
            serializer.startElement("openContent");
            serializer.emitAttribute("mode", modeName);
            serializer.emitAttribute("wildcard", openContentId);
            serializer.endElement();
        }

        getCombinedAttributeGroup().serializeContents(serializer);

        if (isComplexContent()) {
            Particle particle = getParticle();
            if (particle != null) {
                particle.serializeParticle(serializer);
            }
            // The automaton is written only when its initial state exists.
            if (machine.getInitialState() != null) {
                machine.serialize(serializer);
            }

        }

        if (hasAssertions()) {
            for (Assertion assertion : getAssertions()) {
                assertion.serialize(serializer);
            }
        }

        serializer.endElement();
    }

    public FunctionItem getComponentAsFunction() {
        return UserComplexType.getComponentAsFunction(this);
    }

    /**
     * Wraps a complex type as a one-argument function from property name to value, and unknown
     * names give an empty sequence. "content type" and "open content" return further functions of
     * the same kind, built on each call. "final" lists restriction before extension; "prohibited
     * substitutions" lists extension before restriction. Attribute uses and the wildcard come from
     * the declared group, not the combined one.
     */
    public static FunctionItem getComponentAsFunction(ComplexType type) {
        CallableDelegate callable = new CallableDelegate((context, arguments) -> {
            String key = arguments[0].head().getStringValue();
            switch (key) {
                case "class":
                    return StringValue.bmp("Complex Type Definition");
                case "implementation":
                    return new ObjectValue<>(type);
                case "name":
                    if (type.isAnonymousType()) {
                        return EmptySequence.getInstance();
                    } else {
                        return new StringValue(type.getName(), BuiltInAtomicType.NCNAME);
                    }
                case "target namespace":
                    if (type.isAnonymousType()) {
                        return EmptySequence.getInstance();
                    } else {
                        return new AnyURIValue(type.getTargetNamespace().toUnicodeString());
                    }
                case "base type definition":
                    return type.getBaseType().getComponentAsFunction();
                case "final":
                    List<AtomicValue> list = new ArrayList<>();
                    int f = type.getFinalProhibitions();
                    if ((f & DERIVATION_RESTRICTION) != 0) {
                        list.add(StringValue.bmp("restriction"));
                    }
                    if ((f & DERIVATION_EXTENSION) != 0) {
                        list.add(StringValue.bmp("extension"));
                    }
                    return new AtomicArray(list);

                case "context":
                    if (type instanceof UserComplexType && !type.isAnonymousType()) {
                        // there is no way to get from the component to the name of the containing component
                        return EmptySequence.getInstance();
                    } else {
                        return EmptySequence.getInstance();
                    }
                case "derivation method":
                    return new StringValue(type.getDerivationMethod()==DERIVATION_RESTRICTION ? "restriction" : "extension");
                case "abstract":
                    return BooleanValue.get(type.isAbstract());
                case "attribute uses":
                    if (type instanceof UserComplexType) {
                        List<Item> list2 = new ArrayList<>();
                        for (AttributeUse use : ((UserComplexType)type).getAttributeGroup().getLocalAttributes()) {
                            list2.add(use.getComponentAsFunction());
                        }
                        return SequenceExtent.makeSequenceExtent(list2);
                    } else {
                        return EmptySequence.getInstance();
                    }
                case "attribute wildcard":
                    if (type instanceof UserComplexType) {
                        AttributeWildcard wild = ((UserComplexType)type).getAttributeGroup().getLocalAttributeWildcard();
                        if (wild == null) {
                            return EmptySequence.getInstance();
                        }
                        return wild.getComponentAsFunction();
                    } else {
                        return EmptySequence.getInstance();
                    }
                case "content type":
                    CallableDelegate content = new CallableDelegate((contentContext, contentArguments) -> {
                        String contentKey = contentArguments[0].head().getStringValue();
                        switch(contentKey) {
                            case "class": return StringValue.bmp("Content Type");
                            case "variety": {
                                String variety;
                                switch (type.getVariety()) {
                                    case EMPTY:
                                        variety = "empty";
                                        break;
                                    case MIXED:
                                        variety = "mixed";
                                        break;
                                    case ELEMENT_ONLY:
                                        variety = "element-only";
                                        break;
                                    default:
                                        variety = "simple";
                                        break;
                                }
                                return StringValue.bmp(variety);
                            }

                            // The cast here assumes a user-defined type.
                            case "particle": {
                                if (type.getVariety() == ComplexVariety.MIXED || type.getVariety() == ComplexVariety.ELEMENT_ONLY) {
                                    // This assumes a UserComplexType; its extended particle may be
                                    // absent when there is no element content.
                                    Particle p = ((UserComplexType)type).getParticle();
                                    if (p == null) {
                                        return EmptySequence.getInstance();
                                    }
                                    return p.getComponentAsFunction();
                                } else {
                                    return EmptySequence.getInstance();
                                }
                            }


                            case "open content": {
                                if (type instanceof UserComplexType) {
                                    final UserComplexType ctype = (UserComplexType)type;
                                    String mode = ctype.getOpenContentModeString();
                                    if ("interleave".equals(mode) || "suffix".equals(mode)) {
                                        CallableDelegate open = new CallableDelegate((openContext, openArguments) -> {
                                            String openKey = openArguments[0].head().getStringValue();
                                            switch (openKey) {
                                                case "class":
                                                    return StringValue.bmp("Open Content");
                                                case "mode":
                                                    return new StringValue(mode);
                                                case "wildcard":
                                                    return ((UserComplexType)type).getOpenContentWildcard().getComponentAsFunction();
                                            }
                                            return EmptySequence.getInstance();
                                        });
                                        return new CallableFunction(1, open, SpecificFunctionType.COMPONENT_FUNCTION_TYPE);
                                    } else {
                                        return EmptySequence.getInstance();
                                    }
                                } else {
                                    return EmptySequence.getInstance();
                                }
                            }

                            case "simple type definition":
                                if (type.isSimpleContent()) {
                                    return type.getSimpleContentType().getComponentAsFunction();
                                } else {
                                    return EmptySequence.getInstance();
                                }
                        }
                        return EmptySequence.getInstance();
                    });
                    return new CallableFunction(1, content, SpecificFunctionType.COMPONENT_FUNCTION_TYPE);
                case "prohibited substitutions":
                    list = new ArrayList<>();
                    int s = type.getBlock();
                    if ((s & DERIVATION_EXTENSION) != 0) {
                        list.add(StringValue.bmp("extension"));
                    }
                    if ((s & DERIVATION_RESTRICTION) != 0) {
                        list.add(StringValue.bmp("restriction"));
                    }
                    return new AtomicArray(list);
                case "assertions":
                    if (type instanceof UserComplexType) {
                        List<Item> list2 = new ArrayList<>();
                        for (Assertion assertion : ((UserComplexType)type).getAssertions()) {
                            list2.add(assertion.getComponentAsFunction());
                        }
                        return SequenceExtent.makeSequenceExtent(list2);
                    } else {
                        return EmptySequence.getInstance();
                    }
            }
            return EmptySequence.getInstance();
        });
        return new CallableFunction(1, callable, SpecificFunctionType.COMPONENT_FUNCTION_TYPE);
    }

    /**
     * The first matching rule wins, so the order matters: simple content, empty content, xs:all,
     * mixed, then any element wildcard or open content. Past those, exactly one permitted child
     * name gives a list layout when it may repeat, tagged with its fingerprint, as in "list/1234"
     * for fingerprint 1234; otherwise it gives "record". Several names give "sequence", and a
     * schema exception gives "mixed".
     */
    @Override
    public String getPreferredJsonLayout() {
        if (isSimpleContent()) {
            return "simple-plus";
        } else if (isEmptyContent()) {
            if (allowsAttributes()) {
                return "empty-plus";
            } else {
                return "empty";
            }
        } else if (isAllContent()) {
            return "record";
        } else if (isMixedContent()) {
            return "mixed";

        } else if (containsElementWildcard()) {
            return "sequence";
        } else if (openContentMode == OpenContentVariety.SUFFIX || openContentMode == OpenContentVariety.INTERLEAVE) {
            return "sequence";
        } else {
            IntHashSet children = new IntHashSet();
            try {
                gatherAllPermittedChildren(children, false);
            } catch (SchemaException e) {
                return "mixed";
            }
            if (children.size() == 1) {
                IntIterator iter = children.iterator();
                iter.hasNext();
                int fp = iter.next();
                int card = getElementParticleCardinality(fp, true);
                if (Cardinality.allowsMany(card)) {
                    return (allowsAttributes() ? "list-plus" : "list") + "/" + fp;
                } else {
                    return "record";
                }
            } else {
                return "sequence";
            }
        }
    }
}
