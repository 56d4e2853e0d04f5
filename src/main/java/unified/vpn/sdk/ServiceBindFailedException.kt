/*
 * Raised when bindService refuses to bind the remote service.
 */
package unified.vpn.sdk

internal class ServiceBindFailedException :
    VpnException("Can not bind remote service") {
    override fun toTrackerName(): String {
        return "ServiceBindFailedException"
    }

}
