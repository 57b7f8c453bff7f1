// Stand-in for the host program's task-input class, which the deployment task hands in; only what
// this library calls.
package com.ca.rp.plugins.dto.model;

import java.util.HashMap;
import java.util.Map;

public class ExternalTaskInputs {

    private Map<String, Object> taskProperties = new HashMap<>();

    public Map<String, Object> getTaskProperties() {
        return taskProperties;
    }
}
