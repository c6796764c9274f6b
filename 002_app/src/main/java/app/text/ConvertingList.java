/*
 * Presents a wrapped raw list as a List of converted elements. Reads pass stored values through
 * wrap, and writes pass new values through unwrap. add, remove and set throw
 * UnsupportedOperationException when readOnly. Iterators and sublists are anonymous subclasses
 * that forward element conversion back to this list, so every view converts the same way and
 * writes through to the same backing list. Inserting a collection at an index always throws.
 */
package app.text;

import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

public abstract class ConvertingList<OUT_T, IN_T> 
  extends ConvertingCollection<OUT_T, IN_T> 
  implements List<OUT_T>
{
  /**
   * Kept as a List so index-based calls reach the backing list directly.
   */
  public List wrapped = null;

  public ConvertingList (List wrapped, boolean readOnly)
  {
    super (wrapped, readOnly);

    this.wrapped = wrapped;
  }

  @Override
  public void add (int index, OUT_T element)
  {
    if (!readOnly)
      wrapped.add (index, unwrap (element));
    else
      throw new UnsupportedOperationException (StringDecoder.decodeOption (0, 40, 117));
  }

  @Override
  public boolean addAll (int index, Collection<? extends OUT_T> collection)
  {  
    throw new RuntimeException (StringDecoder.decodeOption (40, 30, 103));
  }

  @Override
  public OUT_T get (int n)
  {
    return wrap (wrapped.get (n));
  }

  /**
   * The cast is unchecked under erasure, so no type check happens here and unwrap receives the
   * value as is.
   */
  @Override
  public int indexOf (Object value)
  {
    return wrapped.indexOf (unwrap ((OUT_T)value));
  }
	
  @Override
  public int lastIndexOf (Object value)
  {
    return wrapped.lastIndexOf (unwrap ((OUT_T)value));
  }
	
  @Override
  public ListIterator<OUT_T> listIterator (int n)
  {
    // The instance initializer sets outer to this list before the iterator is handed out.
    return new ConvertingListIterator<OUT_T, IN_T> (wrapped.listIterator (n), 
        readOnly)
    { 
      { outer = ConvertingList.this; }

      @Override
      public OUT_T wrapElement (IN_T t)
      {
        return ConvertingList.this.wrapElement (t);
      }
    };
  }

  @Override
  public ListIterator<OUT_T> listIterator()
  {
    return listIterator (0);
  }
	
  @Override
  public OUT_T remove (int n)
  {
    if (!readOnly)
      return wrap (wrapped.remove (n));
    else
      throw new UnsupportedOperationException (StringDecoder.decodeOption (70, 40, 118));
  }
	
  @Override
  public OUT_T set (int index, OUT_T element)
  {
    if (!readOnly)
      return wrap (wrapped.set (index, unwrap (element)));
    else
      throw new UnsupportedOperationException (StringDecoder.decodeOption (110, 40, 24));
  }
	
  @Override
  public List<OUT_T> subList (int start, int end)
  {
    // The sublist shares its range with the backing list, and both conversions are forwarded so it
    // behaves like this list.
    return new ConvertingList<OUT_T, IN_T> (
        wrapped.subList (start, end), readOnly)
    {
      @Override
      public OUT_T wrapElement (IN_T t)
      {
        return ConvertingList.this.wrapElement (t);
      }

      @Override
      public IN_T unwrapElement (OUT_T t)
      {
        return ConvertingList.this.unwrapElement (t);
      }
    };
  }
	
}
