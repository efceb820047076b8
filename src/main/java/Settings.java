/*
* Application settings kept in the record store
*/
class Settings {
	String password= "";
	byte protocol;
	byte port;
	int maxMessageSize;
	/**
	 * These two totals grow by the request plus response body bytes after each successful request.
	 */
	long pastSessionTraffic;
	long resetDate;
	int month;
	long monthTotal;
	String serverToken= "";
	int startupFlags;
	int errorFlags;
	int selectedCount;
	int[] selectedIndexes;
	// image formats the phone shows
	boolean gifSupported;
	boolean jpegSupported;
}
