/*
 * Wraps another iterator and maps each element through transform, passing null elements through as
 * null without calling it.
 */
package app.text;

import java.util.Iterator;

public abstract class TransformingIterator<OUT_T, IN_T> implements Iterator<OUT_T> {

  public Iterator source = null;
  public boolean removeDisabled = false;

  public TransformingIterator(Iterator next, boolean removeDisabled) {
    source = next;
    this.removeDisabled = removeDisabled;
  }

  public abstract OUT_T transform(IN_T o);

  @Override
  public boolean hasNext() {
    return source.hasNext();
  }

  @Override
  public OUT_T next() {
    Object o;
    return (o = source.next()) == null ? null
           : transform((IN_T) o);
  }

  /**
   * Forwards to the source unless removeDisabled is set, in which case it throws
   * UnsupportedOperationException.
   */
  @Override
  public void remove() {
    if (!removeDisabled) {
      source.remove();
    } else {
      throw new UnsupportedOperationException(
          StringTable.lookup(196, 46, 93));
    }

  }
}
