/*
 * PicoMail MIDlet: an e-mail client whose screens are all built in this class and driven by one
 * command listener that dispatches on which Displayable fired the command. Accounts, contacts and
 * settings persist in the record stores "a", "c" and "s". Each record is a DataOutputStream field
 * sequence that must be read back in the exact order it was written. Network work goes through a
 * Connection: a handler calls startConnection with a request type byte, writes the request fields,
 * then starts the worker thread. The reply comes back through onResponse with the same type, which
 * reads fields from that connection to build message lists, message pages or alerts. Fields such
 * as currentList, lastCommand, editedItem, returnScreen, messageBatches and batchIndex carry
 * context between these callbacks, so the order in which handlers set them matters.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Besides its three UI listener roles, the class is its own RecordComparator: loadRecords passes
 * this to enumerateRecords, so compare decides the alphabetical order of the accounts and contacts
 * vectors.
 */
public class PicoMail extends MIDlet implements ServerEvents, CommandListener, ItemCommandListener, ItemStateListener, RecordComparator {
	// display screens
	private static Display display;
	/**
	 * Key read from a server confirmation element (page element 6); the yes handler sends it back
	 * with ".Y" appended when it re-requests the message.
	 */
	private String formKey;
	private Form dialogForm;
	private Form searchForm;
	private Form detailsForm;
	private Form trafficForm;
	private Form textForm;
	/**
	 * Message page forms pushed each time a new page replaces textForm in onResponse; the return
	 * command pops them in reverse order.
	 */
	private Vector formStack;
	/**
	 * WebForm objects whose end element has been read; an item command of link type 4 finds its
	 * form here by id.
	 */
	private Vector webForms;
	private Form homeForm= null;
	private List mainMenu= null;
	private List contactList= null;
	private List accountList;
	private List messageList;
	private List searchAccountList;
	private List alphabetList;
	private List searchMatches;
	/**
	 * Folder and number of the message being replied to or forwarded; they are sent with the send
	 * request only when composeMode is above 0.
	 */
	private String originalFolder;
	private int originalNumber;
	/**
	 * 0 for a new message, 1 for reply and reply-all, 2 for forward, as passed by the openCompose
	 * callers; only mode 0 builds a sender list, only modes above 0 offer attachments.
	 */
	private int composeMode;
	private int selectedAccountIndex;
	/**
	 * Snapshot of a recipient list's check marks taken by createRecipientList before the list is
	 * shown, so the back command can undo edits made on that visit.
	 */
	private boolean[] selectedFlags;
	private List fromList;
	/**
	 * True while the sender list is the first compose step with several accounts; its OK then
	 * swaps the return command for back, so later visits act as a plain picker.
	 */
	private boolean multipleFrom;
	private List ccList;
	private Vector ccItems;
	private List bccList;
	private List toList;
	private Vector toItems;
	private TextBox bodyBox;
	private TextBox subjectBox;
	/**
	 * Each flag lets the empty subject or body warning appear once per compose; the next send
	 * attempt passes that check.
	 */
	private boolean subjectWarned;
	private boolean bodyWarned;
	private Form attachmentForm;
	private Form previewForm;
	/**
	 * Screen to show when a compose sub-screen (recipient list, attachments, preview, alert) is
	 * closed; mostly the subject or body box.
	 */
	private Displayable returnScreen;
	private Displayable searchReturn;
	private Displayable editReturn;
	private Displayable editTarget;
	/**
	 * Screen that was current when the MIDlet was paused; startApp restores it instead of the home
	 * form.
	 */
	private Displayable pausedScreen= null;
	private Vector accounts= new Vector();
	private Vector contacts= new Vector();
	private Form editForm= null;
	private Form advancedForm= null;
	private Form popForm= null;
	private Form graphicsForm= null;
	private Form smtpForm= null;
	private Form settingsForm= null;
	private Form extraSettingsForm= null;
	private Form passwordForm= null;
	private Form emailSetupForm;
	private Form alertForm;
	/**
	 * Code passed to showAlert; the alertForm branch of commandAction uses it alone to pick the
	 * next screen.
	 */
	private byte alertCode;
	private Displayable alertReturn;
	private Form confirmForm;
	/**
	 * 1 for cancelling a compose, 2 for deleting a contact or account, 3 for deleting messages;
	 * the confirmForm branch dispatches on it.
	 */
	private byte confirmAction;
	/**
	 * Set when delete opens the multi-select list; the first accept then asks for confirmation and
	 * the yes answer clears it so the re-dispatched accept sends the request.
	 */
	private static boolean confirmDelete;
	/**
	 * Whether the message list being filled holds several accounts; appended rows then carry an
	 * account label.
	 */
	private static boolean multiSelect;
	/**
	 * Forward-only cursor into the sorted contacts vector, shared by the successive addAlphaMatch
	 * calls of one showAlphabet run.
	 */
	private static int alphaIndex;
	public static int counter= 0;
	// user interface commands
	private static Command copyCommand= new Command("Копия", Command.SCREEN, 2);
	/**
	 * Commands are shared static instances and commandAction compares them by identity, so each
	 * meaning needs its own Command object; back and return carry the same label but are different
	 * objects with different handling.
	 */
	private static Command fromCommand= new Command("От кого", Command.SCREEN, 2);
	private static Command bccCommand= new Command("Bcc", Command.SCREEN, 2);
	private static Command toCommand= new Command("Кому", Command.SCREEN, 2);
	private static Command subjectCommand= new Command("Тема", Command.SCREEN, 2);
	private static Command textCommand= new Command("Текст", Command.SCREEN, 2);
	private static Command attachmentsCommand= new Command("Вложения", Command.SCREEN, 2);
	private static Command sendCommand= new Command("Отправить письмо", Command.SCREEN, 2);
	private static Command searchCommand= new Command("Поиск", Command.SCREEN, 2);
	private static Command detailsCommand= new Command("Детали ", Command.SCREEN, 99);
	private static Command replyCommand= new Command("Ответить", Command.SCREEN, 99);
	private static Command replyAllCommand= new Command("Ответить группе", Command.SCREEN, 99);
	private static Command forwardCommand= new Command("Пересылка ", Command.SCREEN, 99);
	private static Command resetCommand= new Command("Сброс", Command.SCREEN, 2);
	static final Command stopCommand= new Command("Стоп", Command.SCREEN, 1);
	private static Command yesCommand= new Command("Да", Command.SCREEN, 1);
	private static Command noCommand= new Command("Нет", Command.SCREEN, 2);
	static final Command okCommand= new Command("Ок", Command.OK, 2);
	private static Command nextCommand= new Command("Далее", Command.SCREEN, 9);
	private static Command backCommand= new Command("Назад", Command.CANCEL, 2);
	private static Command saveCommand= new Command("Сохранить", Command.SCREEN, 2);
	private static Command selectCommand= new Command("Выбор", Command.SCREEN, 2);
	private static Command exitCommand= new Command("Выход", "Выход", Command.EXIT, 99);
	private static Command returnCommand= new Command("Назад", Command.BACK, 98);
	/**
	 * Points at newAccountCommand or newContactCommand depending on which list fillContactList
	 * built, so the contact list branch can test one field.
	 */
	private static Command newItemCommand;
	private static Command newAccountCommand= new Command("Новая учет. зап.", Command.SCREEN, 10);
	private static Command newContactCommand= new Command("Новый контакт", Command.SCREEN, 10);
	private static Command selectAllCommand= new Command("Выбрать все", Command.SCREEN, 11);
	private static Command clearAllCommand= new Command("Снять все", Command.SCREEN, 12);
	private static Command alphaCommand= new Command("A-Z", Command.SCREEN, 13);
	private static Command editCommand= new Command("Изменить", Command.SCREEN, 11);
	private static Command deleteCommand= new Command("Удалить", Command.SCREEN, 12);
	private static Command markReadCommand= new Command("Отмет. как прочит.", Command.SCREEN, 13);
	private static Command markUnreadCommand= new Command("Отмет. как непрочит.", Command.SCREEN, 14);
	/**
	 * Bulk action (delete, mark read, mark unread) that opened the multi-select message list;
	 * accept reads it to pick the request type.
	 */
	private static Command pendingCommand;
	private static Command acceptCommand= new Command("Ок", Command.SCREEN, 3);
	private static Command advancedCommand= new Command("Дополнительно", Command.SCREEN, 10);
	private static Command popCommand= new Command("POP/IMAP", Command.SCREEN, 1);
	private static Command smtpCommand= new Command("SMTP", Command.SCREEN, 2);
	private static Command graphicsCommand= new Command("Графика", Command.SCREEN, 3);
	/**
	 * Indexes match account.popProtocol; indexes 2 and 3 are the IMAP entries that
	 * updateFolderSelection and loadAccountDetails test for.
	 */
	private static String[] popProtocols= { "POP", "POP(Secure)", "IMAP", "IMAP(Secure)" };
	private static String[] smtpProtocols= { "SMTP", "SMTP(Secure)" };
	// connection specific fields
	private Connection connection= null;
	/**
	 * E-mail typed on the first new-account step, kept for completeAccountSetup after the
	 * detection request returns.
	 */
	private String pendingEmail;
	/**
	 * Contact or Account being edited; null while a new contact or the first step of a new account
	 * is on screen.
	 */
	private Object editedItem;
	private TextField popServerField;
	private TextField popPortField;
	private TextField smtpServerField;
	private TextField smtpPortField;
	private ChoiceGroup popProtocolGroup;
	private ChoiceGroup smtpProtocolGroup;
	private ChoiceGroup protocolGroup;
	private ChoiceGroup folderViewGroup;
	/**
	 * Position of the folder view group inside popForm, or -1 while the IMAP folder items are not
	 * on the form.
	 */
	private int folderItemIndex;
	private int lastFolderSelection;
	private TextField startFolderField;
	// shared fields
	private Vector currentList;
	/**
	 * Title for the list built by fillContactList; currentList itself is compared by identity with
	 * accounts to tell accounts from contacts.
	 */
	private String currentTitle;
	/**
	 * Record store name, "a" or "c", that saveEntry and deletion write to; it must match
	 * currentList.
	 */
	private String currentStore;
	/**
	 * Command that opened the contact form; the form builder and saveEntry use it to tell new
	 * entries from edits.
	 */
	private Command lastCommand;
	// storage records
	public static Settings settings;
	/**
	 * One Vector of MessageEntry per page loaded; batchIndex selects the page the message list
	 * shows, and the next-page and return commands add and drop pages at the end.
	 */
	private Vector messageBatches;
	private int batchIndex;
	/**
	 * ActionLink for each interactive item on the message page; item commands are matched against
	 * these by identity.
	 */
	private Vector actionLinks;
	private Image textIcon;
	private Image flaggedIcon;
	private Image plainIcon;
	/**
	 * Account to be stored by saveAccountAndGo, which may run later from an alert's OK.
	 */
	private Account pendingAccount;
	// system properties
	public static String platform= null;
	/**
	 * These system properties are filled once in the constructor, and null is replaced with an
	 * empty string.
	 */
	public static String profiles= null;
	public static String configuration= null;
	public static String locale= null;
	public static String encoding= null;
	private static Font boldFont;
	private static Font italicFont;
	private static Font boldItalicFont;
	/**
	 * In a filtered multi-select message list, maps a row index to the index of its entry in the
	 * batch, because filtered rows are skipped.
	 */
	private int[] itemIndexMap;
	/**
	 * Set by a zoom link so the next page built in onResponse gets the zoom title; cleared when
	 * read.
	 */
	private boolean zoomImage= false;
	/**
	 * Keeps readMessageHeaders from adding the stop command and ticker more than once per batch.
	 */
	private boolean tickerShown= false;

	/*
	* Class constructor
	*/
	public PicoMail() {
		// read persistent storage
		loadRecords(true);
		// Accounts load before contacts and settings; loadRecords reads no settings, and
		// loadSettings creates the settings object that detectImageSupport writes to.
		loadRecords(false);
		loadSettings();
		// load small images
		try {
			// An IOException stops at the first missing resource, so that icon and any after it
			// stay null and message rows appear without an image.
			textIcon= Image.createImage("/f.png");
			flaggedIcon= Image.createImage("/s.png");
			plainIcon= Image.createImage("/m.png");
		} catch (IOException e) {
		}
		// read system properties
		try {
			// Each property read has its own try, so one failure does not skip the others.
			platform= System.getProperty("microedition.platform");
		} catch (Exception e) {
		}
		try {
			profiles= System.getProperty("microedition.profiles");
		} catch (Exception e) {
		}
		try {
			configuration= System.getProperty("microedition.configuration");
		} catch (Exception e) {
		}
		try {
			locale= System.getProperty("microedition.locale");
		} catch (Exception e) {
		}
		try {
			encoding= System.getProperty("microedition.encoding");
		} catch (Exception e) {
		}
		if (platform == null) {
			platform= "";
		}
		if (profiles == null) {
			profiles= "";
		}
		if (locale == null) {
			locale= "";
		}
		if (encoding == null) {
			encoding= "";
		}
		if (configuration == null) {
			configuration= "";
		}
		// Static display is shared with code that needs no MIDlet reference.
		display= Display.getDisplay(this);
		homeForm= new Form(null);
		// add application logo
		try {
			// A missing logo only drops the image; the text below is still appended.
			homeForm.append(Image.createImage("/l.png"));
		} catch (Exception e) {
		}
		// create home form        
		homeForm.append("\nPicoMail 1.0 by\nAcme Mobile\nwww.mailclient.example");
		homeForm.addCommand(okCommand);
		homeForm.setCommandListener(this);
		// get font resources
		Font defaultFont= Font.getDefaultFont();
		// Three variants of the default font's face and size; boldFont marks unread rows, and all
		// three render styled text on message pages.
		boldFont= Font.getFont(defaultFont.getFace(), Font.STYLE_BOLD,
				defaultFont.getSize());
		italicFont= Font.getFont(defaultFont.getFace(), Font.STYLE_ITALIC,
				defaultFont.getSize());
		boldItalicFont= Font.getFont(defaultFont.getFace(), Font.STYLE_BOLD
				| Font.STYLE_ITALIC, defaultFont.getSize());
	}

	/*
	* Format file size to string
	*/
	private static String formatSize(long size) {
		// Sizes above 1 MB show megabytes with one decimal taken from the leftover kilobytes. For
		// example, 1572864 gives 1 MB with a 524288-byte remainder, then 512 KB, 512*10/1024 = 5,
		// and the result is "1.5 MB". Sizes above 1 KB show whole kilobytes, so 3000 gives "2 KB".
		// Anything up to 1024 gives a byte count, so exactly 1024 gives "1024 bytes".
		String text= null;
		long megabytes= 0l;
		long kilobytes= 0l;
		if (size > 1048576l) {
			megabytes= size / 1048576l;
			text= "" + megabytes;
			size= size - (megabytes * 1048576l);
		}
		if (size > 1024l) {
			kilobytes= size / 1024l;
			if (text != null) {
				text= text + "." + (kilobytes * 10l / 1024l);
			} else {
				text= "" + kilobytes;
			}
			size= size - (kilobytes << 10l);
		}
		if (text == null) {
			text= size + " bytes";
		} else {
			if (megabytes > 0l) {
				text= text + " MB";
			} else {
				if (kilobytes > 0l) {
					text= text + " KB";
				}
			}
		}
		return text;
	}

	/*
	* Create text field with layout flags
	*/
	private static TextField createTextField(String label, String text,
			int maxSize, int constraints) {
		// Every form field goes through here so it takes a full row of its own, with line breaks
		// before and after.
		TextField field= new TextField(label, text, maxSize, constraints);
		field.setLayout(Item.LAYOUT_2 | Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_BEFORE | Item.LAYOUT_NEWLINE_AFTER);
		return field;
	}

	/*
	* Detect supported image formats
	*/
	private static void detectImageSupport() {
		// get supported image types
		String[] contentTypes;
		// Asks the media manager which content types it can play over http; flags are only ever
		// set to true here, so the Settings defaults stand when no match is found or null is
		// returned.
		if ((contentTypes= Manager.getSupportedContentTypes("http")) != null) {
			// check supported image types
			for (int i= 0; i < contentTypes.length; i++) {
				if (contentTypes[i] != null) {
					contentTypes[i]= contentTypes[i].toLowerCase();
					// check GIF support
					if (contentTypes[i].startsWith("image/gif")) {
						settings.gifSupported= true;
					}
					// check JPEG support
					if (contentTypes[i].startsWith("image/jpeg")
							|| contentTypes[i].startsWith("image/jpg")) {
						settings.jpegSupported= true;
					}
				}
			}
		}
	}

	/*
	* Initialisation
	*/
	private void loadSettings() {
		// assign settings object, set default values
		settings= new Settings();
		// read in persistent storage
		RecordStore store= null;
		// Field order below is the settings record layout and must stay identical to saveSettings.
		// On first run the store is absent, openRecordStore throws, and every field keeps its
		// Settings default. A truncated record keeps the fields read so far and defaults for the
		// rest.
		try {
			// open storage
			store= RecordStore.openRecordStore("s", false);
			// read stored settings
			byte[] record= store.getRecord(1);
			// The whole settings object lives in record 1 of store "s".
			DataInputStream stream= new DataInputStream(new ByteArrayInputStream(record));
			// password
			settings.password= stream.readUTF();
			// default connection protocol
			settings.protocol= stream.readByte();
			// default connection port
			settings.port= stream.readByte();
			// max data size
			settings.maxMessageSize= stream.readInt();
			// past session stats
			settings.pastSessionTraffic= stream.readLong();
			// Time in milliseconds of the last traffic reset; 0 is shown as never on the
			// statistics screen.
			settings.resetDate= stream.readLong();
			settings.month= stream.readInt();
			settings.monthTotal= stream.readLong();
			// server session token
			settings.serverToken= stream.readUTF();
			// startup flags
			settings.startupFlags= stream.readInt();
			// error flags
			settings.errorFlags= stream.readInt();
			// get selected indexes
			settings.selectedCount= stream.readInt();
			// A zero count stores null rather than an empty array, which wasAccountSelected
			// handles through its count check.
			if (settings.selectedCount == 0) {
				settings.selectedIndexes= null;
			} else {
				// get selected items
				settings.selectedIndexes= new int[settings.selectedCount];
				for (int i= 0; i < settings.selectedCount; i++) {
					settings.selectedIndexes[i]= stream.readInt();
				}
			}
		} catch (Exception e) {
			// ignore exceptions
		} finally {
			try {
				// close RMS
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (RecordStoreException e) {
			}
			// Runs in finally so image support is detected even when no settings have been saved
			// yet.
			detectImageSupport();
		}
		// reset past session statistics on new months
		Date date= new Date();
		// Calendar.MONTH is 0 to 11, so this compares month numbers only, and a new year in the
		// same month does not trigger a reset.
		Calendar calendar= Calendar.getInstance();
		calendar.setTime(date);
		int month= calendar.get(Calendar.MONTH);
		// When the stored month differs, the monthly traffic total restarts at zero and is saved
		// at once.
		if (month != settings.month) {
			settings.month= month;
			settings.monthTotal= 0; // reset
			// save settings
			saveSettings();
		}
	}

	/*
	* Save settings to persistent storage
	*/
	public static void saveSettings() {
		// open output streams
		ByteArrayOutputStream bytes= new ByteArrayOutputStream();
		// Writes in the exact order loadSettings reads; adding a field means adding it at the same
		// position in both methods.
		DataOutputStream out= new DataOutputStream(bytes);
		// flush string data to byte buffer
		boolean ok= true;
		// writeUTF throws on a null string, so a null password or token ends up as ok = false and
		// nothing is written to storage.
		try {
			// password
			out.writeUTF(settings.password);
			// default connection protocol
			out.writeByte(settings.protocol);
			// default connection port
			out.writeByte(settings.port);
			// max data size
			out.writeInt(settings.maxMessageSize);
			// past session stats
			out.writeLong(settings.pastSessionTraffic);
			// monthTotal is written after month, matching the read order.
			out.writeLong(settings.resetDate);
			out.writeInt(settings.month);
			out.writeLong(settings.monthTotal);
			// server session token
			out.writeUTF(settings.serverToken);
			// startup flags
			out.writeInt(settings.startupFlags);
			// error flags
			out.writeInt(settings.errorFlags);
			// write selected indexes
			out.writeInt(settings.selectedCount);
			// The index array is written only when the count is positive; loadSettings then reads
			// exactly count integers.
			if (settings.selectedCount > 0) {
				for (int i= 0; i < settings.selectedCount; i++) {
					out.writeInt(settings.selectedIndexes[i]);
				}
			}
			// flush buffers
			out.flush();
		} catch (IOException e) {
			// On any stream error the store is left untouched, keeping the last good record.
			ok= false;
		}
		// successfully wrote all settings into streams
		if (ok) {
			// Store "s" is created on demand here, unlike loadSettings which opens it without
			// create.
			RecordStore store= null;
			try {
				// open rms
				store= RecordStore.openRecordStore("s", true);
				// write to record store
				byte[] data= bytes.toByteArray();
				// Updating record 1 fails on an empty store, so the fallback adds the record; the
				// first record of a new store gets id 1, so later saves find it.
				try {
					store.setRecord(1, data, 0, data.length);
				} catch (InvalidRecordIDException e) {
					store.addRecord(data, 0, data.length);
				}
			} catch (RecordStoreException e) {
			} finally {
				try {
					if (store != null) {
						store.closeRecordStore();
					}
				} catch (RecordStoreException ex) {
				}
			}
		}
	}

	/*
	* Read persistent storage records
	*/
	private void loadRecords(boolean isAccount) {
		// initialise record store
		RecordStore store= null;
		// The enumeration must be destroyed and the store closed in finally, even when reading
		// fails.
		RecordEnumeration enumeration= null;
		String name;
		// open account or contact storage
		if (isAccount) {
			// Accounts live in store "a" and contacts in store "c"; both are opened without
			// create, so a missing store leaves the vector empty.
			name= "a";
		} else {
			name= "c";
		}
		try {
			// set up record store and sort records by name or email address
			store= RecordStore.openRecordStore(name, false);
			// Sorted by compare on the name, or the e-mail when the name is blank; addAlphaMatch
			// depends on this order.
			enumeration= store.enumerateRecords(null, this, false);
			// fill list with records in the store
			while (enumeration.hasNextElement()) {
				// Record ids are kept on each entry so saveEntry can update in place and deletion
				// can remove the right record.
				int recordId= enumeration.nextRecordId();
				byte[] record= store.getRecord(recordId);
				DataInputStream stream= new DataInputStream(new ByteArrayInputStream(record));
				Vector target;
				Contact contact;
				if (isAccount) {
					contact= new Account();
					target= accounts;
				} else {
					contact= new Contact();
					target= contacts;
				}
				// contact details
				contact.id= recordId;
				// Both types start with name and email; account records continue with the fields
				// below in saveEntry's write order.
				contact.name= stream.readUTF();
				contact.email= stream.readUTF();
				// Account fields in the record order; any change here must match saveEntry.
				if (isAccount) {
					// The cast is valid because an Account was created above for this case.
					Account account= (Account)contact;
					// pop protocol
					account.popProtocol= stream.readByte();
					// pop server
					account.popServer= stream.readUTF();
					// pop port
					account.popPort= stream.readInt();
					// email password
					account.password= stream.readUTF();
					// smtp protocol
					account.smtpProtocol= stream.readByte();
					// smtp server
					account.smtpServer= stream.readUTF();
					// smtp port
					account.smtpPort= stream.readInt();
					// smtp user name
					account.smtpUsername= stream.readUTF();
					// smtp password
					account.smtpPassword= stream.readUTF();
					// email signature
					account.signature= stream.readUTF();
					// display messages as text or html
					account.htmlMode= stream.readByte();
					// send a blind carbon copy to self
					account.bccSelf= stream.readByte();
					// imap start folder
					account.startFolder= stream.readUTF();
					// imap folder view mode
					account.folderView= stream.readByte();
					// spam filter
					account.spamFilter= stream.readByte();
					// messages per screen
					account.messagesPerScreen= stream.readInt();
					// preview data flags
					account.previewFlags= stream.readInt();
					// preview data length
					account.previewLength= stream.readInt();
					//show images
					account.showImages= stream.readBoolean();
					//image quality
					account.imageQuality= stream.readByte();
				}
				// An exception while parsing a record ends the whole loop, so that record and all
				// later ones are skipped.
				target.addElement(contact);
			}
		} catch (Exception e) {
			// ignore exceptions 
		} finally {
			// Cleanup errors are swallowed so the constructor continues.
			try {
				// close rms
				if (enumeration != null) {
					enumeration.destroy();
				}
				if (store != null) {
					store.closeRecordStore();
				}
			} catch (Exception e) {
			}
		}
	}

	/*
	* MIDlet startup
	*/
	public void startApp() {
		// restore the screen shown before pausing
		if (pausedScreen != null) {
			// After a pause the user returns to the exact screen they left.
			Display.getDisplay(this).setCurrent(pausedScreen);
		} else {
			// probe font support for list items only once
			if ((settings.startupFlags & 0x1) == 0) {
				// Startup flag bit 0 marks the font probe as done and is saved at once, so the
				// probe runs on the first launch only.
				settings.startupFlags|= 0x1;
				try {
					// A throwaway list is shown and given a bold font on a real element; a device
					// that throws IndexOutOfBoundsException here gets error flag bit 0, and
					// showMessageList then skips bold for unread rows.
					List list= new List("", Choice.IMPLICIT);
					display.setCurrent(list);
					list.setFont(list.append("", null), boldFont);
					list.append("", null);
				} catch (IndexOutOfBoundsException e) {
					settings.errorFlags|= 0x1;
				}
				// save settings
				saveSettings();
			}
			// show home screen
			Display.getDisplay(this).setCurrent(homeForm);
		}
	}

	/*
	* Pause MIDlet
	*/
	public void pauseApp() {
		// Only the screen is remembered; connection state is not saved.
		pausedScreen= Display.getDisplay(this).getCurrent();
	}

	/*
	* Persist current settings
	*/
	private static void persistState() {
		// Storage is written through saveSettings, so exit and destroy store the same data.
		saveSettings();
	}

	/*
	* Destroy MIDlet instance
	*/
	public void destroyApp(boolean unconditional) {
		// persist current state
		persistState();
	}

	/**
	 * Single place where list labels are made; appendListSection and applySelection rebuild a
	 * Contact from these labels, and applySearchSelection matches on them.
	 */
	private static String contactToString(Object item) {
		return item.toString();
	}

	/*
	* Fill contact list
	*/
	private void fillContactList() {
		// create contact list
		contactList= new List(currentTitle, Choice.IMPLICIT);
		// fill items list
		for (int i= 0; i < currentList.size(); i++) {
			// Row i matches element i of currentList, so the edit and delete handlers use
			// getSelectedIndex directly as the vector index.
			contactList.append(contactToString(currentList.elementAt(i)), null);
		}
		// add commands and listeners
		contactList.addCommand(returnCommand);
		// Edit, delete and new are added to both kinds of list; the new command differs per kind.
		contactList.addCommand(editCommand);
		// The identity test on accounts decides the kind of list.
		if (currentList == accounts) {
			newItemCommand= newAccountCommand;
		} else {
			newItemCommand= newContactCommand;
		}
		// The list is rebuilt on every call, so a caller that changes currentList must call this
		// again before showing it.
		contactList.addCommand(newItemCommand);
		contactList.addCommand(deleteCommand);
		contactList.setCommandListener(this);
	}

	/*
	* Connector buffers and streams
	*/
	private void startConnection(byte mode, boolean includeToken,
			boolean includeImages, byte imageQuality) {
		// Each request gets a new Connection; the write helpers below fill its request until start
		// is called, and the reply is read from the same object in onResponse.
		connection= new Connection(display, this, mode, includeToken,
				includeImages, imageQuality);
	}

	/**
	 * These helpers need a connection made by startConnection first; calling them with none would
	 * dereference null.
	 */
	private void writeString(String data) {
		connection.writeString(data);
	}

	private void writeBoolean(boolean data) {
		connection.writeBoolean(data);
	}

	/**
	 * Null and empty text both go out as an empty string, so the server always receives a string
	 * field.
	 */
	private void writeText(String data) {
		if (data == null || data.length() == 0) {
			writeString("");
		} else {
			writeString(data);
		}
	}

	private void writeByte(byte data) {
		connection.writeByte(data);
	}

	private void writeInt(int data) {
		connection.writeInt(data);
	}

	private byte[] readBytes(int bytes) {
		return connection.readBytes(bytes);
	}

	/**
	 * Starts the request built since the last startConnection.
	 */
	private void startWorker() {
		connection.start();
	}

	/*
	* Show IMAP folder options only for IMAP protocols
	*/
	private void updateFolderSelection() {
		// Called once when popForm is built and again on every protocol change. Entries 2 and 3
		// are IMAP and get the folder items; 0 and 1 do not.
		int selectedIndex= popProtocolGroup.getSelectedIndex();
		Account account= (Account)editedItem;
		// The items are appended only when moving into IMAP from a non-IMAP state;
		// lastFolderSelection starts at -1 so the first call counts as such a move.
		if (selectedIndex == 2 || selectedIndex == 3) {
			// Switching between the two IMAP entries leaves the items in place.
			if (lastFolderSelection != 2 && lastFolderSelection != 3) {
				folderViewGroup.setSelectedIndex(account.folderView, true);
				folderItemIndex= popForm.append(folderViewGroup);
				popForm.append(startFolderField);
			}
		} else {
			// popForm holds protocol, server and port at 0 to 2, so the group sits at 3 and the
			// start folder field at 4. Deleting index 3 first shifts the field to 3, and size() -
			// 1 then removes it as well.
			if (folderItemIndex != -1) {
				popForm.delete(folderItemIndex);
				folderItemIndex= -1;
				popForm.delete(popForm.size() - 1);
			}
		}
		// Remembered for the next call's transition check.
		lastFolderSelection= selectedIndex;
	}

	/**
	 * Whether account fields are written depends on currentList, not on the runtime type of
	 * contact, so callers set currentList first; addContactIfNew switches it to contacts for this
	 * reason.
	 */
	private void saveEntry(Contact contact) {
		// open streams
		ByteArrayOutputStream bytes= new ByteArrayOutputStream();
		// Write order must match loadRecords.
		DataOutputStream out= new DataOutputStream(bytes);
		// write strings to byte buffer
		boolean ok= true;
		// A null string field makes writeUTF throw, which skips the storage write for this entry.
		try {
			// contact details
			out.writeUTF(contact.name);
			out.writeUTF(contact.email);
			// Identity test on the shared accounts vector.
			if (currentList == accounts) {
				Account account= (Account)contact;
				// pop protocol
				out.writeByte(account.popProtocol);
				// pop server
				out.writeUTF(account.popServer);
				// pop port
				out.writeInt(account.popPort);
				// email password
				out.writeUTF(account.password);
				// smtp protocol
				out.writeByte(account.smtpProtocol);
				// smtp server
				out.writeUTF(account.smtpServer);
				// smtp port
				out.writeInt(account.smtpPort);
				// smtp user name
				if ((lastCommand == newAccountCommand) && smtpForm == null) {
					// A new account whose SMTP form was never opened reuses its e-mail and
					// password as SMTP credentials before writing.
					account.smtpUsername= new String(account.email);
				}
				// These copies also change the in-memory account, not just the stored record.
				out.writeUTF(account.smtpUsername);
				// smtp password
				if ((lastCommand == newAccountCommand) && smtpForm == null) {
					account.smtpPassword= new String(account.password);
				}
				out.writeUTF(account.smtpPassword);
				// email signature
				out.writeUTF(account.signature);
				// display messages as text or html
				out.writeByte(account.htmlMode);
				// send a blind carbon copy to self
				out.writeByte(account.bccSelf);
				// imap start folder
				out.writeUTF(account.startFolder);
				// imap folder view mode
				out.writeByte(account.folderView);
				// spam filter
				out.writeByte(account.spamFilter);
				// messages per screen
				out.writeInt(account.messagesPerScreen);
				// preview data flags
				out.writeInt(account.previewFlags);
				// preview data length
				out.writeInt(account.previewLength);
				//show images
				out.writeBoolean(account.showImages);
				//image quality
				out.writeByte(account.imageQuality);
			}
		} catch (IOException e) {
			ok= false;
		}
		// successfully wrote all settings into streams
		if (ok) {
			// Store is created if absent, so the first saved contact or account creates its store.
			RecordStore store= null;
			try {
				// open rms
				store= RecordStore.openRecordStore(currentStore, true);
				// write to record store
				byte[] data= bytes.toByteArray();
				// -1 marks an unsaved entry; the new record id is stored back so later saves
				// update the same record.
				if (contact.id != -1) {
					store.setRecord(contact.id, data, 0, data.length);
				} else {
					// Errors are swallowed, so a failed add leaves id at -1 and the entry unsaved
					// on disk.
					contact.id= store.addRecord(data, 0, data.length);
				}
			} catch (Exception e) {
			} finally {
				try {
					if (store != null) {
						store.closeRecordStore();
					}
				} catch (RecordStoreException ex) {
				}
			}
		}
	}

	/*
	* Show contact details form
	*/
	private void showContactForm(Displayable returnTo, Displayable target) {
		// store the return labels for target forms
		editReturn= returnTo;
		// editTarget tells the save handler whether to return to the main menu or to refresh a
		// recipient list with the new contact.
		editTarget= target;
		// Same identity test as elsewhere; currentList must be set before this call.
		boolean isAccount= (currentList == accounts);
		Contact contact= (Contact)editedItem;
		// checked current title, create form
		String title;
		// Titles depend only on lastCommand, so callers set it before calling.
		if (isAccount) {
			if (lastCommand == editCommand) {
				title= "Изменение учет. зап.";
			} else {
				title= "Новая учет. зап.";
			}
		} else {
			if (lastCommand == editCommand) {
				title= "Изменить контакт";
			} else {
				title= "Новый контакт";
			}
		}
		// A new form is built on every call; form item order is relied on by the save handler.
		editForm= new Form(title);
		// add name field 
		if (!isAccount) {
			// Contact forms hold the name field at index 0 and the e-mail at 1.
			String name;
			if (lastCommand == editCommand) {
				name= contact.name;
			} else {
				name= null;
			}
			// Name and e-mail fields allow 128 characters.
			editForm.append(createTextField("Имя: ", name, 128, 0));
		}
		// add email field
		String email;
		// A new account gets an empty e-mail field, so the form has one item; the save handler
		// uses size 1 to recognise this first wizard step.
		if (lastCommand == editCommand) {
			email= contact.email;
		} else {
			// null for new account to show the wizard
			email= null;
		}
		// Account edit forms hold the e-mail at 0 and the password at 1.
		editForm.append(createTextField("E-mail: ", email, 128, TextField.EMAILADDR));
		// add account password field
		if (isAccount && lastCommand == editCommand) {
			// Only an existing account shows its password here; for a new account
			// completeAccountSetup adds the field later.
			editForm.append(createTextField("Пароль E-mail: ", ((Account)contact).password, 128, TextField.PASSWORD));
		}
		// add commands
		editForm.addCommand(backCommand);
		// Save runs the editForm save branch of commandAction, which handles contacts, the
		// new-account wizard and account edits.
		editForm.addCommand(saveCommand);
		// add setup options for existing account
		if (lastCommand == editCommand && isAccount) {
			// Advanced options need an existing Account in editedItem, so they are offered only
			// when editing; completeAccountSetup adds them for new accounts.
			editForm.addCommand(advancedCommand);
		}
		// set commands listener
		editForm.setCommandListener(this);
		// set as current item
		display.setCurrent(editForm);
	}

	private static String extractDomain(String email) {
		// Only the first '@' is used, so everything after it is the domain.
		if (email != null && email.length() != 0) {
			int atIndex= email.indexOf('@');
			if (atIndex != -1) {
				return email.substring(atIndex + 1);
			}
		}
		return null;
	}

	/*
	* Send sender account and smtp details
	*/
	private void fillFormFromAccount(int index) {
		// Sender block of the send request: ten fields in a fixed order that the server reads by
		// position.
		Account account= (Account)accounts.elementAt(index);
		writeText(account.name);
		writeString(account.email);
		writeByte(account.smtpProtocol);
		writeString(account.smtpServer);
		writeInt(account.smtpPort);
		writeString(account.smtpUsername);
		writeString(account.smtpPassword);
		writeString(account.signature);
		writeByte(account.htmlMode);
		writeByte(account.bccSelf);
	}

	/*
	* Send incoming server details of the account
	*/
	private void loadAccountDetails(int index) {
		// Account block used by every mail request: index, address, incoming server settings, then
		// the IMAP fields only for protocols 2 and 3, so the block length depends on the protocol.
		Account account= (Account)accounts.elementAt(index);
		writeInt(index);
		writeString(account.email);
		writeByte(account.popProtocol);
		writeString(account.popServer);
		writeInt(account.popPort);
		writeString(account.password);
		// Protocol bytes 2 and 3 are the IMAP entries of popProtocols.
		if (account.popProtocol == 2 || account.popProtocol == 3) {
			writeString(account.startFolder);
			writeByte(account.folderView);
		}
		writeByte(account.spamFilter);
		writeInt(account.messagesPerScreen);
		writeInt(account.previewLength);
	}

	/**
	 * Cancels the running request and waits for its thread to end before dropping it, so a new
	 * request does not overlap a late reply.
	 */
	private void closeConnection() {
		if (connection != null) {
			// The argument of cancel is true here; its meaning is defined by Connection.
			connection.cancel(true);
			try {
				// An interrupt while waiting is ignored and the connection is dropped anyway.
				connection.join();
			} catch (InterruptedException ex) {
			}
			connection= null;
		}
	}

	/**
	 * Index -1 means the row selected in messageList; other values are used directly as batch
	 * positions, so callers with filtered lists pass itemIndexMap values.
	 */
	private MessageEntry getSelectedMessage(int index) {
		// get selected message entry
		if (index == -1) {
			// Returns null only in the -1 case without a list; an explicit index always reads the
			// batch.
			if (messageList == null) {
				return null;
			}
			// In an unfiltered list, row index and batch index are the same.
			index= messageList.getSelectedIndex();
		}
		// Reads from the page currently shown, not the last page loaded.
		Vector batch= (Vector)messageBatches.elementAt(batchIndex);
		return (MessageEntry)batch.elementAt(index);
	}

	/**
	 * Counts runs of consecutive entries with the same account, which equals the number of
	 * accounts when entries are grouped by account. Accounts 0, 0, 1, 1 give 2; 0, 1, 0 would give
	 * 3.
	 */
	private static int countAccounts(Vector batch, boolean withFolders) {
		int count= 0;
		int lastId= -1;
		// validate message batch
		if (batch != null) {
			for (int i= 0; i < batch.size(); i++) {
				MessageEntry message= (MessageEntry)batch.elementAt(i);
				// Folder rows (number -1) take part only when withFolders is true.
				if (message.number != -1 || (message.number == -1 && withFolders)) {
					// count each account once
					if (lastId != message.accountIndex) {
						// Only a change from the previous account index counts, which is why
						// grouping matters.
						count++;
						lastId= message.accountIndex;
					}
				}
			}
		}
		return count;
	}

	/**
	 * Search request, type 8, with token: query text, five field flags, account count, then one
	 * account block per account.
	 */
	private void runSearch() {
		// Image options are off because a search returns only headers.
		startConnection((byte)8, true, false, (byte)0);
		// The nextCommand handler has already rejected a blank query, so the trimmed text is not
		// empty.
		writeString(((TextField)searchForm.get(0)).getString().trim());
		ChoiceGroup group= (ChoiceGroup)searchForm.get(1);
		// The five flags follow the choice group order From, To, Cc, Subject, Text.
		writeBoolean(group.isSelected(0));
		writeBoolean(group.isSelected(1));
		writeBoolean(group.isSelected(2));
		writeBoolean(group.isSelected(3));
		writeBoolean(group.isSelected(4));
		// write details of each searched account
		if (searchAccountList == null) {
			// indicate selected accounts
			multiSelect= false;
			// With searchAccountList null (exactly one account) the first account is searched
			// alone.
			writeInt(1);
			loadAccountDetails(0);
		} else {
			// indicate selected accounts
			boolean[] flags= new boolean[searchAccountList.size()];
			// getSelectedFlags fills flags and returns how many are checked, and that count is
			// what the server is told to expect.
			int selectedCount;
			// More than one account makes appended result rows carry account labels.
			if ((selectedCount= searchAccountList.getSelectedFlags(flags)) > 1) {
				multiSelect= true;
			} else {
				multiSelect= false;
			}
			// The nextCommand handler on searchAccountList has already rejected zero accounts.
			writeInt(selectedCount);
			for (int i= 0; i < searchAccountList.size(); i++) {
				if (flags[i]) {
					loadAccountDetails(i);
				}
			}
		}
		// start worker thread
		connection.start();
	}

	/**
	 * Stores the pending account, adds it to the list if new, and returns to the menu; an alert's
	 * OK (code 104) also lands here.
	 */
	private void saveAccountAndGo() {
		// save account details to rms
		saveEntry(pendingAccount);
		// Only a new account is appended; an edited one is already in the vector.
		if (lastCommand == newAccountCommand) {
			accounts.addElement(pendingAccount);
		}
		// display main menu
		display.setCurrent(mainMenu);
	}

	/*
	* Contact list methods
	*/
	private static boolean containsContact(Contact contact, Vector list) {
		// check if specified contact exists in list
		if (contact == null || contact.email == null || contact.email.length() == 0
				|| list == null) {
			// Contacts without an e-mail are never treated as present, so they are never saved by
			// addContactIfNew.
			return false;
		}
		// check against list
		int size= list.size();
		// Matching is an exact, case-sensitive e-mail comparison; names are ignored.
		for (int i= 0; i < size; i++) {
			Contact item= (Contact)list.elementAt(i);
			// Contacts loaded from storage may have a null e-mail, which equals simply returns
			// false for.
			if (contact.email.equals(item.email)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds one row per contact in order and checks the rows whose e-mail appears in selected; a
	 * null selected checks nothing.
	 */
	private void fillRecipientList(List list, Vector contactItems, Vector selected) {
		// fill recipient list from specified list
		for (int i= 0; i < contactItems.size(); i++) {
			Contact contact= (Contact)contactItems.elementAt(i);
			int index= list.append(contactToString(contact), null);
			// Rows line up with contactItems, so the search account list's row i is account i,
			// which runSearch relies on.
			if (containsContact(contact, selected)) {
				list.setSelectedIndex(index, true);
			}
		}
	}

	/**
	 * Moves checked rows to the top while keeping them checked. For checked rows at 0 and 2 of
	 * [A,B,C,D], C is deleted and reinserted at 0, giving [C,A,B,D] with C and A checked; the
	 * recursive call then finds no checked row below an unchecked one and stops.
	 */
	private void restoreSelection(List list) {
		if (list != null) {
			int size= list.size();
			if (size > 0) {
				boolean[] flags= new boolean[size];
				int selectedCount= -1;
				try {
					// If the list rejects the request, the count stays -1 and nothing moves.
					selectedCount= list.getSelectedFlags(flags);
				} catch (Exception ex) {
				}
				// Each call moves one row and recurses, so the depth is at most the number of
				// checked rows.
				if (selectedCount > 0) {
					// skip the selected items already at the top
					int index= 0;
					// The checked rows already leading the list are skipped.
					while (index < size && flags[index]) {
						index++;
					}
					// move selected items to the list top
					for (; index < size; index++) {
						// The first checked row after an unchecked one is moved.
						if (flags[index]) {
							// get selected item label
							String label= list.getString(index);
							// delete specified item from its current position
							list.delete(index);
							// reinsert selected item into the front of the list
							list.insert(0, label, null);
							// Deleting and reinserting loses the row's check mark, so it is set
							// again here.
							list.setSelectedIndex(0, true);
							// call self recursively until all selected items are at the top
							restoreSelection(list);
							// Flags are out of date after the move, so the loop stops and the
							// recursive call rescans.
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Restores the snapshot taken when the list was opened, undoing changes made since.
	 */
	private void applySelectedFlags(List list) {
		// check if we have selection flags cached
		if (selectedFlags != null) {
			// A null snapshot means the list was empty when opened, and nothing is restored.
			list.setSelectedFlags(selectedFlags);
		}
	}

	/**
	 * On the first call this builds the list from all contacts, checks those in contactItems and
	 * does not show it; openCompose calls it that way during setup. Later calls take a snapshot
	 * and show the existing list.
	 */
	private List createRecipientList(List list, Vector contactItems, String title) {
		// create list if required
		boolean createList= false;
		// The new list gets the picker commands and this class as listener.
		if (list == null) {
			createList= true;
			list= new List(title, Choice.MULTIPLE);
			list.addCommand(newContactCommand);
			list.addCommand(selectAllCommand);
			list.addCommand(clearAllCommand);
			list.addCommand(alphaCommand);
			list.addCommand(backCommand);
			list.addCommand(okCommand);
			list.setCommandListener(this);
			// add address list
			fillRecipientList(list, contacts, contactItems);
		}
		// remember the currently selected items
		if (list == null || list.size() == 0) {
			// No snapshot for an empty list.
			selectedFlags= null;
		} else {
			// The snapshot is taken before the list is shown, so back can undo edits from this
			// visit.
			selectedFlags= new boolean[list.size()];
			list.getSelectedFlags(selectedFlags);
		}
		// store the return screen
		Displayable current= display.getCurrent();
		// Only the subject and body boxes are recorded as the place to return to; calls from other
		// screens keep the previous returnScreen.
		if (current == subjectBox || current == bodyBox) {
			returnScreen= current;
		}
		// restore the selected list items position
		if (title != null) {
			// The sender list passes a null title, so its order stays in line with accounts;
			// sendMessage uses its selected index as an account index.
			restoreSelection(list);
		}
		// display recipients list if not new
		if (!createList) {
			// A list created in this call stays hidden; openCompose shows screens through
			// showComposeForm instead.
			display.setCurrent(list);
		}
		return list;
	}

	/**
	 * Result is stored back so a list created on this call is kept.
	 */
	private void refreshToList() {
		toList= createRecipientList(toList, toItems, "Кому");
	}

	/**
	 * Cc is prefilled from ccItems, set by reply-all.
	 */
	private void refreshCcList() {
		ccList= createRecipientList(ccList, ccItems, "Копия");
	}

	/**
	 * Bcc starts with nothing checked because no selection vector is passed.
	 */
	private void refreshBccList() {
		bccList= createRecipientList(bccList, null, "Bcc");
	}

	/**
	 * Only takes a snapshot and shows the sender list; the fromCommand is offered only when the
	 * list exists, so no new list is built here.
	 */
	private void refreshFromList() {
		// The return value is discarded, so fromList itself is never replaced here.
		createRecipientList(fromList, null, null);
	}

	/**
	 * First call builds the form without showing it; later calls show it and record where to
	 * return.
	 */
	private void showAttachments() {
		// create form if required
		if (attachmentForm == null) {
			// The form holds a single one-item checkbox group, read back at index 0 by the preview
			// and send code.
			attachmentForm= new Form("Вложения");
			// create attachments choice group
			ChoiceGroup group= new ChoiceGroup(null, Choice.MULTIPLE, new String[] { "Вкл. вложения" }, null);
			// Forwarding starts with attachments included; replies start without.
			if (composeMode == 2) {
				// ensure attachments field selected
				group.setSelectedIndex(0, true);
			} else {
				group.setSelectedIndex(0, false);
			}
			attachmentForm.append(group);
			// add commands
			attachmentForm.addCommand(okCommand);
			// set commands listener
			attachmentForm.setCommandListener(this);
		} else {
			// Called from the subject or body box, so OK on this form returns there.
			returnScreen= display.getCurrent();
			display.setCurrent(attachmentForm);
		}
	}

	/**
	 * Number of checked rows in a list; a null or empty list gives 0.
	 */
	private static int countSelected(List list) {
		if (list == null) {
			return 0;
		} else {
			int size= list.size();
			if (size == 0) {
				return 0;
			} else {
				boolean[] flags= new boolean[size];
				try {
					// getSelectedFlags returns the checked count for any list type.
					return list.getSelectedFlags(flags);
				} catch (Exception ex) {
					// A failure counts as one selection, so the caller treats the list as in use.
					return 1;
				}
			}
		}
	}

	/**
	 * A box that was never created counts as empty.
	 */
	private static boolean isEmpty(TextBox box) {
		if (box == null || box.size() == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Writes a heading and one line per checked row, in list order.
	 */
	private static void appendListSection(String title, List list, StringBuffer buffer) {
		buffer.append(title + "\n");
		int size= list.size();
		boolean[] flags= new boolean[size];
		list.getSelectedFlags(flags);
		for (int i= 0; i < size; i++) {
			if (flags[i]) {
				// Rebuilds a Contact from the row label so its toString formats the preview line.
				Contact contact= new Contact(list.getString(i));
				buffer.append(" " + contact.toString() + "\n\n");
			}
		}
	}

	/**
	 * Box text is copied as is.
	 */
	private static void appendFieldSection(String title, TextBox box, StringBuffer buffer) {
		buffer.append(title + "\n");
		buffer.append(box.getString() + "\n\n");
	}

	/**
	 * Checks the sending account, then subject, body and recipients in that order, and builds a
	 * preview; the actual send happens only when the preview's send command is chosen.
	 */
	private void sendMessage() {
		// store return screen
		returnScreen= display.getCurrent();
		// get from field
		Account account;
		int index;
		// Without a sender list (reply or forward) the account chosen by openCompose is used.
		if (fromList == null) {
			index= selectedAccountIndex;
		} else {
			index= fromList.getSelectedIndex();
		}
		// The sender list's rows match accounts one to one, so its selected index is an account
		// index.
		account= (Account)accounts.elementAt(index);
		// check if we can send using this smtp server
		if (account.smtpServer == null || account.smtpServer.length() == 0
				|| account.smtpPort <= 0) {
			// An account with no SMTP server or a non-positive port cannot send, and alert 113
			// returns the user to the compose screen.
			StringBuffer buffer= new StringBuffer();
			buffer.append("Настройте сервер исходящей почты (SMTP) ");
			buffer.append(account.toString());
			buffer.append("'. Consult an IT professional if you need assistance with these settings.");
			// Alert codes 108 to 113 all go back to returnScreen on OK.
			showAlert((byte)113, (byte)3, buffer.toString());
		} else {
			// check subject
			if (!subjectWarned && isEmpty(subjectBox)) {
				// The flag is set before the alert, so sending again skips this check.
				subjectWarned= true;
				showAlert((byte)108, (byte)2, "'Subject' is empty.");
				return;
			}
			// check body
			if (!bodyWarned && isEmpty(bodyBox)) {
				bodyWarned= true;
				showAlert((byte)109, (byte)2, "Missing message 'Text'");
				return;
			}
			// check recipients
			if (countSelected(toList) == 0
					&& countSelected(ccList) == 0
					&& countSelected(bccList) == 0) {
				// The recipient check has no flag, so it blocks every attempt until a recipient is
				// checked.
				showAlert((byte)110, (byte)3, "Не выбраны получатели сообщений. Выберите пункт \"кому\"");
				return;
			}
			// create preview form
			StringBuffer buffer= new StringBuffer();
			// A new preview form is built on every attempt.
			previewForm= new Form("Превью");
			// from
			if (countSelected(fromList) > 0) {
				appendListSection("От кого:", fromList, buffer);
			}
			// send to
			if (countSelected(toList) > 0) {
				appendListSection("Кому:", toList, buffer);
			}
			// copy
			if (countSelected(ccList) > 0) {
				appendListSection("Копия:", ccList, buffer);
			}
			// blind copy
			if (countSelected(bccList) > 0) {
				appendListSection("Bcc:", bccList, buffer);
			}
			// attachments
			if (composeMode > 0) {
				buffer.append("Вложения");
				// Modes above 0 always built attachmentForm in openCompose, so item 0 exists.
				if (((ChoiceGroup)attachmentForm.get(0)).isSelected(0)) {
					buffer.append("Да");
				} else {
					buffer.append("Нет");
				}
				buffer.append("\n\n");
			}
			// subject
			if (!isEmpty(subjectBox)) {
				appendFieldSection("Тема:", subjectBox, buffer);
			}
			if (!isEmpty(bodyBox)) {
				appendFieldSection("Текст сообщения:", bodyBox, buffer);
			}
			// signature
			int accountIndex;
			// Same account choice as above, repeated for the signature.
			if (fromList == null) {
				accountIndex= selectedAccountIndex;
			} else {
				accountIndex= fromList.getSelectedIndex();
			}
			Account previewAccount= (Account)accounts.elementAt(accountIndex);
			// Signature is shown only when set, after a blank line.
			if ((previewAccount.signature != null) && (previewAccount.signature.length() != 0)) {
				buffer.append("\n\n" + previewAccount.signature);
			}
			// append to form and add commands
			previewForm.append(buffer.toString());
			// Send triggers the request built in the previewForm branch; return goes back to
			// returnScreen.
			previewForm.addCommand(sendCommand);
			previewForm.addCommand(returnCommand);
			// add preview form listener
			previewForm.setCommandListener(this);
			// view preview form
			display.setCurrent(previewForm);
		}
	}

	/**
	 * Recipient block of the send request: a count followed by a name and e-mail pair for each
	 * checked row; a list that was never built sends a count of 0.
	 */
	private void applySelection(List list) {
		if (list == null) {
			// 0 recipients
			writeInt(0);
		} else {
			// get select flags
			int size= list.size();
			boolean[] flags= new boolean[size];
			int selected= list.getSelectedFlags(flags);
			// The count written equals the number of pairs that follow.
			writeInt(selected);
			for (int i= 0; i < size; i++) {
				if (flags[i]) {
					// Name and e-mail come from parsing the row label, not from the contacts
					// vector.
					Contact contact= new Contact(list.getString(i));
					writeText(contact.name);
					writeText(contact.email);
				}
			}
		}
	}

	/*
	* Show confirmation message form
	*/
	private void showConfirm(byte action, String text) {
		// The action code is what the confirm branch dispatches on, so it is stored before the
		// form is shown.
		confirmAction= action;
		confirmForm= new Form("Подтверждение");
		confirmForm.addCommand(yesCommand);
		confirmForm.addCommand(noCommand);
		confirmForm.setCommandListener(this);
		confirmForm.append(text);
		display.setCurrent(confirmForm);
	}

	/**
	 * Saves the contact when its e-mail is new and returns true only in that case; false for
	 * duplicates and for contacts without an e-mail.
	 */
	private boolean addContactIfNew(Contact contact) {
		if (contact == null || contact.email == null || contact.email.length() == 0) {
			return false;
		} else {
			boolean exists;
			// The new contact is written to storage but not added to the contacts vector; callers
			// that get true reload with resetContacts.
			if (!(exists= containsContact(contact, contacts))) {
				// save contact to persistent storage
				currentList= contacts;
				// saveEntry uses currentList and currentStore, so both are switched to contacts
				// here and stay switched after the call.
				currentStore= "c";
				saveEntry(contact);
			}
			if (exists) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Reloading from storage also puts newly saved contacts in sorted order.
	 */
	private void resetContacts() {
		contacts= new Vector();
		loadRecords(false);
	}

	/*
	* Clear message screen state
	*/
	private void clearMessageState() {
		// Drops the open message page, its page history, action links and web forms before a new
		// message is opened.
		textForm= null;
		formStack= new Vector();
		actionLinks= new Vector();
		webForms= new Vector();
		// Static counter reset with the rest of the message state.
		counter= 0;
	}

	/*
	* Clear message list resources
	*/
	private void resetSearch() {
		// clear message state
		clearMessageState();
		// All loaded pages go with the list, so the next fetch starts a new page history at index
		// 0.
		batchIndex= 0;
		messageBatches= new Vector();
		messageList= null;
		// Asks the VM to reclaim the dropped pages and forms.
		System.gc();
	}

	/*
	* Compose message from specified parameters
	*/
	private void openCompose(int mode, int accountIndex, Contact contact, Contact[] contactArray, String subject, String body, String folder, int number) {
		// store new contacts
		boolean countNew= addContactIfNew(contact);
		// Sender and reply-all recipients are stored as contacts first so they can be checked in
		// the recipient lists built below.
		boolean multipleNew= false;
		if (contactArray != null) {
			for (Contact item : contactArray) {
				if (addContactIfNew(item)) {
					multipleNew= true;
				}
			}
		}
		// reload contacts if modified
		if (countNew || multipleNew) {
			// Reloaded once after all saves, so the lists below see the new contacts in sorted
			// order.
			resetContacts();
		}
		// compose page parameters
		originalFolder= folder;
		// Kept for the send request when replying or forwarding.
		originalNumber= number;
		composeMode= mode;
		selectedAccountIndex= accountIndex;
		// create from list of accounts, specify default account
		if (composeMode == 0) {
			// Without accounts there is no sender list, and showComposeForm then shows an alert.
			if ((accounts.size() == 0)) {
				fromList= null;
			} else {
				// create from list
				fromList= new List("От кого", Choice.EXCLUSIVE);
				for (int i= 0; i < accounts.size(); i++) {
					Account account= (Account)accounts.elementAt(i);
					fromList.append(account.toString(), null);
				}
				// -1 means no preferred account, so the first one is used.
				if (selectedAccountIndex == -1) {
					selectedAccountIndex= 0;
				}
				// The index is range-checked because a caller can pass a stale account index.
				if (selectedAccountIndex < fromList.size()) {
					fromList.setSelectedIndex(selectedAccountIndex, true);
				}
				fromList.setCommandListener(this);
				// With one account the list is a picker and back returns to the compose screen;
				// with several it is the first compose step and return leaves to the main menu.
				if (fromList.size() == 1) {
					multipleFrom= false;
					fromList.addCommand(backCommand);
				} else {
					multipleFrom= true;
					fromList.addCommand(returnCommand);
				}
				fromList.addCommand(okCommand);
			}
		} else {
			// Replies and forwards send from the account of the original message.
			fromList= null;
		}
		// create subject box
		String subjectText= (subject == null) ? "" : subject;
		// Subject allows 1024 characters and body 4096.
		subjectBox= new TextBox("Тема", null, 1024, 0);
		subjectBox.setString(subjectText);
		subjectBox.addCommand(backCommand);
		// Changing sender is offered only when there is more than one account.
		if (fromList != null && fromList.size() > 1) {
			subjectBox.addCommand(fromCommand);
		}
		subjectBox.addCommand(toCommand);
		subjectBox.addCommand(copyCommand);
		subjectBox.addCommand(bccCommand);
		subjectBox.addCommand(textCommand);
		// Only replies and forwards can carry the original's attachments.
		if (composeMode > 0) {
			subjectBox.addCommand(attachmentsCommand);
		}
		subjectBox.addCommand(acceptCommand);
		subjectBox.setCommandListener(this);
		// create body box
		String bodyText= (body == null) ? "" : body;
		bodyBox= new TextBox("Текст сообщения", null, 4096, 0);
		bodyBox.setString(bodyText);
		bodyBox.addCommand(backCommand);
		if (fromList != null && fromList.size() > 1) {
			bodyBox.addCommand(fromCommand);
		}
		bodyBox.addCommand(toCommand);
		bodyBox.addCommand(copyCommand);
		bodyBox.addCommand(bccCommand);
		bodyBox.addCommand(subjectCommand);
		if (composeMode > 0) {
			bodyBox.addCommand(attachmentsCommand);
		}
		bodyBox.addCommand(acceptCommand);
		bodyBox.setCommandListener(this);
		// add to list if available
		toList= null;
		// toList is nulled first so refreshToList builds a new list with this contact checked.
		if (contact == null) {
			toItems= null;
		} else {
			toItems= new Vector();
			toItems.addElement(contact);
		}
		// List is built but not shown here.
		refreshToList();
		// add copy list addressee if available
		ccList= null;
		// Reply-all passes the original recipients, which are checked in a new cc list.
		if (contactArray == null) {
			ccItems= null;
		} else {
			ccItems= new Vector();
			int length= contactArray.length;
			for (int i= 0; i < length; i++) {
				ccItems.addElement(contactArray[i]);
			}
		}
		refreshCcList();
		// create blind copy list
		bccList= null;
		// Bcc starts empty on each compose.
		refreshBccList();
		// reset send options
		subjectWarned= false;
		// Subject and body warnings are armed again for this message.
		bodyWarned= false;
		// null preview form
		previewForm= null;
		// A stale preview or attachment form from a previous message is discarded.
		attachmentForm= null;
		// With the form null, this builds it with the mode-dependent default.
		showAttachments();
	}

	/*
	* Show compose form
	*/
	private void showComposeForm() {
		// check from list
		if (composeMode <= 0) {
			// A new message with no accounts cannot be sent, so alert 106 returns to the main
			// menu.
			if (fromList == null) {
				showAlert((byte)106, (byte)3, "Укажите, либо настройте   учетную запись");
				return;
			} else {
				// With several accounts the sender list is shown first and OK moves on to the
				// subject.
				if (fromList.size() > 1) {
					returnScreen= subjectBox;
					display.setCurrent(fromList);
				} else {
					display.setCurrent(subjectBox);
				}
			}
		} else {
			// Replies and forwards open straight on the subject.
			display.setCurrent(subjectBox);
		}
	}

	/**
	 * When message is true (several accounts in the list) and no label is there yet, appends
	 * "[account]" when more than one account is checked in accountList, and returns true so later
	 * calls for the same row append nothing. When message is false, appendLabel is returned
	 * unchanged.
	 */
	private boolean appendAccountLabel(boolean message, StringBuffer buffer,
			Account account, boolean appendLabel, boolean separate,
			boolean separator) {
		// check if messages belong to multiple accounts
		if (message) {
			// With no account list (single account) countSelected gives 0, so no label is added.
			if (!appendLabel && countSelected(accountList) > 1) {
				if (separate) {
					buffer.append("\n");
				}
				buffer.append("[" + account.toString() + "]");
				if (separator) {
					buffer.append("\n");
				}
			}
			// True is returned even when nothing was appended, which also stops later calls for
			// this row.
			return true;
		} else {
			return appendLabel;
		}
	}

	/*
	* Load the specified page
	*/
	private void openUrl(String url) {
		// Help pages are fetched through the same page request as message links, after dropping
		// message state.
		resetSearch();
		// Request 5 with images on at quality 2.
		startConnection((byte)5, true, true, (byte)2);
		writeString(url);
		connection.start();
	}

	/*
	* Clear cached edit forms
	*/
	private void clearEditState() {
		// Forgets every cached account sub-form, so a new edit starts from the stored values.
		pendingEmail= null;
		editedItem= null;
		// close previous items
		editForm= null;
		advancedForm= null;
		popForm= null;
		graphicsForm= null;
		smtpForm= null;
		popServerField= null;
		popPortField= null;
		smtpServerField= null;
		smtpPortField= null;
		emailSetupForm= null;
		popProtocolGroup= null;
		smtpProtocolGroup= null;
		folderViewGroup= null;
		// -1 tells updateFolderSelection that no folder items are on a form.
		folderItemIndex= -1;
		lastFolderSelection= -1;
		startFolderField= null;
		pendingAccount= null;
		// run garbage collector
		System.gc();
	}

	/*
	* Check if specified account was selected last time
	*/
	private static boolean wasAccountSelected(int index) {
		// The count, not the array, guards the loop, so a null array with count 0 is handled.
		if (settings.selectedCount > 0) {
			for (int i= 0; i < settings.selectedCount; i++) {
				if (settings.selectedIndexes[i] == index) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Stores the checked account rows as indexes in settings so the next mail check preselects
	 * them.
	 */
	private void saveAccountSelection() {
		// remember the currently selected accounts
		settings.selectedCount= countSelected(accountList);
		settings.selectedIndexes= new int[settings.selectedCount];
		int selected= 0;
		// The loop stops once count indexes are found.
		for (int i= 0; i < accountList.size() && selected < settings.selectedCount; i++) {
			if (accountList.isSelected(i)) {
				settings.selectedIndexes[selected++]= i;
			}
		}
		// A mismatch discards the selection rather than saving a partial one.
		if (selected != settings.selectedCount) {
			settings.selectedIndexes= null;
			settings.selectedCount= 0;
		}
		// save settings to rms
		saveSettings();
	}

	/**
	 * Builds an A to Z list holding only letters that start at least one contact, then shows it;
	 * the caller screen is kept so matches can be applied back to it.
	 */
	private void showAlphabet() {
		StringBuffer letters= new StringBuffer("ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		searchReturn= display.getCurrent();
		alphabetList= new List("A-Z", Choice.IMPLICIT);
		alphabetList.setCommandListener(this);
		alphabetList.addCommand(returnCommand);
		alphabetList.addCommand(selectCommand);
		// add letters that start at least one contact
		StringBuffer letter= new StringBuffer();
		int length= letters.length();
		// Resetting the shared cursor makes the 26 addAlphaMatch calls one forward pass over the
		// sorted contacts.
		alphaIndex= 0;
		for (int i= 0; i < length; i++) {
			letter.setLength(0);
			letter.append(letters.charAt(i));
			// Each call advances alphaIndex past the contacts of that letter.
			if (addAlphaMatch(letter.toString())) {
				alphabetList.append(letter.toString(), null);
			}
		}
		// show alphabet
		display.setCurrent(alphabetList);
	}

	/**
	 * Text is uppercased and trimmed, so prefix must already be uppercase; the letters passed in
	 * are.
	 */
	private static boolean startsWithIgnoreCase(String prefix, String text) {
		if (text != null) {
			// Leading spaces in a name or address do not stop a match.
			text= text.toUpperCase().trim();
			if (text.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A contact matches on either its name or its e-mail.
	 */
	private boolean matchesContact(String prefix, Contact contact) {
		if (startsWithIgnoreCase(prefix, contact.name)
				|| startsWithIgnoreCase(prefix, contact.email)) {
			return true;
		}
		return false;
	}

	/**
	 * Uses the sort order of contacts, by lowercased name or e-mail when the name is blank. For
	 * keys anna, bob, carl: "A" matches anna and stops at bob (cursor 1); "B" matches bob (cursor
	 * 2); "C" matches carl (cursor 3); "D" finds the cursor at the end and returns false.
	 */
	private boolean addAlphaMatch(String prefix) {
		// Once the cursor reaches the end, every later letter returns false.
		if (alphaIndex >= contacts.size()) {
			return false;
		}
		// check first record, past the records that sort before the letter
		Contact contact= (Contact)contacts.elementAt(alphaIndex);
		// Contacts that do not match are skipped while their key sorts before the letter.
		while (!matchesContact(prefix, contact)) {
			// The key is built the same way as in compare, so this test agrees with the stored
			// order.
			String key= (contact.name == null || contact.name.trim().length() == 0) ? contact.email : contact.name;
			// A key that sorts after the letter means the letter has no contacts; the cursor stays
			// on that contact for the next letter.
			if (key.toLowerCase().compareTo(prefix.toLowerCase()) > 0 || ++alphaIndex >= contacts.size()) {
				return false;
			}
			contact= (Contact)contacts.elementAt(alphaIndex);
		}
		// Consumes the run of matching contacts so the next letter starts after them.
		do {
			alphaIndex++;
			// check next record
			if (alphaIndex < contacts.size()) {
				contact= (Contact)contacts.elementAt(alphaIndex);
				if (!matchesContact(prefix, contact)) {
					break;
				}
			} else {
				break;
			}
		} while (true);
		return true;
	}

	/*
	* Show name and email matches form
	*/
	private void showMatches(String prefix) {
		// create name or email match list
		searchMatches= new List(prefix, Choice.MULTIPLE);
		// fill list with name/email matches
		int size= contacts.size();
		// Scans all contacts rather than using alphaIndex, so a contact whose name and address
		// start differently can appear under both letters.
		for (int i= 0; i < size; i++) {
			Contact contact= (Contact)contacts.elementAt(i);
			// Row labels are the same as in the recipient lists, so applySearchSelection can match
			// them by text.
			if (matchesContact(prefix, contact)) {
				searchMatches.append(contactToString(contact), null);
			}
		}
		// add matches list commands and listener
		searchMatches.setCommandListener(this);
		searchMatches.addCommand(backCommand);
		searchMatches.addCommand(okCommand);
		// show matches form
		display.setCurrent(searchMatches);
	}

	/**
	 * Checks every row of the originating recipient list whose label equals a checked match, then
	 * moves checked rows to the top; rows are never unchecked here.
	 */
	private void applySearchSelection() {
		int size= searchMatches.size();
		int returnSize= ((List)searchReturn).size();
		for (int i= 0; i < size; i++) {
			if (searchMatches.isSelected(i)) {
				// items selected, select matched items
				String label= searchMatches.getString(i);
				for (int j= 0; j < returnSize; j++) {
					// Equal labels are all checked, so contacts with identical labels are checked
					// together.
					if (((List)searchReturn).getString(j).equals(label)) {
						((List)searchReturn).setSelectedIndex(j, true);
					}
				}
			}
		}
		// The list is shown again by the caller.
		restoreSelection((List)searchReturn);
	}

	/*
	* User action listener
	*/
	public void commandAction(Command command, Displayable displayable) {
		// Each branch handles the commands of one screen, chosen by identity of the source
		// Displayable; screens are rebuilt often, so a branch matches only the instance currently
		// stored in its field.
		if (displayable == searchMatches) {
			if (command == backCommand) {
				// Back from the matches returns to the letter list; OK applies the checks and
				// returns to the list that opened the picker.
				display.setCurrent(alphabetList);
			} else if (command == okCommand) {
				// apply search match selection
				applySearchSelection();
				// searchReturn is the recipient list that called showAlphabet.
				display.setCurrent(searchReturn);
			}
		} else if (displayable == alphabetList) {
			if (command == returnCommand) {
				display.setCurrent(searchReturn);
			} else if (command == selectCommand || command == List.SELECT_COMMAND) {
				// get selected letter string
				showMatches(alphabetList.getString(alphabetList.getSelectedIndex()));
			}
		} else if (displayable == homeForm) {
			// The main menu is built after the home screen's OK.
			if (command == okCommand) {
				// create main menu
				mainMenu= new List("Главное меню", Choice.IMPLICIT);
				// Row order is part of the logic: the select branch dispatches on these positions,
				// and isMenuSelected tests them elsewhere (0 for the next-page command, 5 for
				// search results, 1, 7, 8 and 9 for where a compose cancel returns).
				mainMenu.append("Проверить почту", null);
				mainMenu.append("Отправить письмо", null);
				mainMenu.append("Учетные записи", null);
				mainMenu.append("Контакты", null);
				mainMenu.append("Настройки", null);
				mainMenu.append("Поиск", null);
				mainMenu.append("Статистика", null);
				mainMenu.append("Руководство пользователя", null);
				mainMenu.append("О приложении", null);
				mainMenu.append("Рассказать другу", null);
				mainMenu.addCommand(selectCommand);
				mainMenu.addCommand(exitCommand);
				// add listener
				mainMenu.setCommandListener(this);
				// show password form
				if (settings.password == null || settings.password.length() == 0) {
					// An empty app password skips the password prompt.
					display.setCurrent(mainMenu);
				} else {
					// Password prompt shown before the menu when a password is set.
					passwordForm= new Form("PicoMail пароль");
					passwordForm.append(createTextField("PicoMail пароль: ", null, 32, TextField.PASSWORD));
					passwordForm.addCommand(exitCommand);
					passwordForm.addCommand(okCommand);
					passwordForm.setCommandListener(this);
					display.setCurrent(passwordForm);
				}
			}
		} else if (displayable == passwordForm) {
			// Exit saves settings before leaving.
			if (command == exitCommand) {
				persistState();
				notifyDestroyed();
			} else if (command == okCommand) {
				// Plain string comparison with the stored password.
				if (settings.password.equals(((TextField)passwordForm.get(0)).getString())) {
					display.setCurrent(mainMenu);
				} else {
					TextField field= (TextField)passwordForm.get(0);
					// A wrong entry clears the field and shows the prompt again.
					field.delete(0, field.size());
					display.setCurrent(passwordForm);
				}
			}
		} else if (displayable == mainMenu) {
			if (command == selectCommand || command == List.SELECT_COMMAND) {
				// get index of selected menu item
				int selectedIndex= mainMenu.getSelectedIndex();
				// Row 0 fetches mail: several accounts show a checklist, preselected from the last
				// choice, and a single account is fetched at once.
				if (selectedIndex == 0) {
					resetSearch();
					// check for existing accounts
					if (accounts.size() == 0) {
						// Alert 106 returns to the main menu on OK.
						showAlert((byte)106, (byte)3, "Укажите, либо настройте   учетную запись");
					} else if (accounts.size() > 1) {
						// create account list
						accountList= new List("Выбор учет. зап.", Choice.MULTIPLE);
						// The list is rebuilt on each visit so preselection follows settings.
						accountList.addCommand(returnCommand);
						accountList.addCommand(nextCommand);
						accountList.setCommandListener(this);
						// add accounts to list
						for (int i= 0; i < accounts.size(); i++) {
							Account account= (Account)accounts.elementAt(i);
							int index= accountList.append(contactToString(account), null);
							// Rows are appended in account order, so a row index is an account
							// index.
							if (wasAccountSelected(index)) {
								// ensure previously selected item remains selected
								accountList.setSelectedIndex(index, true);
							}
						}
						// show account list
						display.setCurrent(accountList);
					} else {
						// A null account list tells later code there is one account; countSelected
						// then gives 0 and return from the message list goes to the main menu.
						accountList= null;
						multiSelect= false;
						// Request 3 fetches headers: an account count, then per account its block,
						// a message number and a folder.
						startConnection((byte)3, true, false, (byte)0);
						writeInt(1);
						// send account details to server
						loadAccountDetails(0);
						// -1 and the empty string fill the number and folder slots that the
						// next-page request fills with the last number minus 1 and a real folder.
						writeInt(-1);
						writeString("");
						startWorker();
					}
				} else if (selectedIndex == 1) {
					// Row 1 starts a blank message.
					openCompose(0, -1, null, null, null, null, null, -1);
					showComposeForm();
				} else if (selectedIndex == 2) {
					// Rows 2 and 3 manage accounts or contacts through the same list screen, keyed
					// by currentList and currentStore.
					currentList= accounts;
					currentTitle= "Учетные записи";
					currentStore= "a";
					fillContactList();
					// With no accounts the new-account form opens at once, by dispatching the new
					// command to the list.
					if (accounts.size() == 0) {
						// show account wizard
						commandAction(newAccountCommand, contactList);
					} else {
						display.setCurrent(contactList);
					}
				} else if (selectedIndex == 3) {
					currentList= contacts;
					currentTitle= "Контакты";
					currentStore= "c";
					fillContactList();
					// Same for contacts.
					if (contacts.size() == 0) {
						commandAction(newContactCommand, contactList);
					} else {
						display.setCurrent(contactList);
					}
				} else if (selectedIndex == 4) {
					// Row 4 shows app settings; the advanced form is built only on request, and OK
					// saves from whatever forms exist.
					settingsForm= new Form("Настройки");
					settingsForm.append(createTextField("PicoMail пароль: ", settings.password, 32, TextField.PASSWORD));
					settingsForm.addCommand(backCommand);
					settingsForm.addCommand(advancedCommand);
					settingsForm.addCommand(okCommand);
					settingsForm.setCommandListener(this);
					display.setCurrent(settingsForm);
				} else if (selectedIndex == 5) {
					// Row 5 searches and needs at least one account.
					if (accounts.size() == 0) {
						showAlert((byte)101, (byte)3, "Ошибка! Отсутствует учетная запись");
					} else {
						// Old pages are dropped before the search.
						resetSearch();
						// display search form
						searchForm= new Form("Поиск");
						searchForm.append(createTextField("Найти сообщения, содержащие слова:", null, 256, 0));
						// display field list
						ChoiceGroup group= new ChoiceGroup("Поиск в: ", Choice.MULTIPLE, new String[] { "От кого", "Кому", "Копия", "Тема", "Текст" }, null);
						// Search field choices map to the five flags runSearch sends.
						searchForm.append(group);
						searchForm.addCommand(returnCommand);
						searchForm.addCommand(nextCommand);
						searchForm.setCommandListener(this);
						display.setCurrent(searchForm);
					}
				} else if (selectedIndex == 6) {
					// Row 6 shows traffic statistics.
					trafficForm= new Form("Траффик ");
					trafficForm.addCommand(okCommand);
					trafficForm.addCommand(resetCommand);
					trafficForm.append("Прошлый сеанс: " + formatSize(settings.pastSessionTraffic) + "\n");
					String resetText;
					// 0 means the counter has never been reset.
					if (settings.resetDate == 0) {
						resetText= "Никогда";
					} else {
						Date date= new Date(settings.resetDate);
						Calendar calendar= Calendar.getInstance();
						calendar.setTime(date);
						// Day/month/year, with 1 added because Calendar months start at 0.
						resetText= "" + calendar.get(Calendar.DAY_OF_MONTH) + "/" + (calendar.get(Calendar.MONTH) + 1) + "/" + calendar.get(Calendar.YEAR);
					}
					trafficForm.append("Дата сброса: " + resetText + "\n");
					trafficForm.append("За текущий месяц: " + formatSize(settings.monthTotal));
					trafficForm.setCommandListener(this);
					display.setCurrent(trafficForm);
				} else if (selectedIndex == 7) {
					// Rows 7 and 8 load fixed pages through the server; return from such a page
					// goes back to the main menu.
					openUrl("http://proxy.acme.example/PicoMail/1.0/usersguide.html");
				} else if (selectedIndex == 8) {
					openUrl("http://proxy.acme.example/PicoMail/1.0/about.html");
				} else if (selectedIndex == 9) {
					// Row 9 opens a new message prefilled with a fixed subject and body.
					openCompose(0, -1, null, null,
							"Приложение PicoMail",
							"Я хочу рассказать Вам о бесплатном приложении от Acme Mobile (http://www.acme.example), позволяющим  работать с электронной почтой на любых телефонах с   Java (J2ME, MIDP 2.0).  PicoMail отображает  HTML (учитывая ссылки и графику) и   различные  типы вложений (Word, PDF, Excel, изображения), поддерживает работу с несколькими  учетными  записями, имеет   антиспам-фильтр и т.д. И главное, что это всё - бесплатно.\n Перейдите по ссылке и скачайте  замечательное приложение от Acme Mobile    http://acme.example/wap \n",
							null, -1);
					// display compose form
					showComposeForm();
				}
			} else if (command == exitCommand) {
				persistState();
				notifyDestroyed();
			}
		} else if (displayable == fromList) {
			// Return on the sender list leaves the compose, since the list is its first step.
			if (command == returnCommand) {
				display.setCurrent(mainMenu);
			} else if (command == okCommand) {
				// After the first OK the list becomes a picker with back instead of return.
				if (multipleFrom) {
					multipleFrom= false;
					fromList.removeCommand(returnCommand);
					fromList.addCommand(backCommand);
				}
				display.setCurrent(returnScreen);
			} else if (command == backCommand) {
				// Back restores the snapshot from refreshFromList and goes back.
				applySelectedFlags(fromList);
				display.setCurrent(returnScreen);
			}
		} else if (displayable == toList || displayable == ccList || displayable == bccList) {
			// Handling shared by the to, cc and bcc lists.
			if (command == alphaCommand) {
				showAlphabet();
			} else if (command == backCommand) {
				// restore the previous selection
				applySelectedFlags((List)displayable);
				display.setCurrent(returnScreen);
			} else if (command == okCommand) {
				// return to current screen
				display.setCurrent(returnScreen);
			} else if (command == newContactCommand) {
				// A contact added from a recipient list goes to the contacts store; contactList is
				// pointed at this list and it becomes editTarget, so saving adds the new row and
				// checks it here.
				currentList= contacts;
				currentStore= "c";
				editedItem= null;
				lastCommand= newContactCommand;
				// Reassigning contactList changes what the contactList branch matches until
				// fillContactList runs again.
				contactList= (List)displayable;
				showContactForm(returnScreen, displayable);
			} else if (command == selectAllCommand || command == clearAllCommand) {
				// (un)select all items
				boolean select= (command == selectAllCommand);
				List list= (List)displayable;
				int size= list.size();
				// Every row is set to the same state; the order of the loop does not affect the
				// result.
				for (int i= size - 1; i >= 0; i--) {
					list.setSelectedIndex(i, select);
				}
			}
		} else if (displayable == previewForm) {
			if (command == returnCommand) {
				display.setCurrent(returnScreen);
			} else if (command == sendCommand) {
				// create connection
				startConnection((byte)9, false, true, (byte)2);
				// send sender account
				int index;
				// Same sender choice as sendMessage used for the preview.
				if (fromList == null) {
					index= selectedAccountIndex;
				} else {
					index= fromList.getSelectedIndex();
				}
				// The send request is type 9 without the session token and with images at quality
				// 2. Its fields are the sender block, mode, the attachment flag plus the original
				// message's account block, folder and number for modes above 0, then subject, the
				// three recipient blocks and the body.
				fillFormFromAccount(index);
				// send current compose mode
				writeByte((byte)composeMode);
				// Only replies and forwards send the original message reference.
				if (composeMode > 0) {
					// send attachments confirmation
					writeBoolean(((ChoiceGroup)attachmentForm.get(0)).isSelected(0));
					// send account details for original message
					loadAccountDetails(index);
					// Folder and number recorded by openCompose from the original message.
					writeString(originalFolder);
					writeInt(originalNumber);
				}
				// send subject and recipients
				writeString((subjectBox == null) ? "" : subjectBox.getString());
				// The three recipient blocks go in to, cc, bcc order.
				applySelection(toList);
				applySelection(ccList);
				applySelection(bccList);
				// send email body content
				writeString((bodyBox == null) ? "" : bodyBox.getString());
				// begin the sending process
				startWorker();
			}
		} else if (displayable == subjectBox) {
			if (command == backCommand) {
				// Back from subject or body asks before discarding the message; No returns to this
				// box.
				returnScreen= display.getCurrent();
				showConfirm((byte)1, "Вы уверены, что хотите отменить отправку этого сообщения?");
			} else if (command == textCommand) {
				// display body box
				display.setCurrent(bodyBox);
			} else if (command == toCommand) {
				refreshToList();
			} else if (command == copyCommand) {
				refreshCcList();
			} else if (command == bccCommand) {
				refreshBccList();
			} else if (command == fromCommand) {
				refreshFromList();
			} else if (command == acceptCommand) {
				sendMessage();
			} else if (command == attachmentsCommand) {
				showAttachments();
			}
		} else if (displayable == bodyBox) {
			if (command == backCommand) {
				returnScreen= display.getCurrent();
				showConfirm((byte)1, "Вы уверены, что хотите отменить отправку этого сообщения?");
			} else if (command == subjectCommand) {
				// display subject box
				display.setCurrent(subjectBox);
			} else if (command == toCommand) {
				refreshToList();
			} else if (command == copyCommand) {
				refreshCcList();
			} else if (command == bccCommand) {
				refreshBccList();
			} else if (command == fromCommand) {
				refreshFromList();
			} else if (command == acceptCommand) {
				sendMessage();
			} else if (command == attachmentsCommand) {
				showAttachments();
			}
		} else if (displayable == attachmentForm) {
			if (command == okCommand) {
				// return to correct screen
				display.setCurrent(returnScreen);
			}
		} else if (displayable == searchForm) {
			if (command == returnCommand) {
				display.setCurrent(mainMenu);
			} else if (command == nextCommand) {
				// An empty query gives alert 100; with more or fewer than one account a checklist
				// is shown; with exactly one the search starts now.
				String text= ((TextField)searchForm.get(0)).getString();
				// Whitespace-only text counts as empty.
				if (text == null || text.trim().length() == 0) {
					showAlert((byte)100, (byte)3, "Ошибка! Слово не введено");
				} else if (accounts.size() != 1) {
					// display account selection for the search
					searchAccountList= new List("Поиск ", Choice.MULTIPLE);
					// The list is built from accounts with nothing checked.
					fillRecipientList(searchAccountList, accounts, null);
					searchAccountList.addCommand(returnCommand);
					searchAccountList.addCommand(searchCommand);
					searchAccountList.setCommandListener(this);
					display.setCurrent(searchAccountList);
				} else {
					// Null tells runSearch to search account 0 alone.
					searchAccountList= null;
					runSearch();
				}
			}
		} else if (displayable == searchAccountList) {
			if (command == returnCommand) {
				display.setCurrent(searchForm);
			} else if (command == searchCommand) {
				// check for selected accounts
				if (countSelected(searchAccountList) == 0) {
					// Alert 102 returns to this checklist.
					showAlert((byte)102, (byte)3, "Поиск невозможен. Отсутствует  доступная учетная запись ");
				} else {
					// run search query
					runSearch();
				}
			}
		} else if (displayable == trafficForm) {
			if (command == okCommand) {
				display.setCurrent(mainMenu);
			} else if (command == resetCommand) {
				// reset past session stats
				settings.pastSessionTraffic= 0;
				// Reset zeroes the past-session traffic and records the time; the monthly total is
				// left as is.
				Date date= new Date();
				// Stored as milliseconds, matching what the statistics screen formats.
				settings.resetDate= date.getTime();
				// After saving, the main menu select handler runs again; the menu still has row 6
				// selected, so it rebuilds the statistics screen with the new values.
				saveSettings();
				// redisplay statistics
				commandAction(selectCommand, mainMenu);
			}
		} else if (displayable == settingsForm) {
			if (command == backCommand) {
				display.setCurrent(mainMenu);
			} else if (command == advancedCommand) {
				// display advanced settings form
				extraSettingsForm= new Form("Доп. настройки");
				// This form is built only on request; settingsForm's OK reads it only while it
				// exists.
				extraSettingsForm.addCommand(backCommand);
				extraSettingsForm.addCommand(okCommand);
				// add default server protocol setting
				protocolGroup= new ChoiceGroup("Протокол связи: ", Choice.EXCLUSIVE, new String[] { "http", "https" }, null);
				// The stored protocol byte is used as a choice index: 0 for http, 1 for https.
				protocolGroup.setSelectedIndex(settings.protocol, true);
				extraSettingsForm.append(protocolGroup);
				extraSettingsForm.setItemStateListener(this);
				// ports
				String[] ports;
				// Port labels follow the protocol; itemStateChanged relabels them when the
				// protocol changes.
				if (settings.protocol == 0) {
					ports= new String[] { "80", "8080" };
				} else {
					ports= new String[] { "443", "8443" };
				}
				// create choice group
				ChoiceGroup group= new ChoiceGroup("Порт связи: ", Choice.EXCLUSIVE, ports, null);
				// The port is stored as a choice index (0 or 1), not as a port number.
				group.setSelectedIndex(settings.port, true);
				extraSettingsForm.append(group);
				// add maximum message size
				String sizeText= null;
				// A size of 0 or less shows an empty field.
				if (settings.maxMessageSize > 0) {
					sizeText= "" + settings.maxMessageSize;
				}
				extraSettingsForm.append(createTextField("Максимальный размер сообщения: ", sizeText, 8, TextField.NUMERIC));
				// add listener
				extraSettingsForm.setCommandListener(this);
				display.setCurrent(extraSettingsForm);
			} else if (command == okCommand) {
				// save password
				settings.password= ((TextField)settingsForm.get(0)).getString();
				// Values from the advanced form are saved only if it is still open, that is, it
				// was not left with back.
				if (extraSettingsForm != null) {
					// save connection protocol
					settings.protocol= (byte)((ChoiceGroup)extraSettingsForm.get(0)).getSelectedIndex();
					// save connection port
					settings.port= (byte)((ChoiceGroup)extraSettingsForm.get(1)).getSelectedIndex();
					// save maximum message size
					try {
						// Field item order is protocol, port, size, as appended above.
						settings.maxMessageSize= Integer.parseInt(((TextField)extraSettingsForm.get(2)).getString());
					} catch (NumberFormatException e) {
						// A blank or invalid size is stored as 0, which shows as an empty field
						// next time.
						settings.maxMessageSize= 0;
					}
				}
				// save settings to persistent storage
				saveSettings();
				// load main menu
				display.setCurrent(mainMenu);
			}
		} else if (displayable == extraSettingsForm) {
			// Back discards the advanced form so its values are not saved; OK keeps it for the
			// settings OK to read.
			if (command == backCommand) {
				// Either way the settings form is shown again.
				extraSettingsForm= null;
			}
			// display settings form
			display.setCurrent(settingsForm);
		} else if (displayable == contactList) {
			// treat selection as edit
			if (command == List.SELECT_COMMAND) {
				// A direct select on a row acts like edit.
				command= editCommand;
			}
			// set last command
			lastCommand= command;
			// clear previous cached forms from memory
			clearEditState();
			// lastCommand is set and cached edit forms cleared before choosing the action.
			if (command == newItemCommand) {
				editedItem= null;
				// New entries start with no item; both new and edit forms return to the main menu.
				showContactForm(mainMenu, mainMenu);
			} else if (command == editCommand) {
				// Row index equals vector index because fillContactList appends in vector order.
				editedItem= currentList.elementAt(contactList.getSelectedIndex());
				showContactForm(mainMenu, mainMenu);
			} else if (command == deleteCommand) {
				// show delete contact confirmation dialog
				showConfirm((byte)2, "Вы уверены, что хотите удалить\n" + contactToString(currentList.elementAt(contactList.getSelectedIndex())) + "'?");
			} else if (command == returnCommand) {
				// go back to main menu
				display.setCurrent(mainMenu);
			}
		} else if (displayable == dialogForm) {
			// Yes re-requests the current message with the server's form key plus ".Y", using the
			// message's account image options.
			if (command == yesCommand) {
				// get the selected message header
				MessageEntry message= getSelectedMessage(-1);
				// getSelectedMessage(-1) needs messageList, which is set whenever a message page
				// is open.
				Account account= (Account)accounts.elementAt(message.accountIndex);
				// Request 4 opens a message page, like selecting a message.
				startConnection((byte)4, true, account.showImages, account.imageQuality);
				// send account details
				loadAccountDetails(message.accountIndex);
				writeString(message.folder);
				writeInt(message.number);
				// Empty key elsewhere; here the confirmation suffix is sent.
				writeString(formKey + ".Y");
				startWorker();
			} else if (command == noCommand) {
				// No behaves like return on the message page.
				commandAction(returnCommand, textForm);
			}
		} else if (displayable == confirmForm) {
			// Code 3: No rebuilds the normal list of the last page; yes clears the pending flag
			// and runs accept again on the still-open multi-select list.
			if (confirmAction == 3) {
				// message delete confirmation
				if (command == noCommand) {
					showMessageList(-1, -1, null, Choice.IMPLICIT, null, null, false);
				} else {
					// Clearing the flag first lets the accept handler go on to send the delete
					// request.
					confirmDelete= false;
					commandAction(acceptCommand, messageList);
				}
			} else if (confirmAction == 2) {
				// contact or account delete confirmation
				if (command == noCommand) {
					display.setCurrent(contactList);
				} else {
					// Code 2 deletes the selected contact or account from its store and from the
					// vector.
					RecordStore store= null;
					try {
						store= RecordStore.openRecordStore(currentStore, false);
						// Record id comes from the entry, matching the row selected in
						// contactList.
						store.deleteRecord(((Contact)currentList.elementAt(contactList.getSelectedIndex())).id);
					} catch (RecordStoreException ex) {
					} finally {
						try {
							if (store != null) {
								store.closeRecordStore();
							}
						} catch (RecordStoreException ignore) {
						}
						// Removal from the vector is in finally, so the row disappears even when
						// the record delete fails.
						currentList.removeElementAt(contactList.getSelectedIndex());
					}
					// refresh contact list
					fillContactList();
					// An emptied list goes back to the main menu.
					if (currentList.size() <= 0) {
						display.setCurrent(mainMenu);
					} else {
						display.setCurrent(contactList);
					}
				}
			} else if (confirmAction == 1) {
				// cancel message confirmation
				if (command == noCommand) {
					// Code 1: No continues composing; yes discards the message.
					display.setCurrent(returnScreen);
				} else if (isMenuSelected(1) || isMenuSelected(8) || isMenuSelected(7) || isMenuSelected(9)) {
					// Composes started from menu rows 1 and 9, or from a mailto link on the help
					// pages (rows 7 and 8), return to the main menu; others return to the message
					// list.
					display.setCurrent(mainMenu);
				} else {
					display.setCurrent(messageList);
				}
			}
		} else if (displayable == editForm) {
			if (command == backCommand) {
				// An empty list means the form came straight from the menu, so back goes where the
				// form was opened from.
				if (currentList.size() == 0) {
					display.setCurrent(editReturn);
				} else {
					display.setCurrent(contactList);
				}
			} else if (command == saveCommand) {
				// Saving takes one of three paths: the first new-account step, a full account
				// save, or a contact save.
				boolean isAccount= (currentList == accounts);
				if (isAccount) {
					Account account= (Account)editedItem;
					// One item means the new-account form with only the e-mail field; editedItem
					// is still null here.
					if (editForm.size() == 1) {
						// offer automatic server detection for new account
						String domain= extractDomain(((TextField)editForm.get(0)).getString());
						// Offers server detection for the domain; yes sends request 1, no builds a
						// plain account.
						emailSetupForm= new Form("Настройки e-mail");
						emailSetupForm.addCommand(yesCommand);
						emailSetupForm.addCommand(noCommand);
						emailSetupForm.addCommand(backCommand);
						emailSetupForm.append("Разрешить PicoMail найти оптимальные настройки сервера для  электронной почты " + domain + "?");
						emailSetupForm.setCommandListener(this);
						display.setCurrent(emailSetupForm);
					} else {
						// Copies every open sub-form into the account; sub-forms closed with back
						// were nulled and keep the account's values.
						if (advancedForm != null) {
							// save from advanced form
							account.name= ((TextField)advancedForm.get(0)).getString();
							// Advanced form items are read by their fixed positions 0 to 6, set
							// when the form was built.
							account.signature= ((TextField)advancedForm.get(1)).getString();
							account.htmlMode= (byte)((ChoiceGroup)advancedForm.get(2)).getSelectedIndex();
							try {
								// A blank or invalid number keeps the former value.
								account.messagesPerScreen= Integer.parseInt(((TextField)advancedForm.get(3)).getString());
							} catch (NumberFormatException ex) {
								// a cleared field keeps the former value
							}
							// One array serves both checkbox groups; the second group has two
							// rows, so only flags 0 and 1 are read there.
							boolean[] flags= new boolean[3];
							ChoiceGroup group= (ChoiceGroup)advancedForm.get(4);
							group.getSelectedFlags(flags);
							// Bits are 1 for sender, 2 for subject and 4 for date; sender plus
							// date gives 5.
							account.previewFlags= (flags[0] ? 1 : 0) | (flags[1] ? 2 : 0) | (flags[2] ? 4 : 0);
							try {
								account.previewLength= Integer.parseInt(((TextField)advancedForm.get(5)).getString());
							} catch (NumberFormatException ex) {
								// a cleared field keeps the former value
							}
							group= (ChoiceGroup)advancedForm.get(6);
							group.getSelectedFlags(flags);
							// The last group holds bcc-to-self at row 0 and the spam filter at row
							// 1.
							account.bccSelf= flags[0] ? (byte)1 : (byte)0;
							account.spamFilter= flags[1] ? (byte)1 : (byte)0;
						}
						// save smtp details
						if (smtpForm != null) {
							// SMTP form items are protocol, server, port, user and password.
							account.smtpProtocol= (byte)((ChoiceGroup)smtpForm.get(0)).getSelectedIndex();
							account.smtpServer= ((TextField)smtpForm.get(1)).getString();
							try {
								// An invalid port becomes 0, which the checks below treat as
								// missing.
								account.smtpPort= Integer.parseInt(((TextField)smtpForm.get(2)).getString());
							} catch (NumberFormatException ex) {
								account.smtpPort= 0;
							}
							account.smtpUsername= ((TextField)smtpForm.get(3)).getString();
							account.smtpPassword= ((TextField)smtpForm.get(4)).getString();
						}
						// save pop details
						if (popForm != null) {
							// Protocol index becomes the stored protocol byte.
							account.popProtocol= (byte)((ChoiceGroup)popForm.get(0)).getSelectedIndex();
							account.popServer= ((TextField)popForm.get(1)).getString();
							try {
								account.popPort= Integer.parseInt(((TextField)popForm.get(2)).getString());
							} catch (NumberFormatException ex) {
								account.popPort= 0;
							}
							// Folder fields are read whenever the form exists, even when they are
							// hidden for POP.
							account.startFolder= startFolderField.getString();
							account.folderView= (byte)folderViewGroup.getSelectedIndex();
						}
						if (graphicsForm != null) {
							// Row 0 means show images.
							account.showImages= ((ChoiceGroup)graphicsForm.get(0)).getSelectedIndex() == 0;
							account.imageQuality= (byte)((ChoiceGroup)graphicsForm.get(1)).getSelectedIndex();
						}
						// read email address, password
						if (lastCommand == editCommand) {
							account.email= ((TextField)editForm.get(0)).getString();
						} else {
							// Index 1 is the password field in both layouts.
							account.email= ((StringItem)editForm.get(0)).getText();
						}
						// The password is read from index 1 in both form layouts.
						account.password= ((TextField)editForm.get(1)).getString();
						// Kept in a field because an alert's OK may finish the save later.
						pendingAccount= account;
						// check incoming and outgoing settings are provided
						if ((account.popServer != null && account.popServer.length() != 0 && account.popPort > 0)
								|| (account.smtpServer != null && account.smtpServer.length() != 0 && account.smtpPort > 0)) {
							// Complete settings save at once. With only one side set, alert 104
							// warns, and its OK still saves. With neither set, alert 105's OK
							// opens the advanced options.
							if (account.popServer != null && account.popServer.length() != 0 && account.popPort > 0) {
								if (account.smtpServer != null && account.smtpServer.length() != 0 && account.smtpPort > 0) {
									saveAccountAndGo();
								} else {
									// The message names whichever of port or server is missing.
									StringBuffer buffer= new StringBuffer();
									buffer.append("Missing Outgoing ");
									// A port of exactly 0 names the port; otherwise the server.
									// Server set with port 0 gives port; an empty server with port
									// 587 gives server.
									buffer.append((account.smtpPort == 0) ? "port" : "server");
									buffer.append(" (" + "SMTP" + ")");
									buffer.append(" account setting. You will not be able to send email from this account until this setting is entered.");
									// Alert 104 saves the account on OK.
									showAlert((byte)104, (byte)2, buffer.toString());
								}
							} else {
								// Same wording for a missing incoming server.
								StringBuffer buffer= new StringBuffer();
								buffer.append("Missing Incoming ");
								// Same port-or-server choice for the incoming side.
								buffer.append((account.popPort == 0) ? "port" : "server");
								buffer.append(" (" + "POP/IMAP" + ")");
								buffer.append(" account setting. You will not be able to receive email on this account until this setting is entered.\n");
								showAlert((byte)104, (byte)2, buffer.toString());
							}
						} else {
							// Alert 105 opens the advanced options on OK.
							showAlert((byte)105, (byte)3, "Отсутствуют данные  входящей  (POP / IMAP) и исходящей почты (SMTP).  \nВыберите \"учетные записи\"> изменить> дополнительно> левый софт> POP/IMAP и  SMTP. Или обратитесь к IT-консультантам ");
						}
					}
				} else {
					Contact contact;
					// New contacts get a fresh object; edits change the stored one in place.
					if (lastCommand == newContactCommand) {
						contact= new Contact();
					} else {
						contact= (Contact)editedItem;
					}
					// Contact form items are name at 0 and e-mail at 1.
					contact.name= ((TextField)editForm.get(0)).getString();
					contact.email= ((TextField)editForm.get(1)).getString();
					// check email address is given
					if (contact.email == null || contact.email.length() == 0) {
						// Alert 115 returns to this form on OK.
						showAlert((byte)115, (byte)3, "An email address is required.");
						return;
					}
					// save contact details
					saveEntry(contact);
					// add new item to contact list
					if (lastCommand == newContactCommand) {
						// Added to the vector at the end; order is only fixed again after a
						// reload.
						contacts.addElement(contact);
					}
					// A form opened from a recipient list adds the contact to every open recipient
					// list and checks it in the list that opened it.
					if (editTarget == mainMenu) {
						display.setCurrent(mainMenu);
					} else {
						String text= contactToString(contact);
						// add new item to message recipient lists
						int index= -1;
						// The index used below comes from the last list appended to.
						if (toList != null) {
							index= toList.append(text, null);
						}
						if (ccList != null) {
							index= ccList.append(text, null);
						}
						if (bccList != null) {
							index= bccList.append(text, null);
						}
						// display selection list
						if (editTarget == toList) {
							// Refreshing shows the list again with the new row moved to the top.
							toList.setSelectedIndex(index, true);
							refreshToList();
						} else if (editTarget == ccList) {
							ccList.setSelectedIndex(index, true);
							refreshCcList();
						} else {
							bccList.setSelectedIndex(index, true);
							refreshBccList();
						}
					}
				}
			} else if (command == advancedCommand) {
				// open advanced options
				Account account= (Account)editedItem;
				// assign default pop protocol
				if (account.popProtocol == -1) {
					// -1 means no protocol chosen yet, so 0 is used to keep the choice indexes
					// valid.
					account.popProtocol= 0;
				}
				// assign default smtp protocol
				if (account.smtpProtocol == -1) {
					account.smtpProtocol= 0;
				}
				// create options form
				advancedForm= new Form("Доп. настройки");
				// Item order set below is the order the save handler reads.
				advancedForm.setCommandListener(this);
				advancedForm.addCommand(popCommand);
				advancedForm.addCommand(smtpCommand);
				advancedForm.addCommand(graphicsCommand);
				advancedForm.addCommand(okCommand);
				advancedForm.addCommand(backCommand);
				// display account form
				advancedForm.append(createTextField("Имя: ", account.name, 128, 0));
				// Signature field allows 512 characters.
				advancedForm.append(createTextField("Подпись: ", account.signature, 512, 0));
				ChoiceGroup group= new ChoiceGroup("Отображение писем как: ", Choice.EXCLUSIVE, new String[] { "HTML", "Текст" }, null);
				group.setSelectedIndex(account.htmlMode, true);
				advancedForm.append(group);
				// Messages-per-screen is numeric with up to 4 digits.
				advancedForm.append(createTextField("Количество сообщений на экране: ", "" + account.messagesPerScreen, 4, TextField.NUMERIC));
				group= new ChoiceGroup("Данные сообщений, выводимые на экран: ", Choice.MULTIPLE, new String[] { "От кого", "Тема", "Дата"}, null);
				// Each checkbox reflects one preview flag bit.
				group.setSelectedIndex(0, ((account.previewFlags & (1 << 0)) == (1 << 0)));
				group.setSelectedIndex(1, ((account.previewFlags & (1 << 1)) == (1 << 1)));
				group.setSelectedIndex(2, ((account.previewFlags & (1 << 2)) == (1 << 2)));
				advancedForm.append(group);
				advancedForm.append(createTextField("Количество символов предварительного текста сообщения: ", "" + account.previewLength, 3, TextField.NUMERIC));
				// bccSelf and spamFilter are stored as bytes 1 or 0.
				group= new ChoiceGroup("Другое: ", Choice.MULTIPLE, new String[] { "Bcc to self", "Включить спам-фильтр" }, null);
				group.setSelectedIndex(0, (account.bccSelf == 1));
				group.setSelectedIndex(1, (account.spamFilter == 1));
				advancedForm.append(group);
				display.setCurrent(advancedForm);
			}
		} else if (displayable == emailSetupForm) {
			if (command == backCommand) {
				// continue editing account
				display.setCurrent(editForm);
			} else {
				// The typed e-mail is kept before either path; pendingEmail becomes the new
				// account's address.
				pendingEmail= ((TextField)editForm.get(0)).getString();
				// No builds a bare account and shows the form without any result alert.
				if (command == noCommand) {
					// set up without detection
					completeAccountSetup(-1, false);
				} else if (command == yesCommand) {
					// ask the server to detect the settings
					startConnection((byte)1, false, true, (byte)2);
					// Request 1 sends only the address; the reply goes to onResponse case 1.
					writeString(pendingEmail);
					startWorker();
				}
			}
		} else if (displayable == advancedForm) {
			if (command == backCommand) {
				// Back discards the advanced form so its values are not saved; OK keeps it.
				advancedForm= null;
				display.setCurrent(editForm);
			} else if (command == okCommand) {
				// OK returns to the account form, where save reads the values.
				display.setCurrent(editForm);
			} else if (command == smtpCommand) {
				// previously activated
				if (smtpForm != null) {
					// An existing form is reused so edits made earlier are kept.
					display.setCurrent(smtpForm);
				} else {
					// Built from editedItem; the protocol index also picks the field labels.
					Account account= (Account)editedItem;
					smtpForm= new Form("SMTP настройки");
					smtpForm.setCommandListener(this);
					smtpForm.setItemStateListener(this);
					smtpForm.addCommand(backCommand);
					smtpForm.addCommand(okCommand);
					// protocol
					smtpProtocolGroup= new ChoiceGroup("Протокол исходящих: ", Choice.EXCLUSIVE, smtpProtocols, null);
					smtpForm.append(smtpProtocolGroup);
					// The group is appended before its selection is set.
					smtpProtocolGroup.setSelectedIndex(account.smtpProtocol, true);
					// smtp server
					smtpServerField= createTextField(smtpProtocols[account.smtpProtocol] + " Server", account.smtpServer, 128, 0);
					// Server field allows 128 characters.
					smtpForm.append(smtpServerField);
					// smtp port
					String portText;
					// A non-positive port shows an empty field.
					if (account.smtpPort <= 0) {
						portText= null;
					} else {
						portText= "" + account.smtpPort;
					}
					smtpPortField= createTextField(smtpProtocols[account.smtpProtocol] + " " + "Port: ", portText, 6, TextField.NUMERIC);
					smtpForm.append(smtpPortField);
					// smtp user name
					String user;
					// An empty user name is filled with the e-mail only for new accounts.
					if ((account.smtpUsername == null) || (account.smtpUsername.length() == 0)) {
						// Editing an existing account leaves the user name blank.
						if (lastCommand == newAccountCommand) {
							user= account.email;
						} else {
							user= null;
						}
					} else {
						user= account.smtpUsername;
					}
					smtpForm.append(createTextField("SMTP username: ", user, 128, 0));
					// smtp password
					String pass;
					// An empty SMTP password is filled with the account password.
					if ((account.smtpPassword == null) || (account.smtpPassword.length() == 0)) {
						pass= account.password;
					} else {
						pass= account.smtpPassword;
					}
					smtpForm.append(createTextField("SMTP password: ", pass, 128, TextField.PASSWORD));
					display.setCurrent(smtpForm);
				}
			} else if (command == popCommand) {
				// previously activated
				if (popForm != null) {
					// Reused when opened earlier in this edit.
					display.setCurrent(popForm);
				} else {
					Account account= (Account)editedItem;
					popForm= new Form("POP/IMAP настройки");
					popForm.setCommandListener(this);
					popForm.setItemStateListener(this);
					popForm.addCommand(backCommand);
					popForm.addCommand(okCommand);
					// protocol
					popProtocolGroup= new ChoiceGroup("Протокол входящих: ", Choice.EXCLUSIVE, popProtocols, null);
					popForm.append(popProtocolGroup);
					popProtocolGroup.setSelectedIndex(account.popProtocol, true);
					// pop server
					popServerField= createTextField(popProtocols[account.popProtocol] + " Server", account.popServer, 128, 0);
					popForm.append(popServerField);
					// pop port
					String portText;
					if (account.popPort <= 0) {
						portText= null;
					} else {
						portText= "" + account.popPort;
					}
					popPortField= createTextField(popProtocols[account.popProtocol] + " " + "Port: ", portText, 6, TextField.NUMERIC);
					popForm.append(popPortField);
					// imap folder view
					folderViewGroup= new ChoiceGroup("IMAP Folder view", Choice.EXCLUSIVE, new String[] { "All", "Subscribed" }, null);
					// start imap folder
					startFolderField= createTextField("Start IMAP folder: ", account.startFolder, 128, 0);
					// Reset so updateFolderSelection adds the IMAP items when the protocol is 2 or
					// 3.
					folderItemIndex= -1;
					lastFolderSelection= -1;
					// The folder group and start field were created above but are appended only
					// here, for IMAP.
					updateFolderSelection();
					display.setCurrent(popForm);
				}
			} else if (command == graphicsCommand) {
				// previously activated
				if (graphicsForm != null) {
					display.setCurrent(graphicsForm);
				} else {
					Account account= (Account)editedItem;
					graphicsForm= new Form("Настройки графики");
					graphicsForm.setCommandListener(this);
					graphicsForm.addCommand(backCommand);
					graphicsForm.addCommand(okCommand);
					// display images
					ChoiceGroup group= new ChoiceGroup("Изображения: ", Choice.EXCLUSIVE, new String[] { "Да", "Нет" }, null);
					// Row 0 means show images, matching the save handler.
					group.setSelectedIndex(account.showImages?0:1, true);
					graphicsForm.append(group);
					//display image quality
					group= new ChoiceGroup("Качество изображений: ", Choice.EXCLUSIVE, new String[] { "Низкое", "Среднее", "Высокое" }, null);
					group.setSelectedIndex(account.imageQuality, true);
					graphicsForm.append(group);
					display.setCurrent(graphicsForm);
				}
			}
		} else if (displayable == graphicsForm) {
			if (command == backCommand) {
				// Back discards the sub-form so save keeps the account's old values; OK keeps the
				// form.
				graphicsForm= null;
			}
			// advanced options menu
			display.setCurrent(advancedForm);
		} else if (displayable == popForm) {
			if (command == backCommand) {
				// Same for the incoming server form.
				popForm= null;
			}
			// advanced options menu
			display.setCurrent(advancedForm);
		} else if (displayable == smtpForm) {
			if (command == backCommand) {
				// Same for the outgoing server form.
				smtpForm= null;
			}
			// advanced options menu
			display.setCurrent(advancedForm);
		} else if (displayable == accountList) {
			if (command == returnCommand) {
				// Return goes back to the main menu.
				display.setCurrent(mainMenu);
			} else if (command == nextCommand) {
				// Next needs at least one checked account; otherwise alert 118 returns here.
				int selected= countSelected(accountList);
				if (selected != 0) {
					// The choice is saved to settings before fetching.
					saveAccountSelection();
					// Request 3 with one account block per checked row, each followed by the same
					// -1 and empty folder as the single-account path.
					startConnection((byte)3, true, false, (byte)0);
					// send selected email accounts
					writeInt(selected);
					// indicate selected accounts
					if (selected > 1) {
						multiSelect= true;
					} else {
						multiSelect= false;
					}
					// send email account details
					for (int i= 0; i < accounts.size(); i++) {
						// Row i is account i because the list was filled in account order.
						if (accountList.isSelected(i)) {
							loadAccountDetails(i);
							writeInt(-1);
							writeString("");
						}
					}
					startWorker();
				} else {
					showAlert((byte)118, (byte)3, "Отсутствует учетная запись");
				}
			}
		} else if (displayable == messageList) {
			// close any open connection
			closeConnection();
			// A running request is cancelled before any command here. Details sends request 6 for
			// the selected message.
			if (command == detailsCommand) {
				// get the selected message header
				MessageEntry message= getSelectedMessage(-1);
				// Request 6 needs no token and no images.
				startConnection((byte)6, false, false, (byte)0);
				loadAccountDetails(message.accountIndex);
				writeString(message.folder);
				writeInt(message.number);
				startWorker();
			} else if (command == nextCommand) {
				// request the next page of each account
				Vector batch= (Vector)messageBatches.elementAt(batchIndex);
				// The number of accounts with real messages on this page is the count of blocks
				// that follow.
				int accountCount= countAccounts(batch, false);
				if (accountCount != 0) {
					// Next page repeats request 3 with, per account, the last message number on
					// this page minus 1 and its folder.
					startConnection((byte)3, true, false, (byte)0);
					writeInt(accountCount);
					// indicate if selection is from multiple accounts
					if (countAccounts(batch, true) > 1) {
						multiSelect= true;
					} else {
						multiSelect= false;
					}
					// Entries of one account sit together, the layout countAccounts also assumes.
					// For [folder of 0, msg 10 of 0, msg 9 of 0, msg 5 of 1], the scan skips the
					// folder, runs to the end of account 0, steps back to message 9 and sends 8,
					// then does the same for account 1 with message 5 and sends 4.
					MessageEntry messageEntry= null;
					int i= 0;
					while (i < batch.size()) {
						// skip folder entries
						for (; i < batch.size() && (messageEntry= (MessageEntry)batch.elementAt(i)).number == -1; i++) {
						}
						// Trailing folder entries end the loop without a block.
						if (i < batch.size()) {
							// The account of the first real message starts a run.
							int accountIndex= messageEntry.accountIndex;
							// find the last message of this account
							for (; i < batch.size() && ((MessageEntry)batch.elementAt(i)).accountIndex == accountIndex; i++) {
							}
							// The scan stops one past the run, so the last entry of the run is one
							// back.
							i--;
							messageEntry= (MessageEntry)batch.elementAt(i);
							loadAccountDetails(messageEntry.accountIndex);
							// The next page asks for messages below the last one shown.
							writeInt(messageEntry.number - 1);
							writeString(messageEntry.folder);
							i++;
						}
					}
					startWorker();
				} else {
					// Alert 3 rebuilds the list on OK.
					showAlert((byte)3, (byte)1, "Сообщения системы отсутствуют");
				}
			} else if (command == returnCommand) {
				// Return from search results goes back to the search screens; from the first page
				// to the account list or menu; from later pages to the previous page.
				if (isMenuSelected(5)) {
					// return to search
					resetSearch();
					// With a single account the account checklist was skipped.
					if (searchAccountList != null) {
						display.setCurrent(searchAccountList);
					} else {
						display.setCurrent(searchForm);
					}
				} else if (batchIndex == 0) {
					// The first page is dropped and the fetch is left.
					resetSearch();
					if (accountList == null) {
						display.setCurrent(mainMenu);
					} else {
						display.setCurrent(accountList);
					}
				} else {
					// delete page from cache and display previous page
					messageBatches.removeElementAt(batchIndex--);
					// Later pages are removed and the previous cached page is shown, with no
					// request.
					showMessageList(batchIndex, -1, null, Choice.IMPLICIT, null, null, false);
				}
			} else if (command == selectCommand || command == List.SELECT_COMMAND) {
				// get the selected message header
				MessageEntry messageEntry= getSelectedMessage(-1);
				// Messages open a page; folder rows (number -1) fetch that folder's headers.
				if (messageEntry.number != -1) {
					// clear previous message state
					clearMessageState();
					// Images follow the message's account settings.
					Account account= (Account)accounts.elementAt(messageEntry.accountIndex);
					// Marked read locally before the page loads, so the row is plain when the list
					// is rebuilt.
					messageEntry.unread= false;
					// Request 4 sends the account block, folder, number and an empty form key.
					startConnection((byte)4, true, account.showImages, account.imageQuality);
					loadAccountDetails(messageEntry.accountIndex);
					writeString(messageEntry.folder);
					writeInt(messageEntry.number);
					// Empty key, unlike the dialog's yes path.
					writeString("");
					startWorker();
				} else {
					// open the folder
					startConnection((byte)3, true, false, (byte)0);
					// A folder belongs to one account, so account labels are off.
					multiSelect= false;
					writeInt(1);
					loadAccountDetails(messageEntry.accountIndex);
					writeInt(-1);
					// The folder row's target becomes the requested folder.
					writeString(messageEntry.targetFolder);
					startWorker();
				}
			} else if (command == stopCommand) {
				// stop current tasks
				messageList.removeCommand(stopCommand);
				// The request was already cancelled at the top of this branch; this clears the
				// loading indicators.
				messageList.setTicker(null);
			} else if (command == deleteCommand || command == markReadCommand || command == markUnreadCommand) {
				// A bulk action shows a multi-select copy of the current page filtered for the
				// command, with the current row preselected.
				pendingCommand= command;
				if (command == deleteCommand) {
					// Delete alone needs a confirmation before sending.
					confirmDelete= true;
				}
				// display list for multiple selection
				showMessageList(batchIndex, messageList.getSelectedIndex(), null, Choice.MULTIPLE, command, null, false);
			} else if (command == acceptCommand) {
				// Accept with an empty list or nothing checked returns to the normal list.
				int size= messageList.size();
				// Nothing to act on, so the normal list is shown.
				if (size == 0) {
					showMessageList(batchIndex, -1, null, Choice.IMPLICIT, null, null, false);
				} else {
					boolean[] flags= new boolean[size];
					// Row flags are for the filtered list; itemIndexMap turns rows into batch
					// entries.
					int selected= messageList.getSelectedFlags(flags);
					// Nothing checked also goes back.
					if (selected <= 0) {
						showMessageList(batchIndex, -1, null, Choice.IMPLICIT, null, null, false);
					} else if (pendingCommand != deleteCommand || !confirmDelete) {
						// Types 7, 11 and 12 are handled in onResponse by removeDeletedMessages
						// and toggleReadFlags.
						byte actionType= 0;
						if (pendingCommand == deleteCommand) {
							actionType= 7;
						} else if (pendingCommand == markReadCommand) {
							actionType= 11;
						} else if (pendingCommand == markUnreadCommand) {
							actionType= 12;
						}
						// Each checked row sends its account block, its row index, folder and
						// number; the reply lists row indexes that go back through itemIndexMap.
						startConnection(actionType, true, false, (byte)0);
						writeInt(selected);
						for (int i= 0; i < size; i++) {
							if (flags[i]) {
								MessageEntry messageEntry= getSelectedMessage(itemIndexMap[i]);
								loadAccountDetails(messageEntry.accountIndex);
								// The row index, not the batch index, is sent, so the reply must
								// be read against the same itemIndexMap.
								writeInt(i);
								writeString(messageEntry.folder);
								writeInt(messageEntry.number);
							}
						}
						startWorker();
					} else {
						// display confirm delete dialog
						showConfirm((byte)3, "Вы уверены, что хотите удалить это сообщение?");
					}
				}
			} else if (command == backCommand) {
				// Back leaves the multi-select list without changes.
				showMessageList(batchIndex, -1, null, Choice.IMPLICIT, null, null, false);
			} else if (command == replyCommand || command == replyAllCommand || command == forwardCommand) {
				// Reply uses the sender, reply-all adds the recipients as cc, forward sends
				// neither; all three use the message's account.
				MessageEntry message= getSelectedMessage(-1);
				// Folder rows cannot be replied to; alert 114 rebuilds the list.
				if (message.number != -1) {
					if (command == forwardCommand) {
						openCompose(2, message.accountIndex, null, null, "FWD: " + message.subject, null, message.folder, message.number);
					} else if (command == replyCommand) {
						openCompose(1, message.accountIndex, message.sender, null, "Re: " + message.subject, null, message.folder, message.number);
					} else if (command == replyAllCommand) {
						openCompose(1, message.accountIndex, message.sender, message.recipients, "Re: " + message.subject, null, message.folder, message.number);
					}
					showComposeForm();
				} else {
					showAlert((byte)114, (byte)3, "Невозможно ответить или переслать");
				}
			}
		} else if (displayable == alertForm) {
			// Each alert code returns to the screen tied to it; code 103 resumes reading headers
			// from the connection that was still open when the alert appeared.
			if (alertCode == 118) {
				display.setCurrent(accountList);
			} else if (alertCode == 116) {
				display.setCurrent(alertReturn);
			} else if (alertCode == 3 || alertCode == 114) {
				showMessageList(-1, -1, null, Choice.IMPLICIT, null, null, false);
			} else if (alertCode == 1 || alertCode == 115) {
				display.setCurrent(editForm);
			} else if (alertCode == 100) {
				display.setCurrent(searchForm);
			} else if (alertCode == 101 || alertCode == 106) {
				display.setCurrent(mainMenu);
			} else if (alertCode == 102) {
				display.setCurrent(searchAccountList);
			} else if (alertCode == 103) {
				// continue reading message headers
				readMessageHeaders("Загрузка...");
			} else if (alertCode == 104) {
				// Warning 104 still saves the account on OK.
				saveAccountAndGo();
			} else if (alertCode == 105) {
				// Alert 105 opens the advanced options as if chosen on the account form.
				commandAction(advancedCommand, editForm);
			} else if (alertCode == 117 || alertCode == 119) {
				display.setCurrent(textForm);
			} else if (alertCode == 108 || alertCode == 109 || alertCode == 110 || alertCode == 112 || alertCode == 113) {
				display.setCurrent(returnScreen);
			} else if (alertCode == 111) {
				// Same return rule as for a cancelled compose, applied after a successful send.
				if (isMenuSelected(1) || isMenuSelected(9) || isMenuSelected(8) || isMenuSelected(7)) {
					display.setCurrent(mainMenu);
				} else {
					display.setCurrent(messageList);
				}
			}
		} else if (displayable == textForm) {
			// close any open connections          
			closeConnection();
			// Return goes to the previous page if any; help pages go to the menu; message pages go
			// back to the list keeping the selection.
			if (command == returnCommand) {
				// formStack holds pages left by following links, newest last.
				if (formStack.size() > 0) {
					// return to previous form
					textForm= (Form)formStack.lastElement();
					// The previous page is taken off the stack and becomes textForm again.
					formStack.removeElement(textForm);
					display.setCurrent(textForm);
				} else if (isMenuSelected(8) || isMenuSelected(7)) {
					display.setCurrent(mainMenu);
				} else {
					// The selected row index is reused for the rebuilt list.
					showMessageList(batchIndex, messageList.getSelectedIndex(), null, Choice.IMPLICIT, null, null, false);
				}
			} else if (command == stopCommand) {
				// stop current tasks
				textForm.removeCommand(stopCommand);
				// Same as the list's stop: the request was already cancelled, only the indicators
				// are cleared.
				textForm.setTicker(null);
			}
		} else if (displayable == detailsForm && command == okCommand) {
			// Details OK returns to the message list.
			display.setCurrent(messageList);
		}
	}

	/*
	* Finish the new account setup with detected or default settings
	*/
	private void completeAccountSetup(int result, boolean showResult) {
		// Result 1 means the server sent settings; anything else gives an account with only the
		// address.
		if (result == 1) {
			try {
				// Thirteen constructor arguments: the address, then six string and int pairs read
				// in the order the Account constructor takes them.
				editedItem= new Account(pendingEmail, connection.readString(), connection.readInt(),
						connection.readString(), connection.readInt(), connection.readString(), connection.readInt(),
						connection.readString(), connection.readInt(), connection.readString(), connection.readInt(),
						connection.readString(), connection.readInt());
			} catch (IOException e) {
				// A failed read is reported as a detection failure.
				result= 0;
				editedItem= new Account(pendingEmail);
			}
		} else {
			editedItem= new Account(pendingEmail);
		}
		// replace the email field with a fixed label and ask for the password
		editForm.append(new StringItem("E-mail: ", ((TextField)editForm.get(0)).getString()));
		// The label was appended after the field, so deleting index 0 leaves the label at 0 and
		// the password field, appended next, at 1; the form now has two items, so the next save
		// skips the detection prompt.
		editForm.delete(0);
		// Password field for the new account.
		editForm.append(createTextField("Пароль E-mail: ", null, 128, TextField.PASSWORD));
		// Advanced options become available once an Account exists in editedItem.
		editForm.addCommand(advancedCommand);
		// Only the detection reply path reports the outcome; the no path goes straight to the
		// form.
		if (showResult) {
			String text;
			if (result == 1) {
				Account account= (Account)editedItem;
				// The message says which of incoming and outgoing were set up.
				if (account.popServer != null && account.popServer.length() != 0 && account.popPort > 0) {
					if (account.smtpServer != null && account.smtpServer.length() != 0 && account.smtpPort > 0) {
						text= "Успешно завершены Входящие (POP/IMAP) и исходящие (SMTP) настройки данной учетной записи \n";
					} else {
						text= "Сервер входящей  почты (POP/IMAP)  был успешно настроен.   Пожалуйста, настройте параметры исходящей  электронной почты.  \nВыберите \"учетные записи\"> изменить> дополнительно> левый софт> SMTP   \n";
					}
				} else {
					text= "Сервер исходящей почты (SMTP)  был успешно настроен.   Пожалуйста, настройте параметры   входящей электронной почты (POP / IMAP).  \nВыберите \"учетные записи\"> изменить> дополнительно> левый софт> POP/IMAP   \n";
				}
			} else {
				text= "Ошибка в настройке серверов электронной почты.   \nВыберите \"учетные записи\"> изменить> дополнительно> левый софт> POP/IMAP и  SMTP";
			}
			// Alert 1 returns to the account form on OK.
			showAlert((byte)1, (byte)1, text);
			return;
		}
		// Reached only when no result is shown.
		display.setCurrent(editForm);
	}

	/*
	* Show alert form of the given type
	*/
	private void showAlert(byte code, byte type, String text) {
		// The screen shown before the alert is kept; only code 116 returns to it.
		alertReturn= display.getCurrent();
		alertCode= code;
		String title;
		// Type 1 is information, 2 a warning, 3 an error; other values get a generic title.
		if (type == 1) {
			title= "Информация";
		} else if (type == 2) {
			title= "Внимание!";
		} else if (type == 3) {
			title= "Ошибка!";
		} else {
			title= "Alert";
		}
		alertForm= new Form(title);
		alertForm.append(text);
		alertForm.addCommand(okCommand);
		alertForm.setCommandListener(this);
		display.setCurrent(alertForm);
	}

	/**
	 * Wire order is name, then address.
	 */
	private Contact readContact() throws IOException {
		// Name is read first, before the address argument.
		String name= connection.readString();
		return new Contact(-1, name, connection.readString());
	}

	/**
	 * The main menu's current row tells other handlers which feature is active; it is meaningful
	 * because the menu is not rebuilt during a session.
	 */
	private boolean isMenuSelected(int index) {
		// Depends on mainMenu existing, which holds after the home screen.
		if (mainMenu.getSelectedIndex() == index) {
			return true;
		}
		return false;
	}

	/*
	* Read a message or folder header from the server
	*/
	private MessageEntry readMessageEntry(int accountIndex) throws IOException {
		// Header wire format: number, subject, new count (folders only), unread flag, folder; then
		// either a target folder (folders) or sender, recipient count, recipients, preview and
		// date (messages).
		MessageEntry entry= new MessageEntry();
		entry.accountIndex= accountIndex;
		entry.number= connection.readInt();
		entry.subject= connection.readString();
		// Folder rows carry a count of new messages, shown next to the name.
		if (entry.number == -1) {
			entry.newCount= connection.readInt();
		}
		// For folders the unread flag marks that the count is shown.
		entry.unread= connection.readBoolean();
		entry.folder= connection.readString();
		// Folders have no sender, recipients, preview or date; those stay null.
		if (entry.number == -1) {
			entry.targetFolder= connection.readString();
			entry.sender= null;
			entry.recipients= null;
			entry.preview= null;
			entry.date= null;
		} else {
			entry.sender= readContact();
			// Recipient count comes first, then that many name and address pairs.
			int count= connection.readInt();
			Vector recipientItems= new Vector();
			for (int i= 0; i < count; i++) {
				recipientItems.addElement(readContact());
			}
			// Stored as an array because openCompose takes one for reply-all.
			Contact[] recipients= new Contact[recipientItems.size()];
			recipientItems.copyInto(recipients);
			entry.recipients= recipients;
			entry.preview= connection.readString();
			entry.date= connection.readString();
		}
		return entry;
	}

	/*
	* Read message headers into the last batch until the stream ends
	*/
	private void readMessageHeaders(String title) {
		// Reads header records into the newest page until the stream ends; the list is created on
		// the first entry and extended one row per later entry.
		Vector batch= (Vector)messageBatches.lastElement();
		try {
			while (true) {
				// Each record starts with an account index.
				int accountIndex= connection.readInt();
				// A negative index marks an account error, reported with the account's name unless
				// a search is running.
				if (accountIndex < 0) {
					// account error report
					if (!isMenuSelected(5)) {
						// An error record carries the account index, then the text.
						String accountName= accounts.elementAt(connection.readInt()).toString();
						showAlert((byte)103, (byte)3, connection.readString() + " '" + accountName + "'");
						return;
					}
				} else {
					// Entries are appended in the order received, which keeps them grouped by
					// account.
					batch.addElement(readMessageEntry(accountIndex));
					// With messageList null the first call builds and shows the list; after that
					// only the newest entry is added.
					showMessageList(-1, -1, messageList, Choice.IMPLICIT, null, null, true);
					// Ticker and stop are added once per batch.
					if (messageList != null && !tickerShown) {
						messageList.addCommand(stopCommand);
						messageList.setTicker(new Ticker(title));
						tickerShown= true;
					}
				}
			}
		} catch (IOException e) {
			// Reaching the end of the stream, or a cancel, ends the loop through this catch.
			if (messageList != null) {
				messageList.removeCommand(stopCommand);
				messageList.setTicker(null);
			}
			// An empty result removes its page and reports no messages; alert 3 then shows the
			// previous page or menu.
			if (messageList == null || messageList.size() == 0) {
				messageBatches.removeElement(batch);
				showAlert((byte)3, (byte)1, "Сообщения системы отсутствуют");
				return;
			}
			display.setCurrent(messageList);
		}
	}

	/**
	 * Each header request opens a new page at the end of messageBatches.
	 */
	private void loadMessageBatch(String title) {
		// Re-armed so this batch gets its own ticker.
		tickerShown= false;
		messageBatches.addElement(new Vector());
		messageList= null;
		// messageList was nulled above, so the first entry builds a new list.
		readMessageHeaders(title);
	}

	/*
	* Build or extend the message list of the given batch
	*/
	private void showMessageList(int index, int selectedIndex, List list, int listType, Command command, Vector ignored,
			boolean append) {
		// index -1 means the last page. With list null a new list is built from the whole page;
		// otherwise only the newest entry is added to list. A command builds a filtered
		// multi-select list; without one the normal list is built.
		if (messageBatches != null && messageBatches.size() != 0) {
			Vector batch;
			// batchIndex follows the page being shown.
			if (index == -1) {
				batch= (Vector)messageBatches.lastElement();
				batchIndex= messageBatches.lastIndexOf(batch);
			} else {
				batch= (Vector)messageBatches.elementAt(index);
				batchIndex= index;
			}
			MessageEntry first= null;
			List target;
			int start;
			int size;
			boolean multiple;
			// New lists choose a title: the command label, search results, the folder of the first
			// entry, or the account name.
			if (list == null) {
				String title= null;
				// Filtered lists are titled with the command's label.
				if (command == null) {
					// Search results get a fixed title.
					if (isMenuSelected(5)) {
						title= "Результаты поиска";
					} else {
						// The first entry gives the folder and account for the title.
						if (batch != null && batch.size() > 0) {
							first= (MessageEntry)batch.elementAt(0);
						}
						int selectedAccounts;
						// The folder is used with one account selected, or on later pages.
						if (((selectedAccounts= countSelected(accountList)) <= 1 || messageBatches != null && messageBatches.size() > 1) && first != null) {
							title= first.folder;
						}
						// Without a folder, one selected account gives the account's name.
						if ((title == null || title.length() == 0) && selectedAccounts <= 1 && first != null && first.accountIndex <= accounts.size()) {
							title= accounts.elementAt(first.accountIndex).toString();
						}
						if (title == null || title.length() == 0) {
							title= "Message Summary";
						}
					}
				} else {
					title= command.getLabel();
				}
				// Long row text wraps instead of being truncated.
				target= messageList= new List(title, listType);
				messageList.setFitPolicy(Choice.TEXT_WRAP_ON);
				start= 0;
				size= batch.size();
				// A full rebuild works out from the data whether several accounts are present;
				// appending uses the flag set by the request.
				if (!append) {
					// check whether the batch holds several accounts
					int lastAccount= -1;
					int i;
					for (i= 0; i < size; i++) {
						MessageEntry entry= (MessageEntry)batch.elementAt(i);
						if (i == 0) {
							lastAccount= entry.accountIndex;
						} else if (lastAccount != entry.accountIndex) {
							break;
						}
					}
					// The loop reached the end only when every entry had the first entry's
					// account.
					if (i == size) {
						multiple= false;
					} else {
						multiple= true;
					}
				} else {
					// During loading the request's multiSelect is used, since the page is still
					// incomplete.
					multiple= multiSelect;
				}
			} else {
				// add only the last entry to the existing list
				target= list;
				// Only the newest entry is added when extending a list.
				start= batch.size() - 1;
				size= batch.size();
				multiple= multiSelect;
			}
			if (command != null) {
				// Sized for the entries scanned, with one slot to spare; filtered rows leave later
				// slots unused.
				itemIndexMap= new int[size - start + 1];
			}
			// Rows are added in batch order, so skipped entries make row and batch indexes differ.
			for (int i= start; i < size; i++) {
				MessageEntry entry= (MessageEntry)batch.elementAt(i);
				// Filtered lists hide folder rows; mark-read shows only unread messages and
				// mark-unread only read ones.
				if ((entry.number != -1 || command == null) && (command != markReadCommand || entry.unread)
						&& (command != markUnreadCommand || !entry.unread)) {
					Account account= (Account)accounts.elementAt(entry.accountIndex);
					StringBuffer buffer= new StringBuffer();
					int previewFlags= account.previewFlags;
					// Folder rows show the name, the new count when flagged, and an account label
					// on a new line.
					if (entry.number == -1) {
						// folder entry
						if (entry.subject != null && entry.subject.length() != 0) {
							buffer.append(entry.subject);
							if (entry.unread) {
								buffer.append(" (" + entry.newCount + ")");
							}
							appendAccountLabel(multiple, buffer, account, false, true, false);
						}
					} else {
						// Message rows stack the parts chosen by the account's preview bits, with
						// the account label after the first part shown. With bits 3 and several
						// accounts checked, a row reads "<name>\n[<account>]\n<subject> \n"
						// followed by the preview.
						boolean labelled= false;
						// Bit 1: sender name, or the address when the name is empty.
						if ((previewFlags & 1) == 1) {
							if (entry.sender.name != null && entry.sender.name.length() != 0) {
								buffer.append(entry.sender.name + "\n");
							} else {
								buffer.append(entry.sender.email + "\n");
							}
							// The first part adds the label; later calls see labelled true and add
							// nothing.
							labelled= appendAccountLabel(multiple, buffer, account, false, false, true);
						}
						if ((previewFlags & 2) == 2) {
							buffer.append(entry.subject + " \n");
							labelled= appendAccountLabel(multiple, buffer, account, labelled, false, true);
						}
						if ((previewFlags & 4) == 4 && entry.date != null && entry.date.length() != 0) {
							buffer.append(entry.date + " \n");
							labelled= appendAccountLabel(multiple, buffer, account, labelled, false, true);
						}
						// With no bits set the label is still added here.
						appendAccountLabel(multiple, buffer, account, labelled, false, true);
						if (entry.preview != null && entry.preview.length() != 0) {
							buffer.append(entry.preview + "\n");
						}
					}
					// Folders, unread and read messages each get their own icon; a missing icon
					// shows none.
					Image icon;
					if (entry.number == -1) {
						icon= textIcon;
					} else if (entry.unread) {
						icon= flaggedIcon;
					} else {
						icon= plainIcon;
					}
					// The returned index is the row index used for the map and selection.
					int itemIndex= target.append(buffer.toString(), icon);
					if (command != null) {
						itemIndexMap[itemIndex]= i;
					}
					// Unread rows are bold unless the startup probe found list fonts unsupported.
					if (entry.unread && (settings.errorFlags & 1) == 0) {
						target.setFont(itemIndex, boldFont);
					}
					// In normal lists selectedIndex is a row; in filtered lists it is a batch
					// index, compared through the map.
					if (selectedIndex != -1) {
						if (command == null) {
							if (selectedIndex == itemIndex) {
								target.setSelectedIndex(itemIndex, true);
							}
						} else if (itemIndexMap[itemIndex] == selectedIndex) {
							target.setSelectedIndex(itemIndex, true);
						}
					}
				}
			}
			// Commands and listener are added only to newly built lists; extended lists already
			// have them.
			if (list == null) {
				messageList.setCommandListener(this);
				// Multi-select lists offer only accept and back.
				if (listType == Choice.MULTIPLE) {
					messageList.addCommand(acceptCommand);
					messageList.addCommand(backCommand);
				} else {
					messageList.addCommand(selectCommand);
					messageList.addCommand(returnCommand);
					messageList.addCommand(deleteCommand);
					messageList.addCommand(replyCommand);
					messageList.addCommand(replyAllCommand);
					messageList.addCommand(forwardCommand);
					messageList.addCommand(detailsCommand);
					messageList.addCommand(markReadCommand);
					messageList.addCommand(markUnreadCommand);
					// Next page is offered only while fetching mail (menu row 0), not for search
					// results.
					if (isMenuSelected(0)) {
						messageList.addCommand(nextCommand);
					}
				}
				display.setCurrent(messageList);
			}
			return;
		}
		// With no pages at all the user goes back to the account checklist, or to the menu.
		if (accountList != null) {
			display.setCurrent(accountList);
			return;
		}
		display.setCurrent(mainMenu);
	}

	/*
	* Show message header details
	*/
	private void showDetails() {
		// Reads a count, then that many name and value pairs.
		detailsForm= new Form("Детали ");
		detailsForm.setCommandListener(this);
		detailsForm.addCommand(okCommand);
		// A read error shows the lines read so far.
		try {
			// Each line is name: value.
			int count= connection.readInt();
			for (int i= 0; i < count; i++) {
				detailsForm.append(connection.readString() + ": " + connection.readString() + "\n");
			}
		} catch (IOException e) {
		}
		display.setCurrent(detailsForm);
	}

	/*
	* Toggle the read state of the reported messages
	*/
	private void toggleReadFlags() {
		// Reads row indexes until the stream ends, flips each entry's unread flag, then rebuilds
		// the normal list.
		try {
			while (true) {
				// Indexes are rows of the filtered list, mapped through itemIndexMap.
				int index= connection.readInt();
				MessageEntry entry= getSelectedMessage(itemIndexMap[index]);
				entry.unread= !entry.unread;
			}
		} catch (IOException e) {
			showMessageList(-1, -1, null, Choice.IMPLICIT, null, null, false);
		}
	}

	/*
	* Remove the reported messages from the current batch
	*/
	private void removeDeletedMessages() {
		// Deleted entries are first replaced by a marker so positions stay valid while indexes
		// arrive, then removed.
		Vector batch= (Vector)messageBatches.elementAt(batchIndex);
		// A new object per call, so it cannot equal any MessageEntry.
		Object marker= new Object();
		try {
			while (true) {
				int index= connection.readInt();
				// Rows map to batch positions that do not shift until the removal below.
				batch.setElementAt(marker, itemIndexMap[index]);
			}
		} catch (IOException e) {
			// Removal runs from the end so earlier positions stay valid. Markers at 1 and 3 of
			// five entries: 3 goes first, then 1, leaving entries 0, 2 and 4.
			for (int i= batch.size() - 1; i >= 0; i--) {
				if (batch.elementAt(i) == marker) {
					batch.removeElementAt(i);
				}
			}
			showMessageList(-1, -1, null, Choice.IMPLICIT, null, null, false);
		}
	}

	/*
	* Handle the server response of the given request type
	*/
	public final void onResponse(byte response) {
		// Runs on the connection's reply; the type equals the request type passed to
		// startConnection, and each case reads that reply's fields.
		switch (response) {
			// Detection reply: a result int, then the settings when it is 1; a read error counts
			// as 0.
			case 1: {
				int result;
				try {
					result= connection.readInt();
				} catch (IOException e) {
					result= 0;
				}
				// Passing true shows the outcome alert.
				completeAccountSetup(result, true);
				return;
			}
			// Header replies open a new page titled for loading.
			case 3:
				loadMessageBatch("Загрузка...");
				return;
			// Message, page and form-post replies all build a new page from a stream of element
			// records; the previous page is pushed for return.
			case 4:
			case 5:
			case 10: {
				// The page being replaced is saved for the return command.
				if (textForm != null) {
					formStack.addElement(textForm);
				}
				String title;
				// A zoom link sets the flag so this page gets the zoom title.
				if (zoomImage) {
					zoomImage= false;
					title= "Zoom Image";
				} else {
					title= "Текст сообщения";
				}
				// Shown at once and filled while elements arrive.
				textForm= new Form(title);
				textForm.setCommandListener(this);
				textForm.addCommand(returnCommand);
				textForm.addCommand(stopCommand);
				textForm.setTicker(new Ticker("Загрузка..."));
				display.setCurrent(textForm);
				// Set when any contact arrives, so the contacts vector is reloaded once at the
				// end.
				boolean contactsImported= false;
				// This block exits only through the outer catch, which returns, so control never
				// falls into case 6.
				try {
					Vector openForms= new Vector();
					boolean newLine= false;
					while (true) {
						// The inner try catches IllegalArgumentException, such as undecodable
						// image data, so one bad element is skipped and reading resumes at the
						// next record.
						try {
							while (true) {
								// Each element starts with a type byte; unknown types are read as
								// nothing and ignored.
								byte element= connection.readByte();
								Item item= null;
								Command itemCommand= null;
								boolean external= false;
								switch (element) {
									// Styled text: a style byte and text. Edge line breaks become
									// layout flags and edge spaces are dropped.
									case 1: {
										// styled text
										byte style= connection.readByte();
										// Leading line breaks set newLine for the next item.
										String text= connection.readString();
										// strip leading line breaks and spaces
										while (text != null && text.length() != 0) {
											// For "\n  Hi \n": the leading break sets newLine and
											// the spaces go, leaving "Hi \n"; the trailing pass
											// then sets lineEnd, strips to "Hi", and the item gets
											// breaks before and after.
											if (text.charAt(0) == '\n') {
												newLine= true;
												if (text.length() == 1) {
													text= null;
													continue;
												}
												text= text.substring(1);
												continue;
											}
											// Stops at the first character that is neither a line
											// break nor a space.
											if (text.charAt(0) != ' ') {
												break;
											}
											if (text.length() == 1) {
												text= null;
												continue;
											}
											text= text.substring(1);
										}
										// Text that was only line breaks and spaces adds no item
										// but can still set newLine.
										if (text != null && text.length() != 0) {
											// strip trailing line breaks and spaces
											boolean lineEnd= false;
											// Trailing line breaks set lineEnd, which gives the
											// item a break after.
											while (text != null && text.length() != 0) {
												int length= text.length();
												if (text.charAt(length - 1) == '\n') {
													lineEnd= true;
													if (text.length() == 1) {
														text= null;
														continue;
													}
													text= text.substring(0, length - 1);
													continue;
												}
												if (text.charAt(length - 1) != ' ') {
													break;
												}
												if (text.length() == 1) {
													text= null;
													continue;
												}
												text= text.substring(0, length - 1);
											}
											// Style 1 is bold, 2 italic, 3 bold italic, anything
											// else the default font.
											if (text != null && text.length() != 0) {
												StringItem textItem= new StringItem(null, text);
												// Style is applied to the item's font.
												if (style == 1) {
													textItem.setFont(boldFont);
												} else if (style == 2) {
													textItem.setFont(italicFont);
												} else if (style == 3) {
													textItem.setFont(boldItalicFont);
												}
												// A pending break goes on this item and is then
												// cleared.
												if (newLine) {
													newLine= false;
													textItem.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE);
												}
												// The break-after flag is OR-ed in so a break-before
												// set above is kept.
												if (lineEnd) {
													textItem.setLayout(textItem.getLayout() | Item.LAYOUT_NEWLINE_AFTER);
												}
												textForm.append(textItem);
											}
										}
										break;
									}
									// Page link: label, target and an optional image whose length
									// -1 means none. An image link offers zoom and a text link a
									// select command; both are link type 1.
									case 2: {
										// page link with optional image
										String label= connection.readString();
										// The target becomes the form key of a new message request
										// when followed.
										String target= connection.readString();
										int length= connection.readInt();
										byte[] data= null;
										// Image bytes are read only when present.
										if (length != -1) {
											data= readBytes(length);
										}
										String commandLabel;
										// An image link shows the label as alt text.
										if (data != null) {
											item= new ImageItem(label, Image.createImage(data, 0, length), ImageItem.LAYOUT_DEFAULT, label);
											commandLabel= "Zoom";
										} else {
											item= new StringItem(null, label, Item.BUTTON);
											commandLabel= "Выбор";
										}
										// One new Command per item, so commandAction(Command,
										// Item) can find its link by identity.
										itemCommand= new Command(commandLabel, Command.ITEM, 1);
										// Link type 1 re-requests the current message with this
										// target.
										actionLinks.addElement(new ActionLink(itemCommand, (byte)1, target));
										break;
									}
									// Image: external flag, bytes, image URL, link URL; an empty
									// image URL means a plain image with no commands.
									case 3: {
										// image
										external= connection.readBoolean();
										// Length comes first, then that many bytes.
										byte[] data= readBytes(connection.readInt());
										String imageUrl= connection.readString();
										String linkUrl= connection.readString();
										// Plain images are appended directly and skip the common
										// item step below.
										if ("".equals(imageUrl)) {
											textForm.append(Image.createImage(data, 0, data.length));
											break;
										}
										// Invalid data throws IllegalArgumentException, caught by
										// the inner try.
										item= new ImageItem(null, Image.createImage(data, 0, data.length), ImageItem.LAYOUT_DEFAULT, null);
										// External images take a row of their own.
										if (external) {
											item.setLayout(item.getLayout() | Item.LAYOUT_NEWLINE_AFTER | Item.LAYOUT_2);
										}
										// External images get only an open command, type 3, handed
										// to the platform.
										if (external) {
											itemCommand= new Command("Открыть", Command.ITEM, 1);
											actionLinks.addElement(new ActionLink(itemCommand, (byte)3, imageUrl));
											break;
										}
										// A link URL becomes a select command of type 2 and is set
										// as default here; the zoom command below is made the
										// default at the common step.
										if (linkUrl != null && linkUrl.length() != 0) {
											Command linkCommand= new Command("Выбор", Command.ITEM, 1);
											item.setDefaultCommand(linkCommand);
											actionLinks.addElement(new ActionLink(linkCommand, (byte)2, linkUrl));
										}
										// Zoom fetches the image URL as a page with the zoom
										// title.
										itemCommand= new Command("Zoom", Command.ITEM, 1);
										actionLinks.addElement(new ActionLink(itemCommand, (byte)5, imageUrl));
										break;
									}
									// Hyperlink: external flag, label, then URL; external links go
									// to the platform (type 3), others load as pages (type 2).
									case 4: {
										// hyperlink
										external= connection.readBoolean();
										// External links get a line break after.
										item= new StringItem(null, connection.readString(), Item.HYPERLINK);
										if (external) {
											item.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
										}
										itemCommand= new Command("Выбор", Command.ITEM, 1);
										// URL is read last, after the label.
										actionLinks.addElement(new ActionLink(itemCommand, external ? (byte)3 : (byte)2, connection.readString()));
										break;
									}
									// Page title replaces the default.
									case 5:
										textForm.setTitle(connection.readString());
										break;
									// Server dialog: title, text and key; yes and no are handled
									// in the dialogForm branch.
									case 6: {
										// confirmation requested by the server
										dialogForm= new Form(connection.readString());
										dialogForm.append(connection.readString());
										// The key is kept for the yes answer.
										formKey= connection.readString();
										dialogForm.addCommand(yesCommand);
										dialogForm.addCommand(noCommand);
										dialogForm.setCommandListener(this);
										display.setCurrent(dialogForm);
										break;
									}
									// Contact import: name and address; new ones are stored,
									// duplicates are listed as skipped.
									case 7: {
										// imported contact
										contactsImported= true;
										// Address follows the name.
										String name= connection.readString();
										Contact contact= new Contact(-1, name, connection.readString());
										// Each import is saved at once; the vector reload happens
										// at the end.
										if (addContactIfNew(contact)) {
											textForm.append("Изменить: " + contact.toString());
											break;
										}
										// Duplicates by e-mail are not saved.
										textForm.append("Duplicate: " + contact.toString() + ", skipping...");
										break;
									}
									// A new session token replaces the stored one and is saved at
									// once; an empty token is ignored.
									case 8: {
										// new server token
										String token= connection.readString();
										// Only non-empty tokens replace the stored one.
										if (token != null && token.length() != 0) {
											settings.serverToken= token;
											saveSettings();
										}
										break;
									}
									// Web form start: action and post flag; the form stays open
									// for the field records that follow.
									case 10: {
										// start of a web form
										WebForm form= new WebForm();
										// The action URL is used for both GET and POST.
										form.action= connection.readString();
										form.post= connection.readBoolean();
										openForms.addElement(form);
										// A form starts on a new line.
										newLine= true;
										break;
									}
									// Form field: type byte, name and max size. Types 1 and 2
									// become text and password fields; type 3 becomes a submit
									// button.
									case 11: {
										// web form field
										byte type= connection.readByte();
										// Max size follows the name.
										String name= connection.readString();
										FormField field= new FormField(type, name, connection.readInt());
										// Fields outside an open form are read and then dropped.
										if (openForms.size() > 0) {
											WebForm form= (WebForm)openForms.lastElement();
											form.fields.addElement(field);
											// Other types are kept in the form but show nothing
											// and are left out of the query.
											switch (field.type) {
												case 1:
												case 2:
													// Text and password fields are appended directly and
													// skip the common item step.
													field.item= createTextField(null, null, field.maxSize, field.type == 2 ? TextField.PASSWORD : 0);
													textForm.append(field.item);
													break;
												// The submit button targets its form by id.
												case 3:
													item= new StringItem(null, field.name, Item.BUTTON);
													itemCommand= new Command("Отправить", Command.ITEM, 1);
													// Link type 4 submits the form with this id.
													actionLinks.addElement(new ActionLink(itemCommand, (byte)4, "" + form.id));
													break;
												default:
													break;
											}
										}
										break;
									}
									// Web form end: the innermost open form moves to webForms,
									// where submit buttons can find it.
									case 12:
										// end of a web form
										if (openForms.size() > 0) {
											// Closing the innermost form keeps nesting in order.
											WebForm form= (WebForm)openForms.lastElement();
											openForms.removeElement(form);
											webForms.addElement(form);
										}
										break;
									// Phone link: label and number; it is handed to the platform
									// as link type 6.
									case 13: {
										// phone number
										String label= connection.readString();
										String number= connection.readString();
										item= new StringItem(null, label, Item.HYPERLINK);
										itemCommand= new Command("Call", Command.ITEM, 1);
										// The number is passed to platformRequest unchanged.
										actionLinks.addElement(new ActionLink(itemCommand, (byte)6, number));
										break;
									}
									default:
										break;
								}
								// Common step for items with a command: the command becomes the
								// default, this class listens, any pending break applies and
								// external items get a spacer below.
								if (item != null && itemCommand != null) {
									item.setDefaultCommand(itemCommand);
									item.setItemCommandListener(this);
									// A pending break is applied here and then cleared.
									if (newLine) {
										newLine= false;
										item.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_BEFORE);
									}
									textForm.append(item);
									// External items are followed by an 8-pixel spacer with a
									// break after.
									if (external) {
										Spacer spacer= new Spacer(1, 8);
										spacer.setLayout(Item.LAYOUT_2 | Item.LAYOUT_NEWLINE_AFTER);
										textForm.append(spacer);
									}
								}
							}
						} catch (IllegalArgumentException e) {
							// skip elements that cannot be displayed
						}
					}
				} catch (Exception e) {
					// End of the stream, or any other failure, ends the page here: indicators are
					// cleared and imported contacts reloaded.
					textForm.removeCommand(stopCommand);
					textForm.setTicker(null);
					// Imports are reloaded once here rather than after each contact.
					if (contactsImported) {
						resetContacts();
					}
					return;
				}
			}
			// Details reply fills the details form.
			case 6:
				showDetails();
				return;
			// Delete and mark replies list affected row indexes until the stream ends.
			case 7:
				removeDeletedMessages();
				return;
			// Search replies use the same header reading as mail fetches.
			case 8:
				loadMessageBatch("Searching...");
				return;
			// Send reply: a boolean that is true on failure; a read error also counts as failure.
			case 9: {
				boolean failed;
				try {
					// A missing flag counts as failure.
					failed= connection.readBoolean();
				} catch (IOException e) {
					failed= true;
				}
				// Success alert 111 returns to the menu or list; failure alert 112 returns to the
				// compose screen.
				if (!failed) {
					showAlert((byte)111, (byte)1, "Письмо успешно отправлено");
					break;
				}
				// Alert 112 lets the user try again from the compose screen.
				showAlert((byte)112, (byte)3, "Ошибка при отправке письма");
				return;
			}
			// Both mark replies flip the listed rows.
			case 11:
			case 12:
				toggleReadFlags();
				return;
			// Unknown types fall back to the main menu.
			default:
				display.setCurrent(mainMenu);
				break;
		}
	}

	/*
	* Encode a form value for a URL query
	*/
	private static String urlEncode(String text) {
		// Form-style encoding: space becomes "+", each listed reserved character becomes %XX, and
		// everything else, including non-ASCII, is copied as is. "a b&c" gives "a+b%26c"; null
		// gives "".
		if (text == null) {
			return "";
		}
		// Output has one char, "+", or a three-char escape per input char.
		StringBuffer buffer= new StringBuffer();
		for (int i= 0; i < text.length(); i++) {
			char ch= text.charAt(i);
			// Only the characters listed are escaped; quotes, '<', '>' and '~' pass through.
			switch (ch) {
				case ' ':
					buffer.append("+");
					break;
				case '!':
					buffer.append("%21");
					break;
				case '#':
					buffer.append("%23");
					break;
				case '$':
					buffer.append("%24");
					break;
				case '%':
					buffer.append("%25");
					break;
				case '&':
					buffer.append("%26");
					break;
				case '\'':
					buffer.append("%27");
					break;
				case '(':
					buffer.append("%28");
					break;
				case ')':
					buffer.append("%29");
					break;
				case '*':
					buffer.append("%2A");
					break;
				case '+':
					buffer.append("%2B");
					break;
				case ',':
					buffer.append("%2C");
					break;
				case '/':
					buffer.append("%2F");
					break;
				case ':':
					buffer.append("%3A");
					break;
				case ';':
					buffer.append("%3B");
					break;
				case '=':
					buffer.append("%3D");
					break;
				case '?':
					buffer.append("%3F");
					break;
				case '@':
					buffer.append("%40");
					break;
				case '[':
					buffer.append("%5B");
					break;
				case ']':
					buffer.append("%5D");
					break;
				default:
					buffer.append(ch);
					break;
			}
		}
		return buffer.toString();
	}

	/*
	* Build the query string from the text fields of a web form
	*/
	private String buildQuery(WebForm form) {
		// Joins name=value pairs of the text and password fields with "&"; other field types are
		// skipped.
		StringBuffer buffer= new StringBuffer();
		Vector fields= form.fields;
		int size;
		// A form without fields gives an empty query.
		if (fields != null && (size= fields.size()) > 0) {
			int count= 0;
			// The first pass counts the pairs so the second knows when to stop adding separators.
			for (int i= 0; i < size; i++) {
				byte type= ((FormField)fields.elementAt(i)).type;
				if (type == 1 || type == 2) {
					count++;
				}
			}
			// Fields with user, password and a submit button give count 2, so "user=x&pass=y" with
			// no trailing "&".
			for (int i= 0; i < size; i++) {
				FormField field= (FormField)fields.elementAt(i);
				if (field.type == 1 || field.type == 2) {
					String value= urlEncode(((TextField)field.item).getString());
					buffer.append(field.name + "=" + value);
					// The separator goes after every pair but the last.
					if (--count > 0) {
						buffer.append("&");
					}
				}
			}
		}
		return buffer.toString();
	}

	/*
	* Item action listener
	*/
	public void commandAction(Command command, Item item) {
		// Handles item commands on message pages by finding the ActionLink whose command is this
		// one; commands from other items do nothing.
		if (actionLinks != null) {
			for (int i= 0; i < actionLinks.size(); i++) {
				ActionLink link= (ActionLink)actionLinks.elementAt(i);
				// Identity match against the command created with the link.
				if (command == link.command) {
					// A running page load is cancelled before following a link.
					closeConnection();
					MessageEntry message;
					Account account;
					// On a message page the selected message supplies the account and image
					// options; help pages have no message list and use images on at quality 2.
					if (messageList != null) {
						message= getSelectedMessage(-1);
						account= (Account)accounts.elementAt(message.accountIndex);
					} else {
						message= null;
						account= null;
					}
					boolean showImages;
					byte imageQuality;
					// No account means the default image options.
					if (account == null) {
						showImages= true;
						imageQuality= 2;
					} else {
						showImages= account.showImages;
						imageQuality= account.imageQuality;
					}
					// Type 1 re-requests the current message with the link target as form key; it
					// needs a selected message.
					if (link.type == 1) {
						startConnection((byte)4, true, showImages, imageQuality);
						loadAccountDetails(message.accountIndex);
						writeString(message.folder);
						writeInt(message.number);
						writeString(link.target);
						connection.start();
						return;
					}
					// Type 2 opens a compose for mailto links and loads any other URL as a page.
					if (link.type == 2) {
						// A mailto link composes to the address after the 7-character prefix.
						if (link.target != null && link.target.startsWith("mailto:")) {
							if (accounts.size() == 0) {
								showAlert((byte)106, (byte)3, "Укажите, либо настройте   учетную запись");
								return;
							}
							// The address keeps any text after it, such as query parts.
							String address= link.target.substring(7);
							if (address != null && address.length() != 0) {
								// The address becomes a contact with an empty name, so openCompose
								// stores it if new.
								Contact contact= new Contact(-1, "", address);
								MessageEntry selected= getSelectedMessage(-1);
								int accountIndex;
								if (selected == null) {
									accountIndex= -1;
								} else {
									accountIndex= selected.accountIndex;
								}
								openCompose(0, accountIndex, contact, null, null, null, null, -1);
								showComposeForm();
								return;
							}
							showAlert((byte)116, (byte)3, "Invalid mailto: URL");
							return;
						}
						// Non-mailto links load through the page request.
						startConnection((byte)5, true, showImages, imageQuality);
						writeString(link.target);
						connection.start();
						return;
					}
					// Type 5 zooms an image by loading its URL as a page with the zoom title.
					if (link.type == 5) {
						startConnection((byte)5, true, showImages, imageQuality);
						// Set before start, so the flag is in place when the reply arrives.
						zoomImage= true;
						writeString(link.target);
						connection.start();
						return;
					}
					// Types 3 and 6 hand the URL or number to the platform; a refusal shows an
					// alert that returns to the page.
					if (link.type == 3) {
						try {
							// platformRequest's result is ignored.
							platformRequest(link.target);
							return;
						} catch (Exception e) {
							showAlert((byte)117, (byte)1, "Открытие ссылки отменено");
							return;
						}
					}
					// Same platform hand-off for phone numbers.
					if (link.type == 6) {
						try {
							platformRequest(link.target);
							return;
						} catch (Exception e) {
							showAlert((byte)119, (byte)3, "PicoMail was unable to place this telephone call");
							return;
						}
					}
					// Type 4 submits the web form whose id equals the link target, as GET with the
					// query appended or as POST with action and query sent separately.
					if (link.type == 4) {
						// submit the web form
						Enumeration enumeration= webForms.elements();
						while (enumeration.hasMoreElements()) {
							WebForm form= (WebForm)enumeration.nextElement();
							// Ids are compared as strings because the target was stored as a
							// string.
							if (link.target.equals("" + form.id)) {
								StringBuffer url= new StringBuffer(form.action);
								String query= buildQuery(form);
								// GET adds "?query" only when there are fields.
								if (!form.post) {
									startConnection((byte)5, true, showImages, imageQuality);
									if (query != null && query.length() != 0) {
										url.append("?" + query);
									}
									writeString(url.toString());
									connection.start();
									// The loop goes on, so every form with that id is submitted.
									continue;
								}
								// POST uses request 10, which builds a page like 4 and 5.
								startConnection((byte)10, true, showImages, imageQuality);
								writeString(form.action);
								if (query == null) {
									query= "";
								}
								writeString(query);
								connection.start();
							}
						}
						return;
					}
					return;
				}
			}
		}
	}

	/**
	 * Reacts to choice changes on the settings and account forms: the protocol group relabels the
	 * port choices, and the incoming and outgoing groups load per-protocol default server and port
	 * into their fields.
	 */
	public void itemStateChanged(Item item) {
		// get selected protocol
		if (item == protocolGroup) {
			// update the port choices for the protocol
			ChoiceGroup group= (ChoiceGroup)extraSettingsForm.get(1);
			// Only the labels change; settings keep storing the chosen index.
			int selectedIndex;
			switch (selectedIndex= ((ChoiceGroup)item).getSelectedIndex()) {
				case 0:
					group.set(0, "80", null);
					group.set(1, "8080", null);
					break;
				case 1:
					group.set(0, "443", null);
					group.set(1, "8443", null);
					break;
			}
		} else {
			// The account being edited provides the per-protocol defaults.
			Account account= (Account)editedItem;
			// Choosing an incoming protocol replaces the server and port fields with that
			// protocol's stored defaults, dropping anything typed there.
			if (item == popProtocolGroup) {
				String server= null;
				int port= 0;
				int selectedIndex;
				switch (selectedIndex= ((ChoiceGroup)item).getSelectedIndex()) {
					case 0:
						server= account.popServer0;
						port= account.popPort0;
						break;
					case 1:
						server= account.popServer1;
						port= account.popPort1;
						break;
					case 2:
						server= account.popServer2;
						port= account.popPort2;
						break;
					case 3:
						server= account.popServer3;
						port= account.popPort3;
						break;
				}
				// set value label and field item
				popServerField.setLabel(popProtocols[selectedIndex] + " Server");
				// The server text is replaced with the stored value for that protocol.
				popServerField.setString(server);
				// ensure port is inserted and labeled correctly
				popPortField.setLabel(popProtocols[selectedIndex] + " Port");
				String portText;
				if (port > 0) {
					portText= "" + port;
				} else {
					portText= "";
				}
				popPortField.setString(portText);
				// update folder options
				updateFolderSelection();
			} else {
				// Same for the outgoing server with its two protocols.
				if (item == smtpProtocolGroup) {
					String server= null;
					int port= 0;
					int selectedIndex;
					switch (selectedIndex= ((ChoiceGroup)item).getSelectedIndex()) {
						case 0:
							server= account.smtpServer0;
							port= account.smtpPort0;
							break;
						case 1:
							server= account.smtpServer1;
							port= account.smtpPort1;
							break;
					}
					// set value label and field item
					smtpServerField.setLabel(smtpProtocols[selectedIndex] + " Server");
					// Port defaults above 0 are shown; others leave the field empty.
					smtpServerField.setString(server);
					// ensure port is inserted and labelled correctly
					smtpPortField.setLabel(smtpProtocols[selectedIndex] + " Port");
					String portText;
					if (port > 0) {
						portText= "" + port;
					} else {
						portText= "";
					}
					smtpPortField.setString(portText);
				}
			}
		}
	}

	/**
	 * Orders records by their first UTF string (the name), or by the second (the e-mail) when the
	 * name is blank, compared in lower case. A blank-named record with address "m@host" follows
	 * one named "Kappa" because "m" sorts after "k".
	 */
	public int compare(byte[] e1, byte[] e2) {
		// read contact name, or email when the name is empty
		String key1, key2;
		// Both contact and account records start with name then e-mail, so one comparator serves
		// both stores.
		DataInputStream stream1= new DataInputStream(new ByteArrayInputStream(e1));
		DataInputStream stream2= new DataInputStream(new ByteArrayInputStream(e2));
		try {
			key1= stream1.readUTF();
			key2= stream2.readUTF();
			// Whitespace-only names fall back to the e-mail.
			if ((key1 == null) || (key1.trim().length() == 0)) {
				key1= stream1.readUTF();
			}
			if ((key2 == null) || (key2.trim().length() == 0)) {
				key2= stream2.readUTF();
			}
		} catch (IOException ex) {
			// Unreadable records sort after the other one.
			return FOLLOWS;
		}
		// Lowercasing makes the order ignore case, matching the lowercase checks in addAlphaMatch.
		int compare= key1.toLowerCase().compareTo(key2.toLowerCase());
		if (compare > 0) {
			return FOLLOWS;
		} else {
			if (compare < 0) {
				return PRECEDES;
			} else {
				return EQUIVALENT;
			}
		}
	}

}
