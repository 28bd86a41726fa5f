// Interim stand-in for the project's own app.util2.SpeechUtils.wrapObject/wrapInt/wrapBoolean, which the ASR event
// channel names app.util2.ParamValues: util2/SpeechUtils.java cannot build before SpeechHub, app.ota.OtaManager and
// FallbackHelper do (issues 16, 18, 19). When it builds, point the callers of ParamValues at SpeechUtils and delete
// this file.
package app.util2;

import holder.BooleanHolder;
import holder.IntHolder;
import holder.ObjectHolder;

public final class ParamValues {
    private ParamValues() {
    }

    public static ObjectHolder wrapObject(Object obj, String type) {
        ObjectHolder holder = new ObjectHolder();
        holder.value = obj;
        return holder;
    }

    public static IntHolder wrapInt(int i) {
        IntHolder holder = new IntHolder();
        holder.value = i;
        return holder;
    }

    public static BooleanHolder wrapBoolean(boolean z) {
        BooleanHolder holder = new BooleanHolder();
        holder.value = z;
        return holder;
    }
}
