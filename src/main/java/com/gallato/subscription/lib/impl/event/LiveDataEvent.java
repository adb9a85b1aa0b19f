/*
 * Immutable status event for the live data connection. One constructor carries a status such as
 * Connected or Disconnected with no message. The other always sets the Error status and stores an
 * error message.
 */
package com.gallato.subscription.lib.impl.event;

import com.gallato.subscription.lib.api.event.ILiveDataEvent;

import java.util.EventObject;

public class LiveDataEvent extends EventObject implements ILiveDataEvent {

    /** The type of the event */
    private final StatusType _statusType;

    /**
     * Null unless the error constructor was used.
     */
    private final String _errorMsgs;

    public LiveDataEvent(Object source, StatusType statusType) {
        super(source);
        _statusType = statusType;
        _errorMsgs = null;
    }

    public LiveDataEvent(Object source, String errorMsgs) {
        super(source);
        _statusType = StatusType.Error;
        _errorMsgs = errorMsgs;
    }

    @Override
    public StatusType getStatusType() {
        return _statusType;
    }

    @Override
    public String getErrorMsgs() {
        return _errorMsgs;
    }

    @Override
    public String toString() {
        // The output is the simple class name, the status and the message, which prints as null
        // when no message was given.
        if (_errorMsgs != null) {
            return getClass().getSimpleName() + " - " + _statusType + " - " + _errorMsgs;
        }
        return getClass().getSimpleName() + " - " + _statusType + " - " + _errorMsgs;
    }
}
