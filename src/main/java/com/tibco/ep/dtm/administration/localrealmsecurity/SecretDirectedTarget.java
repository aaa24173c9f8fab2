/*
 * Runs on each engine when SecretDTMCommandTarget.install dispatches to TARGET_NAME. It shuts down
 * and then starts the process-wide MasterSecretManager again with a node retriever configuration,
 * so the engine picks up the newly written secret. It returns no result parameter.
 */
package com.tibco.ep.dtm.administration.localrealmsecurity;

import com.tibco.ep.dtm.dispatch.DirectedTarget;
import com.tibco.ep.dtm.dispatch.DirectedTargetParameter;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.crypto.MasterSecretManager;
import com.tibco.ep.security.dtm.crypto.NodeMasterSecretRetrieverConfigImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Internal implementation for {@code SecretDTMCommandTarget}.
 */
final class SecretDirectedTarget extends DirectedTarget {

    private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger(SecretDirectedTarget.class);

    /** Symbolic name of the {@code SecretDirectedTarget}: */
    final static String TARGET_NAME = "com.tibco.ep.dtm.administration.localrealmsecurity.SecretDirectedTarget";

    /**
     * Registers under TARGET_NAME, the name the install command uses to reach this target.
     */
    public SecretDirectedTarget() {
        super(TARGET_NAME);
    }

    @Override
    public DirectedTargetParameter directedMethod(final DirectedTargetParameter parameter) throws Exception {
        /* (re)initialize the master secret manager on this engine */
        masterSecretInitialization();
        return null;
    }

    void masterSecretInitialization() throws SecurityRuntimeException {
        MasterSecretManager mgr = MasterSecretManager.getInstance();
        // deinit comes before init, so a manager that is already running is restarted rather than
        // initialized twice.
        mgr.deinit();
        mgr.init(new NodeMasterSecretRetrieverConfigImpl());
        DEBUG_LOGGER.debug("master secret manager has been initialized");
    }
}
