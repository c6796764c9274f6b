package com.alrovan.ipworks3ds.sdk;

/**
 * Contains fields that are used in the 3DSS Runtime Challenge Parameters
 */

public final class ChallengeParameters {

    /**
     * The 3DS Server Transaction ID of the transaction.
     */
    public String threeDSServerTransactionID;
    public String acsTransactionID;
    public String acsRefNumber;
    public String acsSignedContent;
    public String threeDSServerAuthResponse;
    public String threeDSRequestorAppURL;


    public String getAcsTransactionID() {
        return acsTransactionID;
    }

    public void setAcsTransactionID(String acsTransactionID) {
        this.acsTransactionID = acsTransactionID;
    }

    public String getAcsRefNumber() {
        return acsRefNumber;
    }

    public void setAcsRefNumber(String acsRefNumber) {
        this.acsRefNumber = acsRefNumber;
    }

    public String getAcsSignedContent() {
        return acsSignedContent;
    }

    /**
     * @param threeDSRequestorAppURL The 3DS Requestor App URL
     */
    public void setThreeDSRequestorAppURL(String threeDSRequestorAppURL) {
        this.threeDSRequestorAppURL = threeDSRequestorAppURL;
    }

    public String getThreeDSRequestorAppURL() {
        return threeDSRequestorAppURL;
    }

    public void setAcsSignedContent(String acsSignedContent) {
        this.acsSignedContent = acsSignedContent;
    }

    /**
     * @param threeDSServerTransactionID is the 3DS Server Transaction ID of the transaction initiated
     *                                   by the 3DS Server
     */
    public void set3DSServerTransactionID(String threeDSServerTransactionID) {
        this.threeDSServerTransactionID = threeDSServerTransactionID;
    }

    /**
     * @return Returns the threeDSServerTransactionID
     */
    public String get3DSServerTransactionID() {
        return threeDSServerTransactionID;
    }

    public void setThreeDSServerAuthResponse(String authResponse) {
        threeDSServerAuthResponse = authResponse;
    }

    public String getThreeDSServerAuthResponse() {
        return threeDSServerAuthResponse;
    }

}
