/*
 * Keeps the partial truth assignment of a search in three structures: a trail of assignments in
 * the order they were made, a control stack of trail indices where each decision level begins, and
 * a map from variable id to assignment for lookups. pushAssignment and popAssignment change all
 * three together, which keeps the map in step with the trail. The clause queries read only the map
 * to classify a clause as satisfied, conflicting or unit. copyTo extends another instance whose
 * trail is a prefix of this one, and clone builds a separate instance from copies of both stacks.
 */
package at.garnorio.assignment;

import at.garnorio.cnf.Clause;
import at.garnorio.cnf.Literal;
import at.garnorio.util.IntKeyMap;
import at.garnorio.util.IntStack;

import java.util.Stack;

// This class models a DLL(T) assignment stack.
public final class PartialAssignment implements Cloneable {

    /**
     * Used only to size the id map.
     */
    private final int nVariables;
    private int decisionLevel;

    /**
     * Entry k is the trail index of the decision that opened level k, and entry 0 is a base of 0
     * for level 0, so its size stays decisionLevel + 1.
     */
    private final IntStack control;
    private final Stack<Assignment> trail;
    private final IntKeyMap<Assignment> assignments;

    public PartialAssignment(final int nVariables) {
        // The private constructor leaves control empty; pushing the base 0 afterwards sets up
        // level 0.
        this(nVariables, 0, new IntStack(nVariables + 1), new Stack<Assignment>());
        assert (nVariables >= 0);
        this.control.push(0);
    }

    private PartialAssignment(final int nVariables, final int decisionLevel, final IntStack control, final Stack<Assignment> trail) {
        this.nVariables = nVariables;
        this.decisionLevel = decisionLevel;
        this.control = control;
        this.trail = trail;
        this.assignments = new IntKeyMap<>(1, nVariables); // Variables are 1-indexed

        // Rebuilds the lookup map from the trail, which is how clone gets a map without copying
        // one.
        for (Assignment assignment : this.trail) {
            this.assignments.put(assignment.getVariableId(), assignment);
        }
    }

    private boolean isSane() {
        // This invariant is asserted before and after each push, pop and copy.
        return this.decisionLevel >= 0
                && this.control.size() == this.decisionLevel + 1
                && this.trail.size() >= this.control.peek();
    }

    public int getDecisionLevel() {
        return this.decisionLevel;
    }

    public Assignment getDecision(int decisionLevel) {
        assert (decisionLevel > 0);
        // With trail (a, b, c, d) and control (0, 1, 3), level 1 returns b and level 2 returns d.
        return this.trail.get(this.control.get(decisionLevel));
    }

    public int getNumberOfCurrentDecisionAssignments() {
        // Counts the current level's decision and everything assigned after it; in the example
        // above that is 4 - 3 = 1. At level 0 it counts the whole trail from index 0.
        return this.trail.size() - this.control.peek();
    }

    public boolean isAssigned(final int variableId) {
        return this.assignments.containsKey(variableId);
    }

    public Assignment getAssignmentOfVariable(int variableId) {
        return this.assignments.get(variableId);
    }

    public int getNumberOfAssignments() {
        return this.trail.size();
    }

    public Assignment getAssignment(int i) {
        return this.trail.get(i);
    }

    public Assignment[] getAllAssignments() {
        return this.trail.toArray(new Assignment[this.trail.size()]);
    }

    public boolean isSatisfied(final Clause clause) {
        // Returns true as soon as one literal is true; an empty clause is never satisfied.
        for (int i = 0; i < clause.getNumberOfLiterals(); i++) {
            final int literal = clause.getLiteral(i);
            final int variableId = Literal.getVariableId(literal);

            if (this.assignments.containsKey(variableId) && this.assignments.get(variableId).isTrue(literal)) {
                return true;
            }
        }

        return false;
    }

    public boolean isUnsatisfied(final Clause clause) {
        // True only if every literal is assigned and false, which is a conflict; an empty clause
        // counts as unsatisfied.
        for (int i = 0; i < clause.getNumberOfLiterals(); i++) {
            final int literal = clause.getLiteral(i);
            final int variableId = Literal.getVariableId(literal);

            if (!this.assignments.containsKey(variableId) || this.assignments.get(variableId).isTrue(literal)) {
                return false;
            }
        }

        return true;
    }

    public int getUnitVariableId(final Clause clause) {
        // Result is the variable of the single unassigned literal when no literal is true,
        // otherwise 0, which no variable uses because ids are positive. A satisfied clause, a
        // clause with all literals false, and a clause with two or more unassigned literals all
        // give 0. The same unassigned variable appearing twice also gives 0.
        int unitVariableId = 0;

        for (int i = 0; i < clause.getNumberOfLiterals(); i++) {
            final int literal = clause.getLiteral(i);
            final int variableId = Literal.getVariableId(literal);

            if (this.assignments.containsKey(variableId)) {
                if (this.assignments.get(variableId).isTrue(literal)) {
                    return 0; // Clause is true
                }
                continue;
            }

            if (unitVariableId > 0) {
                return 0; // More than one unassigned literal
            }

            unitVariableId = variableId;
        }

        return unitVariableId;
    }

    public int getNumberOfUnassignedLiterals(Clause clause) {
        // Counts literals, not variables, so a repeated unassigned variable is counted each time.
        int nUnassigned = 0;

        for (int i = 0; i < clause.getNumberOfLiterals(); i++) {
            if (!this.isAssigned(Literal.getVariableId(clause.getLiteral(i)))) {
                nUnassigned++;
            }
        }

        return nUnassigned;
    }

    public Assignment pushAssignment(final int variableId, final boolean phase, final boolean isDecision) {
        assert (this.isSane());
        final Assignment assignment = new Assignment(variableId, phase);

        assert (!this.assignments.containsKey(assignment.getVariableId()));

        this.assignments.put(variableId, assignment);
        this.trail.push(assignment);

        // A decision records its trail index on control and raises the level, so the implied
        // assignments pushed after it belong to that level.
        if (isDecision) {
            this.control.push(this.trail.size() - 1);
            this.decisionLevel++;
        }

        assert (this.isSane());

        return assignment;
    }

    public int popAssignment() {
        // Undo the most recent assignment; if it was a decision, leave its decision level
        assert (this.isSane());
        final Assignment lastAssignment = this.trail.pop();

        this.assignments.remove(lastAssignment.getVariableId());

        // The top control entry reaches the new trail size only when the popped entry was that
        // level's decision. With trail size 4 and control (0, 1, 3), a pop leaves size 3 with 3 >=
        // 3, so control becomes (0, 1) and the level drops to 1. The size check keeps the base
        // entry, which satisfies 0 >= 0 once the trail is empty.
        if (this.control.size() > 1 && this.control.peek() >= this.trail.size()) {
            this.control.pop();
            this.decisionLevel--;
        }

        assert (this.isSane());

        return lastAssignment.getVariableId();
    }

    public void copyTo(PartialAssignment other) {
        assert (this.isSane());
        assert (this.getNumberOfAssignments() > other.getNumberOfAssignments());

        // Starting at 1 skips the level-0 base entry. An entry counts as a decision when its index
        // equals the next control entry.
        int nextControlElement = 1;
        boolean isDecision;

        for (int i = 0; i < this.trail.size(); i++) {
            isDecision = false;

            if (nextControlElement < this.control.size()) {
                if (this.control.get(nextControlElement) == i) {
                    nextControlElement++;
                    isDecision = true;
                }
            }

            final Assignment assignment = this.trail.get(i);
            // Entries already in other are only asserted equal, and the rest are pushed. With
            // control (0, 1, 3) and other holding two entries, index 2 is pushed as implied and
            // index 3 as a decision.
            if (i >= other.getNumberOfAssignments()) {
                other.pushAssignment(assignment.getVariableId(), assignment.getPhase(), isDecision);
            } else {
                assert (assignment.equals(other.getAssignment(i)));
            }
        }

        assert (this.isSane());
    }

    @Override
    public PartialAssignment clone() {
        // Stack.clone copies the element list but shares the Assignment objects, which are
        // immutable; the private constructor rebuilds the map from the copied trail.
        return new PartialAssignment(this.nVariables,
                this.decisionLevel,
                this.control.clone(),
                (Stack<Assignment>) this.trail.clone());
    }

    @Override
    public String toString() {
        // Output looks like 'decisionlevel = 1, control stack = (0, 1), trail = (3 -> true, 5 ->
        // false)'.
        return "decisionlevel = " + this.decisionLevel + ", control stack = " + this.toStringControl() + ", trail = " + this.toStringTrail();
    }

    private String toStringControl() {
        final StringBuilder output = new StringBuilder();

        boolean first = true;
        for (int level : this.control) {
            if (first) {
                first = false;
            } else {
                output.append(", ");
            }

            output.append(level);
        }

        return '(' + output.toString() + ')';
    }

    private String toStringTrail() {
        final StringBuilder output = new StringBuilder();

        boolean first = true;
        for (Assignment assignment : this.trail) {
            if (first) {
                first = false;
            } else {
                output.append(", ");
            }

            output.append(assignment);
        }

        return '(' + output.toString() + ')';
    }
}
