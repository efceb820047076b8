/*
* Receiver of the PicoMail server responses
*/
interface ServerEvents {
	/*
	* Read the response of the given request type
	*/
	void onResponse(byte response);
}
