/*
 * Holds address records in memory and offers one lazily built editor to browse, enter and act on
 * them. addRecord places its arguments in fixed slots of a 50-element array. The editor's menu
 * shows the record at index, and commands or left/right keys step it with wrap-around. Back from
 * the menu of a writable store leads to an entry form whose Save sends a 10-field contact and then
 * empties the record list. Add, View and Share build or change server entries from slots 35, 1 and
 * 24 of the current record.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import jimm.Jimm;

import multime.MultiME;

public final class RecordStore2 {
    /**
     * Read only through isReadOnly, where it decides whether Back from the menu opens the form.
     */
    private boolean readOnly;
    /**
     * Elements are String[50] arrays from addRecord; Save empties the list through getRecords.
     */
    private Vector records = new Vector();

    public RecordStore2(boolean readOnly) {
        this.readOnly = readOnly;

    }

    /**
     * Slots used: street 35, city 1, state 2, zip 3, phone 24, address id 25, name 11, type 10.
     * Every other slot stays null. The editor reads slots 35, 1 and 24.
     */
    public final void addRecord(String aStreet, String aCity, String aState, String aZip, String aPhone, int aAddrId, String aName, int aType) {
        String record[] = new String[50];
        record[35] = aStreet;
        record[1] = aCity;
        record[2] = aState;
        record[3] = aZip;
        record[24] = aPhone;
        record[25] = Integer.toString(aAddrId);
        record[11] = aName;
        record[10] = Integer.toString(aType);
        records.addElement(record);
    }

    /**
     * elementAt throws for an index outside 0..getCount()-1, so callers check the count first.
     */
    public final String[] getRecord(int index) {
        return (String[]) records.elementAt(index);
    }

    public final int getCount() {
        return records.size();
    }

    public RecordEditor editor;

    /**
     * Builds the editor on first use and hands back the same one afterwards.
     */
    public final RecordEditor getEditor() {
        if (editor == null) {
            editor = new RecordEditor();
        }
        return editor;
    }

    /**
     * Serves both the form and menu commands, through commandAction, and the key events the menu
     * passes on, through onKey.
     */
    public final class RecordEditor
    implements CommandListener, CommandHandler {
        private Command saveCommand = new Command(Strings.get("S"), Command.OK, 1);
        private Command backCommand = new Command(Strings.get("O"), Command.BACK, 2);
        private Command addCommand = new Command(Strings.get("80"), Command.ITEM, 1);
        private Command prevCommand = new Command(Strings.get("v3"), Command.ITEM, 4);
        private Command nextCommand = new Command(Strings.get("U"), Command.ITEM, 5);
        private Command viewCommand = new Command(Strings.get("V3"), Command.ITEM, 6);
        private Command shareCommand = new Command(Strings.get("W1"), Command.ITEM, 7);
        private Form form = new Form(Strings.get("S"));
        private MenuScreen menu;
        private List serverList;
        private TextField numberField;
        private TextField surnameField;
        private TextField phoneField;
        private TextField emailField;
        private TextField birthdayField;
        private TextField notesField;
        private TextField codeField;
        private ChoiceGroup ageGroup;
        private ChoiceGroup genderGroup;
        private ChoiceGroup flagGroup;

        static {
multime.MultiME.classLoaded("aw");
}
public RecordEditor() {
            numberField = new TextField(Strings.get("M5"), "", 32, TextField.NUMERIC);
            surnameField = new TextField(Strings.get("V2"), "", 32, TextField.ANY);
            phoneField = new TextField(Strings.get("A1"), "", 32, TextField.ANY);
            emailField = new TextField(Strings.get("a2"), "", 32, TextField.ANY);
            birthdayField = new TextField(Strings.get("a1"), "", 32, TextField.EMAILADDR);
            notesField = new TextField(Strings.get("z0"), "", 32, TextField.ANY);
            codeField = new TextField(Strings.get("82"), "", 32, TextField.ANY);

            // Seven exclusive choices split on '|': "-" followed by six age ranges. Save sends the
            // selected position.
            ageGroup = new ChoiceGroup(Strings.get("a0"), ChoiceGroup.EXCLUSIVE, ByteUtils.split("-|18-22|23-29|30-39|40-49|50-59|>60", '|'), null);
            genderGroup = new ChoiceGroup(Strings.get("F1"), ChoiceGroup.EXCLUSIVE);
            genderGroup.append(Strings.get("v1"), null);
            genderGroup.append(Strings.get("u1"), null);
            genderGroup.append(Strings.get("D2"), null);
            flagGroup = new ChoiceGroup("", ChoiceGroup.MULTIPLE);
            flagGroup.append(Strings.get("93"), null);
            
            form.append(flagGroup);
            form.append(numberField);
            form.append(surnameField);
            form.append(phoneField);
            form.append(emailField);
            form.append(notesField);
            form.append(genderGroup);
            form.append(birthdayField);
            form.append(codeField);
            form.append(ageGroup);
            form.setCommandListener(this);

            // The menu sends its key events back to this editor through handler.
            menu = new MenuScreen(null);

            menu.handler = this;

            menu.addCommand(prevCommand);
            menu.addCommand(nextCommand);
            menu.addCommand(addCommand);
            menu.addCommand(viewCommand);
            menu.addCommand(shareCommand);
            menu.setMode(3);
            ContactActions.initScreen(menu);
        }

        /**
         * @param action 1 - show the current record
         *               2 - show the form
         *               3 - show the form with a notice
         */
        public final void navigate(int action) {

            // Adding a command a Displayable already has changes nothing, so cases 2 and 3 may
            // repeat without duplicating Save or Back.
            switch (action) {
                case 1:
                    showRecord(index);
                    menu.activate();
                    break;
                case 2:
                    form.addCommand(saveCommand);
                    form.addCommand(backCommand);

                    Jimm.display.setCurrent(form);
                    break;
                case 3: {
                    form.addCommand(saveCommand);
                    form.addCommand(backCommand);
                    Alert alert = new Alert(null, Strings.get("Z2"), null, null);
                    alert.setTimeout(Alert.FOREVER);
                    // The alert has no timeout, so it stays until dismissed and the form appears
                    // after it.
                    Jimm.display.setCurrent(alert, form);
                }
                break;
            }
        }
        /**
         * Fills the menu for recordIndex; with index 2 of 5 records the caption number reads 3/5.
         * An empty store shows 0/0 and a single notice line. Next and Previous are removed when
         * exactly one record exists.
         */
        private void showRecord(int recordIndex) {
            menu.beginUpdate();
            if (getCount() > 0) {
                if (getCount() == 1) {
                    menu.removeCommand(nextCommand);
                    menu.removeCommand(prevCommand);
                }
                menu.clear();
                ContactActions.fillScreen(getRecord(recordIndex), menu);
                menu.setCaption(Strings.get("T3") + " " + Integer.toString(recordIndex + 1) + "/" + Integer.toString(getCount()));

            } else {
                menu.clear();
                menu.setCaption(Strings.get("T3") + " " + 0 + "/" + 0);
                menu.addLine(Strings.get("Z2") + ": ", 0, 1, -1);
            }
            menu.endUpdate();

            // Back and this listener are set after the update on every call, whether or not
            // records exist.
            menu.addCommand(backCommand);
            menu.setCommandListener(this);
        }
        /**
         * Zero-based position of the shown record, shared by move, showRecord and the Add, View
         * and Share branches.
         */
        public int index;

        /**
         * Steps to the next or previous record and shows it.
         **/
        private void move(boolean isForward) {
            // Wraps both ways: forward from 2 of 3 gives 0, back from 0 gives 2. With no records
            // there is nothing to step to, so the index and the screen stay as they are.
            if (getCount() == 0) {
                return;
            }
            index = isForward ? (index + 1) % getCount() : (index == 0 ? getCount() - 1 : (index - 1) % getCount());

            navigate(1);

        }

        /**
         * On key events of type 1, left and right step through the records.
         */
        public final void onKey(GameCanvas g,int kcode, int type) {

            // Other event types are ignored; keys with no LEFT or RIGHT game action do nothing.
            if (type == 1) {
                switch (g.getGameAction(kcode)) {
                    case Canvas.RIGHT: {
                        move(true);
                        break;
                    }
                    case Canvas.LEFT: {
                        move(false);
                        break;
                    }
                }
            }
        }

        public final void onShow(GameCanvas g) {
        }

        public final void onHide(GameCanvas g) {
        }

        public final void commandAction(Command c, Displayable d) {
            // A true answer means the command was already handled, so nothing below runs.
            if (MultiME.previewCommandAction(this, c,d)) {
                return;
            }
            if (c == backCommand) {
// Back from the menu of a writable store opens the form; anything else returns to the previous
// screen. The form is built once, with its fields, so it is kept for the next Back on the menu.
if (d == menu && !isReadOnly(RecordStore2.this)) {
                    navigate(2);
                } else {
                    SessionManager.showPrevious();
                }
                return;
            }
            
           
            if (c == saveCommand) {
                // Save resets the position, so browsing restarts at the first record after the
                // list is refilled.
                index = 0;

                // Contact layout: 0 number, 1 surname, 2 phone, 3 email, 4 birthday, 5 notes, 6
                // code, 7 gender position, 8 flag "1" or "0", 9 age position.
                String[] contact = new String[10];
                contact[0] = numberField.getString();
                contact[1] = surnameField.getString();
                contact[2] = phoneField.getString();
                contact[3] = emailField.getString();
                contact[4] = birthdayField.getString();
                contact[5] = notesField.getString();
                contact[6] = codeField.getString();
                contact[7] = Integer.toString(genderGroup.getSelectedIndex());
                contact[8] = flagGroup.isSelected(0) ? "1" : "0";
                contact[9] = Integer.toString(ageGroup.getSelectedIndex());
                ContactRecord record = new ContactRecord(RecordStore2.this, contact);
                // A critical error stops here, with the records kept and the form still shown. A
                // non-critical one is reported and the save goes on as if sent.
                try {
                    Network.sendRecord(record);
                } catch (ServerException se) {
                    ServerException.report(se);
                    if (se.critical) {
                        return;
                    }
                }
                // Empties the shared record list, so the old records can no longer be shown.
                RecordStore2.getRecords(RecordStore2.this).removeAllElements();
                ScreenSwitcher.open("X5", record, true);

                return;
            }
            if (c == nextCommand) {
                move(true);
                return;
            }
            if (c == prevCommand) {
                move(false);
                return;
            }
            // Add, View and Share act on the record shown, so they do nothing while there is none.
            if (c == addCommand && d == menu && getCount() > 0) {

                // Without servers the list is never built, and a warning that stays until
                // dismissed is shown instead.
                if (ServerRegistry.getAll().length == 0) {
                    Alert alert = new Alert(Strings.get("Z5"), ServerException.message(161, 0), null, AlertType.WARNING);
                    alert.setTimeout(Alert.FOREVER);
                    ServerRegistry.showAlert(alert);
                    return;
                }
                // A new list is built on each Add. Back on it takes the showPrevious branch above,
                // since the list is not the menu.
                serverList = new List(Strings.get("16"), List.EXCLUSIVE);
                for (int i = 0; i < ServerRegistry.getAll().length; ++i) {
                    serverList.append(ServerRegistry.getAll()[i].getName(), null);
                }
                serverList.addCommand(backCommand);
                serverList.addCommand(addCommand);
                serverList.setCommandListener(this); // receive events
                Jimm.display.setCurrent(serverList);
                return;
            }

            // The second Add, from the server list, builds a new server entry from the selected
            // server's id and slots 35 and 1 of the current record. Flag 2 is set when slot 24 is
            // exactly "1".
            if (c == addCommand && d == serverList) {
                String[] contact = getRecord(index);
                Server server = new Server(-1, ServerRegistry.getAll()[serverList.getSelectedIndex()].id, contact[35], contact[1], false, false);
                server.setFlag(2, contact[24].equals("1"));
                server.setFlag(8, true);
                server.setValue(192, -1);
                Network.sendServer(server);
                return;
            }
            // Looks up the server entry by slot 35, sets its text 1 to slot 1 and commits it.
            if (c == viewCommand && getCount() > 0) {
                String[] contact = getRecord(index);
                Server server = ServerRegistry.find(contact[35]);
                server.setText(1, contact[1]);
                server.commit();
                return;
            }
            if (c == shareCommand && getCount() > 0) {
                String[] contact = getRecord(index);
                // Passes slots 35 and 1 of the shown record.
                ContactActions.share(contact[35], contact[1]);
            }
        }

        public static void staticClinitSuperClone() {
            MultiME.classLoaded("aw");
        }

        public static void staticSuperCleaningRoutine() {}
}

/**
 * Static accessors that the inner editor calls with RecordStore2.this to reach the private fields.
 */
public static boolean isReadOnly(RecordStore2 recordStore) {

        return recordStore.readOnly;
    }

    public static Vector getRecords(RecordStore2 recordStore) {
        return recordStore.records;
    }

static {
multime.MultiME.classLoaded("as");
}

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("as");
    }

    public static void staticSuperCleaningRoutine() {}
}
