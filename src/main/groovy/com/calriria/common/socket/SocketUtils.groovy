/*
 * Keeps one process-wide socket client in static fields and connects it in the background. launch
 * stores the terminal number and starts LaunchThread, which keeps creating and starting a
 * SocketClient until no IOException occurs. send, addRestartMethod and reLaunch then act on that
 * shared client. Connecting is asynchronous, so calling send before the thread has created a
 * client throws.
 */
package com.calriria.common.socket

import java.lang.reflect.Method

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class SocketUtils {

    /** 日志 */
    private static Logger log = LoggerFactory.getLogger(SocketUtils.class)
    /** 客户端 */
    private static volatile SocketClient client
    /** 启动编号（指定server端） */
    private static String no

    static void launch() {
        launch("001")
    }

    /**
     * 启动Socket
     * @param terminalId 启动编号（指定server端）
     */
    static void launch(String terminalId) {
        no = terminalId
        new LaunchThread().start()
    }

    /**
     * 重新启动Socket
     */
    static void reLaunch() throws Exception {
        // Closes the client only if it is still running, then reconnects with the number from the
        // last launch; if launch was never called, that number is null.
        if (client != null && client.isGoon() && !client.isClosed()) {
            client.close()
        }
        //重新启动；
        launch(no)
    }

    /**
     * 添加启动失败后重启方法
     * @param method 方法
     */
    static void addRestartMethod(Method method) throws Exception {
        if (client != null && client.isGoon() && !client.isClosed()) {
            client.addRestartMethod(method)
        } else {
            log.debug("Socket未启动，无法添加重启方法")
        }
    }

    /**
     * 发送Socket信息
     * @param msg 发送信息
     * @throws Exception 未启动 抛出异常
     */
    static void send(String msg) throws Exception {
        if (client != null && client.isGoon()) {
            client.send(msg)
        } else {
            throw new Exception("Socket未启动")
        }
    }

    /** 启动线程 */
    static class LaunchThread implements Runnable {
        void run() {
            log.debug("Socket开始连接")
            boolean isRun = false
            while (!isRun) {
                try {
                    client = new SocketClient(no)
                    client.start()
                    isRun = true
                } catch (IOException e) {
                    // Clearing the field makes send and addRestartMethod see no socket during the
                    // wait, and the loop then retries with a new client.
                    client = null
                    //没有连接上，则暂停2分钟后重启；
                    long retryDelay = 1000 * 60 * 2
                    // 1000 * 60 * 2 gives 120000 ms, which is logged as 120 seconds.
                    log.debug("Socket连接超时，" + (retryDelay / 1000) + "秒后重试")
                    try {
                        Thread.sleep(retryDelay)
                    } catch (InterruptedException e1) {
                        e1.printStackTrace()
                    }
                }
            }
            log.debug("Socket连接成功")
        }

        void start() {
            new Thread(this).start()
        }
    }
}
