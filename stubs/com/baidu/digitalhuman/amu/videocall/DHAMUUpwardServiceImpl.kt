// Interim stand-in for the project's own AMU voice upstream (src/main/java/com/baidu/digitalhuman/amu/videocall/
// DHAMUUpwardServiceImpl.kt), which needs the speech engine and stays out of the build until the AMU issue brings it
// in; delete this file then. HBXDigitalHumanEntry names it, so the entry compiles whole. The app's playback network
// turns upstream off, so the app never reaches it; a room whose cloud asks for AMU upstream gets this error.
package com.baidu.digitalhuman.amu.videocall

import android.content.Context
import com.baidu.digitalhuman.interfaces.DHConstants
import com.baidu.digitalhuman.interfaces.model.DHAsrParams
import com.baidu.digitalhuman.interfaces.videocall.IDHVideoCallUpwardService

class DHAMUUpwardServiceImpl(private val context: Context, private val params: DHAsrParams) :
    IDHVideoCallUpwardService {

    private var upwardCallback: IDHVideoCallUpwardService.VideoCallUpwardCallback? = null

    override fun setUpwardCallback(upwardCallback: IDHVideoCallUpwardService.VideoCallUpwardCallback?) {
        this.upwardCallback = upwardCallback
    }

    override fun setupUpward() {
        upwardCallback?.onError(DHConstants.ErrorType.AMU_SPEECH_ERROR, "-2", "AMU upstream is not in this build", fatalError = false)
    }

    override fun destroyUpward() {
        upwardCallback = null
    }

    override fun turnOnMic(): Boolean = false

    override fun turnOffMic(): Boolean = false
}
