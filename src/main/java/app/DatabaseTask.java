package app;

import java.nio.file.Path;

import javafx.concurrent.Task;

public final class DatabaseTask extends Task<Void> {
	
	/**
	 * Monitor for the progress counters. The getters read under it, so writers must lock it too.
	 */
	public final Integer lock = 0;
	private Integer matrixProgress = null;
	private Integer pngProgress = null;
	public Runnable onSuccess;
	public Runnable onCancel;
	public Runnable onUpdate;
	public boolean cancelRequested;
	private Path dbPath;
	
	public final Integer getMatrixProgress() {
		synchronized(lock) {
			return matrixProgress;
		}
	}
	public final Integer getPngProgress() {
		synchronized(lock) {
			return pngProgress;
		}
	}
	
	/**
	 * Both counters start at 0, so before the first update the getters return 0, not null.
	 */
	public DatabaseTask(Path aDbPath) {
		
		dbPath = aDbPath;
		
		matrixProgress = 0;
		pngProgress = 0;
	}
}
