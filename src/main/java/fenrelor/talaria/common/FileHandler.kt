package fenrelor.talaria.common

import fenrelor.talaria.common.utils.FileQueue
import java.util.HashMap
import java.util.UUID

class FileHandler {

    // The files that are going to be sent
    val FILES = HashMap<UUID, FileQueue>()
}
