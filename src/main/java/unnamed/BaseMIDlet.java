/*
 * Abstract MIDlet base with no members of its own; concrete subclasses must supply the MIDlet
 * lifecycle methods.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public abstract class BaseMIDlet extends MIDlet
{
}
