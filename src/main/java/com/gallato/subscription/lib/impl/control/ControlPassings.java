/*
 * Holds the ordered control passings built by ControlPassingsReceiver.passings. The constructor
 * copies the given list into a CopyOnWriteArrayList, and every read returns a further copy, so the
 * caller's list and the returned lists never share storage with this object.
 */
package com.gallato.subscription.lib.impl.control;

import com.gallato.model.lib.api.data.IControlPassing;
import com.gallato.model.lib.api.data.IControlPassings;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ControlPassings implements IControlPassings {
    private List<IControlPassing> controlPassings;

    public ControlPassings(List<IControlPassing> passings) {
        super();
        // defensive copy
        this.controlPassings = new CopyOnWriteArrayList<IControlPassing>(passings);
    }

    @Override
    public List<IControlPassing> getPassings() {
        // Each call returns a fresh ArrayList, so changes to it do not reach the stored passings.
        return new ArrayList<IControlPassing>(controlPassings);
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // Example: two passings print as "ControlPassings: (a) (b)", and an empty list prints only
        // "ControlPassings:".
        stringBuilder.append(this.getClass().getSimpleName());
        stringBuilder.append(":");
        for (IControlPassing controlPassing : this.controlPassings) {
            stringBuilder.append(" (");
            stringBuilder.append(controlPassing.toString());
            stringBuilder.append(")");
        }

        return stringBuilder.toString();
    }

}
