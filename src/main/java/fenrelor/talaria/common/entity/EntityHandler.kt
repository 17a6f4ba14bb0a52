package fenrelor.talaria.common.entity

import fenrelor.kotlincommons.classes.createNewInstance
import fenrelor.kotlincommons.collections.DualHashMap
import fenrelor.talaria.common.Talaria
import fenrelor.talaria.common.TalariaManager
import fenrelor.talaria.common.messages.Header
import fenrelor.talaria.common.side.Side
import java.util.HashMap
import java.util.UUID

/**
 * Keeps track of registered [NetworkEntity] classes and of the live entities.
 */
class EntityHandler(val manager: TalariaManager) {

    /**
     * Maps ids to registered classes in both directions. getEntityId uses the reverse direction.
     */
    private val regEntities = DualHashMap<Int, Class<out NetworkEntity>>()
    /**
     * Holds Kotlin object instances per id. getEntity returns these shared instances instead of
     * building new ones.
     */
    private val regObjEntities = HashMap<Int, NetworkEntity>()
    /**
     * Maps each sub-entity class to the registered class whose id it uses.
     */
    private val regSubEntities = HashMap<Class<out NetworkEntity>, Class<out NetworkEntity>>()

    val entities = HashMap<UUID, NetworkEntity>()

    /**
     * Attempt to register a new [NetworkEntity] class.
     *
     * @param entity    The entity class to be registered.
     * @param subEntities Sub-entities are entities that extend the entity class to be registered. They are mapped to
     * the id of the registered entity class.
     */
    fun <T : NetworkEntity> registerEntity(entity: Class<T>, vararg subEntities: Class<out NetworkEntity>) {
        if (regEntities.containsValue(entity))
            throw RuntimeException("The entity class ${entity.name} has already been registered!")

        // The id depends only on the class name, not on registration order. Both sides get the
        // same id when they register the same class names. A clashing hash is rejected below.
        val hash = entity.name.hashCode()

        if (regEntities.containsKey(hash))
            throw RuntimeException("The hash $hash generated for the entity class ${entity.name} already exists!")

        regEntities[hash] = entity

        // The object-instance lookup is deferred through manager.runLater.
        manager.runLater { entity.kotlin.objectInstance?.let { regObjEntities[hash] = it } }

        for (subEntity in subEntities) {
            regSubEntities[subEntity] = entity
            // A sub-entity object is stored under the parent's id only when the parent is
            // abstract. A later one replaces an earlier one.
            subEntity.kotlin.objectInstance?.takeIf { entity.kotlin.isAbstract }?.let { regObjEntities[hash] = it }
        }
    }

    /**
     * Create a new instance of an entity given the entities corresponding id.
     *
     * @param id The id of the entity to be created.
     * @return [NetworkEntity] The registered object instance or a new entity, null if the id is not registered.
     */
    fun getEntity(id: Int): NetworkEntity? =
        regEntities[id]?.let { regObjEntities[id] ?: createNewInstance<NetworkEntity>(it) }

    /**
     * Gets the entity for the given [Header]. On the client, the entity is created if it does not exist yet.
     *
     * @param header The entity header.
     * @return [NetworkEntity] If found, null otherwise.
     */
    fun getOrCreateEntity(header: Header): NetworkEntity? {
        when {
            entities[header.entityUUID] != null -> return entities[header.entityUUID]!!
            // Only clients create entities on demand. If getEntity returns a shared object
            // instance, its uuid is overwritten with the header's uuid.
            Talaria.side == Side.CLIENT -> return getEntity(header.id)?.also {
                it.uuid = header.entityUUID
                entities[header.entityUUID] = it
            }
            else -> return null
        }
    }

    /**
     * Attempts to add the entity to the entity cache.
     *
     * @param entity The entity that will be added to the cache. This entity will have its UUID overwritten if specified.
     * @param autoSync Whether the entity should automatically be sent to all clients when on the server side.
     * @see NetworkEntity.uuid
     */
    fun addEntity(entity: NetworkEntity, uuid: UUID? = null, autoSync: Boolean = true) {
        // Entities are stored in the handler of Talaria.receiverFromSide, not necessarily this
        // one. If that chain is null, nothing is stored or sent.
        Talaria.receiverFromSide?.manager?.entityHandler?.entities?.let { entities ->
            entities.put(uuid?.also { entity.uuid = it } ?: entity.uuid, entity)

            if (Talaria.side == Side.SERVER && autoSync)
                Talaria.server?.sendEntityToAll(entity)
        }
    }

    /**
     * Attempts to create and inject a [NetworkEntity] into the entity cache.
     *
     * @param clazz The class of the [NetworkEntity] that is to be created.
     * @param uuid The UUID of the [NetworkEntity] to be created. If null, the entity's default UUID will be utilized.
     * @param autoSync Whether the entity should automatically be sent to all clients when on the server side.
     * @return [NetworkEntity] The created entity, though it may not exist in the entities cache.
     * @see NetworkEntity.uuid
     */
    fun <T : NetworkEntity> createEntity(clazz: Class<out NetworkEntity>, uuid: UUID? = null, autoSync: Boolean = true) =
        createNewInstance<NetworkEntity>(clazz)?.also {
            // The new entity is returned even when the chain is null and it was neither stored nor
            // sent.
            Talaria.receiverFromSide?.manager?.entityHandler?.entities?.let { entities ->
                entities.put(uuid?.also { id -> it.uuid = id } ?: it.uuid, it)

                if (Talaria.side == Side.SERVER && autoSync)
                    Talaria.server?.sendEntityToAll(it)
            }
        } as T

    /**
     * Attempts to match a given entity class or its specified entity parent to
     * an entity id. If the entity parent does not exist, then the entity cannot be found
     * in Talaria's entity cache.
     *
     * @param entityClass Class<out [NetworkEntity]> - The entity class to be found for in the entity ID map.
     * @return Int? - The nullable corresponding entity id.
     */
    fun getEntityId(entityClass: Class<out NetworkEntity>) =
        regEntities.reverse()[entityClass] ?: regSubEntities[entityClass]?.let { regEntities.reverse()[it] }

    fun getEntityClass(id: Int) = regEntities[id]
}
