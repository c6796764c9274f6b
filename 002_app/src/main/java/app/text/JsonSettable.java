package app.text;

/**
 * Marks the component that owns a JsonCore.
 */
public interface JsonSettable {
}
