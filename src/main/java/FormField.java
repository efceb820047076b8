/*
 * Holds one web form field's type, name and size limit, plus its screen item.
 */
import javax.microedition.lcdui.Item;

/*
* Web form field
*/
class FormField {
	byte type;
	String name;
	int maxSize;
	Item item;

	FormField(byte type, String name, int maxSize) {
		this.type= type;
		this.name= name;
		this.maxSize= maxSize;
	}
}
