/*
 * Holds a single process-wide AMUUpwardServiceCreator that callers register through
 * initAMUUpwardServiceCreator and read back later. It stays null until registered, and passing
 * null clears it.
 */
package com.baidu.digitalhuman.videocall.amu

import android.content.Context
import com.baidu.digitalhuman.interfaces.model.DHAsrParams
import com.baidu.digitalhuman.interfaces.videocall.IDHVideoCallUpwardService

/**
 * 创建AMU上行通话的Service
 */
object DHAmuCreator {
    private var amuUpwardServiceCreator: AMUUpwardServiceCreator? = null

    fun initAMUUpwardServiceCreator(amuUpwardServiceCreator: AMUUpwardServiceCreator?) {
        this.amuUpwardServiceCreator = amuUpwardServiceCreator
    }

    fun getAMUUpwardServiceCreator(): AMUUpwardServiceCreator? {
        return this.amuUpwardServiceCreator
    }

    /**
     * Implementations may return null when no upward service can be built.
     */
    interface AMUUpwardServiceCreator {
        fun createAMUUpwardService(context: Context, dhAsrParams: DHAsrParams): IDHVideoCallUpwardService?
    }
}
