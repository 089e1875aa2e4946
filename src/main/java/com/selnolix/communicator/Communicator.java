/*
 * Base contract for a client link to a server: connect with a callback, check readiness, send
 * typed payloads and disconnect. It also holds retry settings (wait between attempts, retry on
 * error, attempt cap) that subclasses read.
 */
package com.selnolix.communicator;

/**
 * 与服务端通信的Communicate
 *
 */
public abstract class Communicator {
    /**
     * 传输数据类型
     */
    public final static int DATA_TYPE_DATA = 1;
    public final static int DATA_TYPE_BINARY = 2;
    /**
     * Delay in milliseconds before each reconnect attempt; defaults to one second.
     */
    protected long retryWaitedMs = 1000;
    protected boolean retryWhenConnectError;
    protected int retryMaxTime = Integer.MAX_VALUE;

    public void setRetryWhenConnectError(boolean retryWhenConnectError) {
        this.retryWhenConnectError = retryWhenConnectError;
    }
    public void setRetryTime(int time) {

    }
    public void setRetryWaitedMs(long retryWaitedMs) {
        this.retryWaitedMs = retryWaitedMs;
    }

    public abstract void connect(CommunicatorCallback callback);
    /**
     * 返回值表辞，连接是否ok
     * @return
     */
    public abstract boolean isCommunicatorOK();
    /**
     * 发送数据
     * @param dtype  dtype=1：data ,dtype=2:binary
     * @param data
     */
    public abstract void send(int dtype, byte[] data);

    public abstract void disconnect();
}
