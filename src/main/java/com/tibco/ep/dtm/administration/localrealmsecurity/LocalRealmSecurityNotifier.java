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
            // Targets are removed by name in the reverse of registration order. Each name must
            // equal that class's TARGET_NAME, for example "coordinator" for
            // CoordinatorDTMCommandTarget.
            Target.unregister("user"); // UserDTMCommandTarget
            Target.unregister("trusted"); // TrustedDTMCommandTarget
            Target.unregister("security"); // SecurityDTMCommandTarget
            Target.unregister("secret"); // SecretDTMCommandTarget
            Target.unregister("realm"); // RealmDTMCommandTarget
            Target.unregister("password"); // PasswordDTMCommandTarget
            Target.unregister("coordinator"); // CoordinatorDTMCommandTarget
            Target.unregister("authorizenodecommand"); // AuthorizeNodeCommandDTMCommandTarget
            Target.unregister("authentication"); // AuthenticationDTMCommandTarget
        }
    }
}
