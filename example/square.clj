;; Squares every element of a small ojAlgo matrix with a Clojure function wrapped as a UnaryFunction.
(import '(lanmetro.lambda UnaryFn)
        '(org.ojalgo.matrix.store R064Store))

(def matrix (.rows R064Store/FACTORY (into-array [(double-array [1 2]) (double-array [3 4])])))

(.modifyAll matrix (UnaryFn. (fn [x] (* x x))))
(println (str matrix))
