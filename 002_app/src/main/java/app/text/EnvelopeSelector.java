package app.text;

public class EnvelopeSelector {
}
