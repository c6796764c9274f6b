/*
 * Adapts SslClient callbacks to an FtpConnection by forwarding each event to the delegate. Both
 * server authentication and the certificate check go to the delegate's fireCertificateCheck with
 * the same arguments. The accept array is passed on unchanged, so anything the delegate writes
 * into it reaches the original caller.
 */
package app.text;

public final class ListenerAdapter extends SslClient {
   public final FtpConnection delegate;

   public ListenerAdapter(SystemPropertyReader host, Object context, FtpConnection delegate) throws Exception {
      super(host, context);
      this.delegate = delegate;
   }

   @Override
   public void fireSSLServerAuthentication(byte[] encoded, String subject, String issuer, String status, boolean[] accept) {
      this.delegate.fireCertificateCheck(encoded, subject, issuer, status, accept);
   }

   @Override
   public void fireCertificateCheck(byte[] encoded, String subject, String issuer, String status, boolean[] accept) {
      this.delegate.fireCertificateCheck(encoded, subject, issuer, status, accept);
   }

   @Override
   public void fireSSLStatus(String statusMessage) {
      this.delegate.fireSSLStatus(statusMessage);
   }

   @Override
   public void cleanup(CodecException e, Object error, Object diag) {
      this.delegate.cleanup(e, error, diag);
   }
}
