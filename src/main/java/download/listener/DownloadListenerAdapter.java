/*
 * Gives onDownloadStart an empty body; the other listener methods stay abstract for subclasses to
 * implement.
 */
package download.listener;

/**
 * 适配器模式，提供默认实现
 */
public abstract class DownloadListenerAdapter implements DownloadListener {
    @Override
    public void onDownloadStart(String url) {

    }
}
