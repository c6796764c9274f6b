package app.text;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SequentialFileInputStream extends InputStream {
	
  /**
   * 
   * Path template, and whether the input automatically rolls to the next 
   * sequential file (if not rolling and no input, the stream just returns -1).
   * 
   */
  public String pathTemplate = "";
  public boolean rolling = false;
  
  /**
   * 
   * Current sequence.
   * 
   */
  public int fileIndex = 0;

  public InputStream stream;

  /**
   * 
   * @param inputFile	File path to read sequentially.  If it contains 
   * ?'s, they are replaced by the zero-padded sequence number and the 
   * files are read one after another.   If it doesn't contain ?'s, 
   * then only that file is read.
   * 
   */
  public SequentialFileInputStream(String inputFile) throws CodecException {
    pathTemplate = inputFile;
    // Opens the first file at once, so a missing plain path fails in the constructor.
    openFile(pathTemplate);
  }

  @Override
  public int read() throws IOException {
    // An exhausted file rolls on to the next number. rolling is cleared whenever stream becomes
    // null, so available() never sees a null stream while rolling.
    if(rolling) {
      if(available() == 0) {
        openFile(pathTemplate);
      }
    }

    if(stream == null) {
      return -1;
    }

    return stream.read();
  }

  @Override
  public int read(byte[] bytes) throws IOException {
    return read(bytes, 0, bytes.length);
  }

  @Override
  public int read(byte[] bytes, int off, int len) throws IOException {
    if (bytes == null) {
      throw new NullPointerException();
    }
    if (
        off < 0 || off > bytes.length || len < 0 ||
        (off + len) > bytes.length || (off + len) < 0
        ){
      throw new IndexOutOfBoundsException();
    }
    if (len == 0) {
      return 0;
    }


    // An IOException on the first byte propagates. Later ones only end the read early with the
    // count gathered so far.
    int _byte = read();
    if (_byte == -1) {
      return -1;
    }

    bytes[off] = (byte) _byte;

    int more = 1;
    while (more < len) {
      try {
        _byte = read();
        if (_byte != -1) {
          bytes[off + more] = (byte) _byte;
          more++;
        } else {
          break;
        }
      } catch (IOException e) {
        break;
      }
    }

    return more;
  }

  @Override
  public long skip(long n) throws IOException {
    // Skip, mark, reset and markSupported act on the current file only; a mark is lost when the
    // stream rolls.
    return stream.skip(n);
  }

  @Override
  public int available() throws IOException {
    if(rolling) {
      if(stream.available() == 0) {
        openFile(pathTemplate);
      }
    }

    if(stream == null) {
      return 0;
    }

    return stream.available();
  }

  @Override
  public void close() throws IOException {
    if(stream != null) {
      stream.close();
    }
  }

  @Override
  public void mark(int readlimit) {
    stream.mark(readlimit);
  }

  @Override
  public void reset() throws IOException { 
    stream.reset(); 
  }

  @Override
  public boolean markSupported() {
    return stream.markSupported(); 
  }

  public final void openFile(String nextPath) throws CodecException {

    try {
      if (stream != null) {
        stream.close();
      }
    } catch (IOException ioe) {
      throw new CodecException(304, ConfigStringDecryptor.formatIntTriple3(1448, 20, 105) + nextPath + "\".");
    }

    String path = nextPath;

    // Only the first run of '?' is replaced. For example, "log???.bin" at index 7 gives
    // "log007.bin". A longer number is not cut, so 1234 gives "log1234.bin".
    if (path.indexOf("?") > 0) {
      rolling = true;

      int index = path.indexOf("?");

      int qcount = 0;
      for (int i = index; i < path.length() && path.charAt(i) == '?'; i++) {
        qcount += 1;
      }

      String num = MessageBuilder.newBuilder("").append(fileIndex).toString();

      while(qcount > num.length()) {
        num = MessageBuilder.concat("0", num); //add in front
      }

      path =
        path.substring(0, index) +
        num +
        path.substring(index + qcount);

      // The index advances past the file just opened, so the next call opens the following number.
      fileIndex++;
    }

    File inputFile = new File(path);

    boolean fileexists = inputFile.exists();

    // Only a plain path still has fileIndex 0 here. A missing file in a numbered sequence instead
    // ends the sequence in the catch below.
    if (fileIndex == 0 && !fileexists) {
      throw new CodecException(4, ConfigStringDecryptor.formatIntTriple3(1468, 6, 60) + path + ConfigStringDecryptor.formatIntTriple3(1474, 17, 26));
    }

    try {
      stream = new BufferedInputStream(new FileInputStream(path));
    } catch (IOException ioe) {
      // Treated as end of sequence: reading returns -1, and the index points back at the missing
      // file.
      if (fileIndex > 0) {
        stream = null;
        rolling = false;
        fileIndex = fileIndex - 1;
      } else {
        throw new CodecException(4, ConfigStringDecryptor.formatIntTriple3(1491, 18, 125) + path + ConfigStringDecryptor.formatIntTriple3(1509, 14, 5));
      }
    }
  }
  
}
