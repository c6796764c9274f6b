package com.alrovan.ipworks3ds.sdk;

import android.content.Context;

import com.alrovan.ipworks3ds.sdk.customization.UiCustomization;
import com.alrovan.ipworks3ds.sdk.exception.InvalidInputException;
import com.alrovan.ipworks3ds.sdk.exception.SDKAlreadyInitializedException;
import com.alrovan.ipworks3ds.sdk.exception.SDKNotInitializedException;
import com.alrovan.ipworks3ds.sdk.exception.SDKRuntimeException;

import java.util.List;

import app.text.ThreeDSProvider;

/**
 * Entry point of the 3-D Secure 2.x Software Development Kit (SDK).
 */


public interface ThreeDS2Service {

    /**
     * Initialization method for the 3-D SDK.
     *
     * @param context                       The Application Context
     * @param configParameters              Configuration Parameter Object with all the required application related parameters.
     * @param locale                        The locale to use
     * @param uiCustomization               Allows providing custom field content and styling options for the SDK's UI elements.
     * @param clientEventListener           Returns events from internal processing at the SDK level.
     * @param internalSecurityEventListener Returns internal alarms of security risk to the 3-D SDK
     * @throws InvalidInputException         Will be thrown if any of the validation checks fails on any input
     *                                       parameters and the details can be seen from the messages within the exception
     * @throws SDKAlreadyInitializedException will be thrown if the SDK has already been initialized
     */
    void initialize(final Context context, final ConfigParameters configParameters, final String locale, final UiCustomization uiCustomization, final ClientEventListener clientEventListener, final SecurityEventListener internalSecurityEventListener) throws InvalidInputException, SDKAlreadyInitializedException,  SDKRuntimeException;

    /**
     * This indicates the start of a 3-D Secure transaction. The 3-D Secure SDK returns a Transaction object,
     * which can be used to perform an Authentication Request (AReq) and handle cardholder challenges (if required)
     * To be called for every 3-DS transaction.
     *
     * @param directoryServerID Identifier of the Directory Server to use for the transaction
     * @param messageVersion    Indicates the protocol version that is supported by the 3DS Server
     * @return a newly created Transaction
     * @throws InvalidInputException  will be thrown if any of the validation checks fails on any input parameters and the details can be seen from the messages within the exception
     * @throws SDKNotInitializedException will be thrown if the App does not call 3DS Service Initialize method
     * @throws SDKRuntimeException will be thrown if an internal error occurs
     */
    Transaction createTransaction(String directoryServerID, String messageVersion) throws InvalidInputException, SDKNotInitializedException, SDKRuntimeException;

    /**
     * Cleans up the SDK after use.
     *
     * @param applicationContext The Application Context
     * @throws SDKNotInitializedException exception if the SDK is not initialized while invoking the cleanup method
     */
    void cleanup(final Context applicationContext) throws SDKNotInitializedException;

    /**
     * Returns the current version of the SDK
     *
     * @return Current Version of the SDK
     */
    String getSDKVersion() throws SDKNotInitializedException, SDKRuntimeException;

    List<Warning> getWarnings() throws SDKNotInitializedException;

    /**
     * Singleton instance
     */
    ThreeDS2Service INSTANCE = ThreeDSProvider.DEFAULT;

}
