/*
 * Downloads one image URL through the ConnectionManager and delivers the decoded Image. A small
 * state machine guarded by lock tracks it: idle, downloading, done, failed. onActivate starts a
 * request, onResponse or onError ends it, and cancel returns a running download to idle. Failures
 * are reported through notifyError with a flag that says whether the HTTP status is one treated as
 * final.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ImageLoader extends ImageTask implements ResponseListener {
    private String url;
    private NetRequest pendingRequest;
    private short state; // 0 空闲，1 下载中，2 完成，3 出错
    private Object lock = new Object(); // NetRequest连接下载线程的线程安全锁

    public ImageLoader(String url) {
        this.url = url;
        state = 0;
    }

    public final void onActivate(boolean shouldDownload) {
        synchronized (lock) {
            if (state == 1) { // if 正在下载。
                return;
            }
            if (state == 3 && !shouldDownload) { // 出错后不重试
                return;
            }

            // The state is set to 1 before submit, so a second onActivate while the request runs
            // returns early.
            state = 1;
            try {
                ConnectionManager dm = (ConnectionManager) CacheManager.getOrCreateCache(1);

                long timeout = AppConfig.getInstance().getInt("max.page.timeout", 30000);

                NetRequest request = new NetRequest(url, this, true, 7);
                request.setMode(1);
                request.setCacheable(false);
                request.setTimeout(0, timeout);
                request.setAllowTempDownload(false);

                pendingRequest = request;
                dm.submit(request);
            } catch (Exception e) {
                onError(pendingRequest, e);
            }
        }
    }

    public final void cancel() {
        synchronized (lock) {
            switch (state) {
                case 0:
                case 2:
                case 3:
                    return;
            }
            // 下载中：取消任务
            state = 0;
            if (pendingRequest != null) {
                pendingRequest.cancel();
                pendingRequest = null;
            }
        }
    }

    /**
     * The statuses listed here mark an error as final; e.g. 404 gives true, while 500 or 503 gives
     * false.
     */
    private static boolean isFatalStatus(int status) {
        switch (status) {
            case 400:
            case 403:
            case 404:
            case 406:
            case 410:
            case 501:
            case 505:
                return true;
        }
        return false;
    }

    public final void onResponse(NetRequest request, InputStream in) {
        try {
            // Decoding runs outside the lock. A stream that fails to decode is sent to onError
            // like a network failure, and deliver is called only after the state is set to 2.
            Image image = Image.createImage(in);
            synchronized (lock) {
                state = 2;
                pendingRequest = null;
            }
            deliver(image);
        } catch (Exception e) {
            onError(request, e);
        }
    }

    public final void onError(NetRequest request, Exception e) {
        synchronized (lock) {
            state = 3;
            pendingRequest = null;
        }

        boolean isFatalHttpError = false;
        if (e instanceof DownloadException) {
            int httpStatus = ((DownloadException) e).httpStatus;
            isFatalHttpError = isFatalStatus(httpStatus);
        }
        notifyError(e, isFatalHttpError);
    }
}
