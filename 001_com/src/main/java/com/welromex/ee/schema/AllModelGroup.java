package com.welromex.ee.schema;

import com.welromex.config.EnterpriseConfiguration;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.Err;
import net.sf.saxon.type.MissingComponentException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.z.IntHashMap;
import net.sf.saxon.z.IntToIntHashMap;
import net.sf.saxon.z.IntToIntMap;

/**
 * An AllModelGroup represents the contents of an xs:all element in the schema. The children
 * may appear in any order; each particle limits only the number of times its elements appear.
 * <p>For validation the group is compiled into a set of counters, one per particle: the wildcards
 * come first (in the order of {@link #getWildcards()}), then the element particles. The counter
 * map takes the fingerprint of an element name (including the names of substitution group
 * members) to the index of its counter, and the arrays returned by {@link #getMinima()},
 * {@link #getMaxima()} and {@link #getNameCodes()} are indexed the same way.</p>
 */

public class AllModelGroup extends ModelGroup {

    /**
     * The validation tables, built by {@link #elaborate} or on first use. They describe the
     * simplified content model, so a group nested in this one contributes its own particles.
     */
    private List<ElementWildcard> wildcards;
    private int numberOfElementParticles;
    private int[] minima;
    private int[] maxima;
    private StructuredQName[] nameCodes;
    private IntToIntMap counterMap;
    private IntHashMap<ElementDecl> declarationMap;

    public AllModelGroup() {
    }

    @Override
    public String getCompositorName() {
        return "all";
    }

    /**
     * An xs:all group matches empty content only if every particle in it can be empty
     */

    @Override
    public boolean isEmptiable() throws MissingComponentException {
        for (Particle particle : contentModel) {
            if (!particle.isEmptiable()) {
                return false;
            }
        }
        return true;
    }

    /**
     * An xs:all group is pointless when it has no particles, or when it sits directly inside
     * another xs:all group, into which its particles are then merged.
     */

    @Override
    public boolean isPointless(ModelGroup container) {
        return contentModel.isEmpty() || container instanceof AllModelGroup;
    }

    /**
     * An xs:all group always counts as containing an xs:all group
     */

    @Override
    public boolean containsAll(boolean simplified) {
        return true;
    }

    @Override
    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // The only model groups allowed inside xs:all are references to other xs:all groups
        // (XSD 1.1), and those must occur exactly once.
        for (Particle p : contentModel) {
            if (p instanceof ModelGroupParticle) {
                ModelGroupParticle mgp = (ModelGroupParticle) p;
                mgp.tryToResolve(compiler, false);
                // An unresolved reference skips the xs:all check here; only the occurrence limits
                // are still enforced for it.
                if (mgp.isResolved() && !mgp.getGroup().containsAll(false)) {
                    compiler.error("A group referenced within an <xs:all> model group must itself be an <xs:all> group", this);
                    return false;
                }
                if (mgp.getMinOccurs() != 1 || mgp.getMaxOccurs() != 1) {
                    compiler.error("A group reference within <xs:all> must have minOccurs and maxOccurs equal to 1", this);
                    return false;
                }
            }
        }
        return super.validate(compiler);
    }

    /**
     * Build the tables used for validating instances against this group
     *
     * @param compiler the schema compiler in use
     * @throws SchemaException if a referenced component is missing
     */

    @Override
    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        // Nested groups are elaborated first, so their simplified content models are ready to be
        // flattened by buildTables.
        for (Particle p : contentModel) {
            if (p instanceof ModelGroupParticle) {
                ((ModelGroupParticle) p).elaborate(compiler);
            }
        }
        buildTables();
    }

    private void buildTables() throws MissingComponentException {
        List<ElementWildcard> cards = new ArrayList<>();
        List<ElementParticle> elements = new ArrayList<>();
        for (Particle p : flatten(getSimplifiedContentModel())) {
            if (p instanceof ElementWildcard) {
                cards.add((ElementWildcard) p);
            } else if (p instanceof ElementParticle) {
                elements.add((ElementParticle) p);
            }
        }
        // For example, one wildcard and two element particles give three counters: the wildcard at
        // 0 and the elements at 1 and 2.
        int size = cards.size() + elements.size();
        int[] min = new int[size];
        int[] max = new int[size];
        StructuredQName[] names = new StructuredQName[size];
        IntToIntMap counters = new IntToIntHashMap(size * 2 + 2);
        IntHashMap<ElementDecl> declarations = new IntHashMap<>(size * 2 + 2);
        int slot = 0;
        for (ElementWildcard w : cards) {
            min[slot] = w.getMinOccurs();
            max[slot] = w.getMaxOccurs();
            slot++;
        }
        for (ElementParticle e : elements) {
            ElementDecl decl = e.getDeclaration();
            min[slot] = e.getMinOccurs();
            max[slot] = e.getMaxOccurs();
            names[slot] = decl.getComponentName();
            counters.put(decl.getFingerprint(), slot);
            declarations.put(decl.getFingerprint(), decl);
            slot++;
        }
        // Members of a substitution group share the counter of their head. A member that is also
        // named by a particle of its own keeps that particle's counter.
        slot = cards.size();
        for (ElementParticle e : elements) {
            for (ElementDecl member : e.getDeclaration().getSubstitutionGroupMembers()) {
                int fp = member.getFingerprint();
                // A member reachable from two heads keeps the counter of the head listed first.
                if (!counters.find(fp)) {
                    counters.put(fp, slot);
                    declarations.put(fp, member);
                }
            }
            slot++;
        }
        // The fields are set only after everything is built, and counterMap comes last, because
        // ensureTables treats a non-null counterMap as meaning the tables exist. If buildTables
        // throws, the next call tries again.
        wildcards = cards;
        numberOfElementParticles = elements.size();
        minima = min;
        maxima = max;
        nameCodes = names;
        declarationMap = declarations;
        counterMap = counters;
    }

    /**
     * Expand the particles of nested xs:all groups (reached through group references) in place, so
     * that the result holds only element particles and wildcards
     */

    private static List<Particle> flatten(List<Particle> particles) throws MissingComponentException {
        List<Particle> result = new ArrayList<>(particles.size());
        for (Particle p : particles) {
            // Only references to xs:all groups are expanded. Any other model group stays in the
            // list as a single particle.
            if (p instanceof ModelGroupParticle && ((ModelGroupParticle) p).getGroup().containsAll(false)) {
                result.addAll(flatten(((ModelGroupParticle) p).getGroup().getSimplifiedContentModel()));
            } else {
                result.add(p);
            }
        }
        return result;
    }

    private void ensureTables() {
        if (counterMap == null) {
            try {
                buildTables();
            } catch (MissingComponentException e) {
                // The getters cannot throw checked exceptions, so the failure is rethrown
                // unchecked, keeping only the message.
                throw new IllegalStateException(e.getMessage());
            }
        }
    }

    /**
     * Get the element wildcards of the group, in the order of their counters
     * @return the wildcard particles
     */

    public List<ElementWildcard> getWildcards() {
        ensureTables();
        return wildcards;
    }

    /**
     * Get the minimum number of occurrences allowed for each counter
     * @return the minOccurs values, indexed by counter
     */

    public int[] getMinima() {
        ensureTables();
        return minima;
    }

    /**
     * Get the maximum number of occurrences allowed for each counter
     * @return the maxOccurs values, indexed by counter; -1 means unbounded
     */

    public int[] getMaxima() {
        ensureTables();
        return maxima;
    }

    /**
     * Get the element names of the counters
     * @return the names, indexed by counter; null in the slots of wildcards
     */

    public StructuredQName[] getNameCodes() {
        ensureTables();
        return nameCodes;
    }

    /**
     * Get the map from element fingerprints to counters
     * @return the counter map; a name matched by no element particle gives the map's default value
     */

    public IntToIntMap getCounterMap() {
        ensureTables();
        return counterMap;
    }

    /**
     * Get the map from element fingerprints to the element declarations that govern them
     * @return the declaration map
     */

    public IntHashMap<ElementDecl> getDeclarationMap() {
        ensureTables();
        return declarationMap;
    }

    /**
     * Get the number of element particles (not counting wildcards) in the simplified group
     * @return the number of element particles
     */

    public int getNumberOfElementParticles() {
        ensureTables();
        return numberOfElementParticles;
    }

    /**
     * Check that a base type whose content model is an xs:all group subsumes a derived type, that is,
     * that every content allowed by the derived type is allowed by the base type.
     *
     * @param base     the base type, whose content is an xs:all group
     * @param sub      the type derived by restriction
     * @param compiler the schema compiler
     * @return null if no reason is found why the restriction is invalid; otherwise a reason why it
     * is invalid
     * @throws SchemaException if a component is missing
     */

    public static String allSubsumes(UserComplexType base, UserComplexType sub, SchemaCompiler compiler)
            throws SchemaException {
        if (sub.isEmptyContent()) {
            return base.isEmptiable() ? null :
                    "Derived type has empty content model, but base type does not allow empty content";
        }
        ModelGroupParticle baseCompositor = base.getAllCompositor();
        if (baseCompositor == null) {
            return "Cannot locate the xs:all compositor of the base type " + base.getDescription();
        }
        List<Particle> baseParticles = flatten(baseCompositor.getGroup().getSimplifiedContentModel());

        // Find the particles of the derived type, with a flag saying whether they are alternatives
        List<Particle> subParticles;
        boolean alternatives = false;
        Particle subParticle;
        if (sub.isAllContent()) {
            // The cast is safe here because getAllCompositor returns a ModelGroupParticle.
            subParticle = sub.getAllCompositor();
            subParticles = flatten(((ModelGroupParticle) subParticle).getGroup().getSimplifiedContentModel());
        } else {
            subParticle = sub.getParticle();
            if (subParticle == null) {
                return base.isEmptiable() ? null :
                        "Derived type has empty content model, but base type does not allow empty content";
            }
            if (subParticle instanceof ModelGroupParticle) {
                if (subParticle.getMaxOccurs() != 1) {
                    return "A repeated model group cannot be validly derived from a type defined using xs:all";
                }
                ModelGroup group = ((ModelGroupParticle) subParticle).getGroup();
                subParticles = group.getSimplifiedContentModel();
                // In a choice, each alternative may be absent, so its minOccurs is counted as 0
                // below.
                alternatives = group instanceof ChoiceModelGroup;
            } else {
                subParticles = new ArrayList<>(1);
                subParticles.add(subParticle);
            }
        }
        // A minOccurs of 0 on the outer particle lets the derived content be empty as a whole.
        if (subParticle.getMinOccurs() == 0 && !base.isEmptiable()) {
            return "The derived type allows empty content, but the base type does not";
        }

        EnterpriseConfiguration config = base.getConfiguration();
        int n = baseParticles.size();
        int[] minFound = new int[n];
        int[] maxFound = new int[n];
        boolean[] used = new boolean[n];
        for (Particle p : subParticles) {
            int pMin = alternatives ? 0 : p.getMinOccurs();
            int pMax = p.getMaxOccurs();
            int match = -1;
            if (p instanceof ElementParticle) {
                ElementDecl decl = ((ElementParticle) p).getDeclaration();
                int fp = decl.getFingerprint();
                // Element particles are tried first, and the first base particle that accepts the
                // name decides. If its declaration does not match, the whole check fails at once.
                for (int i = 0; i < n && match < 0; i++) {
                    Particle bp = baseParticles.get(i);
                    if (bp instanceof ElementParticle && bp.getElementParticleType(fp) != null) {
                        ElementDecl baseDecl = matchingDeclaration(((ElementParticle) bp).getDeclaration(), fp);
                        String reason = UserComplexType.elementParticleMatches(baseDecl, decl, compiler);
                        if (reason != null) {
                            return reason;
                        }
                        match = i;
                    }
                }
                // Wildcards are tried only when no base element particle accepted the name.
                for (int i = 0; i < n && match < 0; i++) {
                    Particle bp = baseParticles.get(i);
                    if (bp instanceof ElementWildcard &&
                            ((ElementWildcard) bp).getWildcard().matches(decl.getComponentName(), true, config, base)) {
                        match = i;
                    }
                }
                if (match < 0) {
                    return "Element " + Err.wrap(decl.getDisplayName(), Err.ELEMENT) +
                            " is not allowed by the xs:all content model of the base type";
                }
            } else if (p instanceof ElementWildcard) {
                Wildcard w = ((ElementWildcard) p).getWildcard();
                for (int i = 0; i < n && match < 0; i++) {
                    Particle bp = baseParticles.get(i);
                    if (bp instanceof ElementWildcard) {
                        Wildcard bw = ((ElementWildcard) bp).getWildcard();
                        if (w.isSubset(bw, config.getNamePool()) &&
                                Wildcard.isNotStronger(bw.getProcessContents(), w.getProcessContents())) {
                            match = i;
                        }
                    }
                }
                if (match < 0) {
                    return "A wildcard in the derived type is not subsumed by any wildcard of the xs:all content model of the base type";
                }
            } else {
                return "A nested model group cannot be validly derived from a type defined using xs:all";
            }
            // Occurrences are summed over every derived particle that maps to the same base
            // particle. For example, maxima 2 and 3 give 5, and any unbounded maximum makes the
            // sum unbounded.
            used[match] = true;
            minFound[match] += pMin;
            if (pMax == Particle.UNBOUNDED || maxFound[match] == Particle.UNBOUNDED) {
                maxFound[match] = Particle.UNBOUNDED;
            } else {
                maxFound[match] += pMax;
            }
        }

        for (int i = 0; i < n; i++) {
            Particle bp = baseParticles.get(i);
            String what = (bp instanceof ElementParticle)
                    ? "element " + Err.wrap(((ElementParticle) bp).getDeclaration().getDisplayName(), Err.ELEMENT)
                    : "the element wildcard";
            if (!used[i]) {
                // A base particle that nothing maps to is acceptable only if it may be absent.
                if (bp.getMinOccurs() > 0 && !bp.isEmptiable()) {
                    return "The base type requires " + what + ", which the derived type does not allow";
                }
                continue;
            }
            if (minFound[i] < bp.getMinOccurs()) {
                return "The derived type allows fewer occurrences of " + what + " than the base type requires in its @minOccurs";
            }
            int bMax = bp.getMaxOccurs();
            // For example, a base maxOccurs of 3 against a summed 5 fails, as does any unbounded
            // sum.
            if (bMax != Particle.UNBOUNDED && (maxFound[i] == Particle.UNBOUNDED || maxFound[i] > bMax)) {
                return "The derived type allows more occurrences of " + what + " than the base type permits in its @maxOccurs";
            }
        }
        return null;
    }

    /**
     * Picks the declaration named by the fingerprint, either the head or one of its substitution
     * group members. If neither matches, the head is returned.
     */
    private static ElementDecl matchingDeclaration(ElementDecl head, int fingerprint) {
        if (head.getFingerprint() == fingerprint) {
            return head;
        }
        for (ElementDecl member : head.getSubstitutionGroupMembers()) {
            if (member.getFingerprint() == fingerprint) {
                return member;
            }
        }
        return head;
    }

}
