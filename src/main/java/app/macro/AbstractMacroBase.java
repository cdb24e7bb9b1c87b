/*
 * Empty abstract base type with no members, state or behaviour.
 */
package app.macro;

public abstract class AbstractMacroBase {
}
