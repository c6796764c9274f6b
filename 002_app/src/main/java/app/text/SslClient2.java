/*
 * Wraps a ClientSession engine behind setter and call methods, and turns the engine's callbacks
 * into events for a single listener. The constructor gives the engine default values. Setters and
 * calls pass values straight through and rethrow any CodecException as a LookupException. write,
 * handleCommand, readResponse, connect and disconnect each run init before their first engine
 * call; init checks the license and may show a blocking dialog. When the listener throws, the
 * exception is wrapped with code -1 and handed to engine.reportError. For the certificate and
 * status callbacks it also goes to the listener's onBlock.
 */
package app.text;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.Serializable;
import java.util.TooManyListenersException;

public class SslClient2 implements Marker, Serializable {
  public ClientSession engine = null;

  /**
   * Transient, so it is not serialized; after deserialization it is null, and every fire method
   * returns at once until setListener is called again.
   */
  public transient ResultListener listener = null;

  //dummy constructor
  public SslClient2() {
    // Passes no Context and no key; with a null context, init never shows a dialog and rethrows
    // any license failure.
    this(null, null);
  }

  public SslClient2(Context context, String key) {
    singleThread = key;
    this.context = context;

    try{
      engine = new ClientSession(this, this);
      // Held true only while the defaults below are applied, then cleared after the try whether or
      // not a CodecException was swallowed.
      engine.__isGlobalThread__ = true;
      if(engine.globalThread){
        // Runs only when the engine reports globalThread, and tells it whether the constructing
        // thread has a Looper.
        engine.updateThreadMode(Looper.myLooper() != null);
      }
      engine.protocol.setValue("");
      engine.trustManager.setValue("");
      engine.extHost.setValue("");
      engine.component = false;
      engine.manager.setValue("");
      engine.issuerFingerprint.setValue("");
      engine.setTimeout(30);
      engine.needClientAuth = false;
      engine.excludeCipherSuites.setValue("");
    }
    catch(CodecException e){
    }
    engine.__isGlobalThread__ = false;
  }

  /**
   * Each caller sets this after init returns, so init runs once. If init throws, the flag stays
   * false and the next call tries again, this time without a Context, because init clears it in
   * finally.
   */
  public boolean initialized = false;

  public String getVersion() {
    return CryptoConstants.decodedText();
  }

  public CloneableEntryList getInputStream() {
    return new CloneableEntryList(engine.sharedDictList, false);
  }

  public void setSessionId(String addr) throws LookupException {
    try{
      engine.trustManager.setValue(addr);
    }
    catch(CodecException e){
      throw new LookupException(e);
    }
  }

  public CloneableList2 getOutputStream() {
    return new CloneableList2(engine.detailRows, true);
  }

  public CloneableList getStreamBuffer() {
    return new CloneableList(engine.history, false);
  }

  public void setKeyManager(AddressEntry addr) throws LookupException {
    try{
      // A null entry clears the engine's key manager instead of throwing.
      engine.keyManager = (addr != null ? addr.entry : null);
    }
    catch(CodecException e){
      throw new LookupException(e);
    }
  }

  public void setProtocol(String addr) throws LookupException {
    try{
      engine.extHost.setValue(addr);
    }
    catch(CodecException e){
      throw new LookupException(e);
    }
  }

  public void setClientMode(boolean addr) throws LookupException {
    try{
      engine.component = addr;
    }
    catch(CodecException e){
      throw new LookupException(e);
    }
  }

  public void setAlias(String addr) throws LookupException {
    try{
      engine.manager.setValue(addr);
    }
    catch(CodecException e){
      throw new LookupException(e);
    }
  }

  public void setEnableSessionCreation(boolean addr) throws LookupException {
    try{
      engine.needClientAuth = addr;
    }
    catch(CodecException e){
      throw new LookupException(e);
    }
  }


  public void write(String data) throws LookupException {
    try{
      if(!initialized){
        init();
        initialized = true;
      }
      engine.write(data);
    }
    catch(CodecException e){
      throw new LookupException(e);
    }
  }

      /**
       * Key passed to the license check in init.
       */
      public String singleThread = null;
    /**
     * Used only by init's dialog and cleared by init, so it is not held after the first init
     * attempt.
     */
    public Context context;
    public String logTag = StringDecoder.decodeString(0,25,123);
    public String appName = StringDecoder.decodeString(25,17,106);


  /**
   * Names with either of two prefixes are handled here: they set logTag or appName from the name
   * with a string removed, and return an empty string without running init or reaching the engine.
   * Other names, null included, go to engine.config after init.
   */
  public String handleCommand(String name) throws LookupException {
    try{
      if(name != null){
        if(name.startsWith(StringDecoder.decodeString(283,9,97))){
            logTag = name.replace(StringDecoder.decodeString(292,9,85), "");
            return "";
        }
        else
        if(name.startsWith(StringDecoder.decodeString(301,8,84))){
            appName = name.replace(StringDecoder.decodeString(309,8,101), "");
            return "";
        }
      }
      if(!initialized){
        init();
        initialized = true;
      }
      return engine.config(name);
    }
    catch(CodecException e){
      throw new LookupException(e);
    }
  }

  public String readResponse() throws LookupException {
    try{
      if(!initialized){
        init();
        initialized = true;
      }
      return engine.readResponse();
    }
    catch(CodecException e){
      throw new LookupException(e);
    }
  }

  public void connect() throws LookupException {
    try{
      if(!initialized){
        init();
        initialized = true;
      }
      // connect maps to engine.reset.
      engine.reset();
    }
    catch(CodecException e){
      throw new LookupException(e);
    }
  }

  public void disconnect() throws LookupException {
    try{
      if(!initialized){
        init();
        initialized = true;
      }
      // disconnect maps to engine.process.
      engine.process();
    }
    catch(CodecException e){
      throw new LookupException(e);
    }
  }

  @Override
  public void finalize() throws Throwable {
    try {
      // super.finalize still runs in finally, even when dispose fails and the wrapped exception
      // propagates.
      try{if(engine != null) engine.dispose();}catch(CodecException e){throw new LookupException(e);}
    }
    finally {
      super.finalize();
    }
  }


  @Override
  public void fireSSLServerAuthentication(
    byte[] certEncoded,
    String peerHost,
    String certEncodedB64,
    String certSubject,
    boolean[] accept
  ) {
    // With no listener, accept[0] stays as the engine set it.
    if(listener == null) return;

    DataEvent e = new DataEvent(this);
    e.bytes = certEncoded;
    e.primaryText = peerHost;
    e.secondaryText = certEncodedB64;
    e.tagText = certSubject;
    // The listener sees the engine's current choice and may change e.flag; the value is copied
    // back below, even when the listener threw.
    e.flag = accept[0];
    try {listener.onData(e);}
    catch(Throwable t) {
      // A listener failure is reported twice: as a ResultEvent with code -1 to onBlock, and to the
      // engine.
      CodecException ex = 
      new CodecException(
          t, 
          -1,
          StringDecoder.decodeString(554,74,62)+t.getMessage()
      );
      ResultEvent f = new ResultEvent(this);
      f.code = ex.errorCode;
      f.message = ex.getMessage();
      listener.onBlock(f);
      engine.reportError(ex);
    }
    accept[0] = e.flag;
  }


  @Override
  public void fireSSLStatus(
    String message
  ) {
    // Same reporting path as the certificate callback, with no value to copy back.
    if(listener == null) return;

    ChunkEvent e = new ChunkEvent(this);
    e.tag = message;
    try {listener.onChunk(e);}
    catch(Throwable t) {
      CodecException ex = 
      new CodecException(
          t, 
          -1,
          StringDecoder.decodeString(628,60,123)+t.getMessage()
      );
      ResultEvent f = new ResultEvent(this);
      f.code = ex.errorCode;
      f.message = ex.getMessage();
      listener.onBlock(f);
      engine.reportError(ex);
    }
  }

  @Override
  public void fireDataPacketIn(byte[] data) {
    if(listener == null) return;
    DataPacketIn e = new DataPacketIn(this);
    e.data = data;
    // Failures here go only to the engine, not back to the listener.
    try {listener.onResult(e);}
    catch(Throwable t) {listenerFailed(t);}
  }

  @Override
  public void fireDataPacketOut(byte[] data) {
    if(listener == null) return;
    DataEvent2 e = new DataEvent2(this);
    e.data = data;
    try {listener.onRecord(e);}
    catch(Throwable t) {listenerFailed(t);}
  }

  @Override
  public void fireError(int errorCode, String description) {
    if(listener == null) return;
    ResultEvent e = new ResultEvent(this);
    e.code = errorCode;
    e.message = description;
    try {listener.onBlock(e);}
    catch(Throwable t) {} // not reported again: the report would come back here
  }

  @Override
  public void fireLog(int logLevel, String message, String logType) {
    if(listener == null) return;
    StatusEvent2 e = new StatusEvent2(this);
    e.code = logLevel;
    e.message = message;
    e.detail = logType;
    try {listener.onSegment(e);}
    catch(Throwable t) {listenerFailed(t);}
  }

  /**
   * Wraps the failure with code -1 so the engine can report it.
   */
  public final void listenerFailed(Throwable t) {
    CodecException ex = new CodecException(t, -1, "Exception in event handler: " + t.getMessage());
    engine.reportError(ex);
  }

  /**
   * Replaces any earlier listener rather than adding one; a null argument turns event delivery
   * off.
   */
  public synchronized void setListener(ResultListener l) throws 
      TooManyListenersException {
    listener = l;
  }

  public final void init() {
    // Fixed number passed to the license check together with this class and the key.
    final int v = 14;
    try{
      LicenseVerifier.checkLicense(v, SslClient2.class, singleThread);
    }
    catch(RuntimeException ex){
      Log.e(logTag,ex.getMessage());
      // Without a Context no dialog can be shown, so the failure is rethrown.
      if(context != null){
          // Failures whose message contains either of two marker strings are rethrown even with a
          // Context; any other failure is shown in a dialog and not thrown.
          if(!ex.getMessage().contains(StringDecoder.decodeString(42,6,51)+'N')
              && !ex.getMessage().contains(StringDecoder.decodeString(48,6,54)+'O')
          ){
              // The message is the log tag, a line break, fixed text, and then appName followed by
              // a period.
              String msg = logTag+"\r\n";
              msg += StringDecoder.decodeString(54,62,27);
              msg += StringDecoder.decodeString(116,70,30);
              msg += StringDecoder.decodeString(186,67,89);
              msg += StringDecoder.decodeString(253,13,21)+appName+".";
              showErrorDialog(msg);
              // Marks the client initialized so that later calls skip init once the dialog is
              // dismissed.
              initialized = true;
          }
          else{
              throw ex;
          }
      }
      else{
          throw ex;
      }
    }
    finally{
      // Cleared on every path, so a later init attempt takes the rethrow branch.
      context = null;
    }
  }



    /**
     * Shows dialogText in a dialog that only its OK button can close; on a thread without a
     * Looper, the call blocks until OK is pressed.
     */
    public final void showErrorDialog(final String dialogText)
    {
        // without a looper on this thread, run a temporary one until the dialog is dismissed
        final boolean needsLooper = Looper.myLooper() == null;
        if (needsLooper)
        {
            Looper.prepare();
        }

        final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        // Created after Looper.prepare, so it binds to this thread's Looper, whether new or
        // existing.
        final Handler handler = new Handler();

        dialog
                .setMessage(dialogText)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (needsLooper) {
                            // Quitting the Looper makes Looper.loop below return, letting the
                            // method finish.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Looper.myLooper().quit();
                                }
                            });
                        }
                    }
                }
                );

        if (needsLooper)
        {
            // show is posted so that it runs once Looper.loop starts handling messages.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dialog.show();
                }
            });
            // Blocks here until the OK handler quits the Looper.
            Looper.loop();

            // Logged once the dialog has been dismissed and the loop has ended.
            Log.d(StringDecoder.decodeString(266,3,37), StringDecoder.decodeString(269,14,95));
        }
        else {dialog.show();}
    }
}
