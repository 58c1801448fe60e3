/*
 * Registers four sessions for three principals and expires two of them. allSessions must then give
 * only the live sessions across all principals, while allPrincipals still lists every principal,
 * zhao included, whose only session expired.
 */
package com.calriria.common.session

import org.junit.Test

class SaasSessionRegistryImplTest {

    @Test
    void allLiveSessionsOfEveryPrincipalComeBackTogether() {
        SaasSessionRegistryImpl registry = new SaasSessionRegistryImpl()
        registry.registerNewSession('s1', 'li')
        registry.registerNewSession('s2', 'li')
        registry.registerNewSession('s3', 'wang')
        registry.registerNewSession('s4', 'zhao')
        registry.getSessionInformation('s2').expireNow()
        registry.getSessionInformation('s4').expireNow()

        assert registry.allSessions*.sessionId.sort() == ['s1', 's3']
        assert registry.allPrincipals.sort() == ['li', 'wang', 'zhao']
    }
}
