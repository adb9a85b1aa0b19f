/*
 * Pairs one control with the timestamp at which it was passed; ControlPassingsReceiver builds
 * these from decoded messages, and ControlPassings keeps them in order.
 */
package com.gallato.subscription.lib.impl.control;

import com.gallato.model.lib.api.data.IControlPassing;
import com.gallato.model.lib.api.route.IControl;
import com.gallato.util.lib.api.TimeUtils;

public class ControlPassing implements IControlPassing {

    private long timeStamp;
    private IControl control;

    public ControlPassing(long timeStamp, IControl control) {
        super();
        this.timeStamp = timeStamp;
        this.control = control;
    }

    @Override
    public long getTimestamp() {
        return this.timeStamp;
    }

    @Override
    public IControl getControl() {
        return this.control;
    }

    @Override
    public String toString() {
        // The output is the control's own text, then " time=", then the timestamp as formatted by
        // TimeUtils.formatDate.
        return this.control.toString() + " time=" + TimeUtils.formatDate(this.timeStamp);
    }

}
