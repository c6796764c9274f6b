/*
 * Serves factory lookups by calling methods that take one String on an object created from a class
 * name. Each getter passes the requested spec to invokeOrFail, which calls invokeMethod to find
 * and run the method by reflection, and then casts the result to the type the getter returns.
 */
package app.text;

import java.lang.reflect.Method;

public class ReflectiveInvoker extends BaseRegistry {
    public String className = "";
    public Object instance2 = null;

    /**
     * Parameter types are taken from the runtime classes of args, and getMethod needs an exact
     * public match, so a method declared with a supertype parameter is not found; a null element,
     * a missing method or an exception inside the call all end as a CryptoException that names
     * methodName.
     */
    public static Object invokeMethod(Object target, String methodName, Object[] args) throws CryptoException {
        try {
            Class<?>[] paramTypes = new Class[0];
            if (args != null) {
                paramTypes = new Class[args.length];
                for (int index = 0; index < args.length; index++) {
                    paramTypes[index] = args[index].getClass();
                }
            }
            Method method = target.getClass().getMethod(methodName, paramTypes);
            return method.invoke(target, args);
        } catch (Exception exception) {
            throw new CryptoException(MessageBuilder.appendFormatted(3188, 25, 124, MessageBuilder.appendFormattedThen(3165, 23, 81, new StringBuilder(), methodName)));
        }
    }

    /**
     * Wraps any failure a second time, adding failMessage, the quoted algorithmName and the
     * message of the inner exception.
     */
    public static Object invokeOrFail(Object target, String methodName, String algorithmName, String failMessage) throws CryptoException {
        try {
            return invokeMethod(target, methodName, new Object[]{algorithmName});
        } catch (Exception exception) {
            throw new CryptoException(StringTable.formatInts(3213, 29, 110) + failMessage + " \"" + algorithmName + StringTable.formatInts(3242, 3, 99) + CodecException.messageOf(exception));
        }
    }

    public ReflectiveInvoker(String factoryClassName) throws Exception {
        // Class.newInstance needs an accessible no-argument constructor; any failure leaves the
        // constructor as an exception.
        instance2 = Class.forName(factoryClassName).newInstance();
        className = factoryClassName;
    }

    @Override
    public String getName() {
        return className;
    }

    @Override
    public ProtocolHandler openSession(String spec) throws CryptoException {
        return (ProtocolHandler) invokeOrFail(instance2, StringTable.formatInts(3374, 22, 119), spec, StringTable.formatInts(3396, 19, 62));
    }

    @Override
    public CipherHandle getCertificateFactory(String spec) throws CryptoException {
        return (CipherHandle) invokeOrFail(instance2, StringTable.formatInts(3415, 16, 71), spec, StringTable.formatInts(3431, 14, 25));
    }

    @Override
    public CipherHandle getKeyFactory(String spec) throws CryptoException {
        try {
            return (CipherHandle) invokeOrFail(instance2, StringTable.formatInts(3445, 16, 40), spec, StringTable.formatInts(3461, 18, 103));
        } catch (CryptoException cryptoException) {
            return getCertificateFactory(spec);
        }
    }

    @Override
    public CipherHandleB getSignatureFactory(String spec) throws CryptoException {
        return (CipherHandleB) invokeOrFail(instance2, StringTable.formatInts(3479, 21, 44), spec, StringTable.formatInts(3500, 20, 10));
    }

    @Override
    public StreamCipherBase getCipherFactory(String spec) throws CryptoException {
        return (StreamCipherBase) invokeOrFail(instance2, StringTable.formatInts(3520, 24, 50), spec, StringTable.formatInts(3544, 23, 103));
    }

    @Override
    public CipherSpec2 getDigestFactory(String spec) throws CryptoException {
        return (CipherSpec2) invokeOrFail(instance2, StringTable.formatInts(3567, 21, 14), spec, StringTable.formatInts(3588, 19, 26));
    }
}
