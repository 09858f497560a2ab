// Stand-in for the xray core's Java binding (a Go library not served by any registry here): what
// the core asks to keep its own sockets out of the tunnel.
package libXray;

public interface DialerController {
    boolean protectFd(long fd);
}
