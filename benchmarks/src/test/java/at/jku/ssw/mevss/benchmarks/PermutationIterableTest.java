/*
 * Checks which subsets of the parameters a, b and c a PermutationIterable yields under several
 * limit settings. Each expected list has eight entries, one per mask 0 to 7, where bit 0 is a, bit
 * 1 is b and bit 2 is c; for example, mask 5 is ac and mask 6 is bc.
 */
package at.jku.ssw.mevss.benchmarks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class PermutationIterableTest {

    private static List<String> permutations(int maxParameters, int minParameters, Set<Integer> included) {
        List<String> result = new ArrayList<>();
        for (String[] p : new PermutationIterable<>(new String[] { "a", "b", "c" }, maxParameters, minParameters, included)) {
            // A null entry stays null, so a mask that is not selected keeps its place in the list;
            // the empty subset joins to an empty string.
            result.add(p == null ? null : String.join("", p));
        }
        return result;
    }

    @Test
    void profilesSelectSubsetsInMaskOrder() {
        // default and zerosingle: none and each single
        assertEquals(Arrays.asList("", "a", "b", null, "c", null, null, null), permutations(1, -1, Set.of()));
        // zerosingleall: also all
        assertEquals(Arrays.asList("", "a", "b", null, "c", null, null, "abc"), permutations(1, 0, Set.of()));
        // single: each single only
        assertEquals(Arrays.asList(null, "a", "b", null, "c", null, null, null), permutations(-1, -1, Set.of(1)));
        // pairs kept in parameter order
        assertEquals(Arrays.asList(null, null, null, "ab", null, "ac", "bc", null), permutations(-1, -1, Set.of(2)));
    }
}
