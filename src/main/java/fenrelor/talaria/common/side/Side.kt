/*
 * Names where code runs and maps a thread to CLIENT or SERVER by its name prefix.
 */
package fenrelor.talaria.common.side

import fenrelor.talaria.common.exceptions.UnknownSideException

/**
 * A side is where code is running from.
 */
enum class Side {
    CLIENT, SERVER, COMMON;

    companion object {

        /**
         * COMMON is never returned; any other thread name throws UnknownSideException.
         */
        fun getSideFromThreadName(thread: Thread): Side {
            return when {
                thread.name.startsWith("TalariaClient") -> CLIENT
                thread.name.startsWith("TalariaServer") -> SERVER
                else -> throw UnknownSideException("Tried fetching a side that was neither CLIENT nor SERVER!")
            }
        }

    }

}
