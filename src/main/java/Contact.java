/*
* Address book entry
*/
class Contact {
	int id= -1;
	String name= "";
	String email= "";

	Contact() {
	}

	Contact(int id, String name, String email) {
		this.id= id;
		this.name= name;
		this.email= email;
	}

	/*
	* Read back a contact from its list label
	*/
	Contact(String label) {
		// A label such as "Ann <a@b>" splits into name "Ann" and email "a@b". Without a trailing
		// bracketed part, the whole label becomes the email.
		int start= label.lastIndexOf('<');
		if (start != -1 && label.endsWith(">")) {
			name= label.substring(0, start).trim();
			email= label.substring(start + 1, label.length() - 1);
		} else {
			email= label;
		}
	}

	public String toString() {
		if (name == null || name.length() == 0) {
			return email;
		}
		return name + " <" + email + ">";
	}
}
