package app.text;

import java.util.ListIterator;

/** 
 * List iterator that converts between the delegate's element type and the
 * exposed element type.
 * @param <OUT_T> Output type.
 * @param <IN_T> Input type.
 */
public abstract class ConvertingListIterator<OUT_T, IN_T> extends TransformingIterator<OUT_T, IN_T> implements ListIterator<OUT_T> {

	public ListIterator delegate = null;
	// the list this iterator walks; it turns items back into inner elements.
	public ConvertingCollection<OUT_T, IN_T> outer = null;

	/** 
	 * Constructor for list iterator.
	 * @param inner The inner list iterator.
	 * @param removeDisabled True if the delegate is read-only.
	 *
	 */
	public ConvertingListIterator(ListIterator inner, boolean removeDisabled) {
		super(inner, removeDisabled);
		this.delegate = inner;
	}

	public abstract OUT_T wrapElement(IN_T value);

	@Override
	public OUT_T transform(IN_T value) {
		return wrapElement(value);
	}

	/**
	 * Adds an item just before the current position.
	 * @param item The item to add.
	 * @throws UnsupportedOperationException if marked read-only.
	 */
	@Override
	public void add(OUT_T item) {
		if (!removeDisabled) {
			delegate.add(item == null ? null : outer.unwrap(item));
		} else {
			throw new UnsupportedOperationException(StringDecoder.decodeOption(150, 46, 17));
		}
	}

	/**
	 * Returns true if this instance has a predecessor.
	 * @return True if so, false otherwise.
	 */
	@Override
	public boolean hasPrevious() {
		return delegate.hasPrevious();
	}

	/**
	 * Obtains the next index.
	 * @return The next index.
	 */
	@Override
	public int nextIndex() {
		return delegate.nextIndex();
	}

	/**
	 * Obtains the previous converted element.
	 * @return The previous element.
	 */
	@Override
	public OUT_T previous() {
		OUT_T ret = null;
		IN_T val = (IN_T) delegate.previous();
		ret = val == null ? null : transform(val);
		return ret;
	}

	/**
	 * Obtains the previous index.
	 * @return The previous index.
	 */
	@Override
	public int previousIndex() {
		return delegate.previousIndex();
	}

	/**
	 * Replaces the last returned element.
	 * @param item The new element.
	 * @throws UnsupportedOperationException if marked read-only.
	 */
	@Override
	public void set(OUT_T item) {
		if (!removeDisabled) {
			delegate.set(item == null ? null : outer.unwrap(item));
		} else {
			throw new UnsupportedOperationException(StringDecoder.decodeOption(150, 46, 17));
		}
	}
}
