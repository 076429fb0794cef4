/*
 * Immutable pairing of a positive variable id with its truth value. PartialAssignment uses these
 * as the entries of its trail and of its lookup map.
 */
package at.garnorio.assignment;

import at.garnorio.cnf.Literal;

public final class Assignment {

    private final int variableId;
    private final boolean phase;

    public Assignment(int variableId, boolean phase) {
        assert (variableId > 0);
        this.variableId = variableId;
        this.phase = phase;
    }

    public int getVariableId() {
        return this.variableId;
    }

    public boolean getPhase() {
        return this.phase;
    }

    public boolean isTrue(final int literal) {
        // Only valid for a literal of this same variable; Literal.isTrue decides the literal's
        // value against the phase.
        assert (Literal.getVariableId(literal) == this.variableId);
        return Literal.isTrue(literal, this.phase);
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof Assignment) {
            final Assignment assignment = (Assignment) object;
            return this.variableId == assignment.variableId && this.phase == assignment.phase;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashing by variable alone keeps equal objects hashing alike, because equals also
        // compares the variable.
        return this.variableId;
    }

    @Override
    public String toString() {
        return this.variableId + " -> " + this.phase;
    }
}
