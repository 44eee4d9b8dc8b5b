package com.tallarix.gear.param;

/**
 * Told when a monitored constraint is replaced by another.
 */
public interface IConstraintChangeListener
{
    /**
     * @return 0 when the new constraint was accepted, nonzero on failure.
     */
    public int replaceConstraint(Constraint oldConstraint, Constraint newConstraint);
}
