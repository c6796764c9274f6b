package app.text;

import java.io.File;
import java.util.Vector;

/**
 * Key store that loads a sequence of entries from raw data, a file, marker-delimited data
 * or text with an embedded value, and orders the loaded entries into a chain by matching
 * the alias of one entry against the owner of another.
 *
 * @see CertificateKeyStore2
 * @see KeyStoreAccess
 */
public class  ResponseParser  extends  CertificateKeyStore2  implements  KeyStoreAccess  {
	    
	/**
	 * Loads the entries of the store.
	 * 
	 * <p>If dataType is 11, data holds a file path whose contents are read first. Data that
	 * starts with the header marker is reduced to the converted content between the header
	 * and footer markers. Otherwise text data is searched for an embedded value, which
	 * replaces the data when it can be converted.
	 * 
	 * @param dataType The type of data provided
	 * @param data The raw data or file path to process
	 * @param password Not used
	 */
	@Override
	public void load(int dataType, byte[] data, String password){
		
		byte[] byteData = data;
		
            // If the data is a path, read the file contents into the data buffer
    		if (dataType == 11) {
    			// For type 11 the data holds a null-terminated path, not content.
    			String fname = HeaderEncoder.trimNullTerminated(byteData);
    			
    			File f = new File(fname);
    			
    			if (!f.exists()) {
    				// A missing file raises 303 and a read failure raises 305. Both messages end
    				// with the file name.
    				throw new CodecException(303, ConfigStringDecryptor.formatIntTriple(0, 21, 50)+f.getName()+(")."));
    			}
    			
    			try {
    				byteData = KeyCodec2.readFileBytes(fname);
    			} catch (Exception e) {
    				throw new CodecException(305, ConfigStringDecryptor.formatIntTriple(21, 21, 101)+f.getName()+(")."));
    			}
    		}
           
    		// Markers that delimit an encoded block
    		byte[] headerMarker = HeaderEncoder.getUtf8Bytes(ConfigStringDecryptor.formatIntTriple(42, 21, 51));
    		byte[] footerMarker = HeaderEncoder.getUtf8Bytes(ConfigStringDecryptor.formatIntTriple(63, 19, 40));

    		// Check if the data starts with the expected header
    		boolean startsWith = true;
    		// Null data, or data shorter than the header marker, counts as not starting with it.
    		if (byteData == null || (headerMarker.length - 0 < headerMarker.length) || (byteData.length - 0 < headerMarker.length)) {
    			startsWith = false;
    		} else {
    			for (int startsWithi = 0; startsWithi < headerMarker.length; startsWithi++) {
    				if (headerMarker[0 + startsWithi] != byteData[0 + startsWithi]) {
    					startsWith = false;
    					break;
    				}
    			}
    		}

    		if (startsWith) {
    			// Skip any line breaks (CR/LF) that precede the actual content
    			int start = headerMarker.length;
    			// Content starts after the header and any run of CR/LF. With a header of length n
    			// followed by "\r\n", start becomes n+2.
    			while (start < byteData.length && (byteData[start] == '\r' || byteData[start] == '\n')) {
    				start++;
    			}

    			// Search for the last footer in the raw binary data
    			int end = -1;
    			// The scan runs backwards from the last position where a full footer fits, so the
    			// last footer wins. Data shorter than the footer finds no match.
    			for (int i = byteData.length - 1 - (footerMarker.length - 1); i >= 0; i--) {
    				boolean match = true;
    				for (int j = 0; j < footerMarker.length; j++) {
    					if (byteData[i + j] != footerMarker[j]) {
    						match = false;
    						break;
    					}
    				}
    				if (match) {
    					end = i;
    					break;
    				}
    			}

    			// If we cannot find the footer, data may be malformed
    			if (end < 0) {
    				// A header without a footer is rejected with code 0.
    				throw new CodecException(0, ConfigStringDecryptor.formatIntTriple(82, 50, 26));
    			}
    				
    			// Skip any line breaks that precede the footer
    			end--;
    			// end first steps to the byte before the footer, then back over CR/LF. It stops on
    			// the last content byte, so the length below is inclusive.
    			while (end >= 0 && (byteData[end] == '\r' || byteData[end] == '\n')) {
    				end--;
    			}

    			// Replace the data with the converted content between the header and footer
    			byte[] inChunk = HeaderEncoder.copyRange(byteData, start, end - start + 1);
    			// The marker text itself is never passed to the conversion.
    			byteData = HeaderEncoder.encodeBytes(inChunk);
    			   				   
    		} else {
    			
        		// Only valid UTF-8 is searched for the embedded value. Anything else is parsed as
        		// given.
        		if (HeaderEncoder.isValidUtf8(byteData)){
        			
        			String jsonStr = HeaderEncoder.trimNullTerminated(byteData);
        			String key = ConfigStringDecryptor.formatIntTriple(132, 35, 10);
        			int start = jsonStr.indexOf(key);
                   
        			if (start >= 0) {
        				   
        				String endTag = ConfigStringDecryptor.formatIntTriple(167, 33, 22);
        				int end = jsonStr.indexOf(endTag, start);

        				if (end > start) {
        					String value = ConfigStringDecryptor.formatIntTriple(200, 35, 127);
        					// The value starts after a fixed offset taken from the length of a
        					// third string, not from the length of the key.
        					String certData = jsonStr.substring(start + value.length(), end);
        					// All whitespace is stripped before conversion.
        					certData = certData.replace("\r", "").replace("\n", "").replace("\t", "").replace(" ", "");
        					   
        					try {
        						// A failed conversion leaves byteData unchanged, so the original
        						// text is parsed instead.
        						byteData = HeaderEncoder.encodeString(certData);
        					} catch (Exception unused) { }
        				}
        			}       	  
        		}
       	 }
                       
              TrailerSpec sg = new TrailerSpec();
              // Every branch ends here. The parsed body must be a SequenceEncoder, or error 271 is
              // thrown.
              sg.parse(byteData);
              CodecStage block = sg.body.taggedValue;
              
              if (block instanceof SequenceEncoder) {
                            	  
            	  SequenceEncoder cb  = (SequenceEncoder)block;
            	  
            	  // Add each entry to our collection
            	  for (int i = 0; i < cb.optionalField.blockCount(); i++){
            		  Cookie2 cc = new Cookie2();
            		  cc.owner = (ASN1AnyCodec)cb.optionalField.getBlock(i);
            		  cc.name = getAlias(cc.owner);
            		  // Entries are appended to those already loaded, so the ordering below covers
            		  // earlier entries too.
            		  entries.add(cc);
            	  }
            	  
            	  // Order the entries by their alias/owner links if there are several
                  Vector _list = entries;
                  // A single entry needs no ordering.
                  if (_list.size() > 1) {
                 	  Vector _new = new Vector(); 
                 	  // Start with the first entry we found
                 	  Cookie2 item = (Cookie2)_list.get(0);
                 	  // The first entry seeds the chain and leaves the pool, so it can never be
                 	  // linked to itself.
                 	  _list.removeElementAt(0);
                 	  _new.add(item);

                 	  // Prepend the entries whose alias is the owner of the current one
                 	  while ((item = nextLink(item,_list,true)) != null) {
                 		  // Owners go to the front, so _new runs from the farthest link found down
                 		  // to the seed.
                 		  _new.insertElementAt(item,0);
                 	  }

                 	  // Append the entries owned by the current one, starting from the tail
                 	  item = (Cookie2)_new.get(_new.size() - 1);
                 	  // The search starts from the tail, which is still the seed because only
                 	  // insertions at index 0 happened so far.
                 	  while ((item = nextLink(item,_list,false)) != null) {
                 		  _new.add(item);
                 	  }
                 	  
                 	  // Entries left in the pool that fit neither direction are dropped when the
                 	  // list is rebuilt.
                 	  _list.clear();
                 	  for (int i = 0; i < _new.size(); i++) {
                 		  _list.add(_new.get(i));
                 	  }
                  }
            	                            	  
              } else {
            	  throw new CodecException(271, ConfigStringDecryptor.formatIntTriple(235, 38, 56));
              }
         
	    }
	
		/**
		    * Locates an entry within the loaded chain.
		    * 
		    * <p>An entry matches when the alias is "*", equals its alias, or equals it after
		    * normalization; a partial match is only taken while nothing has matched yet.
		    * An entry whose encoded data equals the given bytes always matches. Later
		    * matches replace earlier ones.
		    * 
		    * @param alias The alias to search for (partial matches allowed)
		    * @param encoded The encoded data to match exactly
		    * @return A ResultInfo object describing the matching entry
		    * @throws CodecException If no matching entry is found (error 272)
		 */
		@Override
		public ResultInfo findEntry(String alias, byte[] encoded){
			Cookie2  best = null;
			for (int i = 0; i < entries.size(); i++){
				Cookie2 k = (Cookie2)entries.get(i);
				String  name = getAlias(k.owner);
				// A partial match counts only while nothing has matched, so it cannot replace an
				// exact match. A later exact match replaces any earlier one, and with "*" the last
				// entry wins.
				if (alias.equals("*") || HeaderEncoder.equalsIgnoreCase(name,alias) || KeyCodec2.normalizeAttributes(name).equalsIgnoreCase(KeyCodec2.normalizeAttributes(alias)) || (best == null && (name.toLowerCase().indexOf(alias.toLowerCase()) > -1 || KeyCodec2.normalizeAttributes(name).toLowerCase().indexOf(KeyCodec2.normalizeAttributes(alias.toLowerCase())) > -1))) {
					best = k;
				}
				// An equal encoding overrides the name test, even after an exact name match.
				if (HeaderEncoder.bytesEqual(encoded,getEncoded(k.owner))) {
					best = k;
				}
			}

			ResultInfo result = new ResultInfo();
			if (best != null) {
				// The selected alias is kept on the store as well as in result.version.
				this.alias = getAlias(best.owner);
				byte[] data = getEncoded(best.owner);
				result.setData(data);
				result.subject     = getIssuerName(best.owner);
				result.issuer      = getSubjectName(best.owner);
				result.chain      = getExtensions(best.owner);
				result.serial      = getOwner(best.owner);
				result.signature   = KeyCodec2.encodeRsaKey(best.owner.sequenceDecoder.headerSection.issuer.buffered, true);
				result.label       = best.name;
				result.url         = getSerialNumber(best.owner);
				KeyCodec2.keySize(best.owner.sequenceDecoder.headerSection.publicKey);
				result.cert = getSerialHex(best.owner);
				result.hash = KeyCodec2.mapAlgorithmName(best.owner.sequenceDecoder.bodySection.tagCodec.oid);
				result.version = this.alias;
				result.keyType = KeyCodec2.encodeRsaKey(best.owner.sequenceDecoder.headerSection.subject.buffered, true);
				KeyCodec2.encryptAndEncode(ConfigStringDecryptor.formatIntTriple(273, 3, 91), data);
				result.keyId = KeyCodec2.encryptAndEncode(ConfigStringDecryptor.formatIntTriple(276, 4, 84), data);
				result.signer = KeyCodec2.encryptAndEncode(ConfigStringDecryptor.formatIntTriple(280, 6, 73), data);
				getVersion(best.owner);
				result.alias = best.value;
				// certificateBytes receives the array held by result, as set by setData above.
				certificateBytes = result.data;
				return result;
			}

			// Reached when the list is empty or nothing matched by name or encoding.
			throw new CodecException(272, ConfigStringDecryptor.formatIntTriple(286, 34, 106));

		}
	
	   /**
	    * Locates the next entry in the chain by matching alias/owner relationships and
	    * removes it from the list.
	    * 
	    * <p>This helper method is used by {@link #load(int, byte[], String)} to order
	    * entries in a chain. It can work in two directions:
	    * <ul>
	    *   <li>Finding the entry whose alias is the owner of the given entry (when findIssuer is true)</li>
	    *   <li>Finding the entry whose owner is the alias of the given entry (when findIssuer is false)</li>
	    * </ul>
	    * 
	    * @param next The current entry in the chain
	    * @param certList The list of entries to search within
	    * @param findIssuer The direction of the search
	    * @return The next entry in the chain, or null if none is found
	    */
	   public final Cookie2 nextLink(Cookie2 next,Vector certList,boolean findIssuer){
	    	
		   Cookie2 parent = next;
		   String subj = getAlias(parent.owner);
		   String iss  = getOwner(parent.owner);
	 	   if (findIssuer) {
			   for (int i = 0; i < certList.size(); i++) {
					Cookie2 k = (Cookie2)certList.get(i);
					String  name = getAlias(k.owner);
				    // The first match wins and is removed from the list. Each entry can join the
				    // chain only once, which also ends the loops in load.
				    if (iss.equals(name)){
					   certList.removeElementAt(i);
					   return k;
				   }
			   }
		   } else {
			   for (int i = 0; i < certList.size(); i++) {
					Cookie2 k = (Cookie2)certList.get(i);
					String  owner = getOwner(k.owner);
				    if (subj.equals(owner)){
					   certList.removeElementAt(i);
					   return k;
				   }
			   }
		   }
		   return null;
	   }
	

	
}
