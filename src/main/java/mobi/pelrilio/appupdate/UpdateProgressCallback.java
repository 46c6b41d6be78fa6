/*
 * Receives progress as an int count paired with a long total.
 */
package mobi.pelrilio.appupdate;

public interface UpdateProgressCallback {
	
	void updateProgress(int count, long total);
	
}
