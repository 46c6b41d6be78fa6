/*
 * Callback pair reporting that an update operation finished or that a download failed.
 */
package mobi.pelrilio.appupdate;

public interface GenericHandleCallBack {

	void operateFinished();
	
	void downloadFailure();
}
