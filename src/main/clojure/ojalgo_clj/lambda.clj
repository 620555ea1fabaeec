(ns ojalgo-clj.lambda
  "The functions behind lanmetro.lambda.UnaryFn: each method of the class calls the Var
  UnaryFn-<method> of this namespace, with the instance first."
  (:import (lanmetro.lambda UnaryFn)
           (java.util.function DoubleUnaryOperator Function)
           (org.ojalgo.function UnaryFunction)))

(defn- UnaryFn-init
  "No superclass constructor arguments; the wrapped function is the instance's state."
  [f]
  [[] f])

(defn- UnaryFn-invoke [^UnaryFn this x] ((.state this) x))

(defn- UnaryFn-apply [^UnaryFn this x] ((.state this) x))

(defn- UnaryFn-applyAsDouble [^UnaryFn this x] ((.state this) x))

(defn- as-fn
  "A Clojure function that calls f, which is a Function (an ojAlgo UnaryFunction is one too) or a
  DoubleUnaryOperator."
  [f]
  (if (instance? Function f)
    (fn [x] (.apply ^Function f x))
    (fn [x] (.applyAsDouble ^DoubleUnaryOperator f (double x)))))

(defn- UnaryFn-compose [^UnaryFn this other]
  (UnaryFn. (comp (.state this) (as-fn other))))

(defn- UnaryFn-andThen [^UnaryFn this other]
  (UnaryFn. (comp (as-fn other) (.state this))))

(defn- UnaryFn-isZeroModified [_ ^UnaryFunction f]
  (UnaryFunction/isZeroModified f))

(defn- UnaryFn-clone [^UnaryFn this]
  (UnaryFn. (.state this)))
