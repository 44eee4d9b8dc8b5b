package com.tallarix.common.connection.util;

import java.util.Map;

/**
 * The map behind a named context scope (for example the "opengear" scope of a device page).
 */
public interface IPropertyMap<K, V> extends Map<K, V>
{
}
