/*
 * Lets the xray core keep its own sockets out of the tunnel by passing each protect request on to
 * a VpnService.
 */
package dialer;

import android.net.VpnService;

import libXray.DialerController;

/** Контроллер сокетов ядра: его соединения идут мимо туннеля. */
public final class SocketProtector implements DialerController {
    public final int id;
    public final VpnService service;

    public SocketProtector(int id, VpnService service) {
        this.id = id;
        this.service = service;
    }

    @Override
    public boolean protectFd(long fd) {
        // The core's long descriptor is narrowed to the int that VpnService.protect takes, and
        // protect's result is returned unchanged.
        return service.protect((int) fd);
    }
}
