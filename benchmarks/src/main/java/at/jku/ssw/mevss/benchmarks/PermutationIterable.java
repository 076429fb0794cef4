package at.jku.ssw.mevss.benchmarks;

import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Visits the 2^n subsets of n parameters in bit-mask order (bit i stands for parameter i, the
 * subset keeps parameter order). A subset is yielded if its size is at most maxParameters, at
 * least n - minParameters, or one of includedPermutations; in its place null is yielded otherwise.
 * For example, with maxParameters 1 and minParameters 0, the subsets of {a, b, c} are [], [a],
 * [b], null, [c], null, null and [a, b, c].
 */
public class PermutationIterable<T> implements Iterable<T[]> {

    private final T[] parameters;
    private final int maxParameters;
    private final int minParameters;
    private final Set<Integer> includedPermutations;

    public PermutationIterable(T[] parameters, int maxParameters, int minParameters, Set<Integer> includedPermutations) {
        this.parameters = parameters;
        this.maxParameters = maxParameters;
        this.minParameters = minParameters;
        this.includedPermutations = includedPermutations;
    }

    @Override
    public Iterator<T[]> iterator() {
        return new Iterator<T[]>() {
            private long mask = 0;

            @Override
            public boolean hasNext() {
                return mask < (1L << parameters.length);
            }

            @Override
            public T[] next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                int size = Long.bitCount(mask);
                T[] subset = null;
                if (size <= maxParameters || size >= parameters.length - minParameters || includedPermutations.contains(size)) {
                    subset = Arrays.copyOf(parameters, size);
                    for (int i = 0, j = 0; i < parameters.length; i++) {
                        if ((mask & (1L << i)) != 0) {
                            subset[j++] = parameters[i];
                        }
                    }
                }
                mask++;
                return subset;
            }
        };
    }

}
