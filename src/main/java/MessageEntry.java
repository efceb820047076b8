/*
* Message or folder header of a message list
*/
class MessageEntry {
	/**
	 * Fields keep Java defaults (null, 0, false) until the code that builds the list sets them.
	 */
	int accountIndex;
	int number;
	String subject;
	int newCount;
	boolean unread;
	String folder;
	String targetFolder;
	Contact sender;
	Contact[] recipients;
	String preview;
	String date;
}
