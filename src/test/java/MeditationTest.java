/*
 * Drives the Meditation MIDlet end to end inside MicroEmulator's headless host. Setup redirects
 * standard output and error into buffers, launches the host and waits for the first screen.
 * Helpers read the host's offered commands, press one by label through its command dispatch, and
 * render the form as title plus item text. Countdown tests keep pace with the MIDlet's timer by
 * polling the captured output for printed tick lines before comparing the screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Starts the real Meditation in MicroEmulator's Headless host, as the README's start does in a
 * window, reads the screen through the host and presses commands through its command dispatch.
 */
public class MeditationTest
{
	/**
	 * Captured standard output, which waitForTick polls for each tick's printed line.
	 */
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();
	/**
	 * Captured standard error, searched for a stack trace left by the bell.
	 */
	private final ByteArrayOutputStream err = new ByteArrayOutputStream();
	/**
	 * The first screen, taken once in setup; later asserts read this same Form, so they depend on
	 * the MIDlet reusing it for the following screens.
	 */
	private Form form;

	@Before
	public void start() throws InterruptedException
	{
		// The streams are replaced before the host starts, so everything the MIDlet prints lands
		// in the buffers.
		System.setOut(new PrintStream(out, true));
		System.setErr(new PrintStream(err, true));
		Headless.main(new String[] {"--appclassloader", "system", "Meditation"});
		// The first screen appears asynchronously; if it never does, form stays null and every
		// test fails.
		waitWhile(() -> host().getCurrent() == null);
		form = (Form) host().getCurrent();
	}

	private static DisplayAccess host()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** The labels of the commands that the host offers, in its order. */
	private static String commands()
	{
		String labels = "";
		// Each command becomes "[label]" in the host's order, so an empty list yields "".
		for (Object command : host().getCurrentUI().getCommandsUI().toArray())
		{
			labels += "[" + ((CommandUI) command).getCommand().getLabel() + "]";
		}
		return labels;
	}

	private static void press(String label)
	{
		for (Object command : host().getCurrentUI().getCommandsUI().toArray())
		{
			if (((CommandUI) command).getCommand().getLabel().equals(label))
			{
				// The current displayable is passed as the command's source.
				host().commandAction(((CommandUI) command).getCommand(), host().getCurrent());
				return;
			}
		}
		// The failure message lists the labels that were on offer.
		fail("no " + label + " among " + commands());
	}

	/**
	 * Types into the form's first item, the decimal field; an empty string is passed through
	 * unchanged.
	 */
	private void nirvana(String minutes)
	{
		((TextField) form.get(0)).setString(minutes);
		press("Nirvana");
	}

	/** The title and the one item below it, as the screen shows them. */
	private String screen()
	{
		// After Nirvana the form holds a single StringItem, and this check guards the cast below.
		assertEquals(1, form.size());
		return form.getTitle() + "|" + ((StringItem) form.get(0)).getText();
	}

	/** Waits up to five seconds for the host's timers. */
	private static void waitWhile(BooleanSupplier condition) throws InterruptedException
	{
		// 50 rounds of 100 ms make five seconds; a timeout returns silently, so callers assert
		// afterwards.
		for (int i = 0; i < 50 && condition.getAsBoolean(); i++)
		{
			Thread.sleep(100);
		}
	}

	private void assertLauncherShown()
	{
		// Once the MIDlet ends, the current MIDlet is the emulator's launcher rather than
		// Meditation.
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Meditation);
		assertFalse(Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() == form);
	}

	@Test
	public void startShowsTheFormWithItsFieldAndCommands()
	{
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Meditation);
		assertEquals("Meditation", form.getTitle());
		assertEquals(1, form.size());
		assertEquals("How long do you want to meditate:", form.get(0).getLabel());
		assertEquals(TextField.DECIMAL, ((TextField) form.get(0)).getConstraints());
		assertEquals("[Samsara][Nirvana]", commands());
	}

	@Test
	public void nirvanaTurnsTheMinutesIntoTheRemainingTime()
	{
		nirvana("2");
		assertEquals("Meditating...|Time remaining\n02:00", screen());
		assertEquals("[Samsara]", commands());
	}

	@Test
	public void nirvanaWithAnEmptyFieldGivesFifteenMinutes()
	{
		nirvana("");
		assertEquals("Meditating...|Time remaining\n15:00", screen());
	}

	/** Waits for the tick that prints the given seconds; each tick shows the time before printing it. */
	private void waitForTick(int seconds) throws InterruptedException
	{
		// The newline stops 60 from matching "Time remaining: 600", whose next character is 0.
		String printed = "Time remaining: " + seconds + "\n";
		waitWhile(() -> !out.toString().contains(printed));
		assertTrue(out.toString(), out.toString().contains(printed));
	}

	private void assertCountdown(String minutes, String first, String next, int seconds) throws InterruptedException
	{
		nirvana(minutes);
		assertEquals("Meditating...|Time remaining\n" + first, screen());
		// When tick 60 prints, the screen still shows 01:00; after tick 59 prints, it shows 00:59.
		waitForTick(seconds);
		assertEquals("Meditating...|Time remaining\n" + first, screen());
		waitForTick(seconds - 1);
		assertEquals("Meditating...|Time remaining\n" + next, screen());
	}

	@Test
	public void countdownPadsMinutesAndSecondsOfTenAndMore() throws InterruptedException
	{
		// 660 seconds is 11 × 60.
		assertCountdown("11", "11:00", "10:59", 660);
	}

	@Test
	public void countdownPadsMinutesAndSecondsBelowTen() throws InterruptedException
	{
		assertCountdown("1", "01:00", "00:59", 60);
	}

	@Test
	public void finishRingsTheBellAndByeEndsTheMidlet() throws InterruptedException
	{
		nirvana("0");
		// Zero minutes finishes on a timer tick, so the test waits until Bye is the only command.
		waitWhile(() -> !commands().equals("[Bye]"));
		assertEquals("Meditation finished.|:-)", screen());
		assertEquals("[Bye]", commands());
		// a bell that fails to load or play leaves the finish branch's stack trace
		assertFalse(err.toString(), err.toString().contains("Meditation$AlarmTask.run"));
		press("Bye");
		assertLauncherShown();
	}

	@Test
	public void samsaraEndsTheMidlet()
	{
		press("Samsara");
		assertLauncherShown();
	}
}
