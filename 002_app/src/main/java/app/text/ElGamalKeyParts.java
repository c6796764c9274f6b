package app.text;

public class ElGamalKeyParts {
}
