/*
 * Keeps a two-way registry between message classes and integer ids taken from each class name's
 * hash code, so a received id becomes a fresh message instance and a class maps back to its id; a
 * class must be registered before either lookup finds it.
 */
package fenrelor.talaria.common.messages

import fenrelor.kotlincommons.classes.createNewInstance
import fenrelor.kotlincommons.collections.DualHashMap

class MessageHandler {

    private val messages = DualHashMap<Int, Class<out Message>>()

    fun <T: Message> registerMessage(message: Class<T>) {
        if(messages.containsValue(message)) throw RuntimeException("The message class ${message.name} has already been registered!")
        val hash = message.name.hashCode()
        // Two different class names can share a hash code, and such a clash is rejected instead of
        // replacing the earlier class.
        if (messages.containsKey(hash)) throw RuntimeException("The hash $hash generated for the message class ${message.name} already exists!")
        messages[hash] = message
    }

    inline fun <reified T: Message> registerMessage() = registerMessage(T::class.java)

    fun getMessage(id: Int): Message? {
        val c = messages[id]
        return c?.createNewInstance()
    }

    inline fun <reified T: Message> getMessageWithType(id: Int): T? {
        val message = getMessage(id)

        if(message is T) {
            return message
        }
        return null
    }

    fun getMessageId(messageClass: Class<out Message>) = messages.reverse()[messageClass]

    inline fun <reified T: Message> getMessageId() = getMessageId(T::class.java)

}
