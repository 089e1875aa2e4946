package com.selnolix.communicator;

/**
 * Communicator 回调
 */
public interface CommunicatorCallback {

    /**
     * Called when the server connection opens; after this isCommunicatorOK can report true.
     */
    void onConnected()  ;

    /**
     * 断开连接
     */
    void onDisconnect(int errorType, String readse);

    /**
     * 连接失败
     */
    void onConnectFaild(int errorType, String readse);

    /**
     * 重连中
     */
    void onRetrying(int tryCount) ;
    /**
     * 重连中失败
     */
    void onRetryConnectFailed();

    /**
     * 收到消息
     * @param dType 数据类型  {@link Communicator#DATA_TYPE_DATA} {@link Communicator#DATA_TYPE_BINARY}
     * @param data
     * @return
     */
    boolean onReceiveData(int dType, byte[] data);
}
