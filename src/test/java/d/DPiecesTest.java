/*
 * Checks the runtime pieces with worked JUnit 4 examples that read as expected input and output
 * pairs. Two helpers build the inputs: walk collects whatever a progression's for-each loop yields
 * into a list, and ref builds a fresh object from identical constructor arguments each time it is
 * called.
 */
package d;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Examples for the shrunk Kotlin runtime pieces under d. */
public class DPiecesTest {

    private static List<Integer> walk(d.m.a progression) {
        List<Integer> values = new ArrayList<>();
        // Each element is cast to Integer, so an element of any other type fails the test with a
        // ClassCastException instead of being collected.
        for (Object value : progression) values.add((Integer) value);
        return values;
    }

    private static d.k.b.i ref() {
        // The trailing braces create an anonymous subclass, and every call yields an instance of
        // that same class, so the equality test compares two distinct objects with equal contents
        // rather than one object with itself.
        return new d.k.b.i(d.k.b.a.j, DPiecesTest.class, "size", "getSize()I", 0) { };
    }

    @Test
    public void failureGivesItsThrowable() {
        Exception ex = new IllegalStateException("boom");
        assertSame(ex, c_2.a(new c_2.a(ex)));
        assertNull(c_2.a("value"));
        assertNull(c_2.a(null));
    }

    @Test
    public void propertyReferencesAreEqualByOwnerNameAndSignature() {
        d.k.b.i first = ref();
        d.k.b.i second = ref();
        assertEquals(first, second);
        // Equal objects must also give equal hash codes, so this guards the hashCode side of the
        // equals contract.
        assertEquals(first.hashCode(), second.hashCode());
        assertEquals("property size (Kotlin reflection is not available)", first.toString());
    }

    @Test
    public void progressionsWalkByStep() {
        // The expected values add 3 from 1 (1, 4, 7, 10) and stop there, since the next value, 13,
        // passes 10; the next case steps by -4 from 10 (10, 6, 2) and stops before -2.
        assertEquals(Arrays.asList(1, 4, 7, 10), walk(new d.m.a(1, 10, 3)));
        assertEquals(Arrays.asList(10, 6, 2), walk(new d.m.a(10, 1, -4)));
    }

    @Test
    public void stringHelpers() {
        assertEquals("png", d.p.d_2.c("image.png", '.', "image.png", 2));
        assertEquals("none", d.p.d_2.c("image", '.', "none", 0));
        assertEquals(2, d.p.d_2.b(new StringBuilder("Hello"), 'l', 0, false, 0));
        // This case and the last one pass the same "Hello" and 'L' and differ only in the boolean
        // argument, yet expect 2 against -1: index 2 is the first 'l'.
        assertEquals(2, d.p.d_2.b("Hello", 'L', 0, true, 0));
        assertEquals(2, d.p.d_2.b("Hello", 'l', 0, false, 0));
        assertEquals(-1, d.p.d_2.b("Hello", 'z', 0, true, 0));
        assertEquals(-1, d.p.d_2.b("Hello", 'L', 0, false, 0));
    }

    @Test
    public void nullParameterIsNamed() {
        try {
            d.k.b.f.e(null, "x");
            // Reached only when the call returns normally, so a call that does not throw fails the
            // test.
            fail();
        } catch (NullPointerException e) {
            // The message is also the assertion's text, so a failing run shows what it said.
            assertTrue(e.getMessage(), e.getMessage().contains("x"));
        }
    }
}
