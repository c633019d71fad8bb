/*
 * Stand-in for the MultiME suite's MIDlet base class: with one MIDlet in the suite it is the
 * MIDP MIDlet itself.
 */
package multime;

import javax.microedition.midlet.MIDlet;

public abstract class FakeMIDlet extends MIDlet {
}
