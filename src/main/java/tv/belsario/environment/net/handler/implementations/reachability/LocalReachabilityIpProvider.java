package tv.belsario.environment.net.handler.implementations.reachability;

/**
 * Handed in by the library's caller through NetworkHandlerFactory.setLocalReachabilityIPProvider.
 */
public interface LocalReachabilityIpProvider {

    /**
     * The device's internal IP to ping; null or empty fails the check.
     */
    String getInternalIp();
}
