/*
 * Runs the PicoMail MIDlet against a GreenMail server with every mail protocol and a local
 * PicoMailServer that the app reaches as its HTTP proxy, checking both the screens and the mail
 * GreenMail stored. Both servers start once for the class. Before each test GreenMail is emptied,
 * the users ann, bob and carl are made again, and the app is brought to its main menu. The helpers
 * send mail from carl, set up accounts from detected servers and pick new recipients, so each test
 * only walks its own screens.
 */
import static javax.microedition.lcdui.Screens.*;
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.Flags;
import jakarta.mail.Folder;
import jakarta.activation.DataHandler;
import jakarta.mail.Store;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

/*
* PicoMail's mail jobs, through the server's stand-in and GreenMail on this machine
*/
class MailTest {
	static GreenMail greenMail;
	static PicoMailServer server;

	@BeforeAll
	static void startServers() throws Exception {
		// ServerSetup.ALL runs SMTP, POP3 and IMAP with their secure forms, so every incoming
		// protocol choice can be tried.
		greenMail= new GreenMail(ServerSetup.ALL);
		greenMail.start();
		server= new PicoMailServer(0);
		// The app's HTTP requests go through this proxy, so they reach the local PicoMailServer
		// whatever host their URL names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.port());
	}

	@AfterAll
	static void stopServers() {
		server.stop();
		greenMail.stop();
	}

	@BeforeEach
	void startPicoMail() throws Exception {
		// Reset removes all mail and users, so message counts such as getReceivedMessages().length
		// cover one test only; the users are then made again.
		greenMail.reset();
		for (String user : new String[] { "ann", "bob", "carl" }) {
			// The login is the full address and the password the short name, so ann logs in as
			// ann@localhost with the password ann.
			greenMail.setUser(user + "@localhost", user + "@localhost", user);
		}
		start();
		command("Ок");
		await("Главное меню");
	}

	static void mail(String to, String subject, String text) {
		GreenMailUtil.sendTextEmail(to, "carl@localhost", subject, text, ServerSetup.SMTP);
	}

	/*
	* A message from carl of the given parts: file name or null, type, text or bytes
	*/
	static MimeMessage message(String to, String subject, Object... parts) throws Exception {
		MimeMessage message= GreenMailUtil.createTextEmail(to, "carl@localhost", subject, "", ServerSetup.SMTP);
		MimeMultipart multipart= new MimeMultipart();
		// Parts come in triples of file name, type and content. For example, message(to, "Trip",
		// null, "text/plain", "Tickets attached", "tickets.txt", "text/plain", "SEAT 12A") gives a
		// text body and a named attachment.
		for (int i= 0; i < parts.length; i+= 3) {
			MimeBodyPart part= new MimeBodyPart();
			// String content is encoded as UTF-8 and a byte array is used as it is; the charset is
			// appended to every type.
			byte[] data= parts[i + 2] instanceof String ? ((String)parts[i + 2]).getBytes("UTF-8") : (byte[])parts[i + 2];
			part.setDataHandler(new DataHandler(new ByteArrayDataSource(data, parts[i + 1] + "; charset=UTF-8")));
			if (parts[i] != null) {
				part.setFileName((String)parts[i]);
			}
			multipart.addBodyPart(part);
		}
		message.setContent(multipart);
		// saveChanges fills in headers such as Message-ID, which the reply test compares with
		// In-Reply-To.
		message.saveChanges();
		return message;
	}

	/*
	* A new account with detected servers, the incoming protocol and messages per screen as given
	*/
	static void account(String email, String password, int protocol, String messagesPerScreen) {
		// Answering yes takes the detected servers, and the information screen must report that
		// detection succeeded.
		PicoMailTest.newAccount(email, "Да");
		await("Информация");
		assertTrue(text().contains("Успешно завершены"));
		command("Ок");
		type(password);
		command("Дополнительно");
		type(null, null, messagesPerScreen);
		command("POP/IMAP");
		// notifyStateChanged tells the form's listener about the choice made in code, as a user
		// change would.
		choice(0).setSelectedIndex(protocol, true);
		choice(0).notifyStateChanged();
		command("Ок");
		command("Ок");
		command("Сохранить");
		await("Главное меню");
	}

	static void checkMail() {
		select("Проверить почту");
	}

	@Test
	void aDetectedAccountSavesAndChecksMail() {
		mail("ann@localhost", "Hello", "First words");
		PicoMailTest.newAccount("ann@localhost", "Да");
		await("Информация");
		command("Ок");
		type("ann");
		command("Сохранить");
		await("Главное меню");
		checkMail();
		await("INBOX");
		// The first 22 characters are 15 for the sender line and 7 for the subject line with its
		// trailing space.
		assertEquals("carl@localhost\nHello \n", text().substring(0, 22));
		assertTrue(text().contains("First words"));
	}

	@Test
	void checkMailOfSeveralAccountsWithPagesFoldersAndFailures() throws Exception {
		// With two headers per screen for ann, the summary holds Note 3 and Note 2, newest first,
		// and Note 1 moves to the next page.
		for (int i= 1; i <= 3; i++) {
			mail("ann@localhost", "Note " + i, "Text " + i);
		}
		mail("bob@localhost", "For Bob", "Inbox text");
		// Work is created over IMAP and its message is stored straight into the folder without
		// SMTP, so only a folder listing shows it.
		try (Store store= greenMail.getImap().createStore()) {
			store.connect("bob@localhost", "bob");
			store.getFolder("Work").create(Folder.HOLDS_MESSAGES);
		}
		greenMail.getManagers().getImapHostManager().getFolder(greenMail.getUserManager().getUser("bob@localhost"), "Work")
				.store(GreenMailUtil.createTextEmail("bob@localhost", "carl@localhost", "Work plan", "Plan", ServerSetup.SMTP));
		account("ann@localhost", "ann", 0, "2");
		// Protocol index 2 is IMAP, as the by-hand account test shows, so bob's folders appear, as
		// in Work (1).
		account("bob@localhost", "bob", 2, "10");
		checkMail();
		await("Выбор учет. зап.");
		check((List)current(), true, "ann", "bob");
		command("Далее");
		await("Message Summary");
		String shown= text();
		assertTrue(shown.indexOf("Note 3") < shown.indexOf("Note 2") && !shown.contains("Note 1"), shown);
		assertTrue(shown.contains("[ann@localhost]") && shown.contains("Text 3"), shown);
		assertTrue(shown.contains("Work (1)") && shown.contains("For Bob"), shown);
		command("Далее");
		await("INBOX");
		assertTrue(text().contains("Note 1") && !text().contains("Note 2") && !text().contains("For Bob"), text());
		command("Назад");
		await("Message Summary");
		select("Work");
		await("Work");
		assertTrue(text().contains("Work plan"));
		command("Назад");
		command("Назад");
		command("Назад");
		// the first account fails before any header, the next one's headers follow the alert
		greenMail.setUser("ann@localhost", "ann@localhost", "changed");
		checkMail();
		command("Далее");
		await("Ошибка!");
		assertTrue(text().contains("ann@localhost"));
		command("Ок");
		await("Message Summary");
		// Only bob's header is left on the summary, with none of ann's notes.
		assertTrue(text().contains("For Bob") && !text().contains("Note"), text());
	}

	@Test
	void messageDetails() {
		mail("ann@localhost", "Hello", "Body");
		account("ann@localhost", "ann", 0, "10");
		checkMail();
		await("INBOX");
		command("Детали");
		await("Детали");
		assertTrue(text().contains("Subject: Hello\n") && text().contains("From: carl@localhost\n"), text());
	}

	@Test
	void deleteSeveralMessagesAfterTheConfirmation() {
		for (String subject : new String[] { "Keep", "Drop 1", "Drop 2" }) {
			mail("ann@localhost", subject, "Body");
		}
		// Deleting goes through IMAP, so GreenMail keeps only the Keep message afterwards.
		account("ann@localhost", "ann", 2, "10");
		checkMail();
		await("INBOX");
		command("Удалить");
		await("Удалить");
		// Each list label is the sender and the subject on two lines.
		check((List)current(), true, "carl@localhost\nDrop 1", "carl@localhost\nDrop 2");
		command("Ок");
		await("Подтверждение");
		command("Да");
		await("INBOX");
		assertTrue(text().contains("Keep") && !text().contains("Drop"), text());
		assertEquals(1, greenMail.getReceivedMessages().length);
	}

	@Test
	void markReadAndUnread() throws Exception {
		mail("bob@localhost", "Hello", "Body");
		account("bob@localhost", "bob", 3, "10");
		checkMail();
		await("INBOX");
		command("Отмет. как прочит.");
		await("Отмет. как прочит.");
		check((List)current(), true, "carl");
		command("Ок");
		await("INBOX");
		// The SEEN flag on the stored message shows that the mark reached the server; unmarking
		// clears it again.
		assertTrue(greenMail.getReceivedMessages()[0].getFlags().contains(Flags.Flag.SEEN));
		command("Отмет. как непрочит.");
		await("Отмет. как непрочит.");
		check((List)current(), true, "carl");
		command("Ок");
		await("INBOX");
		assertFalse(greenMail.getReceivedMessages()[0].getFlags().contains(Flags.Flag.SEEN));
	}

	@Test
	void searchFindsTheWordsInTheTickedFields() {
		mail("ann@localhost", "Invoice March", "Pay soon");
		mail("ann@localhost", "Lunch", "About the invoice");
		account("ann@localhost", "ann", 0, "10");
		select("Поиск");
		await("Поиск");
		type("invoice");
		// Only the subject field is ticked, so Lunch, which has the word only in its body, is left
		// out.
		check(choice(0), true, "Тема");
		command("Далее");
		await("Результаты поиска");
		assertTrue(text().contains("Invoice March") && !text().contains("Lunch"), text());
	}

	@Test
	void statisticsCountTheTrafficUntilReset() {
		mail("ann@localhost", "Hello", "Body");
		account("ann@localhost", "ann", 0, "10");
		checkMail();
		await("INBOX");
		command("Назад");
		select("Статистика");
		await("Траффик");
		// Checking mail makes the past session count nonzero. The reset zeroes it and stores a
		// reset date, but the month total is kept.
		assertFalse(text().contains("Прошлый сеанс: 0 bytes"), text());
		command("Сброс");
		await("Траффик");
		assertTrue(text().contains("Прошлый сеанс: 0 bytes") && !text().contains("Никогда"), text());
		assertFalse(text().contains("За текущий месяц: 0 bytes"), text());
	}

	/*
	* Pick a new contact as the recipient, preview and send
	*/
	static void sendTo(String list, String name, String email) {
		// list names the recipient command to open. An empty name gives a contact shown by its
		// e-mail alone.
		command(list);
		command("Новый контакт");
		type(name, email);
		command("Сохранить");
		command("Ок");
		command("Ок");
		await("Превью");
		command("Отправить письмо");
	}

	/*
	* The last message in the user's inbox
	*/
	static MimeMessage last(String email) throws Exception {
		// Reads GreenMail's store directly, so the newest message of any user's inbox is found,
		// including ann's own blind copy.
		java.util.List<com.icegreen.greenmail.store.StoredMessage> messages= greenMail.getManagers().getImapHostManager()
				.getInbox(greenMail.getUserManager().getUser(email)).getMessages();
		return messages.get(messages.size() - 1).getMimeMessage();
	}

	@Test
	void writeAndSendWithSignatureAndBlindCopy() throws Exception {
		account("ann@localhost", "ann", 0, "10");
		select("Учетные записи");
		select("ann");
		command("Дополнительно");
		type(null, "-- Ann");
		check(choice(2), true, "Bcc to self");
		command("Ок");
		command("Сохранить");
		select("Отправить письмо");
		((TextBox)await("Тема")).setString("Plans");
		command("Текст");
		((TextBox)await("Текст сообщения")).setString("See you at noon");
		sendTo("Кому", "Bob", "bob@localhost");
		await("Информация");
		// Two deliveries: one to bob, and ann's blind copy of her own message.
		assertTrue(greenMail.waitForIncomingEmail(5000, 2));
		assertEquals("Plans", last("ann@localhost").getSubject());
		MimeMessage message= last("bob@localhost");
		assertEquals("Plans", message.getSubject());
		// The signature follows the text after a blank line. Carriage returns are dropped because
		// MIME text lines end in CRLF.
		assertEquals("See you at noon\n\n-- Ann", PicoMailServer.plainText(message).replace("\r", ""));
	}

	@Test
	void replyAllReachesTheOriginalsRecipientsAndForwardCarriesTheAttachments() throws Exception {
		MimeMessage original= message("ann@localhost", "Trip", null, "text/plain", "Tickets attached", "tickets.txt", "text/plain", "SEAT 12A");
		// Bob on CC is what reply-to-all must carry over besides the sender carl.
		original.addRecipients(jakarta.mail.Message.RecipientType.CC, "bob@localhost");
		GreenMailUtil.sendMimeMessage(original);
		account("ann@localhost", "ann", 2, "10");
		checkMail();
		await("INBOX");
		select("INBOX");
		await("INBOX");
		((List)current()).setSelectedIndex(1, true);
		command("Ответить группе");
		assertEquals("Re: Trip", ((TextBox)await("Тема")).getString());
		command("Ок");
		command("Ок");
		command("Ок");
		await("Превью");
		assertTrue(text().contains("Кому:\n carl@localhost") && text().contains(" bob@localhost"), text());
		command("Отправить письмо");
		await("Информация");
		command("Ок");
		await("INBOX");
		command("Пересылка");
		command("Вложения");
		// A forward starts with the original's attachment already ticked.
		assertTrue(choice(0).isSelected(0));
		command("Ок");
		command("Текст");
		((TextBox)await("Текст сообщения")).setString("FYI");
		sendTo("Кому", "Dan", "dan@localhost");
		await("Информация");
		assertTrue(greenMail.waitForIncomingEmail(5000, 6));
		MimeMessage reply= last("bob@localhost");
		// The reply is tied to the original by its Message-ID.
		assertEquals(original.getMessageID(), reply.getHeader("In-Reply-To")[0]);
		assertEquals("Re: Trip", last("carl@localhost").getSubject());
		String forward= GreenMailUtil.getBody(last("dan@localhost"));
		// The forwarded body carries both the attachment's content and its file name.
		assertTrue(forward.contains("SEAT 12A") && forward.contains("tickets.txt"), forward);
	}

	@Test
	void tellAFriendSendsThePrefilledMessage() throws Exception {
		account("ann@localhost", "ann", 0, "10");
		select("Рассказать другу");
		await("Тема");
		sendTo("Кому", "", "bob@localhost");
		await("Информация");
		assertTrue(greenMail.waitForIncomingEmail(5000, 1));
		MimeMessage message= last("bob@localhost");
		assertEquals("Приложение PicoMail", message.getSubject());
		assertTrue(PicoMailServer.plainText(message).contains("acme.example/wap"));
	}

	@Test
	void aRefusedSmtpLoginIsReported() {
		account("ann@localhost", "ann", 0, "10");
		select("Учетные записи");
		select("ann");
		command("Дополнительно");
		command("SMTP");
		// A wrong SMTP password is typed, so sending must end with the send error.
		type(null, null, null, "wrong");
		command("Ок");
		command("Ок");
		command("Сохранить");
		select("Отправить письмо");
		((TextBox)await("Тема")).setString("Hi");
		command("Текст");
		((TextBox)await("Текст сообщения")).setString("Text");
		sendTo("Кому", "", "bob@localhost");
		await("Ошибка!");
		assertTrue(text().contains("Ошибка при отправке письма"));
	}

	static byte[] png() throws java.io.IOException {
		java.io.ByteArrayOutputStream bytes= new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(300, 200, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", bytes);
		return bytes.toByteArray();
	}

	@Test
	void readAnHtmlMessageWithItsAttachments() throws Exception {
		MimeMessage message= message("ann@localhost", "News", null, "text/html", "<p><b>Bold words</b> and <a href='http://example.org/'>a link</a>"
				+ " <img src='cid:pic'> <a href='tel:+100'>Call us</a></p>", null, "image/png", png(),
				"notes.txt", "text/plain", "Meeting notes", "eve.vcf", "text/vcard", "BEGIN:VCARD\nFN:Eve\nEMAIL:eve@example.org\nEND:VCARD");
		((MimeMultipart)message.getContent()).getBodyPart(1).setHeader("Content-ID", "<pic>");
		// saveChanges runs again after Content-ID <pic> was set. That ID matches cid:pic in the
		// HTML, so the image belongs inline.
		message.saveChanges();
		GreenMailUtil.sendMimeMessage(message);
		account("ann@localhost", "ann", 0, "10");
		select("Настройки");
		command("Дополнительно");
		// A small limit of 1000 makes the app ask before loading this message as a large one.
		type("1000");
		command("Ок");
		command("Ок");
		checkMail();
		await("INBOX");
		select("carl");
		await("Большое сообщение");
		command("Да");
		Form form= (Form)await("News");
		// Screen text joins the form items with |, so the bold text, the plain text and the link
		// are separate items.
		assertTrue(text().startsWith("Bold words|and|a link|"), text());
		assertTrue(form.get(3) instanceof ImageItem);
		// The tel: link is reached through a Call command, and each attachment through a select
		// command on an item starting with its file name.
		item("Call", "Call us");
		item("Выбор", "notes.txt (");
		await("Текст сообщения");
		assertEquals("Meeting notes|", text());
		command("Назад");
		await("News");
		item("Выбор", "eve.vcf (");
		await("Текст сообщения");
		// A vCard attachment opens as an offer to edit the contact, and the contact list then
		// holds Eve.
		assertEquals("Изменить: Eve <eve@example.org>|", text());
		for (int i= 0; i < 4; i++) {
			command("Назад");
		}
		select("Контакты");
		assertEquals("Eve <eve@example.org>|", text());
	}

	@Test
	void usersGuideLinksImagesAndFormsByGetAndPost() throws Exception {
		// A local site on a free port. /pic.png serves the image, /echo shows the method, raw
		// query and body, and any other path gets a page with an image, a GET form and a POST
		// form.
		com.sun.net.httpserver.HttpServer site= com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/", exchange -> {
			String path= exchange.getRequestURI().getPath();
			byte[] page= path.equals("/pic.png") ? png() : ("<html><head><title>" + path + "</title></head><body>" + (path.equals("/echo")
					? exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " " + new String(exchange.getRequestBody().readAllBytes())
					: "<img src='/pic.png'><form action='/echo'><input name='q'><input type='submit' value='Go'></form>"
					+ "<form action='/echo' method='post'><input type='password' name='p'><input type='submit' value='Send'></form>") + "</body></html>").getBytes("UTF-8");
			exchange.getResponseHeaders().add("Content-Type", path.equals("/pic.png") ? "image/png" : "text/html; charset=UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		site.start();
		try {
			select("Руководство пользователя");
			await("Руководство пользователя");
			assertTrue(text().contains("Проверить почту"));
			item("Выбор", "О приложении");
			await("О приложении");
			assertTrue(text().contains("by Acme Mobile"));
			command("Назад");
			command("Назад");
			GreenMailUtil.sendMimeMessage(message("ann@localhost", "Links", null, "text/html",
					"<a href='http://localhost:" + site.getAddress().getPort() + "/form'>form</a>"));
			account("ann@localhost", "ann", 0, "10");
			checkMail();
			await("INBOX");
			select("carl");
			await("Links");
			item("Выбор", "form");
			await("/form");
			item("Zoom", null);
			await("Zoom Image");
			command("Назад");
			// The two values go into the query field and the password field.
			type("hello world", "secret");
			item("Отправить", "Go");
			await("/echo");
			// The GET form sends its field in the query, with the space encoded as +. The POST
			// form has no query and sends p=secret in the body.
			assertEquals("GET q=hello+world|", text());
			command("Назад");
			item("Отправить", "Send");
			await("/echo");
			assertEquals("POST null p=secret|", text());
		} finally {
			site.stop(0);
		}
	}
}
