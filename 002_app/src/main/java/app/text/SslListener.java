/*
 * Declares callbacks, beyond those of SslListener2, through which an implementer receives SSL
 * errors, alerts, status codes and messages, server and host details, certificate and
 * authentication checks, and progress.
 */
package app.text;

public interface SslListener extends SslListener2 {
    void onSSLError(int p0, String p1);
    
    void onServerInfo(String p0, int p1, String p2);
    
    void onAlert(int p0, String p1);
    
    void onStatusCode(int p0);
    
    void onStatusMessage(String p0, String p1);
    
    void onCertificateCheck(String p0, boolean[] p1);
    
    void onServerAuthentication(String p0, String p1, String p2, String p3, String p4, boolean p5);
    
    void onHostInfo(String p0, int p1, String p2);
    
    void onProgress(int p0);
}
