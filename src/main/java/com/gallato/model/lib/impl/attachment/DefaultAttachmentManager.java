/*
 * Makes attachment keys that compare by value, so two keys made separately for the same owner
 * class and name find the same entry in an AbstractAttachable map.
 */
package com.gallato.model.lib.impl.attachment;

import com.gallato.model.lib.api.attachment.IAttachmentKey;
import com.gallato.model.lib.api.attachment.IAttachmentManager;

/**
 * Makes attachment keys that are equal by owner class and name.
 */
public class DefaultAttachmentManager implements IAttachmentManager {

	@Override
	public IAttachmentKey newKey(Class<?> owner, String name) {
		// Each call returns a new object, so callers can rebuild a key instead of sharing one
		// instance.
		return new AttachmentKey(owner, name);
	}

	private static final class AttachmentKey implements IAttachmentKey {
		private final Class<?> owner;
		private final String name;

		AttachmentKey(Class<?> owner, String name) {
			this.owner = owner;
			this.name = name;
		}

		@Override
		public boolean equals(Object o) {
			// Both owner and name must be non-null, because equals and hashCode dereference them.
			return o instanceof AttachmentKey && owner.equals(((AttachmentKey) o).owner)
					&& name.equals(((AttachmentKey) o).name);
		}

		@Override
		public int hashCode() {
			// Mixes the owner and name hashes, so equal keys get equal hashes as HashMap and
			// ConcurrentHashMap require.
			return owner.hashCode() * 31 + name.hashCode();
		}

		@Override
		public String toString() {
			// For example, owner Position.class with name "track" prints "Position.track".
			return owner.getSimpleName() + "." + name;
		}
	}
}
