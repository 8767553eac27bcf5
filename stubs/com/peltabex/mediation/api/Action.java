// Stand-in of the mediation SDK's actions (an ad service's SDK, not rebuilt here): the debug
// dispatcher names ActionListener as a parameter type.
package com.peltabex.mediation.api;

public class Action {
    public interface ActionListener {
        void onAction(Action action);
    }
}
