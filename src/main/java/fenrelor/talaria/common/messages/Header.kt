/*
 * Holds a message header's id, body size and two UUIDs as read-only fields.
 */
package fenrelor.talaria.common.messages

import fenrelor.kotlincommons.string.Textualizer

import java.util.UUID

/**
 * Because bodySize is a Short, it cannot exceed 32767.
 */
class Header(val id: Int, val bodySize: Short, val sender: UUID, val entityUUID: UUID) {
    /**
     * Builds the text through Textualizer, with each field under its name.
     */
    override fun toString(): String {
        // @formatter:off
        return Textualizer
            .builder(this)
            .append("id", id)
            .append("bodySize", bodySize)
            .append("sender", sender)
            .append("entityUUID", entityUUID)
            .toString()
        // @formatter:on
    }
}
