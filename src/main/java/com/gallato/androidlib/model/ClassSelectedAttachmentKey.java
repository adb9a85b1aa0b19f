package com.gallato.androidlib.model;

import com.gallato.model.lib.api.ModelLocator;
import com.gallato.model.lib.api.attachment.IAttachmentKey;
import com.gallato.model.lib.api.event.ICompetitorClass;

/**
 * The key under which a competitor class carries whether it is selected (Boolean).
 */
public final class ClassSelectedAttachmentKey {

    private static IAttachmentKey instance;

    private ClassSelectedAttachmentKey() {
    }

    public static synchronized IAttachmentKey getInstance() {
        if (instance == null) {
            instance = ModelLocator.getAttachmentManager().newKey(ICompetitorClass.class, "classSelected");
        }
        return instance;
    }
}
