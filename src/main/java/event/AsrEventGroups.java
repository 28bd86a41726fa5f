/*
 * When the class loads, a static block creates a FallbackHelper with argument 2 and publishes it
 * as eventGroups. It also builds a map and six ordered lists of ASR callback event names, each
 * list following the begin-to-finish order of a recognition session.
 */
package event;

import app.support.FallbackHelper;

import java.util.AbstractCollection;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Groups of ASR callback event names.
 */
public abstract class AsrEventGroups {
    /**
     * Assigned once in the static initializer and shared by every user of the class; because it is
     * final, the reference cannot be replaced.
     */
    public static final FallbackHelper eventGroups;

    static {
        eventGroups = new FallbackHelper(2);
        ConcurrentHashMap<String, String> map = new ConcurrentHashMap<String, String>();

        // EventNameList is an ArrayList, so each list keeps the order in which names are added and
        // allows repeats. asr.begin appears in all six lists.
        EventNameList startPartial = new EventNameList();
        startPartial.add("asr.begin");
        startPartial.add("asr.partial");

        EventNameList startPartialEnd = new EventNameList();
        startPartialEnd.add("asr.begin");
        startPartialEnd.add("asr.partial");
        startPartialEnd.add("asr.end");

        EventNameList beginEndFinish = new EventNameList();
        beginEndFinish.add("asr.begin");
        beginEndFinish.add("asr.end");
        beginEndFinish.add("asr.finish");

        EventNameList beginEndErrorFinish = new EventNameList();
        beginEndErrorFinish.add("asr.begin");
        beginEndErrorFinish.add("asr.end");
        beginEndErrorFinish.add("asr.error");
        beginEndErrorFinish.add("asr.finish");


        // This is the longest sequence: six names, opening with asr.ready before asr.begin and
        // closing with asr.exit after asr.finish.
        EventNameList readyToExit = new EventNameList();
        readyToExit.add("asr.ready");
        readyToExit.add("asr.begin");
        readyToExit.add("asr.end");
        readyToExit.add("asr.error");
        readyToExit.add("asr.finish");
        readyToExit.add("asr.exit");



        EventNameList beginEndCancelFinish = new EventNameList();
        beginEndCancelFinish.add("asr.begin");
        beginEndCancelFinish.add("asr.end");
        beginEndCancelFinish.add("asr.cancel");
        beginEndCancelFinish.add("asr.finish");



    }
}
