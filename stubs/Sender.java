/*
* Stand-in for the PicoMail server, mode 9: sends what PicoMail wrote through Angus Mail's SMTP
* to the server that the SENDER block names; replies and forwards read the original message
* through the ACCOUNT block.
*/
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Store;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.jsoup.nodes.Entities;

class Sender {
	/*
	* Send the message of the request; false when it failed
	*/
	static boolean send(DataInputStream in) throws IOException {
		String name= in.readUTF();
		String email= in.readUTF();
		byte protocol= in.readByte();
		String server= in.readUTF();
		int port= in.readInt();
		String username= in.readUTF();
		String password= in.readUTF();
		String signature= in.readUTF();
		byte htmlMode= in.readByte();
		byte bccSelf= in.readByte();
		byte mode= in.readByte();
		boolean withAttachments= false;
		PicoMailServer.Account account= null;
		String folderName= "";
		int number= 0;
		if (mode > 0) {
			withAttachments= in.readBoolean();
			account= new PicoMailServer.Account(in);
			folderName= in.readUTF();
			number= in.readInt();
		}
		String subject= in.readUTF();
		List<InternetAddress> to= readPeople(in);
		List<InternetAddress> cc= readPeople(in);
		List<InternetAddress> bcc= readPeople(in);
		String text= in.readUTF();
		Store store= null;
		try {
			MimeMessage message= new MimeMessage(PicoMailServer.SESSION);
			InternetAddress sender= new InternetAddress(email, name, "UTF-8");
			message.setFrom(sender);
			if (bccSelf == 1) {
				bcc.add(sender);
			}
			message.setRecipients(Message.RecipientType.TO, to.toArray(new InternetAddress[0]));
			message.setRecipients(Message.RecipientType.CC, cc.toArray(new InternetAddress[0]));
			message.setRecipients(Message.RecipientType.BCC, bcc.toArray(new InternetAddress[0]));
			message.setSubject(subject, "UTF-8");
			String body= signature.isEmpty() ? text : text + "\n\n" + signature;
			List<Part> attachments= new ArrayList<>();
			if (account != null) {
				store= account.connect();
				Folder folder= account.folder(store, folderName);
				folder.open(Folder.READ_ONLY);
				Message original= account.find(folder, number);
				if (original != null) {
					String quoted= PicoMailServer.plainText(original);
					if (mode == 1) {
						String id= PicoMailServer.header(original, "Message-ID");
						String references= PicoMailServer.header(original, "References");
						message.setHeader("In-Reply-To", id);
						message.setHeader("References", references.isEmpty() ? id : references + " " + id);
						body+= "\n\n" + quoted.replaceAll("(?m)^", "> ");
					} else {
						body+= "\n\n---------- Forwarded message ----------\n" + quoted;
						if (withAttachments) {
							collectAttachments(original, attachments);
						}
					}
				}
			}
			MimeMultipart alternative= new MimeMultipart("alternative");
			MimeBodyPart plain= new MimeBodyPart();
			plain.setText(body, "UTF-8");
			alternative.addBodyPart(plain);
			if (htmlMode == 0) {
				MimeBodyPart html= new MimeBodyPart();
				html.setText("<html><body>" + Entities.escape(body).replace("\n", "<br>\n") + "</body></html>", "UTF-8", "html");
				alternative.addBodyPart(html);
			}
			MimeMultipart mixed= new MimeMultipart("mixed");
			MimeBodyPart content= new MimeBodyPart();
			content.setContent(alternative);
			mixed.addBodyPart(content);
			for (Part attachment : attachments) {
				MimeBodyPart copy= new MimeBodyPart();
				copy.setDataHandler(attachment.getDataHandler());
				copy.setFileName(attachment.getFileName());
				copy.setDisposition(Part.ATTACHMENT);
				mixed.addBodyPart(copy);
			}
			if (!attachments.isEmpty()) {
				message.setContent(mixed);
			} else if (htmlMode == 0) {
				message.setContent(alternative);
			} else {
				message.setText(body, "UTF-8");
			}
			message.saveChanges();
			Transport transport= PicoMailServer.SESSION.getTransport(protocol == 1 ? "smtps" : "smtp");
			if (username.isEmpty()) {
				transport.connect(server, port, null, null);
			} else {
				transport.connect(server, port, username, password);
			}
			try {
				transport.sendMessage(message, message.getAllRecipients());
			} finally {
				transport.close();
			}
			return true;
		} catch (MessagingException e) {
			return false;
		} finally {
			try {
				if (store != null) {
					store.close();
				}
			} catch (MessagingException e) {
			}
		}
	}

	private static List<InternetAddress> readPeople(DataInputStream in) throws IOException {
		List<InternetAddress> people= new ArrayList<>();
		int count= in.readInt();
		for (int i= 0; i < count; i++) {
			String name= in.readUTF();
			people.add(new InternetAddress(in.readUTF(), name, "UTF-8"));
		}
		return people;
	}

	static void collectAttachments(Part part, List<Part> attachments) throws MessagingException, IOException {
		if (part.isMimeType("multipart/*")) {
			Multipart multipart= (Multipart)part.getContent();
			for (int i= 0; i < multipart.getCount(); i++) {
				collectAttachments(multipart.getBodyPart(i), attachments);
			}
		} else if (part.getFileName() != null || Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
			attachments.add(part);
		}
	}
}
