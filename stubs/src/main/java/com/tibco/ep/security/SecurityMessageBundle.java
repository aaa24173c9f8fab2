// Stand-in for the security library's message texts.
package com.tibco.ep.security;

public final class SecurityMessageBundle {
    public static String SECURITY_NULL_VALUE = "{0} must not be null";
    public static String SECURITY_NO_SUCH_REALM = "authentication realm {0} does not exist";
    public static String SECURITY_WRONG_REALM_TYPE = "authentication realm {0} is not a {1}";
    public static String SECURITY_ADMIN_REALM_NOT_REGISTERED = "the administration realm {0} is not registered";
    public static String SECURITY_SSL_CONTEXT_ERROR = "unable to create an SSL context for secure communication profile {0}: {1}";
    public static String SECURITY_INVALID_MASTER_SECRET = "the master secret in {0} is not valid";

    private SecurityMessageBundle() {
    }
}
