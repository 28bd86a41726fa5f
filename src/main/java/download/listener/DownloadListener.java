package download.listener;

/**
 * 下载事件监听器
 */
public interface DownloadListener {

    /**
     * 开始下载
     * @param url 下载地址
     */
    void onDownloadStart(String url);

    /**
     * 下载失败
     * @param url 下载地址
     * @param errorCode 错误码
     * @param errorMsg 错误信息
     */
    void onDownloadFail(String url, int errorCode, String errorMsg);

    /**
     * 下载进度变化
     * @param progress 下载进度
     */
    void onDownloadProgress(float progress);

    /**
     * 下载成功
     * @param url 下载地址
     * @param path 本地路径
     */
    void onDownloadSuccess(String url, String path);
}
