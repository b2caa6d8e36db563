/**
 * The state of one download, shared by the menu and the DownloadThread that fills it. state is
 * 0 while running, 1 once data has arrived, 2 when no connection could be made, 3 when the server
 * answered with a status other than 200, 4 when the reply was cut short, and 6 once cancelled.
 */
class DownloadRequest {

    int state;
    byte[] data;
    /**
     * Set before the download as the expected size for a reply without Content-Length; afterwards
     * it holds the byte count.
     */
    int length;
    int progress;

    /** The menu passes itself; the request keeps only the download's state. */
    public DownloadRequest(GameMenu menu) {
    }
}
