/*
 * Reads and writes a SEQUENCE of four context-tagged fields, [0] to [3]: an algorithm stage, a
 * key-derivation chain and two integers defaulting to 20 and 1. Parsing consumes each field only
 * if its tag comes next, in that order, and returns the offset after the last one read. Writing
 * emits [0] and [1] only when their oid is not the unset marker, always emits both integers, then
 * wraps everything with the type tag.
 */
package app.text;

public class Pbes2Parameters extends CodecStage
{
  public PaddingStage algorithmInfo = new PaddingStage();
  public DefaultChain keyDerivationInfo = new DefaultChain();
  public AsnInteger saltInfo = new AsnInteger();
  public AsnInteger ivInfo = new AsnInteger();

  /**
   * Marking the algorithm oid as unset makes writeTo leave out [0] until a real algorithm is
   * parsed or assigned.
   */
  public Pbes2Parameters()
  {
    SuffixStage stage = algorithmInfo;
    stage.tagCodec.oid = StringConstants.unsetOid;
    stage.bodyCodec.verify = false;

    saltInfo.value = 20;
    ivInfo.value = 1;

    type = 0x30; // (SEQUENCE)
  }
	
  @Override
  public int readBody (
    byte[] ivec, 
    int offset)
  {
    // Reads ivec[offset] without the bounds check that peekTag adds, so offset must lie inside
    // ivec.
    if ((ivec [offset] & 0xff) == 0xa0) // context-specific, encoding 
    {
      CodecStage postalType = new CodecStage();

      postalType.type = 0xa0; // (context-specific)
      offset = postalType.parseAt (ivec, offset);
      algorithmInfo.parse (postalType.buffer);
    }
		
    // A field that is absent or out of order is not consumed; e.g. [2] followed by [1] reads [2]
    // and leaves [1] unread at the returned offset.
    if (peekTag (ivec, offset) == 0xa1) // context-specific, encoding 
    {
      CodecStage postalType = new CodecStage();

      postalType.type = 0xa1; // (context-specific)
      offset = postalType.parseAt (ivec, offset);
      keyDerivationInfo.parse (postalType.buffer);
    }
		
    if (peekTag (ivec, offset) == 0xa2) // context-specific, encoding 
    {
      CodecStage postalType = new CodecStage();

      postalType.type = 0xa2; // (context-specific)
      offset = postalType.parseAt (ivec, offset);
      saltInfo.parse (postalType.buffer);
    }
		
    if (peekTag (ivec, offset) == 0xa3) // context-specific, encoding 
    {
      CodecStage postalType = new CodecStage();

      postalType.type = 0xa3; // (context-specific)
      offset = postalType.parseAt (ivec, offset);
      ivInfo.parse (postalType.buffer);
    }
		
    // Marked done whichever fields were present.
    done = true;
    
    return offset;
  }


  @Override
  public void writeTo (ByteSink enc)
    throws CodecException
  {
    ByteSink container = new ByteSink();
		
    SuffixStage tem = algorithmInfo;
    
    if ((tem != null) && !tem.tagCodec.oid.equals (StringConstants.unsetOid))
    {
      ByteSink postalType = new ByteSink();
			
      algorithmInfo.writeTo (postalType); 
      postalType.encodeTag = 0xa0; // (context-specific)
      container.write (postalType.toEncodedValue());
    }

    DefaultChain zTem = keyDerivationInfo;
    SuffixStage tem2;
    
    // Also skipped when the chain has no stage.
    if ((zTem != null) 
      && ((tem2 = zTem.stage) != null) 
      && !tem2.tagCodec.oid.equals (StringConstants.unsetOid))
    {
      ByteSink postalType = new ByteSink();
			
      keyDerivationInfo.writeTo (postalType); 
      postalType.encodeTag = 0xa1; // (context-specific)
      container.write (postalType.toEncodedValue());
    }
    
    // Both integers are always written, even when they hold the defaults.
    if (true)
    {
      ByteSink postalType = new ByteSink();
			
      postalType.writeIntegerWithTag (saltInfo.value, saltInfo.type); 
      postalType.encodeTag = 0xa2; // (context-specific)
      container.write (postalType.toEncodedValue());
    }
    
    if (true)
    {
      ByteSink postalType = new ByteSink();
			
      postalType.writeIntegerWithTag (ivInfo.value, ivInfo.type); 
      postalType.encodeTag = 0xa3; // (context-specific)
      container.write (postalType.toEncodedValue());
    }
    
    container.encodeTag = type;
    enc.write (container.toEncodedValue());
  }

  /**
   * Returns -1 past the end, which matches no tag, so trailing optional fields are treated as
   * absent.
   */
  public int peekTag(byte[] data, int pos)
  {
    return pos < data.length ? data[pos] & 0xff : -1;
  }
}
