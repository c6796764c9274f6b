package app.text;

public class InvalidArgumentException extends IllegalArgumentException {
	public InvalidArgumentException(String paramString) {
		super(StringDecoder.decode("Brbp{r`ph;`\"#-**2g*,j%9!\"a", 0, 10, 24) + paramString
				+ StringDecoder.decode("Brbp{r`ph;`\"#-**2g*,j%9!\"a", 10, 16, 90));
	}
}
