// Stand-in for the security library's local authentication realm: users kept in memory with
// hashed passwords, password expiration and lockout after failed logins, their roles' privileges
// taken from the role manager, and a plain text backup of every user.
package com.tibco.ep.security.dtm.realm.local;

import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.dtm.DTMMessageBundle;
import com.tibco.ep.security.realm.PrivilegeConfig;
import com.tibco.ep.security.realm.ShiroRealmRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.ExpiredCredentialsException;
import org.apache.shiro.authc.IncorrectCredentialsException;
import org.apache.shiro.authc.LockedAccountException;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authc.credential.DefaultPasswordService;
import org.apache.shiro.authc.credential.PasswordMatcher;
import org.apache.shiro.authc.credential.PasswordService;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;

public class LocalRealm extends AuthorizingRealm {
    private static final PasswordService PASSWORDS = new DefaultPasswordService();
    private static final String BACKUP_HEADER = "local realm backup";

    private final Map<String, LocalPrincipal> users = new TreeMap<>();
    private int failedLoginLockoutThreshold;
    private int failedLoginLockoutDurationMinutes;
    private boolean requirePassword = true;
    private boolean requireTrustedHostMembership;
    private boolean allowSecureCommunicationClientAuthentication;

    public LocalRealm(String name) {
        setName(name);
        PasswordMatcher matcher = new PasswordMatcher();
        matcher.setPasswordService(PASSWORDS);
        setCredentialsMatcher(matcher);
        setAuthorizationCachingEnabled(false);
    }

    /**
     * @param failedLoginLockoutThreshold failed logins that lock a user, zero for never
     * @param failedLoginLockoutDurationMinutes minutes until such a lock ends, zero for never
     */
    public synchronized void configure(int failedLoginLockoutThreshold, int failedLoginLockoutDurationMinutes,
            boolean requirePassword, boolean requireTrustedHostMembership, boolean allowSecureCommunicationClientAuthentication) {
        this.failedLoginLockoutThreshold = failedLoginLockoutThreshold;
        this.failedLoginLockoutDurationMinutes = failedLoginLockoutDurationMinutes;
        this.requirePassword = requirePassword;
        this.requireTrustedHostMembership = requireTrustedHostMembership;
        this.allowSecureCommunicationClientAuthentication = allowSecureCommunicationClientAuthentication;
    }

    public synchronized int getFailedLoginLockoutThreshold() {
        return failedLoginLockoutThreshold;
    }

    public synchronized int getFailedLoginLockoutDurationMinutes() {
        return failedLoginLockoutDurationMinutes;
    }

    public synchronized boolean isRequirePassword() {
        return requirePassword;
    }

    public synchronized boolean isRequireTrustedHostMembership() {
        return requireTrustedHostMembership;
    }

    public synchronized boolean isAllowSecureCommunicationClientAuthentication() {
        return allowSecureCommunicationClientAuthentication;
    }

    public synchronized void addUser(String userName, String password, long passwordExpirationPeriodMsecs, boolean locked, String[] roles) {
        if (users.containsKey(userName)) {
            throw new SecurityRuntimeException(MessageFormat.format(DTMMessageBundle.LOCAL_REALM_USER_EXISTS, userName));
        }
        checkRoles(userName, roles);
        LocalPrincipal principal = new LocalPrincipal(userName);
        setPassword(principal, password);
        principal.passwordExpirationPeriodMsecs = passwordExpirationPeriodMsecs;
        principal.locked = locked;
        principal.roles = roles.clone();
        users.put(userName, principal);
    }

    /** Replaces the user's expiration, lock and roles; unlocking clears the failed logins. */
    public synchronized void updateUser(String userName, long passwordExpirationPeriodMsecs, boolean locked, String[] roles) {
        LocalPrincipal principal = getUser(userName);
        checkRoles(userName, roles);
        principal.passwordExpirationPeriodMsecs = passwordExpirationPeriodMsecs;
        if (!locked) {
            principal.failedLoginCount = 0;
            principal.autoLockoutStartTimeMsecs = 0;
        }
        principal.locked = locked;
        principal.roles = roles.clone();
    }

    public synchronized void removeUser(String userName) {
        users.remove(getUser(userName).name);
    }

    public synchronized void changeUserPassword(String userName, String password) {
        setPassword(getUser(userName), password);
    }

    public synchronized Collection<LocalPrincipal> getUsers() {
        return new ArrayList<>(users.values());
    }

    /** The user, not to be changed, or null when there is none of that name. */
    public synchronized LocalPrincipal getUserReadOnly(String userName) {
        return users.get(userName);
    }

    private LocalPrincipal getUser(String userName) {
        LocalPrincipal principal = users.get(userName);
        if (principal == null) {
            throw new SecurityRuntimeException(MessageFormat.format(DTMMessageBundle.LOCAL_REALM_NO_SUCH_USER, userName));
        }
        return principal;
    }

    private static void checkRoles(String userName, String[] roles) {
        if (roles == null || roles.length == 0 || Set.of(roles).contains("")) {
            throw new SecurityRuntimeException(MessageFormat.format(DTMMessageBundle.LOCAL_REALM_NO_ROLES, userName));
        }
    }

    private void setPassword(LocalPrincipal principal, String password) {
        if (requirePassword && (password == null || password.isEmpty())) {
            throw new SecurityRuntimeException(MessageFormat.format(DTMMessageBundle.LOCAL_REALM_EMPTY_PASSWORD, principal.name));
        }
        // an empty password is kept empty, and only an empty one matches it
        principal.hashedPassword = (password == null || password.isEmpty()) ? "" : PASSWORDS.encryptPassword(password);
        principal.passwordChangeTimeMsecs = System.currentTimeMillis();
    }

    /**
     * Null for an unknown user. A locked user and an expired password are refused; a lock after
     * failed logins ends once the lockout duration has passed.
     */
    @Override
    protected synchronized AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
        LocalPrincipal principal = users.get(((UsernamePasswordToken) token).getUsername());
        if (principal == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        if (principal.locked && principal.autoLockoutStartTimeMsecs != 0 && failedLoginLockoutDurationMinutes != 0
                && now >= principal.autoLockoutStartTimeMsecs + failedLoginLockoutDurationMinutes * 60000L) {
            principal.locked = false;
            principal.failedLoginCount = 0;
            principal.autoLockoutStartTimeMsecs = 0;
        }
        if (principal.locked) {
            throw new LockedAccountException(MessageFormat.format(DTMMessageBundle.LOCAL_REALM_USER_LOCKED, principal.name));
        }
        if (principal.passwordExpirationPeriodMsecs != 0 && now > principal.passwordChangeTimeMsecs + principal.passwordExpirationPeriodMsecs) {
            throw new ExpiredCredentialsException(MessageFormat.format(DTMMessageBundle.LOCAL_REALM_PASSWORD_EXPIRED, principal.name));
        }
        return new SimpleAuthenticationInfo(principal.name, principal.hashedPassword, getName());
    }

    /**
     * A wrong password counts a failed login, and at the threshold locks the user; a right one
     * clears the count.
     */
    @Override
    protected synchronized void assertCredentialsMatch(AuthenticationToken token, AuthenticationInfo info) throws AuthenticationException {
        LocalPrincipal principal = users.get(((UsernamePasswordToken) token).getUsername());
        try {
            super.assertCredentialsMatch(token, info);
        } catch (IncorrectCredentialsException e) {
            principal.failedLoginCount++;
            if (failedLoginLockoutThreshold != 0 && principal.failedLoginCount >= failedLoginLockoutThreshold) {
                principal.locked = true;
                principal.autoLockoutStartTimeMsecs = System.currentTimeMillis();
            }
            throw new IncorrectCredentialsException(MessageFormat.format(DTMMessageBundle.LOCAL_REALM_INVALID_PASSWORD, principal.name));
        }
        principal.failedLoginCount = 0;
    }

    /** The user's roles, and the privileges that the role manager gives them. */
    @Override
    protected synchronized AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        SimpleAuthorizationInfo info = new SimpleAuthorizationInfo();
        LocalPrincipal principal = users.get((String) getAvailablePrincipal(principals));
        if (principal != null) {
            for (String role : principal.roles) {
                info.addRole(role);
                Set<PrivilegeConfig> privileges = ShiroRealmRegistry.getInstance().getRoleManager().getPrivilegesForRole(role);
                for (PrivilegeConfig privilege : (privileges == null) ? Set.<PrivilegeConfig>of() : privileges) {
                    info.addStringPermission(privilege.getResource().isEmpty() ? privilege.getPrivilege()
                            : privilege.getPrivilege() + ":" + privilege.getResource());
                }
            }
        }
        return info;
    }

    /** Writes every user, one a line after a header line, fields separated by tabs. */
    public synchronized void backup(OutputStream out, String description) throws IOException {
        StringBuilder text = new StringBuilder(BACKUP_HEADER).append('\n');
        for (LocalPrincipal p : users.values()) {
            text.append(String.join("\t", p.name, p.hashedPassword, Long.toString(p.passwordChangeTimeMsecs),
                    Long.toString(p.passwordExpirationPeriodMsecs), Boolean.toString(p.locked), Integer.toString(p.failedLoginCount),
                    Long.toString(p.autoLockoutStartTimeMsecs), String.join(",", p.roles))).append('\n');
        }
        out.write(text.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Replaces every user with those of a backup.
     *
     * @throws SecurityRuntimeException when the data is not a backup; the users stay as they were
     */
    public synchronized void restore(InputStream in, String description) throws IOException {
        String[] lines = new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n");
        if (!lines[0].equals(BACKUP_HEADER)) {
            throw new SecurityRuntimeException(MessageFormat.format(DTMMessageBundle.LOCAL_REALM_INVALID_BACKUP, description, "no backup header"));
        }
        Map<String, LocalPrincipal> restored = new TreeMap<>();
        for (int i = 1; i < lines.length; i++) {
            String[] fields = lines[i].split("\t", -1);
            try {
                if (fields.length != 8 || !fields[4].matches("true|false")) {
                    throw new IllegalArgumentException("line " + (i + 1) + " is not a user");
                }
                LocalPrincipal p = new LocalPrincipal(fields[0]);
                p.hashedPassword = fields[1];
                p.passwordChangeTimeMsecs = Long.parseLong(fields[2]);
                p.passwordExpirationPeriodMsecs = Long.parseLong(fields[3]);
                p.locked = Boolean.parseBoolean(fields[4]);
                p.failedLoginCount = Integer.parseInt(fields[5]);
                p.autoLockoutStartTimeMsecs = Long.parseLong(fields[6]);
                p.roles = fields[7].split(",");
                checkRoles(p.name, p.roles);
                restored.put(p.name, p);
            } catch (IllegalArgumentException | SecurityRuntimeException e) {
                throw new SecurityRuntimeException(MessageFormat.format(DTMMessageBundle.LOCAL_REALM_INVALID_BACKUP, description, e.getMessage()));
            }
        }
        users.clear();
        users.putAll(restored);
    }
}
