import java.util.Vector;

/*
* Web form of a page
*/
class WebForm {
	/**
	 * Each new form takes the shared counter's value and then increments it, so forms made one
	 * after another get distinct ids.
	 */
	int id= PicoMail.counter++;
	String action;
	boolean post;
	Vector fields= new Vector();
}
