package app.text;

/**
 * Constructed structure (tag 0x30) made of a header, a body and a trailer, followed by an
 * optional element tagged 0xA0 and any remaining data, which is kept and written back.
 */

public class  EncodedMessage  extends  CodecStage  {
    public AsnInteger    header = new AsnInteger();
    
    public ProtocolFault    body = new ProtocolFault();
   
    public DefaultCipherSpec             trailer = new DefaultCipherSpec(); 

   /**
    * Optional element tagged 0xA0
    */
   public ResetFlagTask             padding  = new ResetFlagTask();

   /*
    * Data remaining inside the structure after the known elements.
    */
   public byte[] pending  = null;

   /*
    * True once the presence of the optional element has been checked.
    */
   public boolean started  = false;
   
   /**
     * Creates the structure with type 0x30 and the optional element disabled with tag 0xA0.
     */
    public EncodedMessage() {
        super();
        
        this.type = 0x30;
        
        this.padding.verify = false;
        this.padding.type = 0xA0;
    }
    
    
    
    
	/**
	  * Writes the structure to the specified output encoder.
	  * <p>
	  * The header, body and trailer are always written; the optional element only when
	  * enabled, followed by any remaining data kept from parsing.
	  * </p>
	  * 
	  * @param encoder The output encoder to write the structure to
	  * @throws CodecException if there is an error during encoding
	  * @see EncodedMessage#readBody
	  */
    @Override
    public void writeTo(ByteSink encoder) throws CodecException{
        
    	// Create a section encoder for the content elements
    	ByteSink sub = new ByteSink();
    	
        // Header, body and trailer are written unconditionally, in the order readBody expects
        // them.
        sub.writeIntegerWithTag(header.value, header.type);
		body.writeTo(sub);
		sub.writeTagged(trailer.buffer,trailer.type);
    	
        // Optional element with tag 0xA0 if enabled
        if (padding.verify){
        	// The tag is reset before writing, so a tag changed after construction never reaches
        	// the output.
        	padding.type = 0xA0;
        	padding.writeTo(sub);
        }

        // Write any remaining excess data from previous parsing
        if (pending != null){
        	// Writing pending back keeps trailing content the class does not know, so a
        	// parse-then-write round trip preserves it.
        	sub.write(pending);
        }
        
        // The collected content is wrapped once under 0x30.
        sub.encodeTag = this.type;
        
    	// Write the complete structure to the output
        encoder.write(sub.toEncodedValue());

    }

    /**
	  * Reads the content of the structure.
	  * <p>
	  * The elements are parsed one by one; parsing stops early when an element is missing.
	  * Data after the known elements is kept in {@link #pending}.
	  * </p>
	  * 
	  * @param m The raw data array to read from
	  * @param p The position in the array where reading begins
	  * @return The position after reading
	  * @see EncodedMessage#writeTo
	  */
    @Override
    public int readBody(byte[] m,int p) {
    	 
        // Save the end position of the structure, needed if extra data follows the elements.
   	 	int e = p+this.length;
   	 	
   	 	p = header.parseAt(m,p);
   	 	// A missing element ends parsing here and returns the position reached. The later fields
   	 	// keep their defaults.
   	 	if (!header.done){
   	 		return p;
   	 	}
   	 	
   	 	p = body.parseAt(m,p);
   	 	if (!body.done){
   	 		return p;
   	 	}
   	 	
   	 	p = trailer.parseAt(m,p);
   	 	if (!trailer.done){
   	 		return p;
   	 	}
   	 	
   	 	// p equal to e means the structure held exactly the three elements, so the optional check
   	 	// is skipped.
   	 	if (p != e){
   	 		
   	 		// Skip if already checked
   	 		if (!started) {

   	 			// Return immediately if there is no room left
   	 			if (p >= m.length){
   	 				return p;
   	 			}

   	 			// Enable the optional element when its tag comes next
   	 			if ((m[p] & 0xff) == 0xA0) {
   	 				padding.verify = true;
   	 			}
   	 			// started makes the tag check run once per instance, so a later readBody reuses
   	 			// the first decision.
   	 			started = true;
   	 		}

   	 		if (padding.verify) {
   	 			p = padding.parseAt(m,p);
   	 		}

   	 		// Extra data encountered?
   	 		if (p < e && e <= m.length) {
   	 			// This is taken only when e lies inside the array. For example, p=20 and e=26 keep
   	 			// 6 bytes and move p to 26.
   	 			pending = HeaderEncoder.copyRange(m, p, e - p); 
   	 			
   	 			// Continue parsing from this point
   	 			p = e;
   	 		} 
   	 	}
   	 	
   	 	// Honor end of sequence
   	 	p = skipEndMarker(m,p);
   	 	
   	   	return p;
    }

}
