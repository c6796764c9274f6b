package app.text;

public class KeyCodec2 {
}
