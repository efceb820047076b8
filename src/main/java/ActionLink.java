import javax.microedition.lcdui.Command;

/*
* Item command of a message or page and its target
*/
class ActionLink {
	Command command;
	byte type;
	String target;

	/**
	 * Values are stored as passed; nothing here rejects a null command or target.
	 */
	ActionLink(Command command, byte type, String target) {
		this.command= command;
		this.type= type;
		this.target= target;
	}
}
