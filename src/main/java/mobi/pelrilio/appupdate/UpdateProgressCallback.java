package mobi.pelrilio.appupdate;

public interface UpdateProgressCallback {
	
	void updateProgress(int index, long totals);
	
}
