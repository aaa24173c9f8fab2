package com.tibco.ep.dtm.administration.localrealmsecurity;

import com.kabira.platform.component.ComponentException;
import com.kabira.platform.component.Notifier;
import com.kabira.platform.management.Target;

/**
 * Notifier for DTM administration engine related realms.
 */
public class LocalRealmSecurityNotifier extends Notifier {
    // Commonly re-used items.
    private static final String ENGINE_NAME = System.getProperty("com.kabira.platform.engine.name");

    /**
     * Notifier initialization.
     *
     * @throws ComponentException
     *             If an error occurs during initialization.
     */
    @Override

    public void preConfigurationInitialize() throws ComponentException {
        // The master secret is set up before configuration is applied. Any failure stops component
        // initialization.
        SecretDirectedTarget sdt = new SecretDirectedTarget();
        try {
            sdt.masterSecretInitialization();
        } catch (Exception e) {
            throw new ComponentException(LocalRealmSecurityMessageBundle.COMPONENT_NOTIFIER_INIT_ERROR, e);
        }
    }

    /**
     * After the configuration has been applied register the targets on the administration engine
     */
    @Override
    protected void postConfigurationInitialize() throws ComponentException {
        // Register the targets
        if (ENGINE_NAME.equals("System::administration")) {
            // Targets are registered only on the administration engine. Other engines load the
            // notifier but expose no commands.
            try {
                Target.register(AuthenticationDTMCommandTarget.class); // authentication command target
                Target.register(AuthorizeNodeCommandDTMCommandTarget.class); // authorizenodecommand command target
                Target.register(CoordinatorDTMCommandTarget.class); // coordinator command target
                Target.register(PasswordDTMCommandTarget.class); // password command target
                Target.register(RealmDTMCommandTarget.class); // realm command target
                Target.register(SecretDTMCommandTarget.class); // secret command target
                Target.register(SecurityDTMCommandTarget.class); // security command target
                Target.register(TrustedDTMCommandTarget.class); // trusted command target
                Target.register(UserDTMCommandTarget.class); // user command target
            } catch (Exception e) {
                throw new ComponentException(LocalRealmSecurityMessageBundle.COMPONENT_NOTIFIER_INIT_ERROR, e);
            }
        }
    }

    /**
     * Unregister the loaded targets just before the configuration is removed.
     */
    @Override
    protected void preConfigurationTerminate() {
        // Unregister the targets
        if (ENGINE_NAME.equals("System::administration")) {
            // Targets are removed by name in the reverse of registration order.
            Target.unregister(UserDTMCommandTarget.TARGET_NAME);
            Target.unregister(TrustedDTMCommandTarget.TARGET_NAME);
            Target.unregister(SecurityDTMCommandTarget.TARGET_NAME);
            Target.unregister(SecretDTMCommandTarget.TARGET_NAME);
            Target.unregister(RealmDTMCommandTarget.TARGET_NAME);
            Target.unregister(PasswordDTMCommandTarget.TARGET_NAME);
            Target.unregister(CoordinatorDTMCommandTarget.TARGET_NAME);
            Target.unregister(AuthorizeNodeCommandDTMCommandTarget.TARGET_NAME);
            Target.unregister(AuthenticationDTMCommandTarget.TARGET_NAME);
        }
    }
}
