package app.text;

import java.util.Vector;

/**
 * Common base for encoded record types.
 * Holds the attributes shared by all types; type-specific attributes
 * are supplied by subclasses.
 */
public abstract class EncodedRecord extends BaseCredential {

	public ByteBuffer name = new ByteBuffer();
	public ByteBuffer kind = new ByteBuffer();
	public ByteBuffer label = new ByteBuffer();
	public ByteBuffer code = new ByteBuffer();
	public ByteBuffer number = new ByteBuffer();
	public ByteBuffer size = new ByteBuffer();
	public ByteBuffer width = new ByteBuffer();
	public ByteBuffer flags = new ByteBuffer();
	public ByteBuffer digest = new ByteBuffer();
	public ByteBuffer salt = new ByteBuffer();
	public ByteBuffer iv = new ByteBuffer();
	public ByteBuffer nonce = new ByteBuffer();
	public ByteBuffer rawData = new ByteBuffer();
	public Vector extras = new Vector();
	public StringList required = new StringList();
	public StringList present = new StringList();
  public StringList scratch = new StringList();
	public Vector comments = new Vector();
	public KeyStoreEntry stream = null;

  public EncodedRecord() {
    // Field initializers run before this body, so reset always finds allocated buffers.
    reset();
  }

	/**
	 * Stores the name on the left and the value on the right, with the level kept in rounds;
	 * toString hands the level to the JSON writer.
	 */
	public static void appendAttribute(Vector set, String name, String value, int level) {
		StatePair attr = new StatePair();
		attr.leftState.append(name);
		attr.rightState.append(value);
		attr.rounds = level;
		set.add(attr);
	}

	/**
	 * Setters append rather than replace, so a second call concatenates. Only reset clears a
	 * field.
	 */
	public void setName(String value) {
		name.append(value);
  }
	
	public void setKind(String value) {
		kind.append(value);
	}
	
	public void setLabel(String value) {
		this.label.append(value);
	}
	
	public void setCode(String value) {
		this.code.append(value);
	}
	
	public void setNumber(String value) {
		this.number.append(value);
	}
	
	public String getNumber() {
		return number.toString();
	}
	
	public void setSize(String value) {
		this.size.append(value);
	}
	
	public void setWidth(String value) {
		this.width.append(value);
	}

	public void setFlags(String value) {
		this.flags.append(value);
	}

	public void setDigest(String value) {
		this.digest.append(value);
	}

	public void setSalt(String value) {
		this.salt.append(value);
	}
	
	/**
	 * iv and nonce hold raw bytes; toString deflates them before output.
	 */
	public void setIv(byte[] value) {
		this.iv.write(value);
	}
	
	public void setNonce(byte[] value) {
		this.nonce.write(value);
	}
	
	public void setRawData(String value) {
		this.rawData.append(value);
	}
	
	public void addComment(String value) {
	    KeyStoreEntry c = new KeyStoreEntry(9, value, "", "*");
		comments.add(c);
	}
	
	public void addAttribute(String name, String value, int level) {
		appendAttribute(extras, name, value, level);
	}
	
	/**
	 * True when every required item is in present; an empty required list gives true.
	 */
	public boolean hasRequired() {
		boolean bool = true;

		if (required.size() > 0) {
			for (int h = 0; h < required.size(); h++) {

				if (present.items.indexOf(required.getItem(h)) < 0) {
					bool = false;
					break;
				}

			}

		}

		return bool;
	}
	
	public abstract void fillAttributes(Vector set);
	
	/**
	 * Returns the encoded attribute text of this record, or the decoded
	 * raw data if that is set. Subclasses add their own attributes
	 * through fillAttributes.
	 */
	@Override
	public String toString() {
		Vector attributes = new Vector();
		ByteBuffer buf = new ByteBuffer();
		
		// Raw data, when set, replaces everything: the fields and extras are not written.
		if (rawData.size() > 0) {
			StringDecoder.writeDeflatedString(rawData.toString(), buf);
			return buf.toString();
		}
		
		// Subclass attributes come first, then the shared ones in this fixed order, then extras.
		fillAttributes(attributes);
		
	    if (size.size() > 0) {
	      appendAttribute(attributes,
	      	StringTable.resolveText(24, 3, 43), size.toString(),
	      	2);
	    }
	    
		if (name.size() > 0) {
			appendAttribute(attributes, 
				StringTable.resolveText(27, 3, 45), name.toString(),
				2);
		}

		if (kind.size() > 0) {
			appendAttribute(attributes, 
				StringTable.resolveText(30, 4, 106), kind.toString(),
				1);
		}
		
	    if (number.size() > 0) {
	      appendAttribute(attributes, 
	      	StringTable.resolveText(34, 3, 52), number.toString(),
	      	2);
	    }

	    if (code.size() > 0) {
	      appendAttribute(attributes, 
	      	StringTable.resolveText(37, 3, 110), code.toString(),
	      	2);
	    }
	    
		if (label.size() > 0) {
			appendAttribute(attributes, 
				StringTable.resolveText(40, 3, 45), label.toString(),
				2);
		}
		
		if (salt.size() > 0) {
			appendAttribute(attributes, 
				StringTable.resolveText(43, 3, 25), salt.toString(),
				2);
		}

	    if (flags.size() > 0) {
	      appendAttribute(attributes, 
	      	StringTable.resolveText(46, 3, 61), flags.toString(),
	        2);
	    }

		if (digest.size() > 0) {
			appendAttribute(attributes, 
				StringTable.resolveText(49, 8, 85), digest.toString(),
				2);
		}

		if (width.size() > 0) {
			appendAttribute(attributes, 
				StringTable.resolveText(57, 3, 64), width.toString(),
				1);
		}

		if (iv.size() > 0) {
			ByteBuffer d = new ByteBuffer();
			StringDecoder.writeDeflated(iv.toBytes(), 0, iv.size(), d);
			appendAttribute(attributes,
			  "iv", d.toString(), 2);
		}

		if (nonce.size() > 0) {
			ByteBuffer d = new ByteBuffer();
			StringDecoder.writeDeflated(nonce.toBytes(), 0, nonce.size(), d);
			appendAttribute(attributes,
				StringTable.resolveText(60, 3, 57), d.toString(),
				2);
		}

		for (int i=0;i < extras.size(); i++) {
			StatePair value = (StatePair)extras.get(i);
			appendAttribute(attributes,
				value.leftState.toString(), value.rightState.toString(),
				value.rounds);
		}

	    JsonWriter render =
	      new JsonWriter(this, this);
	      
	    render.beginObject();
	    
	    for (int i=0;i < attributes.size(); i++) {
	      StatePair kv = (StatePair)attributes.get(i);
	      render.writeNameToken(kv.leftState.toString(),
	      	kv.rightState.toString(), kv.rounds);
	    }
	    
	    render.endObject();
	    String output = render.getOutput();
	    buf.append(output);
		return buf.toString();
	}

  public void writeTo(ByteBuffer out) {
		if (rawData.size() > 0) {
			// Raw bytes are written unchanged, unlike toString, which deflates them.
			out.append(rawData.toBytes(), rawData.size());
		}
		else {
	      byte[] bytes = HeaderEncoder.getBytesDefault(toString());
	      StringDecoder.writeDeflated(bytes, 0, bytes.length, out);
    }
  }

  /**
   * comments is not cleared here, so comments survive a reset.
   */
  public final void reset() {
  	name.reset();
  	kind.reset();
  	label.reset();
  	code.reset();
  	number.reset();
  	size.reset();
  	width.reset();
  	flags.reset();
  	digest.reset();
  	salt.reset();
	  iv.reset();
  	nonce.reset();
  	rawData.reset();
  	extras.clear();
    scratch.clear();
  	required.clear();
  	present.clear();
  	stream = null;
  }
  
  public final void writeEncoded(String s, ByteBuffer b) {
  	ByteBuffer hex = new ByteBuffer();
  	// b is cleared first, so afterwards it holds only s, hex-written and then deflated.
  	b.reset();
    StringDecoder.writeHexString(s, hex);
    StringDecoder.writeDeflated(hex.toBytes(), 0, hex.size(), b);
  }

}
