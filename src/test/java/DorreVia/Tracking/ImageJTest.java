package DorreVia.Tracking;

import ij.IJ;
import ij.ImageJ;
import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.MessageDialog;
import ij.gui.MultiLineLabel;
import ij.gui.WaitForUserDialog;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.BeforeClass;

/**
 * One real ImageJ for all tests, its plugins folder a fresh copy of the one that `mvn package`
 * lays out (Track_Foci.jar with its plugins.config, Radial_Gradient.class, jars/commons-lang3.jar).
 */
public abstract class ImageJTest
{
	/**
	 * Static, so every test class shares the copy that the first one made.
	 */
	static File plugins;

	@BeforeClass
	public static void startImageJ() throws IOException
	{
		// ImageJ runs once per JVM; later test classes reuse it and the plugins copy already made.
		if (IJ.getInstance() != null)
			return;
		Path built = Paths.get(System.getProperty("imagej.dir"), "plugins");
		// Tests write configurations into this copy, so the built plugins folder is never touched.
		Path home = Files.createTempDirectory(built.getParent().getParent(), "imagej-test");
		try (Stream<Path> files = Files.walk(built))
		{
			for (Path f : (Iterable<Path>) files::iterator)
				if (Files.isRegularFile(f))
				{
					Path to = home.resolve("plugins").resolve(built.relativize(f));
					Files.createDirectories(to.getParent());
					Files.copy(f, to, StandardCopyOption.REPLACE_EXISTING);
				}
		}
		plugins = home.resolve("plugins").toFile();
		// This must be set before new ImageJ() reads its plugins.
		System.setProperty("plugins.dir", home.toString());
		new ImageJ();
	}

	/** The current image when the dialog that runMacro answers came up. */
	static ImagePlus imageAtDialog;

	static String runMacro(String macro) throws Exception
	{
		return runMacro(macro, null);
	}

	/**
	 * Runs a macro as a user's does and waits for it; answers OK to a message it shows
	 * and returns that message (null if none). The dialog titled `dialog` is answered
	 * OK if it waits for the user, else cancelled.
	 */
	static String runMacro(String macro, String dialog) throws Exception
	{
		// The macro runs on its own thread, so this thread can answer the dialogs that block it.
		Thread job = new Thread(() -> IJ.runMacro(macro));
		job.start();
		String message = null;
		long end = System.currentTimeMillis() + 60000;
		while (job.isAlive())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("still running after a minute: " + macro);
			for (Window w : Window.getWindows())
				if (w instanceof MessageDialog && w.isShowing())
				{
					// Reads the private fields label and lines by reflection, so renaming them in
					// ImageJ breaks this; a message of several lines is joined with "\n".
					message = String.join("\n", (String[]) field(MultiLineLabel.class, "lines").get(field(MessageDialog.class, "label").get(w)));
					w.dispose();
				}
				else if (w instanceof Dialog && w.isShowing() && ((Dialog) w).getTitle().equals(dialog))
				{
					// Taken before closing, while the image behind the dialog is still current.
					imageAtDialog = WindowManager.getCurrentImage();
					if (w instanceof WaitForUserDialog)
						((WaitForUserDialog) w).close();
					else
					{
						// Closing the window counts as Cancel.
						w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
						w.dispose();
					}
				}
			// Polls every 100 ms; if several messages appear, only the last is returned.
			job.join(100);
		}
		return message;
	}

	private static Field field(Class<?> c, String name) throws NoSuchFieldException
	{
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
