package app.text;

import java.util.Collection;
import java.util.Iterator;

/**
 * A collection that shows the elements of another collection converted: wrap() turns an
 * inner element into an outer one, unwrap() the other way. A subclass overrides either
 * wrap/unwrap or wrapElement/unwrapElement; each pair falls back on the other.
 * @param <OUT_T> Output type.
 * @param <IN_T> Input type.
 */
public abstract class ConvertingCollection<OUT_T, IN_T> implements Collection<OUT_T> {

	public Collection inner;
	public boolean readOnly;

	public ConvertingCollection(Collection inner, boolean readOnly) {
		this.inner = inner;
		this.readOnly = readOnly;
	}

	public OUT_T wrap(Object value) {
		return value == null ? null : wrapElement((IN_T) value);
	}

	public IN_T unwrap(OUT_T value) {
		return value == null ? null : unwrapElement(value);
	}

	public OUT_T wrapElement(IN_T value) {
		return wrap(value);
	}

	public IN_T unwrapElement(OUT_T value) {
		return unwrap(value);
	}

	private void checkWritable() {
		if (readOnly) {
			throw new UnsupportedOperationException("The collection is read-only.");
		}
	}

	@Override
	public int size() {
		return inner.size();
	}

	@Override
	public boolean isEmpty() {
		return inner.isEmpty();
	}

	@Override
	public boolean contains(Object value) {
		return inner.contains(unwrap((OUT_T) value));
	}

	@Override
	public Iterator<OUT_T> iterator() {
		return new TransformingIterator<OUT_T, IN_T>(inner.iterator(), readOnly) {
			@Override
			public OUT_T transform(IN_T value) {
				return wrap(value);
			}
		};
	}

	@Override
	public Object[] toArray() {
		Object[] out = inner.toArray();
		for (int i = 0; i < out.length; i++) {
			out[i] = wrap(out[i]);
		}
		return out;
	}

	@Override
	public <T> T[] toArray(T[] array) {
		Object[] out = toArray();
		if (array.length < out.length) {
			array = (T[]) java.lang.reflect.Array.newInstance(array.getClass().getComponentType(), out.length);
		}
		System.arraycopy(out, 0, array, 0, out.length);
		if (array.length > out.length) {
			array[out.length] = null;
		}
		return array;
	}

	@Override
	public boolean add(OUT_T value) {
		checkWritable();
		return inner.add(unwrap(value));
	}

	@Override
	public boolean remove(Object value) {
		checkWritable();
		return inner.remove(unwrap((OUT_T) value));
	}

	@Override
	public boolean containsAll(Collection<?> values) {
		for (Object value : values) {
			if (!contains(value)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean addAll(Collection<? extends OUT_T> values) {
		boolean changed = false;
		for (OUT_T value : values) {
			changed |= add(value);
		}
		return changed;
	}

	@Override
	public boolean removeAll(Collection<?> values) {
		boolean changed = false;
		for (Object value : values) {
			while (remove(value)) {
				changed = true;
			}
		}
		return changed;
	}

	@Override
	public boolean retainAll(Collection<?> values) {
		checkWritable();
		boolean changed = false;
		for (Iterator<OUT_T> it = iterator(); it.hasNext();) {
			if (!values.contains(it.next())) {
				it.remove();
				changed = true;
			}
		}
		return changed;
	}

	@Override
	public void clear() {
		checkWritable();
		inner.clear();
	}
}
