/*
 * Holds only the version number, as one public static field; the class has no behaviour.
 */
package touchmacro.link;

/**
 * The link to the native helper: MAGIC is the lowest protocol version ("proto_version" in the
 * native side's config) that this app speaks.
 */
public abstract class Command {
    public static int MAGIC = 1;
}
