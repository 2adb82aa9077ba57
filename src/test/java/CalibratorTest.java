/*
 * Drives the Calibrator MIDlet inside MicroEmulator's headless phone and checks each screen it
 * reaches. All tests share one static Calibrator and run in name order, so each starts on the
 * screen the previous test left and tests must be added with that order in mind. Helpers find
 * screens by title, select menu items and fire commands straight into commandAction, then read
 * results from the MIDlet's fields. A local stub server is started partway, so the first post
 * fails and later ones reach it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Drives Calibrator in MicroEmulator's headless phone, as a user would, job by job.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CalibratorTest {
	static Calibrator calibrator;
	static Process server;
	static File serverResults = new File("stubs/results.txt");

	@BeforeClass
	public static void startPhone() throws Exception {
		// RMS kept in memory means each run starts with no record stores.
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "Calibrator" });
		calibrator = (Calibrator) MIDletBridge.getCurrentMIDlet();
	}

	@AfterClass
	public static void stopServer() {
		if (server != null) {
			server.destroy();
		}
	}

	/**
	 * Polls 600 times with 100 ms sleeps, about 60 seconds, before failing with the screen
	 * actually shown.
	 */
	static Displayable waitFor(String title) throws InterruptedException {
		for (int i = 0; i < 600; i++) {
			Displayable current = Display.getDisplay(calibrator).getCurrent();
			if (current != null && title.equals(current.getTitle())) {
				return current;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no screen '" + title + "', showing " + Display.getDisplay(calibrator).getCurrent());
	}

	static String runTest(int menuItem) throws Exception {
		List menu = (List) waitFor("Main Menu");
		menu.setSelectedIndex(menuItem, true);
		// Selecting an index alone fires nothing; the select command must be sent as a real key
		// press would.
		calibrator.commandAction(List.SELECT_COMMAND, menu);
		waitFor("Basic Results");
		// Results are read from the runner's buffer, not from the screen, once the results screen
		// appears.
		return calibrator.testRunner.results.toString();
	}

	/** From the results screen: Add Notes, Continue, a rating, Post Results; gives the status text. */
	static String postResults(String notes, int rating) throws Exception {
		calibrator.commandAction(calibrator.addNotesCommand, waitFor("Basic Results"));
		calibrator.commentsBox.setString(notes);
		calibrator.commandAction(calibrator.continueCommand, calibrator.commentsBox);
		Displayable ratingForm = waitFor("Phone Rating out of 10");
		calibrator.ratingGroup.setSelectedIndex(rating, true);
		calibrator.commandAction(calibrator.postCommand, ratingForm);
		Form status = (Form) waitFor("Posting Status");
		return ((StringItem) status.get(0)).getText();
	}

	static void back() throws Exception {
		calibrator.commandAction(calibrator.backCommand, Display.getDisplay(calibrator).getCurrent());
	}

	@Test
	public void a_startShowsMainMenu() throws Exception {
		List menu = (List) waitFor("Main Menu");
		assertEquals("Start Optimised Test", menu.getString(0));
		assertEquals("Start Basic Test", menu.getString(1));
	}

	@Test
	public void b_basicTestShowsResults() throws Exception {
		String results = runTest(1);
		assertTrue(results, results.contains("SYSTEM PROPERTIES~1.6|"));
		assertTrue(results, results.contains("PAUSABLE|Pausable="));
		// The (?s) flag lets .* cross the newlines between sections.
		assertTrue(results, results.matches("(?s).*SCREEN, FLASHLIGHT, VIBRATE\\|\u001eColor screen= .*Double buffered= (Yes|No).*"));
		assertTrue(results, results.contains("INPUT LIMITS|\u001eFull screen input (TextBox)="));
		// The class scan belongs only to the optimised test, checked in d.
		assertFalse(results, results.contains("CLASSES|"));
	}

	@Test
	public void c_backShowsMainMenu() throws Exception {
		back();
		waitFor("Main Menu");
	}

	@Test
	public void d_optimisedTestChecksEachListedClass() throws Exception {
		String results = runTest(0);
		java.util.List<String> classes = Files.readAllLines(Paths.get("src/main/resources/classes1.6.txt"));
		int start = results.indexOf("CLASSES|\u001e") + 9;
		String digits = results.substring(start, results.indexOf('\n', start));
		// One digit per line of the class list, in the same order, so list indexes address digits.
		assertEquals(classes.size(), digits.length());
		assertEquals('1', digits.charAt(classes.indexOf("javax.microedition.lcdui.game.GameCanvas")));
		assertEquals('0', digits.charAt(classes.indexOf("com.nokia.mid.ui.FullCanvas")));
	}

	@Test
	public void e_failedPostCanBeRetried() throws Exception {
		String status = postResults("Good", 2);
		assertTrue(status, status.startsWith("Problem with posting"));
		// The failed post must not leave a record store named db behind.
		assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("db"));
	}

	@Test
	public void f_postReachesServer() throws Exception {
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CalibratorServer.java").redirectErrorStream(true).start();
		// Blocks until the server prints its startup line, which happens after it starts
		// listening.
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		back();
		runTest(1);
		String status = postResults("Nice screen\nslow keys", 6);
		assertTrue(status, status.startsWith("Server message:\n"));
		// The stub reports the posted Rating value plus one, so selecting index 6 should read 7.
		assertTrue(status, status.contains("rated 7 of 10 stars"));
		assertTrue(status, status.contains(calibrator.testRunner.platform));
	}

	@Test
	public void g_secondPostIsRefused() throws Exception {
		long received = serverResults.length();
		back();
		runTest(1);
		String status = postResults("Again", 1);
		assertTrue(status, status.contains("you have already posted results"));
		// The saved results file must not grow when the post is refused.
		assertEquals(received, serverResults.length());
	}

	@Test
	public void h_encodedPartsDecodeWhole() throws Exception {
		String a = "[SYSTEM PROPERTIES~1.6|\u001ea=b,c\n";
		String b = "\nNice\u001dphone \u00e9\nRating=3\n1";
		// The encoder works byte by byte with no state between calls, so separately encoded parts
		// join into one valid encoding.
		assertEquals(a + b, URLDecoder.decode(ResultEncoder.encode(a) + ResultEncoder.encode(b), "UTF-8"));
	}

	@Test
	public void z_exitLeavesCalibrator() throws Exception {
		calibrator.commandAction(calibrator.exitCommand, waitFor("Posting Status"));
		// After exit the emulator no longer holds this MIDlet as current.
		assertNotSame(calibrator, MIDletBridge.getCurrentMIDlet());
	}
}
