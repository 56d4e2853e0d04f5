package unified.vpn.sdk

/**
 * Base of the library's errors; each one names itself for tracking.
 */
abstract class VpnException(message: String) : Exception(message) {

    /**
     * The name trackers record for this error, for example "ServiceBindFailedException".
     */
    abstract fun toTrackerName(): String
}
