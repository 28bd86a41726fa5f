/*
 * Runs one of many small deferred jobs, chosen by the integer kind and reading its inputs from the
 * two object fields that a constructor fills. The jobs deliver future results to callbacks,
 * forward speech engine events, drain a coroutine task queue or resume a continuation, answer Play
 * Billing calls with a timeout result, look up advertising identifiers and post the answer through
 * a Handler, download a file over HTTP, report download state, and turn a file picker's result
 * Intent into file records or a directory path. The download jobs chain together: kind 19 calls
 * download, which calls parseResponse to queue workers on the session's executor, and on failure
 * it posts a kind 18 task that removes the session's key from a hub map. Kind 6 overwrites the
 * subject field with each next queued Runnable, so a task of that kind is stateful while it runs.
 */
package futures;

import adid.AdIdFetcher;
import adid.FailureDelivery;
import adid.HuaweiAdIdFetcher;
import adid.SuccessDelivery;
import app.speech.event.StreamingEventChannel;
import camera.CameraSession;
import concurrency.ChunkConfig;
import coroutines.DispatchException;
import app.ota.OtaManager;
import download.DownloadRange;
import download.DownloadSession;
import download.DownloadWorker;
import download.RangeDownloadWorker;
import download.SingleDownloadWorker;
import errors.DownloadException;
import event.EventPayload;
import event.WpErrorEvent;
import failureaccess.Failure;
import filepicker.FilePickerRequest;
import filepicker.PickedFile;
import holder.DownloadConfig;
import app.core.SpeechHub;
import app.media.MediaDelegate;
import progress.DownloadState;
import request.DownloadRequest;
import scheduling.ContinuationRunner;
import scheduling.TaskQueue;
import speech.asr.EventListener;
import app.util.CommonUtils;
import support.Bytes;
import app.oaid.IdCallback;
import app.oaid.IdFailure;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.Log;

import com.android.billingclient.api.Q_2;
import com.android.billingclient.api.d_2;
import com.android.billingclient.api.l_2;
import com.android.billingclient.api.y;
import com.baidu.speech.utils.LogUtil;
import com.google.android.gms.internal.play_billing.zzbt;
import com.google.android.gms.internal.play_billing.zzc;
import com.google.android.gms.internal.play_billing.zzie;
import com.hihonor.ads.identifier.AdvertisingIdClient;

import io.flutter.plugins.inapppurchase.e_2;
import io.flutter.plugins.inapppurchase.f;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kotlin.Unit;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.CancellableContinuation;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineExceptionHandlerKt;

/**
 * Each instance is a single-use Runnable whose behaviour is fixed at construction by kind; subject
 * and target are cast in run to whatever types that kind expects, so a mismatched pair only fails
 * with a ClassCastException when run executes.
 */
public final class DispatchTask implements Runnable {

    /**
     * Selects the branch of run and of toString; any value without its own case falls to the
     * file-picker branch.
     */
    public final int kind;
    /**
     * Not final, because the task-draining branch replaces it with the next Runnable taken from
     * the queue after each one runs.
     */
    public Object subject;
    public final Object target;

    /**
     * Stores the first object as subject and the second as target, unlike the four-argument form.
     */
    public DispatchTask(int i, Object obj, Object obj2) {
        this.kind = i;
        this.subject = obj;
        this.target = obj2;
    }

    // Same as above with the two objects given in reverse order.
    public DispatchTask(int i, Object obj, Object obj2, boolean z) {
        // The boolean is ignored and serves only to choose this overload; for example, new
        // DispatchTask(18, hub, key, false) makes the hub the target and the key the subject,
        // which is the layout the kind 18 branch reads.
        this.kind = i;
        this.target = obj;
        this.subject = obj2;
    }

    // Delivers the given download state to its listener.
    public DispatchTask(DownloadState state) {
        // Takes the listener from the state itself, so the state must already hold the listener
        // when the task is built.
        this.kind = 20;
        this.subject = state;
        this.target = state.listener;
    }

    /**
     * Returns normally for every kind except kind 6, which may rethrow a throwable, and kind 19,
     * which throws IllegalArgumentException for error codes it does not handle.
     */
    @Override // java.lang.Runnable
    public final void run() {
        // Shared counter: kind 6 counts the tasks it has run with it, and the file-picker branch
        // uses it as the item index.
        int i = 0;
        switch (this.kind) {
            // Delivers a finished future's outcome to a callback, assuming the future is already
            // complete so that getDone does not block for long.
            case 0: {
                ListenableResult listenableResult = (ListenableResult) this.subject;
                ResultCallback resultCallback = (ResultCallback) this.target;
                // Fast path: a failed result whose stored value is an ErrorHolder reports that
                // exception directly, with no call to getDone.
                if (listenableResult instanceof Failure) {
                    Result2 result = (Result2) (Failure) listenableResult;
                    Throwable th;
                    Object value;
                    if (result instanceof TrustedResult && (value = result.value) instanceof ErrorHolder) {
                        th = ((ErrorHolder) value).exception;
                    } else {
                        th = null;
                    }
                    // A null exception, such as from a result that is not a TrustedResult, falls
                    // through to the general getDone path below.
                    if (th != null) {
                        resultCallback.onFailure(th);
                        return;
                    }
                }
                Object done;
                try {
                    done = ChunkConfig.getDone(listenableResult);
                } catch (ExecutionException e2) {
                    // The ExecutionException is unwrapped, so the callback receives the original
                    // cause rather than the wrapper.
                    resultCallback.onFailure(e2.getCause());
                    return;
                } catch (Throwable th2) {
                    // Any other throwable, such as a cancellation, is also routed to onFailure, so
                    // the callback always receives exactly one of onFailure or onSuccess.
                    resultCallback.onFailure(th2);
                    return;
                }
                resultCallback.onSuccess(done);
                return;
            }
            // Reports an ASR failure as two events in order, asr.finish and then asr.exit, both
            // carrying the message of the exception stored in the channel's parameters; nothing
            // happens when there is no listener.
            case 1:
                if ((EventListener) this.subject != null) {
                    String[] strArr = new String[1];
                    StringBuilder sb = new StringBuilder("onEvent mCommand : asr.finish and asr.exit  onEvent mParam : ");
                    StreamingEventChannel streamingEventChannel = (StreamingEventChannel) this.target;
                    // The log line and both events read the same exception message, so all three
                    // show identical text.
                    strArr[0] = sb.append(((Exception) streamingEventChannel.parameters).getMessage()).toString();
                    LogUtil.g("EventManagerAsr", strArr);
                    String message = ((Exception) streamingEventChannel.parameters).getMessage();
                    ((EventListener) this.subject).onEvent("asr.finish", message, null, 0, 0);
                    String message2 = ((Exception) streamingEventChannel.parameters).getMessage();
                    ((EventListener) this.subject).onEvent("asr.exit", message2, null, 0, 0);
                }
                return;
            // Logs the event and then forwards its name and params to the listener with no data
            // buffer, offset or length.
            case 2: {
                String[] strArr2 = new String[1];
                EventPayload eventPayload = (EventPayload) this.subject;
                String name = eventPayload.name;
                String params = eventPayload.params;
                EventListener eventListener2 = (EventListener) this.target;
                strArr2[0] = "onEvent mCommand : " + name + " mParam : " + params + " data : 0, listener: " + eventListener2;
                LogUtil.g("EventManagerAsr", strArr2);
                // The log line is written even when the listener is null; only the forwarding is
                // skipped.
                if (eventListener2 != null) {
                    eventListener2.onEvent(eventPayload.name, eventPayload.params, null, 0, 0);
                }
                return;
            }
            // Same pattern as the ASR case, but for the microphone: mic.error is followed by
            // mic.exit, with the message taken from the hub's tertiary field.
            case 3:
                if ((EventListener) this.subject != null) {
                    String[] strArr3 = new String[1];
                    StringBuilder sb2 = new StringBuilder("onEvent mCommand : mic.error and mic.exit  onEvent mParam : ");
                    SpeechHub speechHub = (SpeechHub) this.target;
                    strArr3[0] = sb2.append(((Exception) speechHub.tertiary).getMessage()).toString();
                    LogUtil.g("a", strArr3);
                    String message = ((Exception) speechHub.tertiary).getMessage();
                    ((EventListener) this.subject).onEvent("mic.error", message, null, 0, 0);
                    String message2 = ((Exception) speechHub.tertiary).getMessage();
                    ((EventListener) this.subject).onEvent("mic.exit", message2, null, 0, 0);
                }
                return;
            // Same pattern for wake-up: wp.error is followed by wp.exit, with the message taken
            // from the event's error field.
            case 4:
                if ((EventListener) this.subject != null) {
                    String[] strArr4 = new String[1];
                    StringBuilder sb3 = new StringBuilder("onEvent mCommand : wp.error and wp.exit  onEvent mParam : ");
                    WpErrorEvent wpErrorEvent = (WpErrorEvent) this.target;
                    strArr4[0] = sb3.append(((Exception) wpErrorEvent.error).getMessage()).toString();
                    LogUtil.g("EventManagerWp", strArr4);
                    String message = ((Exception) wpErrorEvent.error).getMessage();
                    ((EventListener) this.subject).onEvent("wp.error", message, null, 0, 0);
                    String message2 = ((Exception) wpErrorEvent.error).getMessage();
                    ((EventListener) this.subject).onEvent("wp.exit", message2, null, 0, 0);
                }
                return;
            // Resumes the continuation with Unit on the current thread through resumeUndispatched,
            // so the dispatcher in subject is not asked to schedule it again.
            case 5:
                ((CancellableContinuation) this.target).resumeUndispatched((CoroutineDispatcher) this.subject, Unit.INSTANCE);
                return;
            case 6:
                // Runs queued tasks; after 16 in a row it hands itself back to the dispatcher if needed.
                try {
                    // Starts by running the Runnable the task was created with, then keeps pulling
                    // from the queue until nextTask returns null.
                    while (true) {
                        try {
                            ((Runnable) this.subject).run();
                        } catch (Throwable th3) {
                            // A task that throws is reported to the coroutine exception handler,
                            // and the loop goes on to the next task instead of stopping.
                            CoroutineExceptionHandlerKt.handleCoroutineException(EmptyCoroutineContext.INSTANCE, th3);
                        }
                        TaskQueue taskQueue = (TaskQueue) this.target;
                        Runnable next = taskQueue.nextTask();
                        if (next == null) {
                            return;
                        }
                        this.subject = next;
                        // Once 16 tasks have run, every further task triggers the dispatch check,
                        // not only the 16th.
                        if (++i < 16) {
                            continue;
                        }
                        CoroutineDispatcher dispatcher = taskQueue.dispatcher;
                        boolean z;
                        try {
                            // A failure inside isDispatchNeeded is wrapped with the dispatcher and
                            // queue so that its origin stays visible.
                            z = dispatcher.isDispatchNeeded(taskQueue);
                        } catch (Throwable th4) {
                            throw new DispatchException(th4, dispatcher, taskQueue);
                        }
                        if (z) {
                            TaskQueue taskQueue2 = (TaskQueue) this.target;
                            // Re-submits this same task, which still holds the next Runnable in
                            // subject, so no queued work is lost when the thread is yielded.
                            ContinuationRunner.safeDispatch(taskQueue2.dispatcher, taskQueue2, this);
                            return;
                        }
                    }
                } catch (Throwable th5) {
                    // The running-worker count is decremented under the queue's lock before the
                    // throwable escapes, so the queue's count of running workers drops as this
                    // worker stops.
                    TaskQueue taskQueue3 = (TaskQueue) this.target;
                    synchronized (taskQueue3.lock) {
                        TaskQueue.runningWorkers.decrementAndGet(taskQueue3);
                    }
                    // sneakyThrow always throws; the throw keyword here only tells the compiler
                    // that this branch ends.
                    throw sneakyThrow(th5);
                }
            // Answers a pending billing call with the shared result Q_2.k: it calls J with code 3,
            // that result and EXECUTE_ASYNC_TIMEOUT, then passes the same result to the target's
            // a.
            case 7: {
                zzie timeout = zzie.EXECUTE_ASYNC_TIMEOUT;
                l_2 result = Q_2.k;
                ((d_2) this.subject).J(3, result, timeout);
                ((f) this.target).a(result);
                return;
            }
            case 8: {
                d_2 client = (d_2) this.subject;
                l_2 result = (l_2) this.target;
                // Forwards the result with a null purchase list to the registered
                // onPurchasesUpdated listener; with no listener set, it only logs.
                if (client.f.b != null) {
                    client.f.b.onPurchasesUpdated(result, null);
                } else {
                    zzc.zzn("BillingClient", "No valid listener is set in BroadcastManager");
                }
                return;
            }
            // Same timeout reply as kind 7, but J gets code 13 and the target's e receives the
            // result with a null second argument.
            case 9: {
                zzie timeout = zzie.EXECUTE_ASYNC_TIMEOUT;
                l_2 result = Q_2.k;
                ((d_2) this.subject).J(13, result, timeout);
                ((f) this.target).e(result, null);
                return;
            }
            // Here the timeout reply is built by the client's own m method, which is given the
            // callback, the result Q_2.k and EXECUTE_ASYNC_TIMEOUT.
            case 10: {
                l_2 result = Q_2.k;
                zzie timeout = zzie.EXECUTE_ASYNC_TIMEOUT;
                ((d_2) this.subject).m((f) this.target, result, timeout, null);
                return;
            }
            // Same as kind 10, but through the client's k method.
            case 11: {
                l_2 result = Q_2.k;
                zzie timeout = zzie.EXECUTE_ASYNC_TIMEOUT;
                ((d_2) this.subject).k((f) this.target, result, timeout, null);
                return;
            }
            // Watchdog for an async call: when it runs, a future that is still pending is
            // cancelled and the optional fallback Runnable is run.
            case 12: {
                Future future2 = (Future) this.subject;
                // A future that has already finished or been cancelled is left alone, and then the
                // fallback does not run.
                if (!future2.isDone() && !future2.isCancelled()) {
                    // Passing true interrupts the thread running the future, if there is one.
                    future2.cancel(true);
                    zzc.zzn("BillingClient", "Async task is taking too long, cancel it!");
                    Runnable runnable = (Runnable) this.target;
                    if (runnable != null) {
                        runnable.run();
                    }
                }
                return;
            }
            // Timeout reply with code 7, whose details object y is built from two empty zzbt
            // lists.
            case 13: {
                zzie timeout = zzie.EXECUTE_ASYNC_TIMEOUT;
                l_2 result = Q_2.k;
                ((d_2) this.subject).J(7, result, timeout);
                y details = new y(zzbt.zzk(), zzbt.zzk());
                ((e_2) this.target).a(result, details);
                return;
            }
            // Timeout reply with code 9, whose second argument to g is an empty zzbt list.
            case 14: {
                zzie timeout = zzie.EXECUTE_ASYNC_TIMEOUT;
                l_2 result = Q_2.k;
                ((d_2) this.subject).J(9, result, timeout);
                zzbt empty = zzbt.zzk();
                ((f) this.target).g(result, empty);
                return;
            }
            // Same as kind 10, but through the client's o method.
            case 15: {
                l_2 result = Q_2.k;
                zzie timeout = zzie.EXECUTE_ASYNC_TIMEOUT;
                ((d_2) this.subject).o((f) this.target, result, timeout, null);
                return;
            }
            // Fetches the Honor advertising ID on the current thread, which may block, and posts
            // exactly one success or failure back through the fetcher's Handler, so the callback
            // runs on that Handler's thread.
            case 16: {
                IdCallback idCallback = (IdCallback) this.subject;
                AdIdFetcher adIdFetcher = (AdIdFetcher) this.target;
                Handler handler = adIdFetcher.handler;
                try {
                    AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(adIdFetcher.context);
                    // A null info and a limited-tracking flag both count as failures, so the
                    // callback only ever receives an ID when tracking is allowed.
                    if (advertisingIdInfo == null) {
                        handler.post(new FailureDelivery(idCallback, new IdFailure("Advertising identifier info is null"), 0));
                    } else if (advertisingIdInfo.isLimit) {
                        handler.post(new FailureDelivery(idCallback, new IdFailure("User has disabled advertising identifier"), 0));
                    } else {
                        handler.post(new SuccessDelivery(idCallback, advertisingIdInfo.id, 0));
                    }
                } catch (Exception e3) {
                    // Any exception from the lookup becomes an IdFailure that wraps it, and that
                    // failure is posted as well.
                    handler.post(new FailureDelivery(idCallback, new IdFailure(e3), 0));
                }
                return;
            }
            // Same flow through the Huawei HMS client, with 1 instead of 0 as the last argument of
            // each delivery object.
            case 17: {
                IdCallback idCallback2 = (IdCallback) this.subject;
                HuaweiAdIdFetcher huaweiAdIdFetcher = (HuaweiAdIdFetcher) this.target;
                Handler handler2 = huaweiAdIdFetcher.handler;
                try {
                    com.huawei.hms.ads.identifier.AdvertisingIdClient.Info advertisingIdInfo2 =
                            com.huawei.hms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(huaweiAdIdFetcher.context);
                    if (advertisingIdInfo2 == null) {
                        handler2.post(new FailureDelivery(idCallback2, new IdFailure("Advertising identifier info is null"), 1));
                    } else if (advertisingIdInfo2.isLimitAdTrackingEnabled()) {
                        handler2.post(new FailureDelivery(idCallback2, new IdFailure("User has disabled advertising identifier"), 1));
                    } else {
                        handler2.post(new SuccessDelivery(idCallback2, advertisingIdInfo2.getId(), 1));
                    }
                } catch (IOException e4) {
                    // Only an IOException from the lookup is turned into a posted failure in this
                    // branch.
                    handler2.post(new FailureDelivery(idCallback2, new IdFailure(e4), 1));
                }
                return;
            }
            // Removes the session key in subject from the hub's primary LinkedHashMap; kind 19
            // posts this after a failed download, and an absent key is ignored.
            case 18: {
                SpeechHub speechHub = (SpeechHub) this.target;
                Map linkedHashMap = (LinkedHashMap) speechHub.primary;
                String str8 = (String) this.subject;
                if (linkedHashMap.containsKey(str8)) {
                    ((LinkedHashMap) speechHub.primary).remove(str8);
                }
                return;
            }
            // Runs the download on the current thread and maps the error code of any
            // DownloadException to the session's state.
            case 19:
                // On Android a higher value means a lower priority, so 10 places the download
                // below threads of default priority.
                android.os.Process.setThreadPriority(10);
                try {
                    download();
                } catch (DownloadException e8) {
                    // Codes 106 and 107 only take the session lock and change nothing; code 109 is
                    // recorded as a failure; any other code throws.
                    int code = e8.code;
                    if (code == 106 || code == 107) {
                        synchronized ((DownloadSession) this.target) {
                        }
                    } else if (code != 109) {
                        throw new IllegalArgumentException("Unknown state");
                    } else {
                        DownloadSession downloadSession = (DownloadSession) this.target;
                        synchronized (downloadSession) {
                            DownloadSession downloadSession2 = (DownloadSession) this.target;
                            // The session and its DownloadState both take status 109, and the
                            // state keeps the exception, so a later kind 20 report for this state
                            // calls onFailed with it.
                            downloadSession2.status = 109;
                            DownloadConfig holder = downloadSession2.holder;
                            DownloadState state = (DownloadState) holder.second;
                            state.error = e8;
                            state.status = 109;
                            ((MediaDelegate) holder.first).onStateChanged(state);
                            // The key is removed later on the hub's Handler thread, by a kind 18
                            // task, rather than directly inside this lock.
                            SpeechHub speechHub2 = downloadSession2.hub;
                            ((Handler) speechHub2.extra).post(new DispatchTask(18, speechHub2, downloadSession2.key, false));
                        }
                    }
                }
                return;
            // Turns a DownloadState into a listener call chosen by its status: 104 reports
            // progress, 105 reports completion, and 108 or 109 reports failure; any other status
            // reports nothing.
            case 20: {
                DownloadState state = (DownloadState) this.subject;
                int status = state.status;
                Bytes listener = (Bytes) this.target;
                if (status == 104) {
                    listener.onProgress(state.current, state.total, state.rate);
                } else if (status == 105) {
                    String path = state.path;
                    // Report completion only once.
                    if (!state.completed) {
                        state.completed = true;
                        listener.onCompleted(path);
                    }
                } else if (status == 108 || status == 109) {
                    Objects.toString(state.error.getCause());
                    // state.error must be set for statuses 108 and 109; the line before already
                    // reads its cause.
                    listener.onFailed(state.error);
                }
                return;
            }
            // Hands the string in subject to the camera session's static message handler.
            case 21:
                CameraSession.handleMessage((CameraSession) this.target, (String) this.subject);
                return;
            // File picker result: every kind without its own case lands here, with the result
            // Intent as subject and the FilePickerRequest as target; each path ends in exactly one
            // call to finishWithSuccess or finishWithError.
            default: {
                FilePickerRequest request = (FilePickerRequest) this.target;
                Intent intent = (Intent) this.subject;
                if (intent != null) {
                    ArrayList arrayList = new ArrayList<>();
                    // ClipData is checked first because a multi-select result uses it; only when
                    // it is absent does the single URI in getData, or then the extras, apply.
                    ClipData clipData = intent.getClipData();
                    Context context = request.context;
                    if (clipData != null) {
                        int itemCount = intent.getClipData().getItemCount();
                        for (; i < itemCount; i++) {
                            Uri uri = intent.getClipData().getItemAt(i).getUri();
                            if (Objects.equals(request.type, "image/*") && request.compress) {
                                int quality = request.quality;
                                if (quality > 0) {
                                    uri = Bytes.compressImage(uri, quality, context.getApplicationContext());
                                }
                            }
                            // Items whose info is null are dropped, so the success list may be
                            // shorter than the selection or even empty.
                            PickedFile pickedFile = Bytes.getFileInfo(context, uri, request.withData);
                            if (pickedFile != null) {
                                arrayList.add(pickedFile);
                                Log.d("FilePickerDelegate", "[MultiFilePick] File #" + i + " - URI: " + uri.getPath());
                            }
                        }
                        request.finishWithSuccess(arrayList);
                    } else if (intent.getData() != null) {
                        // Single result: "dir" requests resolve a filesystem path for a picked
                        // tree, and any other type returns file info.
                        Uri data = intent.getData();
                        if (Objects.equals(request.type, "image/*") && request.compress) {
                            int quality = request.quality;
                            if (quality > 0) {
                                data = Bytes.compressImage(data, quality, context.getApplicationContext());
                            }
                        }
                        if (request.type.equals("dir")) {
                            int sdkInt = Build.VERSION.SDK_INT;
                            // Turns the tree URI into a document URI for the tree's root, so the
                            // document ID calls below can be applied to it.
                            Uri buildDocumentUriUsingTree = DocumentsContract.buildDocumentUriUsingTree(data, DocumentsContract.getTreeDocumentId(data));
                            Log.d("FilePickerDelegate", "[SingleFilePick] File URI:" + buildDocumentUriUsingTree.toString());
                            String path;
                            // On API levels below 30, trees from the Downloads provider are
                            // resolved from their document ID instead of from a storage volume.
                            if (sdkInt < 30 && "com.android.providers.downloads.documents".equals(buildDocumentUriUsingTree.getAuthority())) {
                                String documentId = DocumentsContract.getDocumentId(buildDocumentUriUsingTree);
                                path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
                                // The ID "downloads" stands for the public Downloads folder itself
                                // and keeps that path unchanged.
                                if (!documentId.equals("downloads")) {
                                    // IDs starting with msd: or msf: resolve to the Downloads
                                    // folder plus the name reported for the document.
                                    if (documentId.matches("^ms[df]\\:.*")) {
                                        path = CommonUtils.concat3(path, "/", Bytes.getFileName(context, buildDocumentUriUsingTree));
                                    } else if (documentId.startsWith("raw:")) {
                                        // A raw: ID holds the path after the colon; for example,
                                        // "raw:/storage/emulated/0/Download/x" yields
                                        // "/storage/emulated/0/Download/x".
                                        path = documentId.split(":")[1];
                                    } else {
                                        // Any other ID gives no path, and the request then ends
                                        // with the unknown_path error.
                                        path = null;
                                    }
                                }
                            } else {
                                // A tree document ID has the form volume:relative, for example
                                // "primary:Music/Rock"; the part before the first colon names the
                                // volume.
                                String[] split = DocumentsContract.getTreeDocumentId(buildDocumentUriUsingTree).split(":");
                                String volumeId;
                                if (split.length > 0) {
                                    volumeId = split[0];
                                } else {
                                    volumeId = null;
                                }
                                // Look up the mount path of the storage volume the tree belongs to.
                                path = null;
                                try {
                                    StorageManager storageManager = (StorageManager) context.getSystemService("storage");
                                    // StorageVolume's list, UUID and primary flag are read through
                                    // reflection, and any reflection failure leaves the path null.
                                    Class<?> cls = Class.forName("android.os.storage.StorageVolume");
                                    Method getVolumeList = storageManager.getClass().getMethod("getVolumeList");
                                    Method getUuid = cls.getMethod("getUuid");
                                    Method isPrimary = cls.getMethod("isPrimary");
                                    Object volumes = getVolumeList.invoke(storageManager);
                                    if (volumes != null) {
                                        int length = Array.getLength(volumes);
                                        for (int index = 0; index < length; index++) {
                                            Object volume = Array.get(volumes, index);
                                            String uuid = (String) getUuid.invoke(volume);
                                            // The primary volume matches only the ID "primary";
                                            // other volumes match when their UUID equals the ID,
                                            // and the first match wins.
                                            if (Boolean.TRUE.equals(isPrimary.invoke(volume)) && "primary".equals(volumeId)) {
                                                path = Bytes.getVolumePath(cls, volume);
                                                break;
                                            }
                                            if (uuid != null && uuid.equals(volumeId)) {
                                                path = Bytes.getVolumePath(cls, volume);
                                                break;
                                            }
                                        }
                                    }
                                } catch (Exception e9) {
                                    path = null;
                                }
                                // With no matching volume the result is just the separator, so a
                                // "dir" pick on this branch never ends with the unknown_path
                                // error.
                                if (path == null) {
                                    path = File.separator;
                                } else {
                                    String separator = File.separator;
                                    // One trailing separator is trimmed from the volume path so
                                    // that joining with the relative part does not produce a
                                    // double slash.
                                    if (path.endsWith(separator)) {
                                        path = path.substring(0, path.length() - 1);
                                    }
                                    // Worked example: with volume path "/storage/emulated/0/" and
                                    // tree ID "primary:Music/Rock/", both ends are trimmed and the
                                    // joined result is "/storage/emulated/0/Music/Rock".
                                    String[] split2 = DocumentsContract.getTreeDocumentId(buildDocumentUriUsingTree).split(":");
                                    String relative;
                                    // With no relative part, as in "primary:", the relative part
                                    // becomes the separator, is trimmed to empty, and the volume
                                    // path is returned on its own.
                                    if (split2.length < 2 || (relative = split2[1]) == null) {
                                        relative = separator;
                                    }
                                    if (relative.endsWith(separator)) {
                                        relative = relative.substring(0, relative.length() - 1);
                                    }
                                    if (relative.length() > 0) {
                                        // A relative part that already starts with a separator is
                                        // appended directly; otherwise a separator is inserted
                                        // between the two.
                                        if (relative.startsWith(separator)) {
                                            path = CommonUtils.concat2(path, relative);
                                        } else {
                                            path = CommonUtils.concat3(path, separator, relative);
                                        }
                                    }
                                }
                            }
                            if (path != null) {
                                request.finishWithSuccess(path);
                            } else {
                                request.finishWithError("unknown_path", "Failed to retrieve directory path.");
                            }
                        } else {
                            // For any other type, the single file is returned as a one-item list,
                            // or as unknown_path when no file info can be read.
                            PickedFile pickedFile2 = Bytes.getFileInfo(context, data, request.withData);
                            if (pickedFile2 != null) {
                                arrayList.add(pickedFile2);
                            }
                            if (!arrayList.isEmpty()) {
                                Log.d("FilePickerDelegate", "File path:" + arrayList.toString());
                                request.finishWithSuccess(arrayList);
                            } else {
                                request.finishWithError("unknown_path", "Failed to retrieve path.");
                            }
                        }
                    } else if (intent.getExtras() != null) {
                        Bundle extras = intent.getExtras();
                        // Some pickers return their selection as a Parcelable list under
                        // "selectedItems" in the extras instead of as ClipData.
                        if (extras.keySet().contains("selectedItems")) {
                            ArrayList selected;
                            // API 33 added the typed getter, and the untyped form is used on older
                            // releases.
                            if (Build.VERSION.SDK_INT >= 33) {
                                selected = extras.getParcelableArrayList("selectedItems", Parcelable.class);
                            } else {
                                selected = extras.getParcelableArrayList("selectedItems");
                            }
                            if (selected != null) {
                                for (Parcelable parcelable : (ArrayList<Parcelable>) selected) {
                                    // Entries that are not Uri values are skipped, and unlike in
                                    // the ClipData path no compression is applied.
                                    if (parcelable instanceof Uri) {
                                        Uri uri2 = (Uri) parcelable;
                                        PickedFile pickedFile3 = Bytes.getFileInfo(context, uri2, request.withData);
                                        if (pickedFile3 != null) {
                                            arrayList.add(pickedFile3);
                                            Log.d("FilePickerDelegate", "[MultiFilePick] File #" + i + " - URI: " + uri2.getPath());
                                        }
                                    }
                                    // The counter advances for every entry, skipped ones included,
                                    // so the logged number is the entry's position in the bundle
                                    // list.
                                    i++;
                                }
                            }
                            // Success is reported even when the list is empty or missing.
                            request.finishWithSuccess(arrayList);
                        } else {
                            request.finishWithError("unknown_path", "Failed to retrieve path from bundle.");
                        }
                    } else {
                        request.finishWithError("unknown_activity", "Unknown activity error, please fill an issue.");
                    }
                } else {
                    // A null Intent, such as from a cancelled or failed activity, ends the request
                    // with the unknown_activity error.
                    request.finishWithError("unknown_activity", "Unknown activity error, please fill an issue.");
                }
                return;
            }
        }
    }

    /**
     * Only kind 0 has a custom form, which names the callback; every other kind uses Object's
     * default.
     */
    @Override // java.lang.Object
    public String toString() {
        switch (this.kind) {
            case 0: {
                // Builds the text as the class's simple name followed by a single entry holding
                // the callback, using a helper that keeps its entries as a linked chain.
                OtaManager helper = new OtaManager(DispatchTask.class.getSimpleName());
                app.store.DownloadConfig holder = new app.store.DownloadConfig(1);
                ((app.store.DownloadConfig) helper.third).next = holder;
                // The new entry is linked after the current tail and then becomes the tail, so the
                // order of entries matches the order in which they are added.
                helper.third = holder;
                holder.value = (ResultCallback) this.target;
                return helper.toString();
            }
            default:
                return super.toString();
        }
    }

    /**
     * Opens the URL in subject with one GET request and, on a 200 or 206 reply, lets parseResponse
     * start workers; every failure surfaces as a DownloadException with code 109.
     */
    public void download() throws DownloadException {
        Log.d("RtcDownSo", "execute connnection");
        System.currentTimeMillis();
        URL url;
        try {
            url = new URL((String) this.subject);
        } catch (MalformedURLException e2) {
            // subject must hold a URL string, and a malformed one fails before any network
            // activity.
            throw new DownloadException(109, "Bad url.", e2);
        }
        HttpURLConnection httpURLConnection = null;
        try {
            httpURLConnection = (HttpURLConnection) url.openConnection();
            // Connecting and each read are limited to 4 seconds, after which an IOException is
            // thrown and mapped to code 109 below.
            httpURLConnection.setConnectTimeout(4000);
            httpURLConnection.setReadTimeout(4000);
            httpURLConnection.setRequestMethod("GET");
            // Asking for bytes=0- checks range support: a server that honours it answers 206, and
            // one that ignores it answers 200 with the full body.
            httpURLConnection.setRequestProperty("Range", "bytes=0-");
            int responseCode = httpURLConnection.getResponseCode();
            if (responseCode == 200) {
                parseResponse(httpURLConnection, false);
            } else if (responseCode == 206) {
                parseResponse(httpURLConnection, true);
            } else {
                // Any other status, redirects included, is rejected.
                Log.d("RtcDownSo", "UnSupported response code:" + responseCode);
                throw new DownloadException(109, "UnSupported response code:" + responseCode);
            }
        } catch (ProtocolException e3) {
            // ProtocolException is a subclass of IOException, so it must be caught first to get
            // its own message.
            e3.printStackTrace();
            throw new DownloadException(109, "Protocol error", e3);
        } catch (IOException e4) {
            e4.printStackTrace();
            throw new DownloadException(109, "IO error", e4);
        } finally {
            // The connection is closed when this method returns, after parseResponse has queued
            // the workers on the executor.
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }

    /**
     * Works out the content length, updates the session, and queues either two range workers or
     * one whole-file worker, depending on whether the reply was partial.
     */
    public void parseResponse(HttpURLConnection httpURLConnection, boolean z) throws DownloadException {
        Log.d("RtcDownSo", "start parse response");
        String headerField = httpURLConnection.getHeaderField("Content-Length");
        long j;
        // A Content-Length that is empty, "0" or "-1" is treated as missing, and the connection's
        // own reported length is used instead.
        if (!TextUtils.isEmpty(headerField) && !"0".equals(headerField) && !"-1".equals(headerField)) {
            j = Long.parseLong(headerField);
        } else {
            j = httpURLConnection.getContentLength();
        }
        // With still no positive length, the Ohc-File-Size header is tried, and a length of 0 or
        // less after that ends the download with code 109.
        if (j <= 0L) {
            // Fall back to the Ohc-File-Size header.
            String headerField2 = httpURLConnection.getHeaderField("Ohc-File-Size");
            j = !TextUtils.isEmpty(headerField2) && !"0".equals(headerField2) && !"-1".equals(headerField2)
                    ? Long.parseLong(headerField2) : httpURLConnection.getContentLength();
            if (j <= 0L) {
                throw new DownloadException(109, "length <= 0");
            }
        }
        System.currentTimeMillis();
        DownloadSession downloadSession = (DownloadSession) this.target;
        // The status passes through 103 to 104 within this method, so observers of the session
        // only see 104 once the length is stored.
        downloadSession.status = 103;
        downloadSession.info.contentLength = j;
        downloadSession.status = 104;
        // Any earlier workers are cleared, so only those created by this call are executed.
        downloadSession.workers.clear();
        DownloadRequest downloadRequest = downloadSession.request;
        if (z) {
            // Split the body into two ranges; the last one ends at the last byte.
            ArrayList arrayList = new ArrayList<>();
            int i2 = 0;
            // Worked example for length 1001: half is 500, so the first range is 0 to 499 and the
            // second is 500 to 1000. An odd length leaves its remainder in the second range.
            for (int i3 = 0; i3 < 2; i3++) {
                // The half is computed by integer division; the first range ends one byte before
                // the half, and the second takes everything from the half to the end.
                long j2 = j / 2;
                long j3 = j2 * i3;
                long end = i3 == 1 ? j - 1L : j2 + j3 - 1L;
                arrayList.add(new DownloadRange(downloadRequest.url, j3, end));
            }
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                i2 = (int) (i2 + ((DownloadRange) it.next()).length);
            }
            // The sum of the range lengths is stored as rangeLength before any worker starts.
            downloadSession.info.rangeLength = i2;
            for (DownloadRange range : (ArrayList<DownloadRange>) arrayList) {
                downloadSession.workers.add(new RangeDownloadWorker(downloadSession.info, range, downloadSession));
            }
        } else {
            // A 200 reply gets one worker whose range is given as 0 to 0.
            DownloadRange range = new DownloadRange(downloadRequest.url, 0L, 0L);
            downloadSession.workers.add(new SingleDownloadWorker(downloadSession.info, range, downloadSession));
        }
        // Every queued worker is handed to the session's executor, which decides when and on which
        // threads they run.
        for (DownloadWorker worker : (LinkedList<DownloadWorker>) downloadSession.workers) {
            downloadSession.executor.execute(worker);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked, so the throwable is rethrown unchanged even when it is a
        // checked exception that the caller never declares.
        throw (T) thrown;
    }
}
