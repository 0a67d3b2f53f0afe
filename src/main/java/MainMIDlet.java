/*
 * Runs an SMS messaging MIDlet: it builds the menus, routes every command through commandAction,
 * keeps messages in record stores through RmsManager, and hands outgoing texts to SmsHandler.
 * Screens, the current Message2 and the handler live in static fields that all methods share, so
 * each screen-building method replaces the previous instance. Navigation relies on
 * navigationHistory: commands push the screen they were fired from, and goBack pops it, rebuilding
 * folder lists by title so their contents are fresh. Confirmation screens record the requested
 * action in pendingCommand for Yes to resolve. A saved "status" of zero holds the user at the
 * activation prompt until a subscribe request has been sent.
 */
import java.io.IOException;

import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class MainMIDlet extends MIDlet implements CommandListener {
    private static Display display;
    /**
     * Created lazily by initUi, by a resuming startApp and by sendMessage, whichever runs first
     * with it null, and set back to null only by releaseResources.
     */
    private static SmsHandler smsHandler = null;

    public static RmsManager messageStore;
    /**
     * The message being written, viewed or sent. Most compose and send methods reset or replace
     * it, and receiveMessage swaps it out briefly while it stores an incoming text.
     */
    public static Message2 currentMessage;
    public static EditorBox composeScreen;

    /**
     * Rebuilt by each form method. commandAction reads recipientField and recipientsItem from the
     * most recently built Add recipient form when Send, Add recipient or Invite is chosen.
     */
    private static Form currentForm;
    private static TextField recipientField;
    private static StringItem recipientsItem;

    private static SplashCanvas loader;
    private static MessageCanvas statusAlert;
    private static ComposeCanvas messageViewer;
    private static InfoCanvas infoScreen;

    /**
     * Screens to return to: commands push the screen they were fired from and goBack pops it.
     * saveDraftOnPause also pushes the paused screen so that resuming can show it again.
     */
    public static BackStack navigationHistory = null;

    private static List xtraList;
    public static List mainList;
    public static List folderList;

    private static Command openCommand;
    private static Command createCommand;
    private static Command replyCommand;
    private static Command detailsCommand;
    private static Command yesCommand;
    private static Command noCommand;
    private static Command sendCommand;
    private static Command addRecipientCommand;
    private static Command subscribeCommand;
    private static Command unsubscribeCommand;
    private static Command inviteCommand;
    private static Command deleteAllCommand;

    public static Command selectCommand;
    public static Command deleteCommand;
    public static Command backCommand;
    public static Command helpCommand;
    public static Command exitCommand;
    /**
     * Names the action waiting on a Yes. It stays set after use, so onOutgoingSent also reads it
     * to tell which kind of send has finished.
     */
    public static Command pendingCommand = null;

    /**
     * False only until the first startApp; later calls to startApp are treated as resuming after
     * pauseApp.
     */
    private static boolean started = false;
    private static String smsPort = null;
    /**
     * Zero means not yet activated, and goBack then shows the activation prompt. 8 is set only
     * after a successful subscribe save and makes the next goBack open the main list once before
     * becoming 1.
     */
    private static int subscriptionStatus = 0;

    private Thread loaderThread = null;

    public MainMIDlet() {
        display = Display.getDisplay(this);
        navigationHistory = new BackStack();
    }

    /**
     * Builds every command and the two fixed lists. It is called from startApp after smsPort is
     * read, because it may start SmsHandler on that port.
     */
    public final void initUi() {
        // The last argument is the priority, and lower values are offered first.
        helpCommand = new Command("Help", Command.HELP, 8);
        backCommand = new Command("Back", Command.BACK, 1);
        exitCommand = new Command("Exit", Command.EXIT, 2);
        yesCommand = new Command("Yes", Command.OK, 1);
        noCommand = new Command("No", Command.OK, 1);
        sendCommand = new Command("Send", Command.OK, 1);
        addRecipientCommand = new Command("Add recipient", Command.OK, 2);
        selectCommand = new Command("Select", Command.OK, 1);
        openCommand = new Command("Open", Command.OK, 1);
        inviteCommand = new Command("Invite", Command.OK, 1);
        subscribeCommand = new Command("Subscribe", Command.OK, 1);
        unsubscribeCommand = new Command("Unsubscribe", Command.OK, 1);
        createCommand = new Command("Create message", Command.OK, 2);
        replyCommand = new Command("Reply", Command.OK, 3);
        deleteCommand = new Command("Delete", Command.OK, 5);
        deleteAllCommand = new Command("Delete all", Command.OK, 6);
        detailsCommand = new Command("Message details", Command.OK, 7);

        // The order of these labels is the index that openMainSelection switches on, and entry i
        // takes its icon from "/i.png".
        String[] labels = {"New Message", "Inbox", "Drafts", "Sent", "Outbox", "Xtra", "Info"};
        Image[] icons = new Image[labels.length];

        for (int i = 0; i < labels.length; ++i) {
            try {
                // On screens narrower than 176 pixels, icons are scaled to 16 by 16. A missing
                // image leaves a null icon, and the entry shows its text only.
                icons[i] = UiStyle.screenWidth < 176 ? ImageScaler.scale(Image.createImage("/" + i + ".png"), 16, 16) : Image.createImage("/" + i + ".png");
            } catch (IOException ex) {
                icons[i] = null;
            }
        }

        try {
            // In an IMPLICIT list, choosing an entry fires List.SELECT_COMMAND, which
            // commandAction handles.
            mainList = new List("Messaging", List.IMPLICIT, labels, icons);
        } catch (NullPointerException npe) {
        } catch (IllegalArgumentException iae) {
        }

        mainList.addCommand(openCommand);
        mainList.addCommand(createCommand);
        mainList.addCommand(helpCommand);
        mainList.addCommand(exitCommand);
        mainList.setCommandListener(this);

        // Positions 0, 1 and 2 are the Invite, Subscribe and Unsubscribe branches of
        // openXtraSelection.
        String[] extraLabels = {"Invite", "Subscribe", "Unsubscribe"};
        xtraList = new List("Xtra", List.IMPLICIT, extraLabels, null);
        xtraList.addCommand(selectCommand);
        xtraList.addCommand(backCommand);
        xtraList.addCommand(helpCommand);
        xtraList.addCommand(exitCommand);
        xtraList.setCommandListener(this);

        if (smsHandler == null) {
            smsHandler = new SmsHandler();
            smsHandler.start(this, smsPort);
        }
    }

    /**
     * Rebuilds entry index of mainList with the text currentList holds at that index and the image
     * "/iconName.png", scaled as in initUi. A missing image leaves the entry unchanged.
     */
    public static void setListIcon(List currentList, int index, String iconName) {
        try {
            Image smallIcon = UiStyle.screenWidth < 176 ? ImageScaler.scale(Image.createImage("/" + iconName + ".png"), 16, 16) : Image.createImage("/" + iconName + ".png");
            mainList.set(index, currentList.getString(index), smallIcon);
        } catch (IOException ex) {
        }
    }

    public final void startApp() throws MIDletStateChangeException {
        if (!started) {
            started = true;
            // Read before initUi and registerSmsPort, which both use it. The JAD or manifest
            // property "smsPort" wins, and 6911 is used when it is absent.
            smsPort = getAppProperty("smsPort");
            if (smsPort == null) {
                smsPort = "6911";
            }

            loader = new SplashCanvas(display, this);
            // The splash runs on its own thread while the UI is built on this one.
            loaderThread = new Thread(loader);
            loaderThread.start();
            initUi();
            display.setCurrent(loader);
            // After the splash is set, so that a refusal's alert stays on screen. Its Ok then
            // leads on through goBack, which runs the activation check.
            registerSmsPort();
            SplashCanvas.setReady(1);
        } else {
            // On resume the handler is recreated only if it had been released.
            if (smsHandler == null) {
                smsHandler = new SmsHandler();
                smsHandler.start(this, smsPort);
            }
            // saveDraftOnPause emptied the editor; its text was kept as the subject.
            if (navigationHistory.peek() == composeScreen) {
                composeScreen.setString(currentMessage.subject);
            }
            // saveDraftOnPause pushed the paused screen, so goBack pops and shows it again, or
            // shows the activation prompt first while the status is still zero.
            goBack();
        }
    }

    /**
     * Reads the saved "status". Zero shows the activation prompt, which offers only Subscribe and
     * Exit. Any other value goes straight to the main list.
     */
    public final void checkSubscription() {
        // A new RmsManager is made here on every call, replacing any earlier one.
        messageStore = new RmsManager(this, display);
        subscriptionStatus = messageStore.getSavedInt("status");
        if (subscriptionStatus == 0) {
            ConfirmCanvas confirm = new ConfirmCanvas("Activation");
            confirm.setMessage("Congratulations! You have successfully downloaded i-SMS Warna. Click " + subscribeCommand.getLabel() + " to subscribe to the service.");
            confirm.addCommand(subscribeCommand);
            confirm.addCommand(exitCommand);
            confirm.setCommandListener(this);
            display.setCurrent(confirm);
        } else {
            showMainList();
        }
    }

    public final void showMainList() {
        if (messageStore == null) {
            messageStore = new RmsManager(this, display);
        }

        // The inbox store is loaded before the menu appears; entry 0, New Message, starts
        // selected.
        messageStore.loadFolder("inbox");
        mainList.setSelectedIndex(0, true);
        // Pushed so that screens opened from the menu have it to return to.
        navigationHistory.push(mainList);
        display.setCurrent(mainList);
        // The splash is no longer referenced once the menu is up.
        loaderThread = null;
        loader = null;
    }

    public final void pauseApp() {
        saveDraftOnPause();
    }

    /**
     * The open draft is saved before resources are released, because releaseResources drops
     * composeScreen and messageViewer.
     */
    public final void destroyApp(boolean unconditional) {
        saveDraftOnPause();
        releaseResources();
    }

    private void saveDraftOnPause() {
        Displayable screen = Display.getDisplay(this).getCurrent();
        if (screen == messageViewer) {
            // A viewer being written in has its content encoded into the draft before saving. One
            // opened from a folder is only stopped.
            messageViewer.stop();
            ComposeCanvas.encodeDraft();

            // Only a message being written (submode 1) is saved to drafts. One opened from
            // another folder carries that folder's record id.
            if (ComposeCanvas.getSubmode() == 1) {
                saveToFolder("drafts");
            }
        } else if (screen == composeScreen) {
            // The editor text is kept as the subject before the editor is cleared; startApp puts
            // it back when the editor is on top of the history.
            currentMessage.subject = composeScreen.getString();
            composeScreen.clearText();
            saveToFolder("drafts");
        }

        // Pushed whichever screen was current, so startApp's goBack can return to it.
        navigationHistory.push(screen);
    }

    /**
     * Stops the SMS handler, frees the viewer, help screen and store, and empties and drops the
     * history. After this, any method that uses navigationHistory cannot run normally.
     */
    private void releaseResources() {
        if (loader != null) {
            loaderThread = null;
            loader = null;
        }

        if (smsHandler != null) {
            smsHandler.stop();
            smsHandler = null;
        }

        if (composeScreen != null) {
            composeScreen.clearText();
            composeScreen = null;
        }

        if (messageViewer != null) {
            messageViewer.release();
            messageViewer = null;
        }

        if (messageStore != null) {
            messageStore.reset();
            messageStore = null;
        }

        if (infoScreen != null) {
            InfoCanvas.release();
            infoScreen = null;
        }

        navigationHistory.removeAllElements();
        navigationHistory = null;
        loaderThread = null;
        loader = null;
        statusAlert = null;
        composeScreen = null;
        currentForm = null;
    }

    /**
     * Exit comes here: commandAction does not leave the app directly, but shows a fresh
     * SplashCanvas in state 1 on its own thread.
     */
    public final void startLoader() {
        loader = new SplashCanvas(display, this);
        SplashCanvas.state = 1;
        new Thread(loader).start();
        display.setCurrent(loader);
    }

    public final void registerSmsPort() {
        String midletClass = this.getClass().getName();
        String smsConn = "sms://:" + smsPort;
        boolean isRegistered = false;
        // If the push entry for this port already names this class, nothing is registered or
        // shown.
        if (midletClass.equals(PushRegistry.getMIDlet(smsConn))) {
            isRegistered = true;
        }

        if (!isRegistered) {
            MessageCanvas alert;
            try {
                // The "*" filter accepts incoming messages from any sender. Success returns at
                // once, so only the failure branches below reach the alert.
                PushRegistry.registerConnection(smsConn, midletClass, "*");
                return;
            } catch (ClassNotFoundException cnfe) {
                alert = new MessageCanvas(this, "Error");
                alert.setText("Class-not-found exception. Application will not auto-start upon incoming messages.");
            } catch (IOException ioe) {
                alert = new MessageCanvas(this, "Error");
                alert.setText("Port already used. Application will not auto-start upon incoming messages.");
            } catch (SecurityException se) {
                alert = new MessageCanvas(this, "Error");
                alert.setText("You must answer YES to allow application to auto-start upon incoming messages.");
            }

            // Each refusal gets the same styling and mode 2, the mode used by every failure alert
            // in this class.
            alert.setStyle(UiStyle.smallBoldFont, 0x990000, 0xFFFFFF);
            alert.setMode(2);
            display.setCurrent(alert);
        }

    }

    /**
     * Dispatches on the command and reads the screen d only where the action depends on it; every
     * branch that opens a new screen from d pushes d first so Back can return.
     */
    public final void commandAction(Command c, Displayable d) {
        // Choosing an entry in an implicit list and pressing Open take the same path.
        if (c == List.SELECT_COMMAND) {
            handleSelect(d);
        } else if (c == selectCommand) {
            if (d == xtraList) {
                openXtraSelection();
            }
        } else if (c == backCommand) {
            goBack();
        } else if (c == createCommand) {
            navigationHistory.push(d);
            openComposer();
        } else if (c == openCommand) {
            handleSelect(d);
        } else if (c == sendCommand) {
            // Send adds the number still in the To field to the recipient list before sending. For
            // example, a list "111" with "+222" typed becomes "111; 222", as the leading plus is
            // dropped.
            String list = recipientsItem.getText();
            String toRecipient = recipientField.getString();
            if (toRecipient != null && toRecipient.length() > 0) {
                if (toRecipient.startsWith("+")) {
                    toRecipient = toRecipient.substring(1, toRecipient.length());
                }

                list = list != null && list.length() != 0 ? list + "; " + toRecipient : toRecipient;
            }

            if (list != null && list.length() != 0) {
                currentMessage.sender = list;
                // A message in submode 3 is not saved to drafts but marked active 3, which makes
                // onOutgoingSent and onOutgoingFailed treat it as an outbox message.
                if (ComposeCanvas.getSubmode() != 3) {
                    saveToFolder("drafts");
                } else {
                    currentMessage.active = 3;
                }

                // confirmSend either asks first, and then Yes sends through this pendingCommand,
                // or sends at once.
                pendingCommand = c;
                confirmSend();
            } else {
                showAddRecipient();
            }
        } else if (c == yesCommand) {
            if (pendingCommand == deleteCommand) {
                deleteMessage();
            } else if (pendingCommand == deleteAllCommand) {
                deleteAllMessages();
            } else if (pendingCommand == sendCommand) {
                sendMessage(0);
            } else if (pendingCommand == inviteCommand) {
                sendMessage(3);
            }
        } else if (c == noCommand) {
            goBack();
        } else if (c == replyCommand) {
            // openComposer resets currentMessage, so the reply address is set after it, taken from
            // field 3 of the selected inbox entry.
            navigationHistory.push(d);
            openComposer();
            currentMessage.sender = RmsManager.getMessageField(0, folderList.getSelectedIndex(), 3);
        } else if (c == detailsCommand) {
            navigationHistory.push(d);
            // The folder number comes from the list title: Inbox 0, Drafts 1, Sent 2, Outbox 3,
            // the same mapping used throughout.
            String title = folderList.getTitle();
            if (title.equals("Inbox")) {
                showMessageDetails(0, folderList.getSelectedIndex());
            } else if (title.equals("Drafts")) {
                showMessageDetails(1, folderList.getSelectedIndex());
            } else if (title.equals("Sent")) {
                showMessageDetails(2, folderList.getSelectedIndex());
            } else if (title.equals("Outbox")) {
                showMessageDetails(3, folderList.getSelectedIndex());
            }
        } else if (c == deleteCommand) {
            // The list is pushed so that deleteMessage can pop it back and read its title.
            navigationHistory.push(d);
            pendingCommand = c;
            confirmDelete();
        } else if (c == deleteAllCommand) {
            navigationHistory.push(d);
            pendingCommand = c;
            ConfirmCanvas confirm = new ConfirmCanvas("Delete all");
            String folder = folderList.getTitle();
            // The count shown is the number of entries in the current folder list.
            int count = folderList.size();
            if (folder != null && folder.length() > 0) {
                confirm.setMessage("Delete all " + count + " messages in " + folder + "?");
            } else {
                confirm.setMessage("Delete all " + count + " messages in this folder?");
            }

            confirm.addCommand(yesCommand);
            confirm.addCommand(noCommand);
            confirm.setCommandListener(this);
            display.setCurrent(confirm);
        } else if (c == addRecipientCommand) {
            // Appends the typed number to the list shown on the form, using the same
            // plus-stripping and "; " joining as Send, then empties the field for the next number.
            String toRecipient = recipientField.getString();
            String list = recipientsItem.getText();
            if (toRecipient != null && toRecipient.length() > 0) {
                if (toRecipient.startsWith("+")) {
                    toRecipient = toRecipient.substring(1, toRecipient.length());
                }

                if (list != null && list.length() != 0) {
                    list = list + "; " + toRecipient;
                } else {
                    list = toRecipient;
                }

                recipientsItem.setText(list);
                recipientField.setString("");
            }
        } else if (c == subscribeCommand) {
            pendingCommand = c;
            sendMessage(1);
        } else if (c == unsubscribeCommand) {
            pendingCommand = c;
            sendMessage(2);
        } else if (c == inviteCommand) {
            String toRecipient = recipientField.getString();
            // With no number typed, the invite form is shown again, freshly built.
            if (toRecipient != null && toRecipient.length() != 0) {
                pendingCommand = c;
                ConfirmCanvas confirm = new ConfirmCanvas("Invite");
                confirm.setMessage("An invitation message will be sent to " + toRecipient + ". Continue?");
                confirm.addCommand(yesCommand);
                confirm.addCommand(noCommand);
                confirm.setCommandListener(this);
                display.setCurrent(confirm);
            } else {
                showInviteRecipient();
            }
        } else if (c == helpCommand) {
            navigationHistory.push(d);
            // Section 2 is shown for the Help command, while the menu's Info entry asks for
            // section 1.
            showHelp(2);
        } else if (c == exitCommand) {
            startLoader();
        }

    }

    private void handleSelect(Displayable current) {
        // Pushed before any branch, so each screen opened from a list can go back to it.
        navigationHistory.push(current);
        if (current == mainList) {
            openMainSelection();
        } else if (current == xtraList) {
            openXtraSelection();
        } else {
            String title = current.getTitle();
            // Folder lists are told apart only by their titles, set by showFolder.
            if (title.equals("Inbox")) {
                openMessage(folderList.getSelectedIndex(), 0);
            } else if (title.equals("Drafts")) {
                openMessage(folderList.getSelectedIndex(), 1);
            } else if (title.equals("Sent")) {
                openMessage(folderList.getSelectedIndex(), 2);
            } else if (title.equals("Outbox")) {
                openMessage(folderList.getSelectedIndex(), 3);
            }
        }

    }

    public final void openMainSelection() {
        if (mainList.getSelectedIndex() == 0) {
            openComposer();
        } else if (mainList.getSelectedIndex() == 1) {
            showFolder(0);
        } else if (mainList.getSelectedIndex() == 2) {
            showFolder(1);
        } else if (mainList.getSelectedIndex() == 3) {
            showFolder(2);
        } else if (mainList.getSelectedIndex() == 4) {
            showFolder(3);
        } else if (mainList.getSelectedIndex() == 5) {
            // The extra list is shown directly; handleSelect has already pushed the menu.
            display.setCurrent(xtraList);
        } else if (mainList.getSelectedIndex() == 6) {
            showHelp(1);
        }

    }

    public final void openXtraSelection() {
        if (xtraList.getSelectedIndex() == 0) {
            showInviteRecipient();
        } else {
            ConfirmCanvas confirm;
            if (xtraList.getSelectedIndex() == 1) {
                confirm = new ConfirmCanvas("Subscribe");
                // Each of these confirmations offers the action's own command in place of Yes, and
                // No returns through goBack.
                confirm.setMessage("Do you wish to subscribe to this service? A short message will be sent to 868 for activation.");
                confirm.addCommand(subscribeCommand);
                confirm.addCommand(noCommand);
                confirm.setCommandListener(this);
                display.setCurrent(confirm);
            } else if (xtraList.getSelectedIndex() == 2) {
                confirm = new ConfirmCanvas("Unsubscribe");
                confirm.setMessage("Do you wish to terminate this service? A short message will be sent to 868 for termination.");
                confirm.addCommand(unsubscribeCommand);
                confirm.addCommand(noCommand);
                confirm.setCommandListener(this);
                display.setCurrent(confirm);
            }

        }
    }

    /**
     * The message object and the editor are reused when they exist, so references held elsewhere
     * see the reset contents.
     */
    public final void openComposer() {
        if (currentMessage == null) {
            currentMessage = new Message2("", "", 0, 0);
        } else {
            currentMessage.reset();
        }

        if (composeScreen == null) {
            composeScreen = new EditorBox(display, this);
        } else {
            composeScreen.clearText();
        }

        display.setCurrent(composeScreen);
    }

    public final void composeTo(String sender) {
        if (currentMessage == null) {
            currentMessage = new Message2("", "", 0, 0);
        } else {
            currentMessage.reset();
        }

        currentMessage.sender = sender;
        if (composeScreen == null) {
            composeScreen = new EditorBox(display, this);
        } else {
            composeScreen.clearText();
        }

        display.setCurrent(composeScreen);
    }

    public final void composeWithText(String text, String suffix) {
        if (currentMessage == null) {
            currentMessage = new Message2("", "", 0, 0);
        } else {
            currentMessage.reset();
        }

        // The text becomes both the subject and the editor contents; suffix is kept on the message
        // only.
        currentMessage.subject = text;
        currentMessage.suffix = suffix;
        if (composeScreen == null) {
            composeScreen = new EditorBox(display, this);
        } else {
            composeScreen.clearText();
        }

        composeScreen.setString(text);
        display.setCurrent(composeScreen);
    }

    /**
     * Unlike the compose methods, this keeps currentMessage and refills the editor from its
     * subject.
     */
    public final void resumeComposer() {
        if (composeScreen == null) {
            composeScreen = new EditorBox(display, this);
        }

        composeScreen.setString(currentMessage.subject);
        display.setCurrent(composeScreen);
    }

    public final void saveToFolder(String folder) {
        String recordString = null;
        // The message's current id goes to saveRecord with its text. A positive returned id
        // becomes the message's recordId, and only then is the folder reloaded.
        int id = currentMessage.recordId;
        if (messageStore == null) {
            messageStore = new RmsManager(this, display);
        }

        currentMessage.stampDate();
        recordString = currentMessage.toRecordString();
        // An empty record text is never saved, and the old id is kept.
        if (recordString != null && recordString.length() > 0) {
            id = messageStore.saveRecord(folder, recordString, id);
        }

        if (id > 0) {
            currentMessage.recordId = id;
            messageStore.loadFolder(folder);
        }

    }

    public final void loadMessage(int mode, int folder) {
        if (messageViewer == null) {
            messageViewer = new ComposeCanvas(this, currentMessage);
        } else {
            // A viewer already on top of the history is popped so that it is not listed twice when
            // it is shown again.
            Displayable top = navigationHistory.peek();
            if (top == messageViewer) {
                navigationHistory.pop();
            }

            messageViewer.setDraft(currentMessage);
        }

        messageViewer.setMode(mode, folder);
        messageViewer.loadText();
        messageViewer.scrollToTop();
        messageViewer.restoreTheme();
        // ComposeCanvas.running is static, so start is skipped whenever a viewer is already
        // running.
        if (!ComposeCanvas.running) {
            messageViewer.start();
        }

        display.setCurrent(messageViewer);
    }

    public final void showFolder(int index) {
        String storeName = "";
        String title = "";
        Image openIcon = null;
        Image closedIcon = null;

        // Two envelope icons mark entries: the closed one for status 0, the open one otherwise.
        try {
            if (UiStyle.screenWidth < 176) {
                openIcon = ImageScaler.scale(Image.createImage("/envOpen.png"), 16, 16);
                closedIcon = ImageScaler.scale(Image.createImage("/env.png"), 16, 16);
            } else {
                openIcon = Image.createImage("/envOpen.png");
                closedIcon = Image.createImage("/env.png");
            }
        } catch (IOException ex) {
            openIcon = null;
            closedIcon = null;
        }

        if (index == 0) {
            storeName = "inbox";
            title = "Inbox";
        } else if (index == 1) {
            storeName = "drafts";
            title = "Drafts";
        } else if (index == 2) {
            storeName = "sent";
            title = "Sent";
        } else if (index == 3) {
            storeName = "outbox";
            title = "Outbox";
        }

        if (messageStore == null) {
            messageStore = new RmsManager(this, display);
        }

        messageStore.loadFolder(storeName);
        // Null labels mean the folder has no messages and lead to the info form below.
        String[] labels = RmsManager.getFolderLabels(index);
        if (labels != null) {
            Image[] icons = new Image[labels.length];
            if (openIcon != null && closedIcon != null) {
                for (int i = 0; i < labels.length; ++i) {
                    int status = 0;

                    try {
                        // Field 1 of each entry is its status. An unparsable value is shown with
                        // the open icon.
                        status = Integer.parseInt(RmsManager.getMessageField(index, i, 1));
                        if (status == 0) {
                            icons[i] = closedIcon;
                        } else {
                            icons[i] = openIcon;
                        }
                    } catch (NumberFormatException nfe) {
                        icons[i] = openIcon;
                    }
                }
            } else {
                icons = null;
            }

            // The previous list's position is kept and clamped to the new size. For example, entry
            // 4 selected before and three entries now gives index 2.
            int selectedIndex = 0;
            if (folderList != null) {
                selectedIndex = folderList.getSelectedIndex();
            }

            folderList = null;
            folderList = new List(title, List.IMPLICIT, labels, icons);
            folderList.addCommand(openCommand);
            folderList.addCommand(createCommand);
            // Reply is offered only in the inbox, which is the folder commandAction reads the
            // reply address from.
            if (index == 0) {
                folderList.addCommand(replyCommand);
            }

            folderList.addCommand(deleteCommand);
            folderList.addCommand(deleteAllCommand);
            folderList.addCommand(detailsCommand);
            folderList.addCommand(helpCommand);
            folderList.addCommand(exitCommand);
            folderList.addCommand(backCommand);
            folderList.setCommandListener(this);
            if (selectedIndex > folderList.size() - 1) {
                selectedIndex = folderList.size() - 1;
            }

            folderList.setSelectedIndex(selectedIndex, true);
            display.setCurrent(folderList);
        } else {
            showInfoForm(title, "\n\n(no messages)");
        }

    }

    /**
     * The text is the StringItem's label and its content is empty. A form titled with a folder
     * name still makes goBack rebuild that folder.
     */
    public final void showInfoForm(String title, String text) {
        StringItem item = new StringItem(text, "");
        item.setLayout(Item.LAYOUT_CENTER);
        currentForm = null;
        currentForm = new Form(title);
        currentForm.append(item);
        currentForm.addCommand(createCommand);
        currentForm.addCommand(helpCommand);
        currentForm.addCommand(exitCommand);
        currentForm.addCommand(backCommand);
        currentForm.setCommandListener(this);
        display.setCurrent(currentForm);
    }

    public final void openMessage(int index, int folder) {
        String storeName = "";
        if (folder == 0) {
            storeName = "inbox";
        } else if (folder == 1) {
            storeName = "drafts";
        } else if (folder == 2) {
            storeName = "sent";
        } else if (folder == 3) {
            storeName = "outbox";
        }

        if (messageStore == null) {
            messageStore = new RmsManager(this, display);
        }

        messageStore.loadFolder(storeName);
        currentMessage = null;
        // The message is re-read from the loaded store, marked read and saved under the returned
        // id when that id is positive, then shown in viewer mode 2.
        currentMessage = RmsManager.getMessage(folder, index);
        // Mark the message as read and store it again
        currentMessage.status = 1;
        String record = currentMessage.toRecordString();
        int recordId = currentMessage.recordId;
        int resultId = messageStore.saveRecord(storeName, record, recordId);
        if (resultId > 0) {
            currentMessage.recordId = resultId;
        }

        loadMessage(2, folder);
    }

    public final void showMessageDetails(int folder, int index) {
        String storeName = null;
        String label = "To:";
        // Only inbox messages show "From:"; the other folders label the address "To:".
        if (folder == 0) {
            storeName = "inbox";
            label = "From:";
        } else if (folder == 1) {
            storeName = "drafts";
        } else if (folder == 2) {
            storeName = "sent";
        } else if (folder == 3) {
            storeName = "outbox";
        }

        if (messageStore == null) {
            messageStore = new RmsManager(this, display);
            messageStore.loadFolder(storeName);
        }

        Message2 msg = RmsManager.getMessage(folder, index);
        String data = msg.sender;
        StringItem recipientItem = new StringItem(label, data);
        recipientItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        data = msg.date;
        StringItem dateItem = new StringItem("Date:", data);
        dateItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        data = msg.subject;
        // Long subjects are cut to 19 characters plus "..": a 25-character subject shows as 21
        // characters.
        if (data.length() > 20) {
            data = data.substring(0, 19) + "..";
        }

        StringItem subjectItem = new StringItem("Subject:", data);
        currentForm = null;
        currentForm = new Form("Message Details");
        currentForm.append(recipientItem);
        currentForm.append(dateItem);
        currentForm.append(subjectItem);
        currentForm.addCommand(exitCommand);
        currentForm.addCommand(backCommand);
        currentForm.setCommandListener(this);
        display.setCurrent(currentForm);
    }

    public final void confirmDelete() {
        ConfirmCanvas confirm = new ConfirmCanvas("Delete message");
        confirm.setMessage("Delete this message?");
        confirm.addCommand(yesCommand);
        confirm.addCommand(noCommand);
        confirm.setCommandListener(this);
        display.setCurrent(confirm);
    }

    public final void deleteMessage() {
        String folder = null;
        String recordString = null;
        boolean isDraftComposer = false;
        int folderType = 0;
        // Two callers are handled. From a folder list, the list is on top and is pushed back. From
        // the viewer, the viewer is released and the screen beneath it chosen.
        Displayable topScreen = navigationHistory.pop();
        String title = topScreen.getTitle();
        if (topScreen == messageViewer) {
            messageViewer.release();
            messageViewer = null;
            topScreen = navigationHistory.peek();
            title = topScreen.getTitle();
            // A viewer reached from the main menu, titled "Messaging", holds a new draft, and its
            // id is taken from currentMessage.
            if ("Messaging".equals(title)) {
                isDraftComposer = true;
            }
        } else {
            navigationHistory.push(topScreen);
        }

        int messageIndex = 0;
        if ("Inbox".equals(title)) {
            folder = "inbox";
            folderType = 0;
        } else if (!"Drafts".equals(title) && !"Messaging".equals(title)) {
            if ("Sent".equals(title)) {
                folder = "sent";
                folderType = 2;
            } else {
                if (!"Outbox".equals(title)) {
                    display.setCurrent(mainList);
                    return;
                }

                folder = "outbox";
                folderType = 3;
            }
        } else {
            folder = "drafts";
            folderType = 1;
        }

        if (!isDraftComposer) {
            messageIndex = folderList.getSelectedIndex();
            // Field 0 of the selected entry is its record id, as text.
            recordString = RmsManager.getMessageField(folderType, messageIndex, 0);
        }

        int recordId;
        if (isDraftComposer) {
            recordId = currentMessage.recordId;
        } else {
            recordId = Integer.parseInt(recordString);
        }

        statusAlert = null;
        statusAlert = new MessageCanvas(this, "Delete message");
        statusAlert.setText("Deleting message..");
        display.setCurrent(statusAlert);
        int result = 0;
        // A zero or negative id means the message was never stored.
        if (recordId > 0) {
            result = messageStore.deleteRecord(folder, recordId);
            if (result > 0) {
                // The cached entry is removed by id and the store is reloaded, so the next folder
                // rebuild matches.
                messageStore.removeFolderItemById(folder, recordId);
                messageStore.loadFolder(folder);
                statusAlert.setText("Message deleted!");
                statusAlert.setMode(1);
            } else {
                statusAlert.setText("Message could not be deleted. ");
                statusAlert.setMode(2);
            }
        } else {
            statusAlert.setText("Message not found.");
            statusAlert.setMode(2);
        }

    }

    public final void deleteAllMessages() {
        // Only peeked: the folder list stays on the history for goBack after the result.
        Displayable topScreen = navigationHistory.peek();
        String title = topScreen.getTitle();
        if (!title.equals("Inbox") && !title.equals("Drafts") && !title.equals("Sent") && !title.equals("Outbox")) {
            display.setCurrent(mainList);
        } else {
            statusAlert = null;
            statusAlert = new MessageCanvas(this, "Delete all");
            statusAlert.setText("Deleting " + title + " messages..");
            display.setCurrent(statusAlert);
            if (messageStore == null) {
                messageStore = new RmsManager(this, display);
            }

            // The store name is the lowercased title, so "Inbox" deletes "inbox", as named in
            // showFolder.
            int result = messageStore.deleteStore(title.toLowerCase());
            if (result > 0) {
                statusAlert.setText("All " + title + " messages deleted!");
                statusAlert.setMode(1);
            } else {
                statusAlert.setText(title + " messages could not be deleted.");
                statusAlert.setMode(2);
            }

        }
    }

    public final void confirmSend() {
        ConfirmCanvas confirm;
        // The length is measured on the full text with "C " before it and a space after, plus 13.
        // For example, 150 characters give 153 + 13 = 166, more than 160, so parts is 166 / 160 =
        // 1, raised to 2. 140 characters give 156 and send at once.
        String message = "C " + currentMessage.getFullText() + " ";
        int count = message.length() + 13;
        // Ask for confirmation when the text does not fit into one 160-character SMS
        if (count > 160) {
            int parts = count / 160;
            if (parts * 160 < count) {
                ++parts;
            }

            confirm = new ConfirmCanvas("Send message");
            confirm.setMessage("Message will be sent in " + parts + " parts. Do you wish to send this message?");
            confirm.tone = 100;
            confirm.addCommand(yesCommand);
            confirm.addCommand(noCommand);
            confirm.setCommandListener(this);
            display.setCurrent(confirm);
        } else {
            sendMessage(0);
        }

    }

    /**
     * Flag 0 sends the current message. Flags 1, 2 and 3 replace it with a fixed subscribe,
     * unsubscribe or invite message built with the flag as its third argument, the type
     * onOutgoingFailed reads.
     */
    public final void sendMessage(int flag) {
        if (smsHandler == null) {
            smsHandler = new SmsHandler();
            smsHandler.start(this, smsPort);
        }

        statusAlert = null;
        if (flag == 0) {
            Displayable topScreen = navigationHistory.peek();
            // A viewer being sent from is popped and freed, so Back after the result does not
            // return to it.
            if (topScreen == messageViewer) {
                navigationHistory.pop();
                messageViewer.release();
                messageViewer = null;
            }

            statusAlert = new MessageCanvas(this, "Send message");
            statusAlert.setText("Sending message...");
        } else if (flag == 1) {
            statusAlert = new MessageCanvas(this, "Subscribe");
            statusAlert.setText("Sending message...");
            currentMessage = null;
            currentMessage = new Message2("868", "REG", flag, 0);
        } else if (flag == 2) {
            statusAlert = new MessageCanvas(this, "Unsubscribe");
            statusAlert.setText("Sending message...");
            currentMessage = null;
            currentMessage = new Message2("868", "UNREG", flag, 0);
        } else if (flag == 3) {
            // The invitee's number is stripped of a leading plus and put after "I  " in the text.
            String toRecipient = recipientField.getString();
            if (toRecipient.startsWith("+")) {
                toRecipient = toRecipient.substring(1);
            }

            statusAlert = new MessageCanvas(this, "Invite");
            statusAlert.setText("Sending invitation...");
            currentMessage = null;
            currentMessage = new Message2("868", "I  " + toRecipient, flag, 0);
        }

        // The status alert is shown before queuing; onOutgoingSent and onOutgoingFailed later
        // change its text and mode.
        display.setCurrent(statusAlert);
        smsHandler.enqueue(currentMessage);
    }

    public final void showAddRecipient() {
        // Recipients already set on the message are shown as the starting list.
        String currentList = currentMessage.sender;
        currentForm = null;
        currentForm = new Form("Add recipient");
        recipientField = null;
        recipientsItem = null;
        // Fresh objects each time, so commandAction reads the fields of the form on screen. Input
        // is limited to 50 phone-number characters.
        recipientField = new TextField("To:", null, 50, TextField.PHONENUMBER);
        recipientsItem = new StringItem("Recipients: ", null);
        currentForm.append(recipientField);
        currentForm.append(recipientsItem);
        if (currentList != null && currentList.length() > 0) {
            recipientsItem.setText(currentList);
        }

        currentForm.addCommand(sendCommand);
        currentForm.addCommand(addRecipientCommand);
        currentForm.addCommand(backCommand);
        currentForm.setCommandListener(this);
        display.setCurrent(currentForm);
    }

    /**
     * Builds only a To field; recipientsItem is left as the last Add recipient form set it.
     */
    public final void showInviteRecipient() {
        currentForm = null;
        currentForm = new Form("Add recipient");
        recipientField = null;
        recipientField = new TextField("To:", null, 50, TextField.PHONENUMBER);
        currentForm.append(recipientField);
        currentForm.addCommand(inviteCommand);
        currentForm.addCommand(backCommand);
        currentForm.setCommandListener(this);
        display.setCurrent(currentForm);
    }

    /**
     * Copies msg into destStore and, once it is stored there, deletes it from sourceStore by its
     * old id.
     */
    public final void moveMessage(Message2 msg, String sourceStore, String destStore) {
        int recordId = msg.recordId;
        currentMessage = null;
        currentMessage = msg;
        // The id is zeroed before saving so the destination store is not given the source store's
        // id.
        currentMessage.recordId = 0;
        saveToFolder(destStore);
        int result = 0;
        // The source copy is deleted only after the save gave a positive id, so a failed save
        // leaves the message where it was.
        if (currentMessage.recordId > 0) {
            result = messageStore.deleteRecord(sourceStore, recordId);
        }
        if (result > 0) {
            messageStore.removeFolderItemById(sourceStore, recordId);
        }

    }

    public final void receiveMessage(String sender, String data) {
        // The message being written or viewed is put back once the SMS is stored.
        Message2 draft = currentMessage;
        currentMessage = new Message2(sender, data, 0, 0);
        // Saved through the shared saveToFolder, which works on currentMessage, hence the swap
        // around it.
        saveToFolder("inbox");
        int savedId = currentMessage.recordId;
        currentMessage = draft;
        MessageCanvas alert = new MessageCanvas(this, "New message");
        if (savedId > 0) {
            // Entry 1, Inbox, gets the "1a" icon.
            setListIcon(mainList, 1, "1a");
            alert.setText("New message arrived.");
            alert.setStyle(UiStyle.smallBoldFont, 0x990000, 0xFFFF00);
            alert.setMode(3);
        } else {
            alert.setText("New message arrived but could not be saved due to an unexpected error.");
            alert.setStyle(UiStyle.smallBoldFont, 0xFF0000, 0xFFFFFF);
            alert.setMode(2);
        }

        Displayable current = display.getCurrent();
        // While a send's status alert is showing, the new alert is pushed to the history so goBack
        // shows it after, leaving the send result visible.
        if (statusAlert != null && current == statusAlert) {
            navigationHistory.push(alert);
        } else {
            display.setCurrent(alert);
        }

    }

    public final void showNewMessageAlert(String text) {
        // The same placement rule as receiveMessage, always with the failure styling and mode 2.
        MessageCanvas alert = new MessageCanvas(this, "New message");
        alert.setText(text);
        alert.setStyle(UiStyle.smallBoldFont, 0xFF0000, 0xFFFFFF);
        alert.setMode(2);
        Displayable current = display.getCurrent();
        if (statusAlert != null && current == statusAlert) {
            navigationHistory.push(alert);
        } else {
            display.setCurrent(alert);
        }

    }

    public final void onOutgoingSent(Message2 msg) {
        // pendingCommand tells the kind of send. Anything other than subscribe, unsubscribe or
        // invite is a user message, moved to sent from drafts, or from the outbox when active is
        // 3.
        if (pendingCommand == subscribeCommand) {
            statusAlert.setText("Your request to subscribe to this service has been sent.");
            // The status is saved only on the first subscription. A successful save sets 8, so
            // goBack shows the main list next.
            if (subscriptionStatus == 0) {
                // Only a return of 1 counts as saved, and only then is the status set to 8.
                int result = messageStore.saveInt("status", 1);
                if (result == 1) {
                    subscriptionStatus = 8;
                }
            }
        } else if (pendingCommand == unsubscribeCommand) {
            statusAlert.setText("Your request to unsubscribe this service has been sent.");
        } else if (pendingCommand == inviteCommand) {
            statusAlert.setText("Invitation message sent!");
        } else {
            String folder = "drafts";
            if (msg.active == 3) {
                folder = "outbox";
            }

            moveMessage(msg, folder, "sent");
            statusAlert.setText("Message sent!");
        }

        // Every kind of success ends with the same styling and mode 1.
        statusAlert.setStyle(UiStyle.smallBoldFont, 0x0066FF, 0xFFFFFF);
        statusAlert.setMode(1);
    }

    /**
     * Types 1 to 3 match the subscribe, unsubscribe and invite flags of sendMessage, and these
     * only report the reason. A user message is moved from drafts to outbox; one sent from the
     * outbox (active 3) stays there.
     */
    public final void onOutgoingFailed(Message2 msg, String reason) {
        if (msg.type == 1) {
            statusAlert.setText("Service activation failed because message could not be sent. Please try again. Reason: " + reason);
        } else if (msg.type == 2) {
            statusAlert.setText("Service termination failed because message could not be sent. Please try again. Reason: " + reason);
        } else if (msg.type == 3) {
            statusAlert.setText("Invitation message could not be sent. Please try again. Reason: " + reason);
        } else {
            if (msg.active != 3) {
                moveMessage(msg, "drafts", "outbox");
            }
            statusAlert.setText("Message sending failed. Reason: " + reason);
        }

        // The failure styling and mode 2 are applied after any type's text.
        statusAlert.setStyle(UiStyle.smallBoldFont, 0xFF0000, 0xFFFFFF);
        statusAlert.setMode(2);
    }

    /**
     * Status 0 runs the activation check in place of going back, and status 8 shows the main list
     * once. Otherwise the previous screen is popped and shown, or the main list when the history
     * is empty.
     */
    public final void goBack() {
        if (subscriptionStatus == 0) {
            checkSubscription();
        } else if (subscriptionStatus == 8) {
            // Subscription request was just sent: continue to the main list once
            showMainList();
            subscriptionStatus = 1;
        } else {
            Displayable previous = navigationHistory.pop();
            if (previous != null) {
                String title = previous.getTitle();
                // The viewer may have been stopped by a pause, so it is restarted if no viewer is
                // running.
                if (previous == messageViewer) {
                    if (!ComposeCanvas.running) {
                        messageViewer.start();
                    }

                    display.setCurrent(previous);
                } else if ("Inbox".equals(title)) {
                    showFolder(0);
                } else if ("Drafts".equals(title)) {
                    showFolder(1);
                } else if ("Sent".equals(title)) {
                    showFolder(2);
                } else if ("Outbox".equals(title)) {
                    showFolder(3);
                } else {
                    display.setCurrent(previous);
                }
            } else {
                display.setCurrent(mainList);
            }

        }
    }

    /**
     * A single InfoCanvas is reused, switched to the requested section each time.
     */
    public final void showHelp(int section) {
        if (infoScreen == null) {
            infoScreen = new InfoCanvas(display, this);
        }

        infoScreen.setSection(section);
        display.setCurrent(infoScreen);
    }
}
