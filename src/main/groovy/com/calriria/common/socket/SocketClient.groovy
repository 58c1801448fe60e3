/*
 * Keeps a TCP connection to a management endpoint and exchanges JSON messages with it, each keyed
 * by a "code" field. The constructor opens the socket, and start() runs the reader loop on its own
 * thread. That loop first builds the heartbeat, which sends the login message, then parses each
 * incoming chunk to answer a configuration pull, apply a pushed configuration or resend the login.
 * The heartbeat thread reports session counts and logged-in users every minute through the same
 * synchronized send(). Both threads watch the shared isGoon and isClosed flags, and once the
 * reader loop ends the socket is closed and SocketUtils.reLaunch() is called.
 */
package com.calriria.common.socket

import com.calriria.common.Constants
import com.calriria.common.kafka.KafkaUtils
import com.calriria.common.session.SaasSessionRegistryImpl
import com.calriria.common.util.CacheUtils
import com.calriria.common.util.Common
import com.calriria.common.util.PropertyUtils

import grails.util.Holders

import java.lang.reflect.Method

import net.sf.json.JSONArray
import net.sf.json.JSONObject

import org.apache.commons.lang.StringUtils
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.security.core.session.SessionInformation
import org.springframework.security.core.userdetails.User

/**
 * Socket通讯客户端程序
 *
 */
public class SocketClient implements Runnable{

    private static Logger log = LoggerFactory.getLogger(SocketClient.class)

    private Socket client
    private InputStream is
    private PrintWriter out

    /**
     * stop() clears isGoon, which ends both the reader loop and the heartbeat loop; isClosed stays
     * true until the constructor has opened the socket, and close() sets it again.
     */
    private boolean isGoon = true  // 是否继续响应
    private boolean isClosed = true // 是否已经关闭

    /**
     * Filled by addRestartMethod() and invoked after each pushed configuration refresh.
     */
    private List<Method> restartMethods = new ArrayList<Method>()
    private String no  // 多线程编号

    public SocketClient() throws IOException {
        this("001")
    }

    public SocketClient(String no) throws IOException {
        this.no = no
        String ip = PropertyUtils.getDefault("admin.socket.ip")
        String port = PropertyUtils.getDefault("admin.socket.port")
        if(StringUtils.isEmpty(ip)) {
            ip = "127.0.0.1"
        }
        if(StringUtils.isEmpty(port)) {
            port = "61249"
        }
        // A failed connection throws out of the constructor, so an instance only exists with an
        // open socket; empty settings fall back to the local host and port 61249.
        client = new Socket(ip, Integer.valueOf(port))
        is = client.getInputStream()
        out = new PrintWriter(client.getOutputStream())
        this.isClosed = false
    }

    @Override
    public void run() {
        // 启动心跳
        new BeatThead().start()
        // Creating the heartbeat already sends the login message from this thread, so login goes
        // out before any message is read here.
        try {
            String line = null
            while (isGoon && !isClosed && client.isConnected()
                    && !client.isClosed() && !client.isInputShutdown()) {
                line = read()
                log.debug("Socket通讯 - " + line)
                // read() never returns null; it throws once the stream has ended, and the empty
                // catch turns that into leaving the loop. Whitespace-only chunks make the loop
                // pause one second.
                if(StringUtils.isNotEmpty(line.trim())) {
                    parser(line.trim())
                }else{
                    Thread.sleep(1000)
                }
            }
        }catch(Exception e) {
            // 读取出错时结束循环，随后关闭并重连
        }finally {
            try {
                close()
            }catch(IOException e) {
                log.error("Socket关闭出错 - " + e.getMessage())
            }finally{
                try {
                    // This finally runs on every exit from the loop, so the relaunch request
                    // follows read failures and stop() alike.
                    SocketUtils.reLaunch()
                }  catch(Exception e) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * 登录管理端
     */
    private void login() {
        Map map = new HashMap()
        map.put("code", "60001")
        map.put("name", Constants.PACKAGE_NAME)
        // The version comes from the Grails application metadata; login also carries the same
        // counts and user list as each heartbeat.
        map.put("version", Holders.getGrailsApplication().getMetadata().get("info.app.version").toString())
        map.put("no", no)
        map.put("onlineCount", String.valueOf(Common.getOnlineCount()))
        map.put("loginCount", String.valueOf(Common.getLoginCount()))
        map.put("validLoginCount", String.valueOf(Common.getValidLoginCount()))
        map.put("loginUsers", JSONArray.fromObject(getLoginUserList()).toString())
        try {
            map.put("ip", InetAddress.getLocalHost().getHostAddress())
        } catch (UnknownHostException e) {
            // A fixed fallback address is reported when the local host cannot be resolved.
            map.put("ip", "1.1.1.1")
        }
        try {
            String env = PropertyUtils.getDefault("deploy.env")
            map.put("env", env != null ? env : "unknown")
        } catch (IOException e) {
            e.printStackTrace()
        }

        String loginJson = JSONObject.fromObject(map).toString()
        this.send(loginJson)
    }

    /**
     * 解析消息
     *
     * @param json : JSON消息
     */
    private void parser(String json) {
        try {
            // read() does not split messages, so each chunk read is handled as one JSON object.
            JSONObject jObj = JSONObject.fromObject(json)
            String code = jObj.getString("code")
            if(StringUtils.isEmpty(code)) {
                log.info("Socket信息解析失败 - " + json)
            }else if("60002".equals(code)) {
                // 拉取配置项
                Map map = new HashMap()
                map.put("code", "60002")
                // Code 60002 replies with the whole default property map under "data".
                map.put("data", PropertyUtils.getDefault())
                send(JSONObject.fromObject(map).toString())
            }else if("60003".equals(code)) {
                // 推送配置刷新
                JSONObject data = jObj.getJSONObject("data")
                if(data != null && !data.isEmpty()) {
                    // Pushed keys are merged into the defaults before the restart steps run, so
                    // those steps see the new values.
                    PropertyUtils.putDefault((LinkedHashMap) JSONObject.toBean(data, LinkedHashMap.class))
                    this.restartProperties()
                    log.info("Socket推送配置刷新完成")
                }
            }else if("60004".equals(code)) {
                this.login()
            } else {
                log.error("Socket信息解析失败 - " + json)
            }
        }catch(Exception e) {
            e.printStackTrace()
            log.error("Socket信息解析出错 - " + json + " - " + e.getMessage())
        }
    }

    /**
     * 刷新配置重启相关方法
     */
    private void restartProperties() throws IOException {
        // 重新读取 Properties
        try {
            // Each restart step has its own try, so a failure here still lets the cache flush, the
            // Kafka restart and every registered method run.
            Constants.reloadProperties()
        }catch(Exception e) {	// 捕捉异常不影响后续程序
            log.error("Constants.reloadProperties() - " + e.getMessage())
        }
        // 清除缓存
        try {
            CacheUtils.flush()
        }catch(Exception e) {	// 捕捉异常不影响后续程序
            log.error("CacheUtils.flush() - " + e.getMessage())
        }
        // Kafka重启
        try {
            KafkaUtils.restart()
        }catch(Exception e) {	// 捕捉异常不影响后续程序
            log.error("KafkaUtils.restart() - " + e.getMessage())
        }
        // 执行外部方法
        for(Method method in restartMethods) {
            try {
                // The target is null, so only static, parameterless methods can succeed; other
                // failures are logged and the loop goes on.
                method.invoke(null)
            }catch(Exception e) {	// 捕捉异常不影响后续程序
                log.error("重启方法 " + method.getName() + " 出错 - " + e.getMessage())
            }
        }

    }

    /**
     * 从管理端读取数据
     */
    private String read() throws IOException {
        byte[] readByte = new byte[1024]
        int len = 0
        List buffer = new ArrayList()

        // The loop stops before storing the chunk that drained the stream, which the copy after it
        // adds. Example: 1500 bytes arrive at once. The first read gets 1024 with 476 still
        // available, so those are kept; the second gets 476 with none left, and the later copy
        // brings the total to 1500.
        while((len = is.read(readByte)) > 0 && is.available() > 0) {
            for (int i = 0; i < len; i++) {
                buffer.add(readByte[i])
            }
        }
        // A read into a non-empty array blocks until data or end of stream, so len is positive or
        // -1; -1 with nothing gathered becomes an IOException that ends run().
        if (len == -1 && buffer.isEmpty()) {
            throw new IOException("Socket数据读取异常，Socket可能已断开")
        }
        // With len -1 this adds nothing, so bytes gathered before end of stream are still
        // returned.
        for (int i = 0; i < len; i++) {
            buffer.add(readByte[i])
        }

        byte[] b = new byte[buffer.size()]
        for (int i = 0; i < buffer.size(); i++) {
            b[i] = buffer.get(i)
        }
        // Decoded with the platform default charset.
        return new String(b)
    }

    /**
     * 向管理端发送数据
     *
     * @param s : 字符串
     * @return true-发送成功，false-发送失败
     */
    synchronized boolean send(String s) {
        if(StringUtils.isEmpty(s)) {
            return false
        }
        // Synchronized because the reader thread (login, replies) and the heartbeat thread write
        // through the same PrintWriter; no separator is appended, and false is returned once
        // stopped or closed.
        if (isGoon && !isClosed && client.isConnected() && !client.isClosed()
                && !client.isOutputShutdown() && out != null) {
            out.print(s)
            out.flush()
            return true
        }
        return false
    }

    /**
     * 启动线程
     */
    void start() {
        (new Thread(this)).start()
    }

    /**
     * 结束线程
     */
    void stop() {
        this.isGoon = false
    }

    /**
     * 关闭Socket连接
     */
    void close() throws IOException {
        // stop() comes first so the heartbeat loop ends after its current sleep.
        this.stop()
        if(is != null) {
            is.close()
        }
        if(out != null) {
            out.close()
        }
        if(client != null) {
            client.close()
        }
        this.isClosed = true
        log.info("Socket已断开")
    }

    boolean isGoon() {
        return isGoon
    }

    boolean isClosed() {
        return isClosed
    }

    /**
     * 添加重启方法
     * @param method 刷新配置时调用的静态方法
     */
    void addRestartMethod(Method method) {
        // Methods run in the order added, on every 60003 push.
        this.restartMethods.add(method)
    }

    /**
     *  心跳线程：定期向管理端发送心跳包
     */
    class BeatThead implements Runnable {
        /**
         * 60,000 ms between beats.
         */
        long beatInterval = 1000 * 60	// 1分钟一次心跳包信息

        public BeatThead() {
            // This runs on the thread that builds the heartbeat, so login is sent before the
            // heartbeat thread starts.
            login()
        }

        @Override
        public void run() {
            log.info("Socket心跳开始")
            Map map = null
            // The sleep comes first, so the first beat goes out one interval after login; the
            // flags are only checked before sleeping, but send() checks them again and drops a
            // beat after close.
            while(isGoon && !isClosed && !client.isClosed()) {
                try {
                    Thread.sleep(beatInterval)
                } catch (InterruptedException e) {
                    // An interrupt only skips the rest of the wait; the loop ends only through the
                    // flags or a closed socket.
                    e.printStackTrace()
                }
                map = new HashMap()
                map.put("code", "60000")
                map.put("onlineCount", String.valueOf(Common.getOnlineCount()))
                map.put("loginCount", String.valueOf(Common.getLoginCount()))
                map.put("validLoginCount", String.valueOf(Common.getValidLoginCount()))
                map.put("loginUsers", JSONArray.fromObject(getLoginUserList()).toString())
                send(JSONObject.fromObject(map).toString())
            }
            log.info("Socket心跳停止")
        }

        void start() {
            (new Thread(this)).start()
        }

    }

    /**
     * 获取当前在线用户session列表
     */
    private List<Map<String, String>> getLoginUserList() {
        List sessionList = new ArrayList()
        // With no registry, an empty list is returned.
        SaasSessionRegistryImpl sessionRegistry = Common.getSessionRegistry()
        if(sessionRegistry != null) {
            List<SessionInformation> sessionInformationList = sessionRegistry.getAllSessions()
            Map sessionMap = null
            for(SessionInformation info in sessionInformationList) {
                sessionMap = new HashMap()
                sessionMap.put("sessionId", info.getSessionId())
                // Each principal is cast to a Spring Security User, and every session becomes a
                // map of sessionId, userName and the authorities as a string.
                User u = (User)info.getPrincipal()
                sessionMap.put("userName", u.getUsername())
                sessionMap.put("authorities", u.getAuthorities().toString())
                sessionList.add(sessionMap)
            }
        }
        return sessionList
    }

}
