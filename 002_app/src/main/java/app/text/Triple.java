package app.text;

public class Triple {
	
	public ParamBlock first;
	public ParamBlock second;
	public ParamBlock third;
		
	public Triple() {
		first = new ParamBlock();
		second = new ParamBlock();
		third = new ParamBlock();
	}
	
	/**
	 * Stores the given references; nothing is copied and null is accepted.
	 */
	public Triple(ParamBlock t1, ParamBlock t2, ParamBlock t3) {
		first = t1;
		second = t2;
		third = t3;
	}
	
}
