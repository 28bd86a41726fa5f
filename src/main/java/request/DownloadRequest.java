package request;

/** What SpeechHub.startDownload fetches: the URL and the name of the file it is saved as. */
public final class DownloadRequest {
    public String url;
    public String fileName;
}
