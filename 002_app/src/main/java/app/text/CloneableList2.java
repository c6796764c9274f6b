package app.text;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/** List whose elements are cloned when added in bulk and when the list itself is cloned. */
public final class CloneableList2 extends ConvertingList implements Cloneable {

    /** Wraps an existing list; when {@code readOnly} is set, bulk additions are refused. */
    public CloneableList2(List list, boolean readOnly) {
        super(list, readOnly);
    }

    /** Appends clones of all elements of {@code collection}. */
    @Override
    public boolean addAll(Collection collection) {
        return this.addAll(super.size(), collection);
    }

    /** Inserts clones of all elements at {@code index}; throws if read-only. */
    @Override
    public boolean addAll(int index, Collection collection) {
        if (super.readOnly) {
            throw new UnsupportedOperationException(StringDecoder.xorDecode("", 0, 40, 113));
        } else {
            boolean changed = false;
            Iterator iterator;
            if ((iterator = collection.iterator()).hasNext()) {
                changed = true;
            }

            while(iterator.hasNext()) {
                Object element = iterator.next();
                try {
                    this.add(index, (CipherContext2) ((CipherContext2) element).clone());
                } catch (CloneNotSupportedException e) {
                    this.add(index, element);
                }
                index++;
            }

            return changed;
        }
    }

    /** Returns current size of the list. */
    @Override
    public int size() {
        return super.size();
    }

    /** Clones the list into a new backing vector holding a clone of each element's state. */
    @Override
    public Object clone() throws CloneNotSupportedException {
        Vector copy = new Vector();
        for (int i = 0; i < super.size(); ++i) {
            copy.add(((CipherContext2) this.get(i)).state.clone());
        }

        return new CloneableList2(copy, super.readOnly);
    }

    /** Unwraps the stored state from the element. */
    @Override
    public Object unwrap(Object element) {
        return ((CipherContext2) element).state;
    }

    /** Wraps a record into a list element. */
    @Override
    public Object wrap(Object value) {
        KeyValueRecord record = (KeyValueRecord) value;
        return new CipherContext2(record);
    }
}
