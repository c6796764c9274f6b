package com.alrovan.ipworks3ds.sdk;

import android.content.Context;

import com.alrovan.ipworks3ds.sdk.customization.UiCustomization;
import com.alrovan.ipworks3ds.sdk.exception.InvalidInputException;
import com.alrovan.ipworks3ds.sdk.exception.SDKAlreadyInitializedException;
import com.alrovan.ipworks3ds.sdk.exception.SDKNotInitializedException;
import com.alrovan.ipworks3ds.sdk.exception.SDKRuntimeException;

import java.util.List;

import app.text.ThreeDSProvider;

/*
 * The methods in this interface are the main endpoints of the SDK.
 */
public interface ThreeDS2Service {
  /*
   * The singleton instance of the service.
   */
  ThreeDS2Service INSTANCE = ThreeDSProvider.DEFAULT;

  /**
   * Initializes the 3DS service.
   *
   * @param ctx           The Context used.
   * @param configParameters The {@link ConfigParameters} to use.
   * @param locale        The locale to use.
   * @param uiCustomizationMap      The UiCustomization object.
   * @param clientEventListener      Listener for client events returned by the SDK.
   * @param securityEventListener A {@link SecurityEventListener} instance for security events.
   * @throws SDKRuntimeException if a runtime exception occurs
   * @throws InvalidInputException if an invalid param is provided
   * @throws SDKAlreadyInitializedException if the SDK has been initialized already
   */
  void initialize(Context ctx, ConfigParameters configParameters, String locale, UiCustomization uiCustomizationMap,
                  ClientEventListener clientEventListener, SecurityEventListener securityEventListener)
          throws InvalidInputException, SDKAlreadyInitializedException, SDKRuntimeException;


  /**
   * Create a {@link Transaction}.
   *
   * @param directoryServerID the directory server id
   * @param messageVersion the message version for this transaction
   * @return instance of {@link Transaction}
   * @throws InvalidInputException if an invalid param has been supplied
   * @throws SDKNotInitializedException if the SDK has not been initialized
   * @throws SDKRuntimeException if a runtime exception occurs
   */
  Transaction createTransaction(String directoryServerID, String messageVersion)
          throws InvalidInputException, SDKNotInitializedException, SDKRuntimeException;

  /**
   * Cleanup service.
   *
   * @param ctx the context
   * @throws SDKNotInitializedException if the SDK has not been initialized
   */
  void cleanup(Context ctx) throws SDKNotInitializedException;


  /**
   * Return the SDK Version as a string value.
   *
   * @return the SDK version
   * @throws SDKNotInitializedException if the SDK has not been initialized
   * @throws SDKRuntimeException if a runtime exception occurs
   */
  String getSDKVersion() throws SDKNotInitializedException, SDKRuntimeException;

  /**
   * Get a list of any warnings that have been encountered
   *
   * @return A {@link Warning} list
   * @throws SDKNotInitializedException if the SDK has not been initialized
   */
  List<Warning> getWarnings() throws SDKNotInitializedException;
}
