package app.text;

public interface Marker extends SslListener2 {
}
