/*
 * Runs a MIDlet that offers an optimised or basic device test from an implicit menu, hands the run
 * to a TestRunner thread, then leads the user through notes, a rating and posting. One
 * commandAction serves every screen and tells commands apart by identity against the shared
 * Command fields. Posting reads commentsBox, ratingGroup and testRunner, so the screens must be
 * passed in order: results, Add Notes, Continue, Post.
 */
import java.util.Date;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

public class Calibrator extends MIDlet implements CommandListener {
	public Command exitCommand;
	public Command backCommand;
	public Command postCommand;
	public Command addNotesCommand;
	public Command continueCommand;
	private List mainMenu;
	public String encodedResults;
	public TextBox commentsBox;
	public TestRunner testRunner;
	public ChoiceGroup ratingGroup;

	/**
	 * Used in the result header and in the class list resource name, e.g. "/classes1.6.txt".
	 */
	public static String version = "1.6";

	
	public void startApp() {
		
		// Create the menu
		mainMenu = new List("Main Menu", Choice.IMPLICIT, new String[] { "Start Optimised Test", "Start Basic Test" }, null);
		exitCommand = new Command("Exit", Command.EXIT, 1);
		mainMenu.addCommand(exitCommand);
		mainMenu.setCommandListener(this);
		
		// Show the menu
		Display.getDisplay(this).setCurrent(mainMenu);
		
	}

	
	public void pauseApp() {}
	

	public void destroyApp(boolean unconditional) {
		Display.getDisplay(this).setCurrent(null);
	}

	
	public void commandAction(Command c, Displayable s) {
		
		int selectedMenuItem = mainMenu.getSelectedIndex();
		System.out.println(c);
		
		// Continue command has been chosen: ask for a rating
		
		if (c == continueCommand) {
			// Labels run from "1 Stars" to "10 Stars"; only the chosen index is posted.
			String[] ratings = new String[10];
			
			for (int loop=0; loop<10; loop++) {
				ratings[loop] = ""+(loop+1)+" Stars";
			}
		
			Form form = new Form("Phone Rating out of 10");
			ratingGroup = new ChoiceGroup("Pop-Up", ChoiceGroup.EXCLUSIVE, ratings, null);
			form.append(ratingGroup);
			
			// backCommand is created by TestRunner when it shows its results, so this screen is
			// only reached after a run.
			form.addCommand(backCommand);
			postCommand = new Command("Post Results", Command.SCREEN, 1);
			form.addCommand(postCommand);
			form.setCommandListener(this);
			Display.getDisplay(this).setCurrent(form);
	
	    }
		
		// Write Notes command has been chosen
		
		else if (c == addNotesCommand) {
			commentsBox = new TextBox ("Comments on the Phone","", 512, TextField.ANY);
			commentsBox.setTicker(new Ticker("If you like you can add your own comments on the phone. What do you like and dislike about it? Add your name at the end if you wish."));
			continueCommand = new Command("Continue>", Command.SCREEN, 0);
			commentsBox.addCommand(backCommand);
			commentsBox.addCommand(continueCommand);
			commentsBox.setCommandListener(this);
			Display.getDisplay(this).setCurrent(commentsBox);
			
		// The user has chosen to post the results	
			
		} else if (c == postCommand) {
			// Newlines in the user's text become char 29 so the comments stay on one line; the
			// rating is the zero-based index, so "3 Stars" gives Rating=2, followed by the current
			// time in milliseconds.
			String userComments = "\n" + commentsBox.getString().replace('\n',((char)29)) + "\nRating=" + ratingGroup.getSelectedIndex() + "\n" + new Date().getTime();  
			String encodedComments = ResultEncoder.encode(userComments);
			encodedResults = ResultEncoder.encode(testRunner.results.toString());
			// Results come first, then comments; the whole string goes with the platform name to a
			// ResultPoster that is started here.
			String encodedPropsinfo = encodedResults + encodedComments;
			ResultPoster poster = new ResultPoster(encodedPropsinfo, testRunner.platform, this);
			poster.start();
			
		} else if (c == backCommand) {
			Display.getDisplay(this).setCurrent(mainMenu);
			
		// If not start the tests also based on if its basic or enhanced
					
		} else {
			// Reached by the implicit list's select command among others; item 0 runs the full
			// test with the class check, item 1 the basic test.
			if (selectedMenuItem == 1) {
				testRunner = new TestRunner(Display.getDisplay(this), this, false);
				testRunner.start();	
			} else if (selectedMenuItem == 0) {
				testRunner = new TestRunner(Display.getDisplay(this), this, true);
				testRunner.start();
			}
		}
		if (c == exitCommand) {
			destroyApp(true);
			notifyDestroyed();
		}
	}
}
