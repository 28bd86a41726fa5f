/*
 * Holds the executor, request dispatcher, decoder, result handler and metrics logger that a job
 * runner uses, all fixed at construction. It defines no behavior beyond storing them.
 */
package task.scheduler;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import app.runtime.DownloadService;

import dispatch.RequestDispatcher;

import app.scheduling.Decoder;

import app.storage.ResultHandler;

import app.log.Logger2;

public final class DefaultJobRunner implements JobRunner {
    public final Executor executor;
    public final RequestDispatcher dispatcher;
    public final Decoder storage;
    public final ResultHandler handler;
    public final Logger2 metrics;

    public DefaultJobRunner(Executor executor, RequestDispatcher dispatcher, Decoder storage,
                            ResultHandler handler, Logger2 metrics) {
        this.executor = executor;
        this.dispatcher = dispatcher;
        this.storage = storage;
        this.handler = handler;
        this.metrics = metrics;
    }

    /**
     * The shared java.util.logging logger is named after DownloadService rather than this class,
     * so its output appears under that name.
     */
    public static final Logger LOG = Logger.getLogger(DownloadService.class.getName());

}
