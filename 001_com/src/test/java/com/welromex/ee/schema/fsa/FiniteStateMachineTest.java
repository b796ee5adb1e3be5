/*
 * Builds complex types from hand-made particles, compiles them into finite state machines, and
 * drives the machines name by name to see which sequences they accept. Other tests cover how
 * occurrence limits are relaxed, restriction checks with subsumesMachine, and refusal of ambiguous
 * models. Declarations are shared by name in decls, and messages reported while compiling are
 * collected in reported.
 */
package com.welromex.ee.schema.fsa;

import static org.junit.jupiter.api.Assertions.*;

import com.welromex.config.EnterpriseConfiguration;
import com.welromex.ee.schema.ChoiceModelGroup;
import com.welromex.ee.schema.ElementDecl;
import com.welromex.ee.schema.ElementParticle;
import com.welromex.ee.schema.ModelGroup;
import com.welromex.ee.schema.ModelGroupParticle;
import com.welromex.ee.schema.Particle;
import com.welromex.ee.schema.SchemaCompiler;
import com.welromex.ee.schema.SequenceModelGroup;
import com.welromex.ee.schema.TypeReference;
import com.welromex.ee.schema.UserComplexType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.saxon.om.NamespaceUri;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XmlProcessingIncident;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.ComplexVariety;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.ValidationException;

import org.junit.jupiter.api.Test;

class FiniteStateMachineTest {

    private final EnterpriseConfiguration config = new EnterpriseConfiguration();
    private final Map<String, ElementDecl> decls = new HashMap<>();
    private final List<String> reported = new ArrayList<>();
    /**
     * compile sets this and walk reads it, so walk needs a compile first.
     */
    private UserComplexType type;

    FiniteStateMachineTest() {
        config.setErrorReporterFactory(c -> e -> reported.add(((XmlProcessingIncident) e).getMessage()));
    }

    /**
     * A name that is already in decls reuses its declaration. A max of -1 is used below for
     * unbounded.
     */
    private ElementParticle element(String name, int min, int max) {
        ElementDecl decl = decls.computeIfAbsent(name, n -> {
            ElementDecl d = new ElementDecl(config, false, null);
            d.setElementName(new StructuredQName("", NamespaceUri.NULL, n));
            return d;
        });
        ElementParticle p = new ElementParticle(config, null);
        p.setReference(decl);
        p.setMinOccurs(min);
        p.setMaxOccurs(max);
        return p;
    }

    private ModelGroupParticle group(ModelGroup group, Particle... particles) {
        for (Particle p : particles) {
            group.addParticle(p);
        }
        ModelGroupParticle mgp = new ModelGroupParticle(config, null);
        mgp.setTarget(group);
        return mgp;
    }

    /**
     * Each call replaces type. makeAllAutomata runs after compile so the machine exists before
     * walk reads the initial state.
     */
    private void compile(Particle content) throws SchemaException {
        SchemaCompiler compiler = new SchemaCompiler(config);
        type = new UserComplexType(config, null);
        type.setVariety(ComplexVariety.ELEMENT_ONLY);
        type.setBaseTypeReference(new TypeReference(AnyType.getInstance().getFingerprint(), config, null));
        type.setParticle(content);
        type.compile(compiler);
        compiler.makeAllAutomata();
    }

    /**
     * Returns no plus the name when a name has no edge, or the message of a ValidationException
     * from a lookup or transition. Otherwise it returns ok or incomplete, depending on whether the
     * final state accepts.
     */
    private String walk(String... names) {
        State state = type.getInitialState();
        try {
            for (String name : names) {
                Edge edge = state.getTransition(decls.get(name).getFingerprint(), type);
                if (edge == null) {
                    return "no " + name;
                }
                state = edge.makeTransition(state);
            }
        } catch (ValidationException e) {
            return e.getMessage();
        }
        return state.isFinalState() ? "ok" : "incomplete";
    }

    @Test
    void compiledContentModelAcceptsValidSequencesOnly() throws SchemaException {
        // (a, b{2,3}, (c | d))
        compile(group(new SequenceModelGroup(), element("a", 1, 1), element("b", 2, 3),
                group(new ChoiceModelGroup(), element("c", 1, 1), element("d", 1, 1))));
        // Compiling yields a determinized start state.
        assertTrue(type.getFiniteStateMachine().getInitialState() instanceof DeterminizedState);
        assertEquals("ok", walk("a", "b", "b", "c"));
        assertEquals("ok", walk("a", "b", "b", "b", "d"));
        // b cannot start the sequence, because a must come first.
        assertEquals("no b", walk("b", "a"));
        // The choice accepts only one of c and d.
        assertEquals("no d", walk("a", "b", "b", "c", "d"));
        // After two b the model still needs c or d.
        assertEquals("incomplete", walk("a", "b", "b"));
        // Too few b shows up as a validation error, not as a missing edge.
        assertTrue(walk("a", "b", "c").startsWith("Too few occurrences"), walk("a", "b", "c"));
        // A fourth b goes past the maximum of three and raises an error too.
        assertTrue(walk("a", "b", "b", "b", "b").startsWith("Too many occurrences"), walk("a", "b", "b", "b", "b"));
    }

    @Test
    void occurrenceLimitsBeyondCompilerBoundsAreRelaxed() throws SchemaException {
        // With these limits, the pair's maxOccurs 3 and minOccurs 2 are both relaxed, and reported
        // shows maxOccurs treated first.
        config.setOccurrenceLimits(1, 2);
        ModelGroupParticle pair = group(new SequenceModelGroup(), element("a", 1, 1), element("b", 1, 1));
        pair.setMinOccurs(2);
        pair.setMaxOccurs(3);
        compile(pair);
        assertEquals(List.of("maxOccurs value of 3 treated as unbounded", "minOccurs value of 2 treated as 1"), reported);
        assertEquals("ok", walk("a", "b"));
        // Relaxed to 1..unbounded, four repetitions are accepted.
        assertEquals("ok", walk("a", "b", "a", "b", "a", "b", "a", "b"));
        // Half a pair leaves the machine in a non-final state.
        assertEquals("incomplete", walk("a", "b", "a"));
    }

    @Test
    void restrictionOfAnUnboundedRepeatEndsAndKeepsTheBaseMaximum() throws SchemaException {
        // (a{2,unbounded}, b) restricting itself and (a{2,5}, b)
        compile(group(new SequenceModelGroup(), element("a", 2, 5), element("b", 1, 1)));
        // Each machine is kept before the next compile replaces type.
        FiniteStateMachine five = type.getFiniteStateMachine();
        compile(group(new SequenceModelGroup(), element("a", 2, -1), element("b", 1, 1)));
        FiniteStateMachine open = type.getFiniteStateMachine();
        SchemaCompiler compiler = new SchemaCompiler(config);
        // A null result means the restriction is accepted. The preemptive timeout fails the test
        // if comparing a machine with an unbounded repeat against itself never ends.
        assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> assertNull(FiniteStateMachine.subsumesMachine(open, open, compiler)));
        // The base comes first: five, with a{2,5}, cannot be restricted by the unbounded open
        // machine.
        assertEquals("Occurrence limits on the restricted type exceed those on base type",
                FiniteStateMachine.subsumesMachine(five, open, compiler));
    }

    @Test
    void sameElementInTwoParticlesIsAmbiguous() {
        // Both particles in the choice share one declaration for a, so compiling refuses the
        // model.
        SchemaException e = assertThrows(SchemaException.class,
                () -> compile(group(new ChoiceModelGroup(), element("a", 1, 1), element("a", 0, 1))));
        assertTrue(e.getMessage().startsWith("Ambiguous content model: element particle ")
                && e.getMessage().endsWith(" appears in more than one place in the content model"), e.getMessage());
    }
}
