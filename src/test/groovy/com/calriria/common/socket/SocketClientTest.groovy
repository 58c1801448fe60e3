/*
 * Starts a local AdminServer on the port from the settings, builds a Grails host around the
 * library, and lets SocketUtils connect as client 007; the shared admin server records every line
 * the client sends. launch copies pro.properties into a temp WEB-INF/classes, so a config push can
 * be written back to a file the test can read, and installs a GrailsApplication whose parent
 * context resolves resources from that temp webapp. The tests wait on the admin's received lines
 * by code, because client and server work on their own threads.
 */
package com.calriria.common.socket

import admin.AdminServer
import com.calriria.common.session.SaasSessionRegistryImpl
import com.calriria.common.util.PropertyUtils
import grails.config.Config
import grails.core.GrailsApplication
import grails.util.Holders
import grails.util.Metadata
import grails.web.context.ServletContextHolder
import net.sf.json.JSONArray
import net.sf.json.JSONObject
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.springframework.context.ApplicationContext
import org.springframework.core.io.FileSystemResource
import org.springframework.mock.web.MockServletContext
import org.springframework.security.core.authority.SimpleGrantedAuthority
import org.springframework.security.core.userdetails.User
import org.springframework.web.context.WebApplicationContext
import org.springframework.web.context.support.StaticWebApplicationContext

/** Runs in the grails-host execution: the library inside a Grails host played by stubs/grails. */
class SocketClientTest {

    /**
     * The settings file the client reads and rewrites; the push test checks its text.
     */
    static File settings
    static AdminServer admin
    /**
     * volatile, because the client's thread sets it while the test thread polls it.
     */
    static volatile boolean restarted

    static void restartMethod() {
        restarted = true
    }

    @BeforeClass
    static void launch() {
        File webapp = File.createTempDir()
        settings = new File(webapp, 'WEB-INF/classes/pro.properties')
        settings.parentFile.mkdirs()
        // Copied from the test classpath, so a push can rewrite it without touching the source
        // copy.
        settings.bytes = SocketClientTest.getResource('/pro.properties').bytes
        // Gives the metadata the package name and version that the login message reports.
        Metadata.current.putAll(['grails.codegen.defaultPackage': 'com.calriria.common', 'info.app.name': 'common', 'info.app.version': '1.0.0'])
        // Provides just three methods: the config names the settings file, the parent context
        // finds resources under the temp webapp, and the metadata is the current one.
        Holders.grailsApplication = [
                getConfig       : { [getProperty: { String key -> key == 'properties' ? 'pro.properties' : null }] as Config },
                getParentContext: { [getResource: { String path -> new FileSystemResource(new File(webapp, path)) }] as ApplicationContext },
                getMetadata     : { Metadata.current }] as GrailsApplication
        // The registry must be in place before the client connects, because the login message
        // counts its sessions.
        hostSessions()
        // The server listens before launch, so the client's first connect finds it.
        admin = new AdminServer(PropertyUtils.getDefault('admin.socket.port') as int)
        SocketUtils.launch('007')
        // Blocks until the login arrives, so every test starts with a connected client.
        answer('60001')
    }

    /** The host's servlet context, whose root context holds the session registry with live and expired sessions. */
    static void hostSessions() {
        // Three live sessions of two users plus one expired one, which gives the login count of 3
        // and the valid count of 2 checked below.
        SaasSessionRegistryImpl registry = new SaasSessionRegistryImpl()
        User alice = new User('alice', 'pw', [new SimpleGrantedAuthority('ROLE_ADMIN')])
        User bob = new User('bob', 'pw', [new SimpleGrantedAuthority('ROLE_USER')])
        registry.registerNewSession('s1', alice)
        registry.registerNewSession('s2', alice)
        registry.registerNewSession('s3', bob)
        registry.registerNewSession('s4', bob)
        registry.getSessionInformation('s4').expireNow()
        MockServletContext servletContext = new MockServletContext()
        StaticWebApplicationContext root = new StaticWebApplicationContext(servletContext: servletContext)
        root.beanFactory.registerSingleton('sessionRegistry', registry)
        // The context has to be refreshed before it is published, because Spring refuses getBean
        // on a context that was never refreshed.
        root.refresh()
        servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, root)
        ServletContextHolder.servletContext = servletContext
    }

    @AfterClass
    static void stop() {
        admin.stop()
    }

    /**
     * Polls every 100 ms up to 100 times, so a condition gets about 10 s before the test fails.
     */
    static void await(Closure<Boolean> condition) {
        for (int i = 0; i < 100; i++) {
            if (condition()) return
            Thread.sleep(100)
        }
        assert false: 'nothing came within 10 s'
    }

    /** The first line the admin server received with the given code. */
    static JSONObject answer(String code) {
        String line = null
        // The closure assigns line as it goes, so the matching text is still at hand once the wait
        // ends.
        await { (line = admin.received().find { JSONObject.fromObject(it).getString('code') == code }) != null }
        JSONObject.fromObject(line)
    }

    @Test
    void theClientLogsInWithTheHostsVersionAndAnswersAConfigPull() {
        JSONObject login = answer('60001')
        // name is the codegen default package and version the app version, both from the metadata
        // set in launch.
        assert [login.name, login.version, login.no, login.env] == ['com.calriria.common', '1.0.0', '007', 'dev']
        assert [login.loginCount, login.validLoginCount] == ['3', '2']
        // Each live session comes with its user's name and authorities as text; the order is not
        // fixed, hence the Set.
        assert JSONArray.fromObject(login.loginUsers).collect { [it.sessionId, it.userName, it.authorities] } as Set ==
                [['s1', 'alice', '[ROLE_ADMIN]'], ['s2', 'alice', '[ROLE_ADMIN]'], ['s3', 'bob', '[ROLE_USER]']] as Set

        // 60002 asks the client for its settings; the reply's data must equal what PropertyUtils
        // holds.
        admin.send('{"code":"60002"}')
        JSONObject pull = answer('60002')
        assert PropertyUtils.getDefault() == pull.data
        assert pull.data['admin.socket.port'] == '61249'

        // A line the client sends itself reaches the admin server with its code unchanged.
        SocketUtils.send('{"code":"70000"}')
        answer('70000')
    }

    @Test
    void inADevelopmentRunTheSettingsAreReadFromGrailsAppConf() {
        // Swaps in an application whose parent context has no webapp files and points user.dir at
        // a temp project, so the settings can only come from grails-app/conf there; the finally
        // block restores both for the other tests.
        GrailsApplication deployed = Holders.grailsApplication
        String workingDir = System.getProperty('user.dir')
        File project = File.createTempDir()
        new File(project, 'grails-app/conf').mkdirs()
        new File(project, 'grails-app/conf/pro.properties').text = 'deploy.env=development'
        try {
            // no WEB-INF/classes/pro.properties behind the host's servlet context
            Holders.grailsApplication = [getConfig: { deployed.config }, getParentContext: { new StaticWebApplicationContext(servletContext: new MockServletContext()) }] as GrailsApplication
            System.setProperty('user.dir', project.path)
            assert PropertyUtils.getDefault('deploy.env') == 'development'
        } finally {
            Holders.grailsApplication = deployed
            System.setProperty('user.dir', workingDir)
        }
    }

    @Test
    void aConfigPushIsWrittenAndReloadedButAnUnknownCodeChangesNothing() {
        // restartMethod is expected to run once a config push has been applied.
        SocketUtils.addRestartMethod(SocketClientTest.getDeclaredMethod('restartMethod'))
        // 60003 pushes new settings; after the restart hook has run, both the loaded value and the
        // file on disk must show them.
        admin.send('{"code":"60003","data":{"deploy.env":"pushed"}}')
        await { restarted }
        assert PropertyUtils.getDefault('deploy.env') == 'pushed'
        assert settings.text.contains('deploy.env=pushed')

        String before = settings.text
        // Marks how many lines had arrived, so only lines after this point are compared below.
        int received = admin.received().size()
        admin.send('{"code":"69999","data":{"deploy.env":"unknown"}}')
        // Half a second for the unknown code to be handled; no reply to it is expected.
        Thread.sleep(500)
        // 60004 makes the client log in again, so the lines after the mark must be just that login
        // and nothing for 69999.
        admin.send('{"code":"60004"}')
        await { admin.received().size() > received }
        assert admin.received().drop(received).collect { JSONObject.fromObject(it).getString('code') } == ['60001']
        // The unknown code left the settings file as it was.
        assert settings.text == before
    }
}
