package fenrelor.talaria.common.utils

/**
 * Tick timer driven by the system clock; call [updateTimer] to advance it.
 */
class Timer(private val ticksPerSecond: Float) {
    @Volatile
    var elapsedTicks = 0
    /**
     * Fractional tick left over after the whole ticks are taken out, carried into the next update.
     */
    var renderPartialTicks = 0.0f
    var elapsedPartialTicks = 0.0f
    private var lastSyncSysClock = System.currentTimeMillis()
    /**
     * Milliseconds per tick; 20 ticks per second gives 50.
     */
    val tickLength = 1000.0f / this.ticksPerSecond

    fun updateTimer() {
        val i = System.currentTimeMillis()
        this.elapsedPartialTicks = (i - this.lastSyncSysClock).toFloat() / this.tickLength
        this.lastSyncSysClock = i
        // For example, 125 ms at 50 ms per tick adds 2.5 to a carried 0.5, giving 3 whole ticks
        // and 0 left over.
        this.renderPartialTicks += this.elapsedPartialTicks
        this.elapsedTicks = this.renderPartialTicks.toInt()
        this.renderPartialTicks -= this.elapsedTicks.toFloat()
    }
}
