package app;

import app.db.PresetDatabase;
import app.settings.SettingsStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;

/**
 * Starts the JavaFX toolkit once, gives each test class fresh settings and a fresh database
 * seeded from the shipped assets, and runs code on the FX thread.
 */
public abstract class FxTest {
	
	private static boolean started = false;
	
	@BeforeAll
	public static void startFx() throws Exception {
		
		if (!started) {
			CountDownLatch latch = new CountDownLatch(1);
			Platform.startup(latch::countDown);
			latch.await(30, TimeUnit.SECONDS);
			Platform.setImplicitExit(false);
			started = true;
		}
		Path dir = Files.createTempDirectory("fractals");
		ResourceManager.settings = new SettingsStore(dir.resolve("settings.ini"));
		ResourceManager.database = new PresetDatabase(dir.resolve("fractals.db"));
		ResourceManager.database.open();
	}
	
	public static <T> T onFx(Callable<T> aCall) throws Exception {
		
		FutureTask<T> task = new FutureTask<T>(aCall);
		Platform.runLater(task);
		return task.get(60, TimeUnit.SECONDS);
	}
	
	/**
	 * Lets the FX thread run what is queued on it, such as the callbacks of a finished task.
	 */
	public static void drainFx() throws Exception {
		
		onFx(() -> null);
	}
}
