/*
 * Runs one HTTP GET on its own thread and records the outcome in a shared DownloadRequest. run
 * opens the connection and reads the whole body into a growing buffer, updating progress as it
 * goes, then reports through finish. finish sets state and, on success, also data and length.
 * cancel and finish are synchronized on the thread object, so a cancel is never overwritten by a
 * later finish, and the read loop checks for a cancel before each read.
 */
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Fetches url + "?" + query with an HTTP GET and hands the reply to its DownloadRequest. The
 * expected size is the reply's Content-Length, or else the length set on the request beforehand;
 * fewer bytes than that count as a reply cut short. Once cancelled, the request keeps state 6.
 */
class DownloadThread extends Thread {

    DownloadRequest request;
    String url;
    String query;
    HttpConnection connection;

    public DownloadThread(GameMenu menu, DownloadRequest request, String url, String query) {
        this.request = request;
        this.url = url;
        this.query = query;
    }

    public void run() {
        InputStream in = null;
        try {
            try {
                this.connection = (HttpConnection) Connector.open(new StringBuffer().append(this.url).append("?").append(this.query).toString());
                if (this.connection.getResponseCode() != HttpConnection.HTTP_OK) {
                    finish(3, null, 0);
                    return;
                }
                in = this.connection.openInputStream();
            } catch (IOException e) {
                finish(2, null, 0);
                return;
            }
            // getLength gives -1 when the reply carries no Content-Length, and the request's
            // preset length then stands in.
            int expected = (int) this.connection.getLength();
            if (expected < 0) {
                expected = this.request.length;
            }
            // With 100 bytes expected, the buffer starts at 100 bytes; once it fills, one doubling
            // to 200 makes room for the read that returns -1. With nothing expected, it starts at
            // 1024 bytes.
            byte[] buffer = new byte[expected > 0 ? expected : 1024];
            int count = 0;
            try {
                int n;
                // A cancel is seen only between reads; a read that is already blocked must return
                // first.
                while (this.request.state != 6) {
                    if (count == buffer.length) {
                        byte[] bigger = new byte[buffer.length * 2];
                        System.arraycopy(buffer, 0, bigger, 0, count);
                        buffer = bigger;
                    }
                    n = in.read(buffer, count, buffer.length - count);
                    if (n < 0) {
                        break;
                    }
                    count += n;
                    this.request.progress = count;
                }
            } catch (IOException e) {
                finish(4, null, 0);
                return;
            }
            // More bytes than expected still count as success; data may then be longer than
            // length, which marks the filled part.
            if (count < expected) {
                finish(4, null, 0);
            } else {
                finish(1, buffer, count);
            }
        } finally {
            close(in);
        }
    }

    /**
     * Once state is 6 the outcome is dropped, so a cancelled request keeps no data.
     */
    synchronized void finish(int state, byte[] data, int length) {
        if (this.request.state == 6) {
            return;
        }
        if (data != null) {
            this.request.data = data;
            this.request.length = length;
        }
        this.request.state = state;
    }

    synchronized void cancel() {
        this.request.state = 6;
    }

    void close(InputStream in) {
        try {
            if (in != null) {
                in.close();
            }
            if (this.connection != null) {
                this.connection.close();
            }
        } catch (IOException e) {}
    }
}
