/*
* Stand-in for the PicoMail server, which can't be had: a small HTTP server on this machine that
* answers PicoMail's requests as ../shared/PROTOCOL.md says, doing the mail work for real through
* Angus Mail against the mail servers that the accounts name (GreenMail here), and the pages
* through Pages. It never goes into the MIDlet jar.
*/
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.mail.Address;
import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.UIDFolder;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.search.BodyTerm;
import jakarta.mail.search.FromStringTerm;
import jakarta.mail.search.OrTerm;
import jakarta.mail.search.RecipientStringTerm;
import jakarta.mail.search.SearchTerm;
import jakarta.mail.search.SubjectTerm;

public class PicoMailServer {
	static final Session SESSION= session();
	private final HttpServer http;

	/*
	* Start serving on 127.0.0.1 at the given port, 0 for any free one
	*/
	public PicoMailServer(int port) throws IOException {
		http= HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool());
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private static Session session() {
		Properties properties= new Properties();
		for (String protocol : new String[] { "pop3", "pop3s", "imap", "imaps", "smtp", "smtps" }) {
			properties.put("mail." + protocol + ".ssl.trust", "*");
			properties.put("mail." + protocol + ".connectiontimeout", "5000");
			properties.put("mail." + protocol + ".timeout", "20000");
			properties.put("mail." + protocol + ".peek", "true");
			properties.put("mail." + protocol + ".ssl.checkserveridentity", "false");
		}
		return Session.getInstance(properties);
	}

	/*
	* The request header that Connection writes
	*/
	static class Header {
		byte mode;
		String token;
		boolean images;
		byte quality;
		int maxSize;
		boolean gif;
		boolean jpeg;

		Header(DataInputStream in) throws IOException {
			mode= in.readByte();
			token= in.readUTF();
			images= in.readBoolean();
			quality= in.readByte();
			maxSize= in.readInt();
			gif= in.readBoolean();
			jpeg= in.readBoolean();
			for (int i= 0; i < 5; i++) {
				in.readUTF(); // platform, profiles, configuration, locale, encoding
			}
		}
	}

	/*
	* The ACCOUNT block: an incoming mail server and its login
	*/
	static class Account {
		int index;
		String email;
		byte protocol;
		String server;
		int port;
		String password;
		String startFolder= "";
		byte folderView;
		byte spamFilter;
		int messagesPerScreen;
		int previewLength;

		Account(DataInputStream in) throws IOException {
			index= in.readInt();
			email= in.readUTF();
			protocol= in.readByte();
			server= in.readUTF();
			port= in.readInt();
			password= in.readUTF();
			if (imap()) {
				startFolder= in.readUTF();
				folderView= in.readByte();
			}
			spamFilter= in.readByte();
			messagesPerScreen= in.readInt();
			previewLength= in.readInt();
		}

		boolean imap() {
			return protocol == 2 || protocol == 3;
		}

		Store connect() throws MessagingException {
			Store store= SESSION.getStore(new String[] { "pop3", "pop3s", "imap", "imaps" }[protocol]);
			store.connect(server, port, email, password);
			return store;
		}

		/*
		* The named folder, "" for the start folder
		*/
		Folder folder(Store store, String name) throws MessagingException {
			if (name.isEmpty()) {
				name= imap() && !startFolder.isEmpty() ? startFolder : "INBOX";
			}
			return store.getFolder(name);
		}

		/*
		* IMAP UIDs, POP3 message numbers
		*/
		int number(Folder folder, Message message) throws MessagingException {
			return imap() ? (int)((UIDFolder)folder).getUID(message) : message.getMessageNumber();
		}

		Message find(Folder folder, int number) throws MessagingException {
			if (imap()) {
				return ((UIDFolder)folder).getMessageByUID(number);
			}
			return number > 0 && number <= folder.getMessageCount() ? folder.getMessage(number) : null;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		DataInputStream in= new DataInputStream(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
		ByteArrayOutputStream bytes= new ByteArrayOutputStream();
		DataOutputStream out= new DataOutputStream(bytes);
		int status= 200;
		try {
			Header header= new Header(in);
			switch (header.mode) {
				case 1:
					detect(in.readUTF(), out);
					break;
				case 3:
				case 8:
					headers(header.mode, in, out);
					break;
				case 6:
					details(in, out);
					break;
				case 7:
				case 11:
				case 12:
					mark(header.mode, in, out);
					break;
				case 9:
					out.writeBoolean(!Sender.send(in));
					break;
				case 4:
				case 5:
				case 10:
					new Pages(header, out).answer(in);
					break;
				default:
					status= 400;
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			status= 500;
		}
		byte[] data= bytes.toByteArray();
		exchange.sendResponseHeaders(status, status == 200 && data.length > 0 ? data.length : -1);
		if (status == 200 && data.length > 0) {
			exchange.getResponseBody().write(data);
		}
		exchange.close();
	}

	/*
	* Mode 1: find the mail servers of an e-mail's domain on their standard ports
	*/
	private static void detect(String email, DataOutputStream out) throws IOException {
		String domain= email.substring(email.indexOf('@') + 1);
		int[] ports= { 110, 995, 143, 993, 25, 465 };
		ByteArrayOutputStream found= new ByteArrayOutputStream();
		DataOutputStream servers= new DataOutputStream(found);
		int result= 0;
		for (int i= 0; i < ports.length; i++) {
			String server= "";
			for (String prefix : new String[] { "", "pop.", "imap.", "smtp.", "mail." }) {
				if (answers(prefix + domain, ports[i], i % 2 == 1)) {
					server= prefix + domain;
					result= 1;
					break;
				}
			}
			servers.writeUTF(server);
			servers.writeInt(server.isEmpty() ? 0 : ports[i]);
		}
		out.writeInt(result);
		if (result == 1) {
			out.write(found.toByteArray());
		}
	}

	/*
	* A server counts when it sends its greeting
	*/
	private static boolean answers(String host, int port, boolean secure) {
		try (Socket socket= new Socket()) {
			socket.connect(new InetSocketAddress(host, port), 1000);
			socket.setSoTimeout(3000);
			Socket connection= socket;
			if (secure) {
				SSLContext context= SSLContext.getInstance("TLS");
				context.init(null, new TrustManager[] { new X509TrustManager() {
					public void checkClientTrusted(X509Certificate[] chain, String type) {
					}

					public void checkServerTrusted(X509Certificate[] chain, String type) {
					}

					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}
				} }, null);
				connection= context.getSocketFactory().createSocket(socket, host, port, true);
			}
			return connection.getInputStream().read() != -1;
		} catch (Exception e) {
			return false;
		}
	}

	/*
	* Mode 3: folders and a page of message headers of each account; mode 8: the messages found
	*/
	private static void headers(byte mode, DataInputStream in, DataOutputStream out) throws IOException {
		String words= "";
		SearchTerm term= null;
		if (mode == 8) {
			words= in.readUTF();
			List<SearchTerm> terms= new ArrayList<>();
			SearchTerm[] fields= { new FromStringTerm(words), new RecipientStringTerm(Message.RecipientType.TO, words),
					new RecipientStringTerm(Message.RecipientType.CC, words), new SubjectTerm(words), new BodyTerm(words) };
			for (SearchTerm field : fields) {
				if (in.readBoolean()) {
					terms.add(field);
				}
			}
			term= new OrTerm(terms.toArray(new SearchTerm[0]));
		}
		int count= in.readInt();
		for (int i= 0; i < count; i++) {
			Account account= new Account(in);
			int start= -1;
			String name= "";
			if (mode == 3) {
				start= in.readInt();
				name= in.readUTF();
			}
			ByteArrayOutputStream entries= new ByteArrayOutputStream();
			try (Store store= account.connect()) {
				DataOutputStream entry= new DataOutputStream(entries);
				Folder folder= account.folder(store, name);
				if (mode == 3 && account.imap() && start == -1 && name.isEmpty()) {
					Folder root= store.getDefaultFolder();
					for (Folder item : account.folderView == 1 ? root.listSubscribed("*") : root.list("*")) {
						if ((item.getType() & Folder.HOLDS_MESSAGES) != 0) {
							int unread= item.getUnreadMessageCount();
							entry.writeInt(account.index);
							entry.writeInt(-1);
							entry.writeUTF(item.getName());
							entry.writeInt(unread);
							entry.writeBoolean(unread > 0);
							entry.writeUTF(folder.getFullName());
							entry.writeUTF(item.getFullName());
						}
					}
				}
				folder.open(Folder.READ_ONLY);
				Message[] messages= folder.getMessages();
				int shown= 0;
				for (int j= messages.length - 1; j >= 0 && shown < account.messagesPerScreen; j--) {
					Message message= messages[j];
					if ((start != -1 && account.number(folder, message) > start) || (term != null && !term.match(message))
							|| (account.spamFilter == 1 && "YES".equalsIgnoreCase(header(message, "X-Spam-Flag")))) {
						continue;
					}
					writeMessageEntry(entry, account, folder, message);
					shown++;
				}
				folder.close(false);
			} catch (MessagingException e) {
				if (mode == 8) {
					continue;
				}
				entries.reset();
				DataOutputStream report= new DataOutputStream(entries);
				report.writeInt(-1);
				report.writeInt(account.index);
				report.writeUTF(String.valueOf(e.getMessage()));
			}
			out.write(entries.toByteArray());
		}
	}

	private static void writeMessageEntry(DataOutputStream out, Account account, Folder folder, Message message)
			throws IOException, MessagingException {
		out.writeInt(account.index);
		out.writeInt(account.number(folder, message));
		out.writeUTF(text(message.getSubject()));
		out.writeBoolean(!message.isSet(Flags.Flag.SEEN));
		out.writeUTF(folder.getFullName());
		Address[] from= message.getFrom();
		writePerson(out, from == null ? null : from[0]);
		List<Address> recipients= new ArrayList<>();
		for (Message.RecipientType type : new Message.RecipientType[] { Message.RecipientType.TO, Message.RecipientType.CC }) {
			Address[] addresses= message.getRecipients(type);
			if (addresses != null) {
				recipients.addAll(List.of(addresses));
			}
		}
		out.writeInt(recipients.size());
		for (Address address : recipients) {
			writePerson(out, address);
		}
		String preview= plainText(message).replaceAll("\\s+", " ").trim();
		out.writeUTF(preview.substring(0, Math.min(preview.length(), Math.max(account.previewLength, 0))));
		out.writeUTF(message.getSentDate() == null ? "" : new SimpleDateFormat("dd.MM.yyyy HH:mm").format(message.getSentDate()));
	}

	private static void writePerson(DataOutputStream out, Address address) throws IOException {
		InternetAddress person= address instanceof InternetAddress ? (InternetAddress)address : null;
		out.writeUTF(person == null ? "" : text(person.getPersonal()));
		out.writeUTF(person == null ? String.valueOf(address) : text(person.getAddress()));
	}

	static String text(String value) {
		return value == null ? "" : value;
	}

	static String header(Part part, String name) throws MessagingException {
		String[] values= part.getHeader(name);
		return values == null ? "" : values[0].trim();
	}

	/*
	* The text of a message: its plain text part, else its HTML part's text
	*/
	static String plainText(Part part) throws MessagingException, IOException {
		String html= null;
		if (part.isMimeType("text/plain")) {
			return String.valueOf(part.getContent());
		} else if (part.isMimeType("text/html")) {
			html= String.valueOf(part.getContent());
		} else if (part.isMimeType("multipart/*")) {
			Multipart multipart= (Multipart)part.getContent();
			for (int i= 0; i < multipart.getCount(); i++) {
				Part child= multipart.getBodyPart(i);
				if (!Part.ATTACHMENT.equalsIgnoreCase(child.getDisposition())) {
					String text= plainText(child);
					if (!text.isEmpty()) {
						return text;
					}
				}
			}
		}
		return html == null ? "" : org.jsoup.Jsoup.parse(html).text();
	}

	/*
	* Mode 6: the message's details
	*/
	private static void details(DataInputStream in, DataOutputStream out) throws IOException {
		Account account= new Account(in);
		String name= in.readUTF();
		int number= in.readInt();
		List<String> details= new ArrayList<>();
		try (Store store= account.connect()) {
			Folder folder= account.folder(store, name);
			folder.open(Folder.READ_ONLY);
			Message message= account.find(folder, number);
			if (message != null) {
				for (String field : new String[] { "From", "To", "Cc", "Date", "Subject" }) {
					String[] values= message.getHeader(field);
					if (values != null) {
						details.add(field);
						details.add(jakarta.mail.internet.MimeUtility.decodeText(String.join(", ", values)));
					}
				}
				details.add("Size");
				details.add(message.getSize() + " bytes");
			}
			folder.close(false);
		} catch (MessagingException e) {
			details.clear();
		}
		out.writeInt(details.size() / 2);
		for (String detail : details) {
			out.writeUTF(detail);
		}
	}

	/*
	* Modes 7, 11, 12: delete, mark read, mark unread; answers the list index of each one done
	*/
	private static void mark(byte mode, DataInputStream in, DataOutputStream out) throws IOException {
		int count= in.readInt();
		for (int i= 0; i < count; i++) {
			Account account= new Account(in);
			int listIndex= in.readInt();
			String name= in.readUTF();
			int number= in.readInt();
			boolean done= false;
			try (Store store= account.connect()) {
				Folder folder= account.folder(store, name);
				folder.open(Folder.READ_WRITE);
				Message message= account.find(folder, number);
				if (message != null && (mode == 7 || account.imap())) {
					message.setFlag(mode == 7 ? Flags.Flag.DELETED : Flags.Flag.SEEN, mode != 12);
					done= true;
				}
				folder.close(mode == 7);
			} catch (MessagingException e) {
				done= false;
			}
			if (done) {
				out.writeInt(listIndex);
			}
		}
	}
}
