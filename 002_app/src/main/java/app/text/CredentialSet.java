package app.text;

/**
 * Holds a user id, a password, a token and an enabled flag.
 * <p>
 * It extends {@link BaseCredential}.
 * </p>
 */
public class  CredentialSet  extends  BaseCredential  {
	/**
	 * The user identifier component of the credential.
	 */
	public ByteBuffer userId = new ByteBuffer();

	/**
	 * The password component of the credential.
	 */
	public ByteBuffer password = new ByteBuffer();

	/**
	 * The token component of the credential.
	 */
	public ByteBuffer token = new ByteBuffer();

	/**
	 * Flag passed as the provisioned status; false by default.
	 */
	public boolean      enabled = false;
	
	/**
	 * Creates a new empty Credential instance.
	 * <p>
	 * The enabled status is false.
	 * </p>
	 */
	public CredentialSet() {
		// All three buffers start empty and enabled stays false.
		super();
	}
	
	/**
	 * Creates a new Credential instance with the specified values.
	 * 
	 * @param aUserId The user identifier component of the credential
	 * @param aPassword The password component of the credential
	 * @param aProvisioned The provisioning status of the credential
	 * @param aToken The token component of the credential
	 */
	public CredentialSet(String aUserId, String aPassword, boolean aProvisioned, String aToken) {
		super();
		// Each getter converts its buffer back with asString on every call.
		userId.set(aUserId);
		password.set(aPassword);
		token.set(aToken);
		// The constructor takes the flag third, before the token, but the field list keeps it
		// last. Keep the argument order when calling.
		enabled = aProvisioned;
	}

	/**
	 * Returns the token from this credential.
	 * 
	 * @return The token
	 */
	public String getToken() {
		return token.asString();
	}

	/**
	 * Returns the user identifier from this credential.
	 * 
	 * @return The user identifier
	 */
	public String getUserId() {
		return userId.asString();
	}

	/**
	 * Returns the password from this credential.
	 * 
	 * @return The password
	 */
	public String getPassword() {
		return password.asString();
	}

	/**
	 * Returns the provisioning status of this credential.
	 * 
	 * @return the enabled flag
	 */
	public boolean isEnabled() {
		return enabled;
	}
}
