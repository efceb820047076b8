/*
* E-mail account with its incoming and outgoing server settings
*/
class Account extends Contact {
	/**
	 * Index of the chosen incoming protocol, in the 0 to 3 order of the detected popServer fields
	 * below, or -1 while none is chosen.
	 */
	byte popProtocol;
	String popServer;
	int popPort;
	String password;
	byte smtpProtocol;
	String smtpServer;
	int smtpPort;
	String smtpUsername;
	String smtpPassword;
	String signature;
	byte htmlMode;
	byte bccSelf;
	String startFolder;
	byte folderView;
	byte spamFilter;
	int messagesPerScreen;
	int previewFlags;
	int previewLength;
	boolean showImages;
	byte imageQuality;
	// detected server of each protocol
	String popServer0= "";
	int popPort0;
	String popServer1= "";
	int popPort1;
	String popServer2= "";
	int popPort2;
	String popServer3= "";
	int popPort3;
	String smtpServer0= "";
	int smtpPort0;
	String smtpServer1= "";
	int smtpPort1;

	/**
	 * Leaves the settings strings null, unlike Account(String), which sets them to empty strings.
	 */
	Account() {
	}

	/*
	* New account set up by hand
	*/
	Account(String email) {
		this.email= email;
		popProtocol= -1;
		popServer= "";
		password= "";
		smtpProtocol= -1;
		smtpServer= "";
		smtpUsername= "";
		smtpPassword= "";
		signature= "";
		startFolder= "";
		messagesPerScreen= 10;
		previewFlags= 7;
		previewLength= 50;
		showImages= true;
		imageQuality= 1;
	}

	/*
	* New account with the detected servers
	*/
	Account(String email, String popServer0, int popPort0, String popServer1, int popPort1,
			String popServer2, int popPort2, String popServer3, int popPort3,
			String smtpServer0, int smtpPort0, String smtpServer1, int smtpPort1) {
		// Runs the e-mail constructor first so popServer is already empty, since the loop below
		// tests its length and stops once it is set.
		this(email);
		this.popServer0= popServer0;
		this.popPort0= popPort0;
		this.popServer1= popServer1;
		this.popPort1= popPort1;
		this.popServer2= popServer2;
		this.popPort2= popPort2;
		this.popServer3= popServer3;
		this.popPort3= popPort3;
		this.smtpServer0= smtpServer0;
		this.smtpPort0= smtpPort0;
		this.smtpServer1= smtpServer1;
		this.smtpPort1= smtpPort1;
		// take the first protocol found
		String[] popServers= { popServer0, popServer1, popServer2, popServer3 };
		int[] popPorts= { popPort0, popPort1, popPort2, popPort3 };
		// The first server with a non-empty name and a positive port wins. With popServer0 empty
		// and popServer1 on port 143, popProtocol becomes 1; with none, it stays -1.
		for (int i= 0; i < popServers.length && popServer.length() == 0; i++) {
			if (popServers[i].length() != 0 && popPorts[i] > 0) {
				popProtocol= (byte)i;
				popServer= popServers[i];
				popPort= popPorts[i];
			}
		}
		// SMTP prefers smtpServer0 over smtpServer1. If neither qualifies, smtpProtocol stays -1
		// and smtpServer stays empty.
		if (smtpServer0.length() != 0 && smtpPort0 > 0) {
			smtpProtocol= 0;
			smtpServer= smtpServer0;
			smtpPort= smtpPort0;
		} else if (smtpServer1.length() != 0 && smtpPort1 > 0) {
			smtpProtocol= 1;
			smtpServer= smtpServer1;
			smtpPort= smtpPort1;
		}
	}
}
