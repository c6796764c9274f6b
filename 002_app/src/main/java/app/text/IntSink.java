/*
 * Callback that receives int values one at a time.
 */
package app.text;

public interface IntSink {
   void accept(int value);
}
