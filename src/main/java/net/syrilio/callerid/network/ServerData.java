package net.syrilio.callerid.network;

/**
 * Address of one back-end server. timeout is -1 when none is given; Manager then connects with
 * its own fixed timeout.
 */
public class ServerData {
    public String address;
    public int port;
    public int timeout;

    public ServerData(String address, int port, int timeout) {
        this.address = address;
        this.port = port;
        this.timeout = timeout;
    }
}
