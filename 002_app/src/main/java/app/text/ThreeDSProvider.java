/*
 * Extends the imported SDK service interface and exposes LoggerHolder.INSTANCE as DEFAULT.
 */
package app.text;

import com.alrovan.ipworks3ds.sdk.ThreeDS2Service;

public interface ThreeDSProvider extends ThreeDS2Service {

  ThreeDSProvider DEFAULT = LoggerHolder.INSTANCE;
}
