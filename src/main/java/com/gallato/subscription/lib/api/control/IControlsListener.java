package com.gallato.subscription.lib.api.control;

import com.gallato.model.lib.api.route.IControl;

import java.util.UUID;

/**
 * Told when the event's controls are added, changed or removed.
 */
public interface IControlsListener {

	void addControl(IControl control);

	void updateControl(IControl control);

	void deleteControl(UUID id);
}
