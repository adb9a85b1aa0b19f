package com.gallato.model.lib.api.attachment;

/**
 * Key of a value attached to a model object.
 */
public interface IAttachmentKey {
}
