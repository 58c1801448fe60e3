/*
 * Extends Spring Security's session registry with a no-argument getAllSessions that gathers the
 * sessions of every registered principal into one list.
 */
package com.calriria.common.session;

import java.util.ArrayList;
import java.util.List;

import org.springframework.security.core.session.SessionInformation;
import org.springframework.security.core.session.SessionRegistryImpl;

public class SaasSessionRegistryImpl extends SessionRegistryImpl {

    public List<SessionInformation> getAllSessions() {
        List<SessionInformation> result = new ArrayList<SessionInformation>();
        for (Object principal : this.getAllPrincipals()) {
            // Passing false leaves out sessions already marked expired.
            result.addAll(this.getAllSessions(principal, false));
        }
        return result;
    }

}
