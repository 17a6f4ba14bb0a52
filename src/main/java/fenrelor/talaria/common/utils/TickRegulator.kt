package fenrelor.talaria.common.utils

import fenrelor.talaria.common.TalariaManager

/**
 * A class to help regulate the tick rate.
 */
class TickRegulator(var tickRate: Float) {

    var timer = Timer(tickRate)

    var update: (TalariaManager) -> Unit = {}
    var draw: (TalariaManager) -> Unit = {}
    var postDraw: (TalariaManager) -> Unit = {}


}
