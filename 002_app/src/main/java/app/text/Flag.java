package app.text;

/**
 * Marker interface with no members; implementing it adds no methods.
 */
public interface Flag{

}
