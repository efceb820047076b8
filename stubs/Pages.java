/*
* Stand-in for the PicoMail server, modes 4, 5 and 10: turns a message, its attachments and web
* pages (fetched with jsoup, the stand-in's own pages from its resources) into PicoMail's ELEMENTS.
*/
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Store;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

class Pages {
	// the cookies of each server token
	private static final Map<String, Map<String, String>> COOKIES= new HashMap<>();
	private final PicoMailServer.Header header;
	private final DataOutputStream out;
	private String token;
	private Message message;

	Pages(PicoMailServer.Header header, DataOutputStream out) {
		this.header= header;
		this.out= out;
	}

	void answer(DataInputStream in) throws IOException {
		token= header.token;
		if (token.isEmpty()) {
			token= UUID.randomUUID().toString();
			out.writeByte(8);
			out.writeUTF(token);
		}
		if (header.mode == 4) {
			PicoMailServer.Account account= new PicoMailServer.Account(in);
			String folder= in.readUTF();
			int number= in.readInt();
			showMessage(account, folder, number, in.readUTF());
		} else if (header.mode == 5) {
			fetch(in.readUTF(), null);
		} else {
			fetch(in.readUTF(), in.readUTF());
		}
	}

	/*
	* Mode 4: the message, a large one after the user's yes, or one of its attachments
	*/
	private void showMessage(PicoMailServer.Account account, String name, int number, String target) throws IOException {
		try (Store store= account.connect()) {
			Folder folder= account.folder(store, name);
			folder.open(Folder.READ_WRITE);
			message= account.find(folder, number);
			if (message == null) {
				text(0, "Сообщение не найдено");
				return;
			}
			List<Part> attachments= new ArrayList<>();
			Sender.collectAttachments(message, attachments);
			if (target.startsWith("a")) {
				showAttachment(attachments.get(Integer.parseInt(target.substring(1))));
			} else if (target.isEmpty() && header.maxSize > 0 && message.getSize() > header.maxSize) {
				out.writeByte(6);
				out.writeUTF("Большое сообщение");
				out.writeUTF("Размер сообщения " + message.getSize() + " байт. Загрузить?");
				out.writeUTF("m");
			} else {
				if (account.imap()) {
					message.setFlag(jakarta.mail.Flags.Flag.SEEN, true);
				}
				out.writeByte(5);
				out.writeUTF(PicoMailServer.text(message.getSubject()));
				String html= findHtml(message);
				if (html != null) {
					render(Jsoup.parse(html));
				} else {
					plain(PicoMailServer.plainText(message));
				}
				for (int i= 0; i < attachments.size(); i++) {
					Part part= attachments.get(i);
					out.writeByte(2);
					out.writeUTF(part.getFileName() + " (" + Math.max(part.getSize(), 0) + " bytes)");
					out.writeUTF("a" + i);
					byte[] icon= part.isMimeType("image/*") ? image(part.getInputStream().readAllBytes(), 48) : null;
					out.writeInt(icon == null ? -1 : icon.length);
					if (icon != null) {
						out.write(icon);
					}
				}
			}
			folder.close(false);
		} catch (MessagingException e) {
			text(0, String.valueOf(e.getMessage()));
		}
	}

	private void showAttachment(Part part) throws IOException, MessagingException {
		String name= String.valueOf(part.getFileName()).toLowerCase();
		if (part.isMimeType("text/vcard") || part.isMimeType("text/x-vcard") || name.endsWith(".vcf")) {
			String contactName= "";
			for (String line : new String(part.getInputStream().readAllBytes(), "UTF-8").split("\r?\n")) {
				String upper= line.toUpperCase();
				if (upper.startsWith("FN")) {
					contactName= line.substring(line.indexOf(':') + 1).trim();
				} else if (upper.startsWith("EMAIL")) {
					out.writeByte(7);
					out.writeUTF(contactName);
					out.writeUTF(line.substring(line.indexOf(':') + 1).trim());
				}
			}
		} else if (part.isMimeType("text/*")) {
			plain(String.valueOf(part.getContent()));
		} else if (part.isMimeType("image/*")) {
			writeImage(part.getInputStream().readAllBytes(), "", "", true);
		} else {
			text(0, part.getFileName() + ": " + part.getContentType().split(";")[0] + ", " + part.getSize() + " bytes");
		}
	}

	private static String findHtml(Part part) throws MessagingException, IOException {
		if (part.isMimeType("text/html") && !Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition())) {
			return String.valueOf(part.getContent());
		}
		if (part.isMimeType("multipart/*")) {
			Multipart multipart= (Multipart)part.getContent();
			for (int i= 0; i < multipart.getCount(); i++) {
				String html= findHtml(multipart.getBodyPart(i));
				if (html != null) {
					return html;
				}
			}
		}
		return null;
	}

	/*
	* The message part with the given Content-ID
	*/
	private static Part findPart(Part part, String id) throws MessagingException, IOException {
		if (part.isMimeType("multipart/*")) {
			Multipart multipart= (Multipart)part.getContent();
			for (int i= 0; i < multipart.getCount(); i++) {
				Part found= findPart(multipart.getBodyPart(i), id);
				if (found != null) {
					return found;
				}
			}
		} else if (("<" + id + ">").equals(PicoMailServer.header(part, "Content-ID"))) {
			return part;
		}
		return null;
	}

	/*
	* Modes 5 and 10: a page or an image fetched by GET, or a form's POST
	*/
	private void fetch(String url, String query) throws IOException {
		URL address= new URL(url);
		if (address.getHost().equals("proxy.acme.example")) {
			InputStream page= Pages.class.getResourceAsStream(address.getPath().substring(address.getPath().lastIndexOf('/')));
			if (page == null) {
				text(0, "Страница не найдена");
				return;
			}
			render(Jsoup.parse(page, "UTF-8", url));
			return;
		}
		Map<String, String> cookies= COOKIES.computeIfAbsent(token, key -> new HashMap<>());
		Connection.Response response;
		try {
			Connection connection= Jsoup.connect(url).proxy(Proxy.NO_PROXY).cookies(cookies).ignoreContentType(true)
					.ignoreHttpErrors(true).method(query == null ? Connection.Method.GET : Connection.Method.POST);
			if (query != null) {
				connection.header("Content-Type", "application/x-www-form-urlencoded").requestBody(query);
			}
			response= connection.execute();
		} catch (IOException e) {
			text(0, "Страница недоступна: " + e.getMessage());
			return;
		}
		cookies.putAll(response.cookies());
		String type= String.valueOf(response.contentType());
		if (type.startsWith("image/")) {
			writeImage(response.bodyAsBytes(), "", "", true);
		} else if (type.startsWith("text/html")) {
			render(response.parse());
		} else {
			plain(response.body());
		}
	}

	/*
	* HTML to elements
	*/
	private void render(Document document) throws IOException {
		if (!document.title().isEmpty()) {
			out.writeByte(5);
			out.writeUTF(document.title());
		}
		walk(document.body(), 0, "");
	}

	private void walk(Node node, int style, String link) throws IOException {
		if (node instanceof TextNode) {
			String text= ((TextNode)node).text().replaceAll("\\s+", " ");
			if (!text.trim().isEmpty()) {
				text(style, text);
			}
			return;
		}
		if (!(node instanceof Element)) {
			return;
		}
		Element element= (Element)node;
		String tag= element.normalName();
		boolean block= element.isBlock() || tag.equals("br");
		if (block) {
			text(0, "\n");
		}
		if (tag.equals("b") || tag.equals("strong") || tag.matches("h[1-6]")) {
			style|= 1;
		} else if (tag.equals("i") || tag.equals("em")) {
			style|= 2;
		}
		if (tag.equals("script") || tag.equals("style")) {
			return;
		} else if (tag.equals("img")) {
			image(element, link);
		} else if (tag.equals("a") && element.hasAttr("href") && element.select("img").isEmpty()) {
			String href= element.attr("href").startsWith("mailto:") || element.attr("href").startsWith("tel:")
					? element.attr("href") : element.absUrl("href");
			if (href.startsWith("tel:")) {
				out.writeByte(13);
				out.writeUTF(element.text());
				out.writeUTF(href);
			} else {
				out.writeByte(4);
				out.writeBoolean(!(href.startsWith("mailto:") || href.startsWith("http:") || href.startsWith("https:")));
				out.writeUTF(element.text());
				out.writeUTF(href);
			}
		} else if (tag.equals("input")) {
			String type= element.attr("type").toLowerCase();
			int code= type.equals("password") ? 2 : type.equals("submit") ? 3 : type.isEmpty() || type.equals("text") || type.equals("email") ? 1 : 0;
			if (code != 0) {
				out.writeByte(11);
				out.writeByte(code);
				out.writeUTF(code == 3 ? (element.hasAttr("value") ? element.attr("value") : "Submit") : element.attr("name"));
				out.writeInt(element.hasAttr("maxlength") ? Integer.parseInt(element.attr("maxlength")) : 256);
			}
		} else {
			if (tag.equals("form")) {
				out.writeByte(10);
				out.writeUTF(element.absUrl("action").isEmpty() ? element.baseUri() : element.absUrl("action"));
				out.writeBoolean(element.attr("method").equalsIgnoreCase("post"));
			}
			for (Node child : element.childNodes()) {
				walk(child, style, tag.equals("a") ? element.absUrl("href") : link);
			}
			if (tag.equals("form")) {
				out.writeByte(12);
			}
		}
		if (block) {
			text(0, "\n");
		}
	}

	private void image(Element element, String link) throws IOException {
		if (!header.images) {
			return;
		}
		String source= element.attr("src");
		byte[] data;
		try {
			if (source.startsWith("cid:") && message != null) {
				Part part= findPart(message, source.substring(4));
				data= part == null ? null : part.getInputStream().readAllBytes();
				source= "";
			} else {
				source= element.absUrl("src");
				data= Jsoup.connect(source).proxy(Proxy.NO_PROXY).ignoreContentType(true).execute().bodyAsBytes();
			}
		} catch (IOException | MessagingException | IllegalArgumentException e) {
			data= null;
		}
		if (data != null) {
			writeImage(data, source, link, false);
		}
	}

	/*
	* An image: scaled down for low and medium quality unless zoomed, PNG unless the phone takes its type
	*/
	private void writeImage(byte[] data, String imageUrl, String linkUrl, boolean zoom) throws IOException {
		byte[] image= image(data, zoom || header.quality == 2 ? 0 : header.quality == 0 ? 64 : 128);
		if (image != null) {
			out.writeByte(3);
			out.writeBoolean(false);
			out.writeInt(image.length);
			out.write(image);
			out.writeUTF(imageUrl);
			out.writeUTF(linkUrl);
		}
	}

	private byte[] image(byte[] data, int limit) throws IOException {
		BufferedImage image= ImageIO.read(new ByteArrayInputStream(data));
		if (image == null) {
			return null;
		}
		boolean gif= data.length > 3 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F';
		boolean jpeg= data.length > 2 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8;
		boolean png= data.length > 3 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
		boolean small= limit == 0 || image.getWidth() <= limit;
		if (small && (png || gif && header.gif || jpeg && header.jpeg)) {
			return data;
		}
		if (!small) {
			int height= Math.max(1, image.getHeight() * limit / image.getWidth());
			BufferedImage scaled= new BufferedImage(limit, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D graphics= scaled.createGraphics();
			graphics.drawImage(image, 0, 0, limit, height, null);
			graphics.dispose();
			image= scaled;
		}
		ByteArrayOutputStream bytes= new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	private void plain(String text) throws IOException {
		for (String line : text.split("\r?\n")) {
			text(0, line + "\n");
		}
	}

	private void text(int style, String text) throws IOException {
		out.writeByte(1);
		out.writeByte(style);
		out.writeUTF(text);
	}
}
