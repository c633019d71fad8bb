/*
 * List screen showing one 50-option row of its owning FormField. populateItems empties the list,
 * then appends every non-null name from owner.currentRow and copies its selection state.
 * Single-choice fields with more than 50 options get an extra last item made of Texts.getText(104)
 * followed by "...".
 */
package unnamed;

import javax.microedition.lcdui.List;

import multime.MultiME;

public final class OptionList extends List {
    public FormField    owner;

    static {
        MultiME.classLoaded("fa");
    }

    public OptionList(String title, int mode, FormField owner) {
        super(title, mode);
        this.owner = owner;
    }

    public final void populateItems() {
        if (owner != null && owner.optionNames != null) {
            for (int i = this.size() - 1; i >= 0; i--) {
                delete(i);
            }

            int length = owner.optionSelected[owner.currentRow].length;

            for (int i = 0; i < length; i++) {
                String label;
                if ((label = owner.optionNames[owner.currentRow][i]) != null) {
                    int index = append(label, null);
                    // Multiple-choice lists set every item's flag; single-choice lists set only
                    // the selected item, since setting one item there clears the others.
                    if (owner.multiple || owner.optionSelected[owner.currentRow][i])
                        setSelectedIndex(index, owner.optionSelected[owner.currentRow][i]);
                }
            }
            if (!owner.multiple && owner.optionCount > 50)
                append((new StringBuffer()).append(Texts.getText(104)).append("...").toString(), null);
        }
    }

    // Static field initialization and reset methods
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("fa");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
