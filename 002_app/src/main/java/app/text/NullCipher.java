/*
 * Adds nothing to KeyHolder; it gives that type a separate name.
 */
package app.text;

public class NullCipher extends KeyHolder {
}
