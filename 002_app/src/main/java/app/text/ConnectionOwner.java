package app.text;

/**
 * Marks the owner of a UdpConnection.
 */
public interface ConnectionOwner {
}
