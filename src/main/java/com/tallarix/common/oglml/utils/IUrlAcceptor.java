package com.tallarix.common.oglml.utils;

/**
 * Something that can be pointed at a URL.
 */
public interface IUrlAcceptor {

    void setUrl(String url);
}
