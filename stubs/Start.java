/*
* Start for runs on this machine: GreenMail with the README's two mailboxes on the standard mail
* ports, the PicoMail server's stand-in, then PicoMail in MicroEmulator's window, its HTTP
* pointed at the stand-in. Closing the emulator stops the rest.
*/
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

public class Start {
	public static void main(String[] args) throws Exception {
		GreenMail greenMail= new GreenMail(ServerSetup.ALL);
		greenMail.start();
		greenMail.setUser("ann@localhost", "ann@localhost", "ann");
		greenMail.setUser("bob@localhost", "bob@localhost", "bob");
		PicoMailServer server= new PicoMailServer(8118);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.port());
		org.microemu.app.Main.main(new String[] { "PicoMail" });
	}
}
