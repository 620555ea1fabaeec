/*
 * Checks that UnaryFn wraps a Clojure IFn and answers as an ojAlgo UnaryFunction, a
 * java.util.function Function and a DoubleUnaryOperator over doubles, floats, longs and
 * BigDecimals. One squaring function, evaluated from Clojure source, drives every test. The tests
 * cover composition, matrix element updates, cloning, identity-based equality, and the invoke Var
 * that is looked up at call time.
 */
package lanmetro.lambda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import clojure.java.api.Clojure;
import clojure.lang.IFn;
import clojure.lang.Var;

import java.math.BigDecimal;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Function;

import org.junit.jupiter.api.Test;
import org.ojalgo.function.UnaryFunction;
import org.ojalgo.function.constant.PrimitiveMath;
import org.ojalgo.matrix.store.R064Store;

class UnaryFnTest {

    /**
     * Reads the source text into a form, then evaluates it through clojure.core/eval to get a
     * compiled function.
     */
    private static IFn eval(String code) {
        return (IFn) Clojure.var("clojure.core", "eval").invoke(Clojure.read(code));
    }

    private final UnaryFn square = new UnaryFn(eval("(fn [x] (* x x))"));

    @Test
    void evaluatesTheWrappedFunction() {
        assertEquals(9.0, square.invoke(3.0));
        assertEquals(6.25f, square.invoke(2.5f));
        // The Comparable cast picks that overload; 1.5 × 1.5 gives BigDecimal 2.25, whose scale of
        // 2 must match for equals.
        assertEquals(new BigDecimal("2.25"), square.invoke((Comparable) new BigDecimal("1.5")));
        assertEquals(16L, square.apply((Object) 4L));
        assertEquals(25.0, square.applyAsDouble(5.0));
        assertEquals(Double.valueOf(9.0), square.invoke(Double.valueOf(3.0)));
        UnaryFn dec = new UnaryFn((IFn) Clojure.var("clojure.core", "dec"));
        assertEquals(Double.valueOf(9.5), dec.invoke(Double.valueOf(10.5)));
    }

    @Test
    void ojAlgoModifiesEveryElement() {
        R064Store matrix = R064Store.FACTORY.rows(new double[][] { { 1, 2 }, { 3, 4 } });
        matrix.modifyAll(square);
        assertEquals(R064Store.FACTORY.rows(new double[][] { { 1, 4 }, { 9, 16 } }), matrix);
    }

    @Test
    void composesWithEachKindOfFunction() {
        UnaryFunction inc = new UnaryFn((IFn) Clojure.var("clojure.core", "inc"));
        // compose runs inc first, so (2+1)² = 9, while andThen squares first, so 2²+1 = 5.
        assertEquals(9.0, square.compose(inc).invoke(2.0));
        assertEquals(5.0, square.andThen(inc).invoke(2.0));
        Function<Double, Double> plusOne = x -> x + 1;
        assertEquals(9.0, ((Function<Double, Double>) square.compose(plusOne)).apply(2.0));
        assertEquals(5.0, ((Function<Double, Double>) square.andThen(plusOne)).apply(2.0));
        // Doubling first gives (3·2)² = 36; squaring first gives 3²·2 = 18.
        assertEquals(36.0, square.compose((DoubleUnaryOperator) x -> x * 2).applyAsDouble(3.0));
        assertEquals(18.0, square.andThen((DoubleUnaryOperator) x -> x * 2).applyAsDouble(3.0));
    }

    @Test
    void tellsWhetherAFunctionModifiesZero() {
        // exp(0) = 1 changes zero, while sqrt(0) = 0 leaves it.
        assertTrue(square.isZeroModified(PrimitiveMath.EXP));
        assertFalse(square.isZeroModified(PrimitiveMath.SQRT));
    }

    @Test
    void clonesAndComparesByIdentity() {
        UnaryFn copy = (UnaryFn) square.clone();
        assertNotSame(square, copy);
        assertEquals(16.0, copy.invoke(4.0));
        // A clone computes the same values but is still unequal, because equality and the hash
        // code follow object identity.
        assertFalse(square.equals(copy));
        assertEquals(System.identityHashCode(square), square.hashCode());
        assertTrue(square.toString().startsWith("lanmetro.lambda.UnaryFn@"));
    }

    @Test
    void looksItsFunctionUpOnEveryCall() {
        // The finally block restores the saved root so that later calls and tests see the normal
        // function again.
        Var invoke = (Var) Clojure.var("ojalgo-clj.lambda", "UnaryFn-invoke");
        Object root = invoke.getRawRoot();
        try {
            // The replacement ignores its first argument and negates the second, so 3 gives −3 and
            // square's own body is bypassed.
            invoke.bindRoot(eval("(fn [_ x] (- x))"));
            assertEquals(-3.0, square.invoke(3.0));
            invoke.unbindRoot();
            UnsupportedOperationException e = assertThrows(UnsupportedOperationException.class,
                    () -> square.invoke(3.0));
            assertEquals("invoke (ojalgo-clj.lambda/UnaryFn-invoke not defined?)", e.getMessage());
        } finally {
            invoke.bindRoot(root);
        }
        assertEquals(9.0, square.invoke(3.0));
    }
}
