/*
 * Keeps the remote users of a call in a mutable map keyed by figureId, holding at most one
 * RemoteRtcUser per figure. require creates entries on demand, and remove drops them. Lookups by
 * uid or by predicate scan the values in insertion order and return the first match.
 */
package com.baidu.digitalhuman.videocall.remote

class RemoteUserSet {
    // key 为 figureId
    private val objects = mutableMapOf<String, RemoteRtcUser>()

    fun any(predicate: (RemoteRtcUser) -> Boolean): Boolean {
        if (objects.values.isEmpty()) {
            return false
        }

        objects.values.forEach {
            if (predicate(it)) {
                return true
            }
        }
        return false
    }

    fun contains(figureId: String): Boolean {
        return null != objects[figureId]
    }

    fun filterByCondition(predicate: (RemoteRtcUser) -> Boolean): List<RemoteRtcUser>{
        val list = mutableListOf<RemoteRtcUser>()
        objects.values.forEach {
            if (predicate(it)) {
                list.add(it)
            }
        }
        return list
    }

    fun find(predicate: (RemoteRtcUser) -> Boolean): RemoteRtcUser?{
        objects.values.forEach {
            if (predicate(it)) {
                return it
            }
        }
        return null
    }

    fun findByFigureId(figureId: String): RemoteRtcUser? {
        return objects[figureId]
    }

    /**
     * Passing 0 matches the first user whose uid is still unknown.
     */
    fun findByUid(uid: Long): RemoteRtcUser?{
        objects.values.forEach {
            if (it.uid == uid) {
                return it
            }
        }
        return null
    }

    fun forEach(action: (RemoteRtcUser) -> Unit){
        objects.values.forEach {
            action(it)
        }
    }

    /**
     * Returns a new list, so later adds or removes do not change it. The user objects themselves
     * are shared, not copied.
     */
    fun getAll() = objects.values.toList()

    fun getFigureIdIndex() = objects.toMap()

    fun getSize() = objects.size

    /**
     * Users without a valid uid are left out. If two users had the same uid, the one later in
     * iteration order would win.
     */
    fun getUidIndex(): Map<Long, RemoteRtcUser>{
        return objects.values.filter {
            it.hasValidUid
        }.associateBy { it.uid }
    }

    fun isEmpty() = objects.isEmpty()

    fun <T> map(transform: (RemoteRtcUser) -> T): List<T> {
        return objects.values.map(transform)
    }

    // 由 figureId 定位，删除对应的 remoteRtcUser 信息
    fun remove(figureId: String): Boolean {
        // Returns false when no user with that figureId was present.
        return objects.remove(figureId) != null
    }

    // 由 figureId 定位，添加对应的 remoteRtcUser 信息
    // 已存在则直接返回
    fun require(figureId: String): RemoteRtcUser {
        // Get-or-create: repeated calls with the same figureId return the same instance, so its
        // uid and flags are kept.
        var remoteRtcUser = objects[figureId]
        if (remoteRtcUser == null) {
            remoteRtcUser = RemoteRtcUser(figureId)
            objects[figureId] = remoteRtcUser
        }
        return remoteRtcUser
    }
}
