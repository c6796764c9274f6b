package app.text;

/**
 * Socket operations for the oldest Java levels.
 */
public class LegacySocketOperations extends StandardSocketOperations {
}
