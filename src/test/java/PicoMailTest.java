/*
 * Runs the PicoMail MIDlet in the emulator through the jobs that need no mail server: the app
 * password, connection settings, accounts and contacts, writing up to the preview, pause and
 * resume, a failed request and contact labels. Each test starts the app and confirms the start
 * screen to reach the main menu, and restarts it to check what was saved. newAccount and
 * addAccount are shared with the mail tests.
 */
import static javax.microedition.lcdui.Screens.*;
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/*
* PicoMail's jobs that stay on the phone
*/
class PicoMailTest {
	@BeforeEach
	void startPicoMail() {
		start();
		assertTrue(text().contains("PicoMail 1.0"));
		command("Ок");
		await("Главное меню");
	}

	/*
	* Set up an account by hand: e-mail, password, incoming and outgoing server
	*/
	static void addAccount(String email, String popServer, String smtpServer) {
		newAccount(email, "Нет");
		await("Новая учет. зап.");
		type("secret");
		command("Дополнительно");
		await("Доп. настройки");
		command("POP/IMAP");
		// 110 and 25 are the standard POP3 and SMTP ports, typed only when a server name is given.
		type(popServer, popServer.length() == 0 ? "" : "110");
		command("Ок");
		command("SMTP");
		type(smtpServer, smtpServer.length() == 0 ? "" : "25");
		command("Ок");
		command("Ок");
		command("Сохранить");
	}

	/*
	* A new account's e-mail, and the answer to server detection
	*/
	static void newAccount(String email, String detection) {
		select("Учетные записи");
		// With saved accounts, the accounts screen is a list that needs the new-account command;
		// with none, the new-account form opens directly.
		if (current() instanceof List) {
			command("Новая учет. зап.");
		}
		await("Новая учет. зап.");
		type(email);
		command("Сохранить");
		await("Настройки e-mail");
		command(detection);
	}

	@Test
	void appPasswordIsAskedOnTheNextStart() {
		select("Настройки");
		type("secret");
		command("Ок");
		await("Главное меню");
		restart();
		command("Ок");
		await("PicoMail пароль");
		type("wrong");
		command("Ок");
		// A wrong password keeps the password screen with its field emptied.
		assertEquals("|", text());
		type("secret");
		command("Ок");
		await("Главное меню");
		restart();
		command("Ок");
		command("Выход");
		// After exit, the emulator's current MIDlet is no longer PicoMail.
		assertNotEquals("PicoMail", midlet().getClass().getName());
	}

	@Test
	void connectionSettingsAreSavedAndTheirPortsFollowTheProtocol() {
		select("Настройки");
		command("Дополнительно");
		await("Доп. настройки");
		ChoiceGroup protocol= choice(0);
		protocol.setSelectedIndex(1, true);
		protocol.notifyStateChanged();
		// Choosing https relabels the port choices with 443 first, matching the URL Connection
		// builds for protocol 1.
		assertEquals("443", choice(1).getString(0));
		choice(1).setSelectedIndex(1, true);
		type("20000");
		command("Ок");
		await("Настройки");
		command("Ок");
		restart();
		command("Ок");
		select("Настройки");
		command("Дополнительно");
		assertEquals(1, choice(0).getSelectedIndex());
		assertEquals("8443", choice(1).getString(choice(1).getSelectedIndex()));
		assertEquals("https,|8443,|20000|", text());
	}

	@Test
	void accountsByHand() {
		newAccount("me@example.org", "Нет");
		await("Новая учет. зап.");
		type("secret");
		command("Сохранить");
		await("Ошибка!");
		// Saving with no incoming server fails with an error naming POP / IMAP and then opens the
		// extra settings.
		assertTrue(text().contains("POP / IMAP"));
		command("Ок");
		await("Доп. настройки");
		type("Me", "-- Me", "5", "30");
		check(choice(1), false, "Дата");
		check(choice(2), true, "Bcc to self", "Включить спам-фильтр");
		command("POP/IMAP");
		await("POP/IMAP настройки");
		ChoiceGroup protocol= choice(0);
		protocol.setSelectedIndex(2, true);
		protocol.notifyStateChanged();
		assertTrue(text().contains("All,"));
		type("imap.example.org", "143", "Work");
		command("Ок");
		command("Графика");
		choice(0).setSelectedIndex(1, true);
		command("Ок");
		command("Ок");
		command("Сохранить");
		await("Внимание!");
		// A missing outgoing server only warns; the account is still saved and survives the
		// restart.
		assertTrue(text().contains("Missing Outgoing"));
		command("Ок");
		await("Главное меню");
		restart();
		command("Ок");
		select("Учетные записи");
		await("Учетные записи");
		assertEquals("Me <me@example.org>|", text());
		select("Me");
		await("Изменение учет. зап.");
		assertEquals("me@example.org|secret|", text());
		command("Дополнительно");
		assertEquals("Me|-- Me|HTML,|5|От кого,Тема,|30|Bcc to self,Включить спам-фильтр,|", text());
		type(null, null, "", "");
		command("POP/IMAP");
		assertEquals("IMAP,|imap.example.org|143|All,|Work|", text());
		command("Ок");
		command("Графика");
		assertEquals("Нет,|Среднее,|", text());
		command("Ок");
		command("Ок");
		type("you@example.org");
		command("Сохранить");
		await("Внимание!");
		command("Ок");
		select("Учетные записи");
		assertEquals("Me <you@example.org>|", text());
		command("Удалить");
		await("Подтверждение");
		command("Нет");
		await("Учетные записи");
		command("Удалить");
		command("Да");
		await("Главное меню");
		restart();
		command("Ок");
		select("Учетные записи");
		// With the last account deleted, the accounts entry goes straight to the new-account form.
		await("Новая учет. зап.");
	}

	@Test
	void contactsAreKeptSortedByNameElseEmail() {
		select("Контакты");
		await("Новый контакт");
		type("Zed", "");
		command("Сохранить");
		// A contact without an e-mail is refused.
		await("Ошибка!");
		command("Ок");
		type(null, "zed@example.org");
		command("Сохранить");
		for (String[] contact : new String[][] { { "", "amy@example.org" }, { "Bob", "bob@example.org" } }) {
			select("Контакты");
			command("Новый контакт");
			type(contact);
			command("Сохранить");
			await("Главное меню");
		}
		restart();
		command("Ок");
		select("Контакты");
		// Sorted by name, else by e-mail. amy comes before Bob, so the order ignores case, since
		// plain string order would put B before a.
		assertEquals("amy@example.org|Bob <bob@example.org>|Zed <zed@example.org>|", text());
		select("Bob");
		await("Изменить контакт");
		type("Bobby");
		command("Сохранить");
		// the port choices still follow the protocol after a contact was edited
		select("Настройки");
		command("Дополнительно");
		choice(0).setSelectedIndex(1, true);
		choice(0).notifyStateChanged();
		assertEquals("443", choice(1).getString(0));
		command("Назад");
		command("Назад");
		select("Контакты");
		select("Zed");
		command("Назад");
		await("Контакты");
		((List)current()).setSelectedIndex(0, true);
		// Index 0 is amy, whom the confirmation names before deleting.
		command("Удалить");
		await("Подтверждение");
		assertTrue(text().contains("amy@example.org"));
		command("Да");
		await("Контакты");
		assertEquals("Bobby <bob@example.org>|Zed <zed@example.org>|", text());
	}

	@Test
	void writeUpToThePreviewWithItsWarnings() {
		select("Контакты");
		type("", "1@example.org");
		command("Сохранить");
		select("Отправить письмо");
		// Sending with no account at all is an error.
		await("Ошибка!");
		command("Ок");
		addAccount("me@example.org", "pop.example.org", "");
		command("Ок");
		select("Отправить письмо");
		await("Тема");
		// An account with no SMTP server lets the message be started but refuses it with an SMTP
		// error.
		command("Ок");
		await("Ошибка!");
		assertTrue(text().contains("SMTP"));
		command("Ок");
		await("Тема");
		command("Назад");
		// Leaving the message asks for confirmation.
		await("Подтверждение");
		command("Да");
		await("Главное меню");
		addAccount("you@example.org", "pop.example.org", "smtp.example.org");
		select("Отправить письмо");
		await("От кого");
		// With two accounts, the sender is chosen from a list.
		check((List)current(), true, "you@example.org");
		command("Ок");
		command("Ок");
		await("Внимание!");
		command("Ок");
		((TextBox)await("Тема")).setString("Hello");
		command("Ок");
		await("Внимание!");
		command("Ок");
		command("Текст");
		command("Ок");
		await("Ошибка!");
		// No recipients is an error.
		assertTrue(text().contains("получатели"));
		command("Ок");
		command("Кому");
		await("Кому");
		command("Новый контакт");
		type("Ann", "ann@example.org");
		command("Сохранить");
		await("Кому");
		// A contact created from the recipient list is ticked at once.
		assertEquals(1, countSelected());
		command("A-Z");
		assertEquals("A|", text());
		command("Назад");
		command("Ок");
		command("Ок");
		await("Превью");
		// The preview lists sender, recipients and subject, each under its heading.
		assertEquals("От кого:\n you@example.org\n\nКому:\n Ann <ann@example.org>\n\nТема:\nHello\n\n|", text());
	}

	static int countSelected() {
		List list= (List)current();
		// getSelectedFlags fills the array and returns how many entries are selected.
		return list.getSelectedFlags(new boolean[list.size()]);
	}

	@Test
	void tellAFriendFillsInTheMessage() {
		addAccount("me@example.org", "pop.example.org", "smtp.example.org");
		select("Рассказать другу");
		assertEquals("Приложение PicoMail", ((TextBox)await("Тема")).getString());
		command("Кому");
		command("Новый контакт");
		type("", "friend@example.org");
		command("Сохранить");
		command("Ок");
		command("Ок");
		await("Превью");
		assertTrue(text().contains("friend@example.org"));
		assertTrue(text().contains("Перейдите по ссылке и скачайте"));
	}

	@Test
	void pauseAndResumeComeBackToTheSameScreenAndExitQuits() throws Exception {
		select("Статистика");
		Displayable statistics= await("Траффик");
		// MIDletBridge drives the pause and resume calls. Another screen shown meanwhile must not
		// replace the statistics screen on resume.
		MIDletBridge.getMIDletAccess(midlet()).pauseApp();
		Display.getDisplay(midlet()).setCurrent(new Form("Другое"));
		await("Другое");
		MIDletBridge.getMIDletAccess(midlet()).startApp();
		sync();
		assertSame(statistics, current());
		command("Ок");
		command("Выход");
		assertNotEquals("PicoMail", midlet().getClass().getName());
	}

	@Test
	void aRequestWithNoServerUpShowsTheErrorAndReturns() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		// Points the proxy at local port 9 instead of the server, and the alert's OK leads back to
		// the main menu.
		System.setProperty("http.proxyPort", "9");
		select("О приложении");
		await("Ошибка!");
		command("OK");
		await("Главное меню");
	}

	@Test
	void contactLabelIsReadBack() {
		// Round-trips labels: a named contact splits back into name and e-mail, and a nameless one
		// keeps an empty name.
		Contact named= new Contact(new Contact(-1, "Ann Lee", "ann@example.org").toString());
		assertEquals("Ann Lee", named.name);
		assertEquals("ann@example.org", named.email);
		Contact plain= new Contact(new Contact(-1, "", "bob@example.org").toString());
		assertEquals("", plain.name);
		assertEquals("bob@example.org", plain.email);
	}
}
