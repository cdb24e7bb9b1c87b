/*
 * Static, shared, raw HashMap created once when the class loads.
 */
package app.autostart;

import java.util.HashMap;

public abstract class Registry {

    public static HashMap entries;

    static {
        Registry.entries = new HashMap();
    }
}
