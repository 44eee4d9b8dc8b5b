package com.tallarix.common.oglml.context;

/**
 * A context that roots a "product" (for example a device page); found by type and context id.
 */
public interface IProductRootContext<T> extends IStyledElementContext<T> {

    /** True when this context really is a product root. */
    boolean isProductRoot();

    /** The type of the product, as named by the {@code contexttype} attribute. */
    String getContextType();
}
