/*
 * Stand-in for the MultiME marker of screens whose keys the suite forwards through
 * MultiME.globalKey* to their __key* methods. It declares nothing.
 */
package multime.misc;

public interface PublicKeys {
}
