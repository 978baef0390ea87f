package com.velradex.skinchanger.library;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One skin of the library, as stored in catalog.json.
 */
@Data
@NoArgsConstructor
public class SkinEntry {
    private String id;
    private String name;
    /**
     * Always "<id>.png" for entries made by SkinLibrary; resolved inside its image folder.
     */
    private String filename;
    private String description;
    /**
     * Epoch milliseconds.
     */
    private long addedTime;
    private String[] tags;
}
