/*
 * UnaryFn adapts a Clojure function to ojalgo's UnaryFunction and the related java.util.function
 * interfaces by delegating every method to a function held in a private Var of the
 * ojalgo-clj.lambda namespace. The static initializer loads the Clojure script that supplies those
 * functions, and the constructor passes the wrapped IFn to the init function and keeps part of its
 * result as state. Each call looks its Var up again, passing this instance and the argument.
 * Type-specific Vars such as UnaryFn-invoke-double are tried before the shared name, and a method
 * throws UnsupportedOperationException when neither is bound.
 */
package lanmetro.lambda;

import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Util;
import clojure.lang.Var;

import java.io.IOException;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Function;

import org.ojalgo.function.UnaryFunction;

/**
 * A UnaryFunction wrapper for IFn.
 */
public class UnaryFn implements UnaryFunction {

    /**
     * Static field initializers run in textual order before the static block, so every Var below
     * exists, possibly unbound, before the script is loaded. Because each method reads its Var at
     * call time, redefining a function in the namespace changes behaviour on the next call without
     * rebuilding instances.
     */
    private static final Var initVar = Var.internPrivate("ojalgo-clj.lambda", "UnaryFn-init");
    private static final Var invokeVar = Var.internPrivate("ojalgo-clj.lambda", "UnaryFn-invoke");
    private static final Var andThenVar = Var.internPrivate("ojalgo-clj.lambda", "UnaryFn-andThen");
    private static final Var toStringVar = Var.internPrivate("ojalgo-clj.lambda", "UnaryFn-toString");
    private static final Var applyVar = Var.internPrivate("ojalgo-clj.lambda", "UnaryFn-apply");
    private static final Var composeVar = Var.internPrivate("ojalgo-clj.lambda", "UnaryFn-compose");
    private static final Var cloneVar = Var.internPrivate("ojalgo-clj.lambda", "UnaryFn-clone");
    private static final Var hashCodeVar = Var.internPrivate("ojalgo-clj.lambda", "UnaryFn-hashCode");
    private static final Var applyAsDoubleVar = Var.internPrivate("ojalgo-clj.lambda", "UnaryFn-applyAsDouble");
    private static final Var equalsVar = Var.internPrivate("ojalgo-clj.lambda", "UnaryFn-equals");
    private static final Var isZeroModifiedVar = Var.internPrivate("ojalgo-clj.lambda", "UnaryFn-isZeroModified");
    private static final Var invokeDoubleVar = Var.internPrivate("ojalgo-clj.lambda", "UnaryFn-invoke-double");
    private static final Var invokeFloatVar = Var.internPrivate("ojalgo-clj.lambda", "UnaryFn-invoke-float");
    private static final Var invokeComparableVar = Var.internPrivate("ojalgo-clj.lambda", "UnaryFn-invoke-Comparable");
    private static final Var invokeDoubleBoxVar = Var.internPrivate("ojalgo-clj.lambda", "UnaryFn-invoke-Double");
    /**
     * The overload-specific Vars from here down are checked first, and the shared Var with the
     * plain method name is the fallback, so one Clojure function can serve every overload of a
     * method.
     */
    private static final Var andThenUnaryFunctionVar = Var.internPrivate("ojalgo-clj.lambda",
            "UnaryFn-andThen-UnaryFunction");
    private static final Var andThenDoubleUnaryOperatorVar = Var.internPrivate("ojalgo-clj.lambda",
            "UnaryFn-andThen-DoubleUnaryOperator");
    private static final Var andThenFunctionVar = Var.internPrivate("ojalgo-clj.lambda",
            "UnaryFn-andThen-Function");
    private static final Var applyComparableVar = Var.internPrivate("ojalgo-clj.lambda",
            "UnaryFn-apply-Comparable");
    private static final Var applyObjectVar = Var.internPrivate("ojalgo-clj.lambda",
            "UnaryFn-apply-Object");
    private static final Var composeFunctionVar = Var.internPrivate("ojalgo-clj.lambda",
            "UnaryFn-compose-Function");
    private static final Var composeUnaryFunctionVar = Var.internPrivate("ojalgo-clj.lambda",
            "UnaryFn-compose-UnaryFunction");
    private static final Var composeDoubleUnaryOperatorVar = Var.internPrivate("ojalgo-clj.lambda",
            "UnaryFn-compose-DoubleUnaryOperator");

    static {
        try {
            // Loads the script resource at this path using this class's class loader, so the Vars
            // can be bound before any instance is constructed.
            Util.loadWithClass("/ojalgo_clj/lambda", UnaryFn.class);
        } catch (IOException | ClassNotFoundException e) {
            // A static initializer cannot throw checked exceptions; rethrow lets the IOException
            // or ClassNotFoundException escape unchanged, and the JVM then reports it as an
            // ExceptionInInitializerError.
            throw rethrow(e);
        }
    }

    /**
     * Assigned once, from the second element of the init result; it is a public field, so the
     * Clojure functions can read it off the instance they receive.
     */
    public final Object state;

    public UnaryFn(IFn fn) {
        // The isBound test turns an undefined function into null so the else branch can report it
        // clearly; the same pattern is repeated in every method.
        Object init = initVar.isBound() ? initVar.get() : null;

        if (init != null) {
            Object result = ((IFn) init).invoke(fn);
            // Element 0 is read and discarded, but the read still fails if the result is not
            // indexable or is empty. For a result such as a two-element vector, the second element
            // becomes state.
            RT.nth(result, 0);
            this.state = RT.nth(result, 1);
        } else {
            throw new UnsupportedOperationException("ojalgo-clj.lambda/UnaryFn-init not defined");
        }
    }

    @Override
    public boolean equals(Object other) {
        Object impl = equalsVar.isBound() ? equalsVar.get() : null;
        // The result is unboxed from Boolean, so a nil or non-Boolean return fails with an
        // exception rather than counting as false; when no function is bound, identity equality
        // from Object applies.
        return impl != null ? (Boolean) ((IFn) impl).invoke(this, other) : super.equals(other);
    }

    @Override
    public String toString() {
        Object impl = toStringVar.isBound() ? toStringVar.get() : null;
        return impl != null ? (String) ((IFn) impl).invoke(this) : super.toString();
    }

    @Override
    public int hashCode() {
        Object impl = hashCodeVar.isBound() ? hashCodeVar.get() : null;
        // Accepting any Number covers the Long that Clojure arithmetic usually returns; intValue
        // keeps only the low 32 bits, so a return of 4294967301 (2^32 + 5) becomes 5.
        return impl != null ? ((Number) ((IFn) impl).invoke(this)).intValue() : super.hashCode();
    }

    @Override
    public Object clone() {
        // Both the delegated call and super.clone sit inside the try, so anything either throws,
        // including the checked CloneNotSupportedException, leaves via rethrow without being
        // wrapped.
        try {
            Object impl = cloneVar.isBound() ? cloneVar.get() : null;
            return impl != null ? ((IFn) impl).invoke(this) : super.clone();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Tries UnaryFn-compose-UnaryFunction and then UnaryFn-compose; the other compose and andThen
     * overloads below follow the same two-step lookup with their own specific Var.
     */
    public UnaryFunction compose(UnaryFunction arg0) {
        Object impl = composeUnaryFunctionVar.isBound() ? composeUnaryFunctionVar.get() : null;
        if (impl == null) {
            impl = composeVar.isBound() ? composeVar.get() : null;
            if (impl == null) {
                throw new UnsupportedOperationException("compose (ojalgo-clj.lambda/UnaryFn-compose not defined?)");
            }
        }
        return (UnaryFunction) ((IFn) impl).invoke(this, arg0);
    }

    public UnaryFunction andThen(UnaryFunction arg0) {
        Object impl = andThenUnaryFunctionVar.isBound() ? andThenUnaryFunctionVar.get() : null;
        if (impl == null) {
            impl = andThenVar.isBound() ? andThenVar.get() : null;
            if (impl == null) {
                throw new UnsupportedOperationException("andThen (ojalgo-clj.lambda/UnaryFn-andThen not defined?)");
            }
        }
        return (UnaryFunction) ((IFn) impl).invoke(this, arg0);
    }

    /**
     * Unlike invoke, apply, compose and andThen, this method has no shared fallback Var, so only
     * UnaryFn-isZeroModified can serve it.
     */
    public boolean isZeroModified(UnaryFunction arg0) {
        Object impl = isZeroModifiedVar.isBound() ? isZeroModifiedVar.get() : null;
        if (impl != null) {
            return (Boolean) ((IFn) impl).invoke(this, arg0);
        }
        throw new UnsupportedOperationException(
                "isZeroModified (ojalgo-clj.lambda/UnaryFn-isZeroModified not defined?)");
    }

    /**
     * The primitive argument reaches the Clojure function boxed as a Double, because IFn.invoke
     * takes Objects.
     */
    public double invoke(double arg0) {
        Object impl = invokeDoubleVar.isBound() ? invokeDoubleVar.get() : null;
        if (impl == null) {
            impl = invokeVar.isBound() ? invokeVar.get() : null;
            if (impl == null) {
                throw new UnsupportedOperationException("invoke (ojalgo-clj.lambda/UnaryFn-invoke not defined?)");
            }
        }
        // Any Number result is accepted, so a Long return of 3 comes back as 3.0.
        return ((Number) ((IFn) impl).invoke(this, arg0)).doubleValue();
    }

    public Comparable invoke(Comparable arg0) {
        Object impl = invokeComparableVar.isBound() ? invokeComparableVar.get() : null;
        if (impl == null) {
            impl = invokeVar.isBound() ? invokeVar.get() : null;
            if (impl == null) {
                throw new UnsupportedOperationException("invoke (ojalgo-clj.lambda/UnaryFn-invoke not defined?)");
            }
        }
        return (Comparable) ((IFn) impl).invoke(this, arg0);
    }

    /**
     * The argument is boxed as a Float; a Double result such as 0.1 is narrowed by floatValue to
     * the nearest float.
     */
    public float invoke(float arg0) {
        Object impl = invokeFloatVar.isBound() ? invokeFloatVar.get() : null;
        if (impl == null) {
            impl = invokeVar.isBound() ? invokeVar.get() : null;
            if (impl == null) {
                throw new UnsupportedOperationException("invoke (ojalgo-clj.lambda/UnaryFn-invoke not defined?)");
            }
        }
        return ((Number) ((IFn) impl).invoke(this, arg0)).floatValue();
    }

    /**
     * apply(Object) and apply(Comparable) have separate specific Vars but share UnaryFn-apply as
     * their fallback, so that one function may receive both kinds of argument.
     */
    public Object apply(Object arg0) {
        Object impl = applyObjectVar.isBound() ? applyObjectVar.get() : null;
        if (impl == null) {
            impl = applyVar.isBound() ? applyVar.get() : null;
            if (impl == null) {
                throw new UnsupportedOperationException("apply (ojalgo-clj.lambda/UnaryFn-apply not defined?)");
            }
        }
        return ((IFn) impl).invoke(this, arg0);
    }

    /**
     * A result that is not Comparable fails the cast with ClassCastException; a nil result passes
     * through as null.
     */
    public Comparable apply(Comparable arg0) {
        Object impl = applyComparableVar.isBound() ? applyComparableVar.get() : null;
        if (impl == null) {
            impl = applyVar.isBound() ? applyVar.get() : null;
            if (impl == null) {
                throw new UnsupportedOperationException("apply (ojalgo-clj.lambda/UnaryFn-apply not defined?)");
            }
        }
        return (Comparable) ((IFn) impl).invoke(this, arg0);
    }

    /**
     * Like isZeroModified, this has no shared fallback, and the result is converted from any
     * Number just as in invoke(double).
     */
    public double applyAsDouble(double arg0) {
        Object impl = applyAsDoubleVar.isBound() ? applyAsDoubleVar.get() : null;
        if (impl != null) {
            return ((Number) ((IFn) impl).invoke(this, arg0)).doubleValue();
        }
        throw new UnsupportedOperationException(
                "applyAsDouble (ojalgo-clj.lambda/UnaryFn-applyAsDouble not defined?)");
    }

    /**
     * The result is cast to Function, so the Clojure function must return a Java Function
     * instance, not a plain Clojure fn.
     */
    public Function compose(Function arg0) {
        Object impl = composeFunctionVar.isBound() ? composeFunctionVar.get() : null;
        if (impl == null) {
            impl = composeVar.isBound() ? composeVar.get() : null;
            if (impl == null) {
                throw new UnsupportedOperationException("compose (ojalgo-clj.lambda/UnaryFn-compose not defined?)");
            }
        }
        return (Function) ((IFn) impl).invoke(this, arg0);
    }

    public Function andThen(Function arg0) {
        Object impl = andThenFunctionVar.isBound() ? andThenFunctionVar.get() : null;
        if (impl == null) {
            impl = andThenVar.isBound() ? andThenVar.get() : null;
            if (impl == null) {
                throw new UnsupportedOperationException("andThen (ojalgo-clj.lambda/UnaryFn-andThen not defined?)");
            }
        }
        return (Function) ((IFn) impl).invoke(this, arg0);
    }

    /**
     * The returned object must implement DoubleUnaryOperator, or the cast throws
     * ClassCastException.
     */
    public DoubleUnaryOperator compose(DoubleUnaryOperator arg0) {
        Object impl = composeDoubleUnaryOperatorVar.isBound() ? composeDoubleUnaryOperatorVar.get() : null;
        if (impl == null) {
            impl = composeVar.isBound() ? composeVar.get() : null;
            if (impl == null) {
                throw new UnsupportedOperationException("compose (ojalgo-clj.lambda/UnaryFn-compose not defined?)");
            }
        }
        return (DoubleUnaryOperator) ((IFn) impl).invoke(this, arg0);
    }

    public DoubleUnaryOperator andThen(DoubleUnaryOperator arg0) {
        Object impl = andThenDoubleUnaryOperatorVar.isBound() ? andThenDoubleUnaryOperatorVar.get() : null;
        if (impl == null) {
            impl = andThenVar.isBound() ? andThenVar.get() : null;
            if (impl == null) {
                throw new UnsupportedOperationException("andThen (ojalgo-clj.lambda/UnaryFn-andThen not defined?)");
            }
        }
        return (DoubleUnaryOperator) ((IFn) impl).invoke(this, arg0);
    }

    /**
     * Like the other overloads, the Clojure function gets the instance and the argument, so it may
     * fall back to the shared invoke Var.
     */
    public Double invoke(Double arg0) {
        Object impl = invokeDoubleBoxVar.isBound() ? invokeDoubleBoxVar.get() : null;
        if (impl == null) {
            impl = invokeVar.isBound() ? invokeVar.get() : null;
            if (impl == null) {
                throw new UnsupportedOperationException("invoke (ojalgo-clj.lambda/UnaryFn-invoke not defined?)");
            }
        }
        // Unlike invoke(double), this cast requires a boxed Double: a function that returns a Long
        // such as 3 makes this overload throw ClassCastException.
        return (Double) ((IFn) impl).invoke(this, arg0);
    }

    // Rethrows any throwable, checked or not, without wrapping it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        // The cast is unchecked and T is inferred as RuntimeException at the call sites, so
        // callers need no throws clause; the method never returns, and its return type only lets
        // callers write throw rethrow(e).
        throw (T) t;
    }
}
