/*
 * Describes one call from the page to a native method, and a static map shared by all instances
 * records the latest call for each method name.
 */
package com.telsaro.base.plugins;

import java.util.HashMap;
import java.util.Map;

public class JsCallContext {
    private static final Map<String, JsCallContext> active = new HashMap<>();
    private final String method;
    private final Boolean withCallback;
    private Boolean resolved;

    public JsCallContext(String method, Boolean callback) {
        this.method = method;
        this.withCallback = callback;
        this.resolved = false;

        // A new context replaces the earlier one for the same method name, so the older one stops
        // being active.
        active.put(method, this);
    }

    public String getMethod() {return method;}

    public Boolean needsCallback() {return withCallback;}

    /**
     * Identity check, true only for the most recently built context of this method.
     */
    public Boolean isActive() {return active.get(method) == this;}

    public Boolean isResolved() {return resolved;}

    public void resolve() {resolved = true;}
}
