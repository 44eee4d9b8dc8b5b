package com.tallarix.common.oglml.utils;

/**
 * Tells the OGLML editor whether a panel may be edited (layout {@code editlock}).
 */
public interface IEditableStateProvider {

    boolean isEditLocked();
}
