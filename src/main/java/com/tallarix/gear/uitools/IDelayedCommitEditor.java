package com.tallarix.gear.uitools;

/** An entry field whose typed input is applied only on commit; scripts may commit it themselves. */
public interface IDelayedCommitEditor {
    /** Applies the pending input. */
    void commitEdit();
}
