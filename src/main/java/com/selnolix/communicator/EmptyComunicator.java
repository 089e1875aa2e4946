/*
 * A no-op communicator: connect, send and disconnect do nothing, and it always reports the link as
 * not ready.
 */
package com.selnolix.communicator;

public class EmptyComunicator extends Communicator {
    @Override
    public void connect(CommunicatorCallback callback) {

    }

    @Override
    public boolean isCommunicatorOK() {
        return false;
    }


    @Override
    public void send(int dtype, byte[] data) {
    }
    @Override
    public void disconnect() {
    }
}
