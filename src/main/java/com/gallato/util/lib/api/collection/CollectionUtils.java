package com.gallato.util.lib.api.collection;

/**
 * The collection helpers under their API name; the code is in the impl class.
 */
public class CollectionUtils extends com.gallato.util.lib.impl.collection.CollectionUtils {
}
