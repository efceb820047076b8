/*
 * Sends one binary request to the PicoMail server over HTTP on its own thread and hands the
 * buffered reply to a ServerEvents receiver on the display's event thread. The constructor writes
 * the fixed header, callers append their own fields with the write methods, and then they start
 * the thread. onResponse then reads the reply fields in order through the read methods.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/*
* One request to the PicoMail server and its response
*/
class Connection extends Thread {
	private Display display;
	private Displayable returnScreen;
	private ServerEvents events;
	private byte mode;
	/**
	 * The request is built in memory, and run sends whatever was written before it starts.
	 */
	private ByteArrayOutputStream request= new ByteArrayOutputStream();
	private DataOutputStream output= new DataOutputStream(request);
	private DataInputStream input;
	private HttpConnection http;
	private boolean cancelled= false;

	/*
	* Class constructor, writes the request header
	*/
	Connection(Display display, ServerEvents events, byte mode, boolean includeToken,
			boolean includeImages, byte imageQuality) {
		this.display= display;
		this.events= events;
		this.mode= mode;
		// Captured now so an error alert returns to the screen that was shown when the request was
		// made.
		returnScreen= display.getCurrent();
		Settings settings= PicoMail.settings;
		writeByte(mode);
		// Without a token an empty string is written, so every later header field stays in the
		// same place.
		writeString(includeToken ? settings.serverToken : "");
		writeBoolean(includeImages);
		writeByte(imageQuality);
		writeInt(settings.maxMessageSize);
		writeBoolean(settings.gifSupported);
		writeBoolean(settings.jpegSupported);
		writeString(PicoMail.platform);
		writeString(PicoMail.profiles);
		writeString(PicoMail.configuration);
		writeString(PicoMail.locale);
		writeString(PicoMail.encoding);
	}

	/*
	* Request buffer
	*/
	void writeString(String data) {
		// writeUTF prefixes the string with its two-byte encoded length, matching readUTF on the
		// reading side.
		try {
			output.writeUTF(data);
		} catch (IOException e) {
		}
	}

	void writeInt(int data) {
		try {
			output.writeInt(data);
		} catch (IOException e) {
		}
	}

	void writeByte(byte data) {
		try {
			output.writeByte(data);
		} catch (IOException e) {
		}
	}

	void writeBoolean(boolean data) {
		try {
			output.writeBoolean(data);
		} catch (IOException e) {
		}
	}

	/*
	* Response reader, throws IOException past the end of the data
	*/
	String readString() throws IOException {
		return input.readUTF();
	}

	int readInt() throws IOException {
		return input.readInt();
	}

	byte readByte() throws IOException {
		return input.readByte();
	}

	boolean readBoolean() throws IOException {
		return input.readBoolean();
	}

	byte[] readBytes(int length) {
		byte[] data= new byte[length];
		try {
			input.readFully(data);
		} catch (IOException e) {
			return null;
		}
		return data;
	}

	/*
	* End the connection quietly
	*/
	void cancel(boolean quiet) {
		// Closing the connection makes a blocked run fall into its catch. With quiet true, both
		// the alert and onResponse are suppressed; with quiet false, the alert still shows.
		cancelled= quiet;
		try {
			if (http != null) {
				http.close();
			}
		} catch (IOException e) {
		}
	}

	/*
	* Post the request, read the whole response and hand it on
	*/
	public void run() {
		Settings settings= PicoMail.settings;
		String url;
		// Protocol 1 means https. Port 0 picks the standard port and any other value the
		// alternate, so protocol 1 with port 1 gives 8443.
		if (settings.protocol == 1) {
			url= "https://proxy.acme.example:" + (settings.port == 0 ? "443" : "8443");
		} else {
			url= "http://proxy.acme.example:" + (settings.port == 0 ? "80" : "8080");
		}
		byte[] data= request.toByteArray();
		ByteArrayOutputStream response= new ByteArrayOutputStream();
		try {
			http= (HttpConnection)Connector.open(url + "/PicoMail/1.0/");
			http.setRequestMethod(HttpConnection.POST);
			http.setRequestProperty("Content-Type", "application/octet-stream");
			OutputStream out= http.openOutputStream();
			out.write(data);
			out.close();
			// Any status other than 200 leads to the same alert as a network failure.
			if (http.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new IOException("HTTP " + http.getResponseCode());
			}
			InputStream in= http.openInputStream();
			byte[] buffer= new byte[1024];
			int length;
			while ((length= in.read(buffer)) != -1) {
				response.write(buffer, 0, length);
			}
			in.close();
			http.close();
		} catch (Exception e) {
			if (!cancelled) {
				Alert alert= new Alert("Ошибка!", "Нет связи с сервером PicoMail: " + e.getMessage(), null, AlertType.ERROR);
				display.setCurrent(alert, returnScreen);
			}
			return;
		}
		// count the traffic
		settings.pastSessionTraffic+= data.length + response.size();
		// Like the past session, the month total grows by request plus reply bytes only after a
		// full success: a 200-byte request and a 1000-byte reply add 1200. Both are saved at once.
		settings.monthTotal+= data.length + response.size();
		PicoMail.saveSettings();
		input= new DataInputStream(new ByteArrayInputStream(response.toByteArray()));
		// read the response in the display's event thread, as key presses are
		display.callSerially(new Runnable() {
			public void run() {
				// Checked again here because cancel may come after the download but before the
				// event thread runs this.
				if (!cancelled) {
					events.onResponse(mode);
				}
			}
		});
	}
}
