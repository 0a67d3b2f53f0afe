/*
 * Provides the message editor, a text box of up to 2000 characters whose commands store the text
 * in MainMIDlet.currentMessage.subject, open a shared emoticon picker, clear the text, show help,
 * go back or exit. The picker is created lazily and kept in a static field. Ok, main menu and
 * clearText tear it down. Command handling also prints free-memory deltas around each step.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class EditorBox extends TextBox implements CommandListener
{
  private static Display display;
  private static EmoticonPicker emoticonForm;
  private static MainMIDlet midlet;
  private static final Command okCommand = new Command("Ok", Command.OK, 1);
  private static final Command addEmoticonCommand = new Command("Add emoticon", Command.OK, 2);
  private static final Command clearCommand = new Command("Clear text", Command.OK, 3);
  private static final Command helpCommand = MainMIDlet.helpCommand;
  private static final Command mainMenuCommand = MainMIDlet.backCommand;
  private static final Command exitCommand = MainMIDlet.exitCommand;

  public EditorBox(Display dis, MainMIDlet mid)
  {
      super("Text message", "", 2000, TextField.ANY);
      EditorBox.midlet = mid;
      EditorBox.display = dis;

      addCommand(addEmoticonCommand);
      addCommand(okCommand);
      addCommand(clearCommand);
      addCommand(helpCommand);            
      addCommand(mainMenuCommand);
      addCommand(exitCommand);
      setCommandListener(this);
  }

  public final void clearText()
  {
	if (emoticonForm != null) {
		// memory management
		EmoticonPicker.reset();
		emoticonForm = null;
	}
	// "" rather than null: MicroEmulator's TextBox throws on null, which MIDP allows for the same.
	setString("");
  }

  public final void commandAction(Command c, Displayable d)
  {
	Runtime runtime = Runtime.getRuntime();
	// Each printed figure is the drop in free memory between two readings. For example, 50000 free
	// before and 48000 after prints 2000 bytes. A garbage collection in between can make the
	// figure negative.
	long usedMem1 = runtime.freeMemory();
	
	if (c == addEmoticonCommand) {
		// The typed text is stored before the box is left, so it is kept while the picker is
		// showing.
		MainMIDlet.currentMessage.subject = getString();
		MainMIDlet.navigationHistory.push(d);

		if (emoticonForm == null) {
			emoticonForm = new EmoticonPicker(EditorBox.display, this);
			emoticonForm.addCommand(mainMenuCommand);
			emoticonForm.addCommand(exitCommand);
			// The picker reports its commands to this listener. Main menu and exit chosen from the
			// picker therefore arrive here, with d being the picker.
			emoticonForm.setCommandListener(this);
			long usedMem2 = runtime.freeMemory();
			System.out.println("memory used to new EmoticonPicker(): " + (usedMem1 - usedMem2) + " bytes");
			usedMem1 = usedMem2;
		}
		// This is refreshed on every open, so the emoticon goes at the current caret rather than
		// where the caret was the first time.
		emoticonForm.insertPosition = getCaretPosition();
			
		long usedMem2 = runtime.freeMemory();
		System.out.println("memory used to set insertPosition: " + (usedMem1 - usedMem2) + " bytes");
		usedMem1 = usedMem2;
		
		display.setCurrent(emoticonForm);

		usedMem2 = runtime.freeMemory();
		System.out.println("memory used to display.setCurrent(emoticons): " + (usedMem1 - usedMem2) + " bytes");
	}
	else if (c == okCommand) {
		long usedMem2;
		usedMem1 = runtime.freeMemory();
		if (emoticonForm != null) {
	    	// garbage collections
			EmoticonPicker.reset();
	    	emoticonForm = null;
	    	// This pops one history entry, matching the push made when the picker was opened.
	    	MainMIDlet.navigationHistory.pop();
		}
		usedMem2 = runtime.freeMemory();
		System.out.println("memory used by EmoticonPicker.reset() & navigationHistory.pop(): " + (usedMem1 - usedMem2) + " bytes");
		usedMem1 = usedMem2;
		
		MainMIDlet.currentMessage.subject = getString();

		usedMem2 = runtime.freeMemory();
		System.out.println("memory used to set currentMessage.subject: " + (usedMem1 - usedMem2) + " bytes");
		usedMem1 = usedMem2;
		
		midlet.saveToFolder("drafts");

		usedMem2 = runtime.freeMemory();
		System.out.println("memory used by saveToFolder(): " + (usedMem1 - usedMem2) + " bytes");
		usedMem1 = usedMem2;
		
		midlet.loadMessage(0, 1);

		usedMem2 = runtime.freeMemory();
		System.out.println("memory used by loadMessage(): " + (usedMem1 - usedMem2) + " bytes");
	}
	else if (c == clearCommand) {
		if (size() > 0) {
			// delete(0, size()) removes the whole text but, unlike clearText, leaves the picker in
			// place.
			delete(0, size());
		}
	}
	else if (c == helpCommand) {
		// The current screen is pushed before showHelp, as the Add emoticon path does before
		// opening the picker.
		MainMIDlet.navigationHistory.push(d);
		midlet.showHelp(2);
	}
	else if (c == mainMenuCommand) {
		// Like Ok, this box's own entry, pushed when the picker opened, is popped before goBack;
		// from the picker itself, goBack returns to this box.
		if (emoticonForm != null) {
	    	// garbage collections
	    	EmoticonPicker.reset();
	    	emoticonForm = null;
		}
		// Checking peek first means the pop happens only when this box is on top of the history.
		// It leaves other screens' entries alone when the picker was never opened.
		if (d == this && MainMIDlet.navigationHistory.peek() == this) {
			MainMIDlet.navigationHistory.pop();
		}
		midlet.goBack();
	}
	else if (c == exitCommand) {
		midlet.startLoader();
	}
  }
}
