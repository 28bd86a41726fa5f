package app.channel;

/** kotlinx-coroutines' ProducerScope under a shrunk name: what a channel flow's producer runs in. */
public interface FlowHolder {
}
