package com.velradex.sgson;

import com.google.gson.Gson;

/**
 * Reads packet JSON into packet objects.
 */
public class SGsonBase {
    private final Gson gson;

    private SGsonBase(Gson gson) {
        this.gson = gson;
    }

    public static SGsonBase create() {
        return new SGsonBase(new Gson());
    }

    /**
     * @return a new object of the template's class, filled from the JSON by field name
     */
    public Object fromJsonToObject(String json, Object template) {
        // Only the template's runtime class is used; its field values are ignored and a new object
        // is returned.
        return this.gson.fromJson(json, template.getClass());
    }
}
