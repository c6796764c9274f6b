package app.text;

/**
 * Socket operations for the newest Java levels.
 */
public class ModernSocketOperations extends StandardSocketOperations {
}
