package app.scheduling;

import android.content.Context;

import app.storage.ResultHandler;

/** The work scheduler over the system job scheduler: the context, the event store and the config. */
public final class Decoder implements WorkScheduler {
    public final Context context;
    public final ResultHandler store;
    public final SchedulerConfig config;

    public Decoder(Context context, ResultHandler store, SchedulerConfig config) {
        this.context = context;
        this.store = store;
        this.config = config;
    }
}
