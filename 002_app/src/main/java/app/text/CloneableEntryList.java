/*
 * Keeps KeyStoreEntry objects wrapped in AddressEntry holders: wrap builds the holder and unwrap
 * returns its entry. Bulk inserts add clones rather than the caller's objects, and clone copies
 * each inner entry into a new Vector.
 */
package app.text;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class CloneableEntryList
    extends ConvertingList
    implements Cloneable {
  public CloneableEntryList(List vector, boolean readOnly) {
    super(vector, readOnly);
  }

  public KeyStoreEntry getInner(AddressEntry addressEntry) {
    return addressEntry.entry;
  }

  @Override
  public boolean addAll(Collection collection) {
    // Appends at the current end, so the collection's order is kept after the existing elements.
    return addAll(super.size(), collection);
  }

  @Override
  public boolean addAll(int i, Collection collection) {
    // A read-only list throws instead of inserting anything.
    if (!readOnly) {
      boolean changed = false;
      Iterator elements = collection.iterator();
      // The result is true exactly when the collection has at least one element, even if nothing
      // else is checked.
      if (elements.hasNext()) {
        changed = true;
      }
      while (elements.hasNext()) {
        Object element = elements.next();
        try {
          // Each element must be an AddressEntry or this cast throws ClassCastException; a clone
          // is inserted so later changes to the caller's object do not reach this list.
          add(i, (AddressEntry) ((AddressEntry) element).clone());
        } catch (CloneNotSupportedException e) {
          add(i, element);
        }
        // Advancing the index keeps inserted elements in source order, e.g. inserting a, b at 2
        // gives a at 2, b at 3.
        i++;
      }
      return changed;
    } else {
      throw new UnsupportedOperationException(
          StringDecoder.xorDecode("", 0, 40, 103));
    }
  }

  @Override
  public int size() {
    return super.size();
  }

  @Override
  public Object clone() throws CloneNotSupportedException {
    Vector clonedEntries = new Vector();
    for (int n = 0; n < super.size(); n++) {
      // Each stored holder is unwrapped and only its inner entry is cloned, since the new list
      // wraps entries again.
      clonedEntries
          .add(getInner((AddressEntry) get(n)).clone());
    }
    // The copy keeps this list's read-only setting.
    return new CloneableEntryList(clonedEntries, readOnly);
  }

  @Override
  public Object unwrap(Object addressEntry) {
    return getInner((AddressEntry) addressEntry);
  }

  @Override
  public Object wrap(Object object) {
    return new AddressEntry((KeyStoreEntry) object);
  }
}
