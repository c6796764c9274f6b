package com.alrovan.ipworks3ds.sdk;

/**
 * Interface to receive Detailed Events from the SDK
 */
public interface ClientEventListener {
    /**
     * Gets the detailed Log messages from the SDK including events and status
     * @param logLevel loglevel
     * @param logMessage Log Message
     * @param rawData data
     */
    void fireLog(int logLevel, String logMessage, String rawData);

    /**
     * Gets the received data from the SDK logs
     * @param DataPacketbytes The message that is received
     */
    void fireDataPacketIn(byte[] DataPacketbytes);

    /**
     * Gets the sent messages from the SDK Logs
     * @param DataPacketbytes The message that is Sent
     */
    void fireDataPacketOut(byte[] DataPacketbytes);

    /**
     * Gets the SSL Status information from the SDK
     * @param message SSL Information
     */
    void fireSSLStatus(String message);

    /**
     * Gets the Certificate details of the server when making a HTTPS connection
     * @param certificate the Server Certificate
     * @param subject The Certificate Subject
     * @param issuer The Certificate Issuer
     * @param status The Certificate status
     * @param accept Accept the certificate to proceed with the transaction
     */
    void fireSSLServerAuthentication(byte[] certificate, String subject, String issuer, String status,
                                     boolean[] accept);
}
