/*
 * Downloads a URL into a file under the app directory on a shared pool of six background threads.
 * download wraps its arguments in a DownloadTask and hands it to the static executor. The task
 * resolves the target file, skips the network when that file already exists, streams the response
 * body to disk and reports through DownloadListener. Listener calls are made on the pool thread
 * that runs the task, not on the thread that called download.
 */
package com.quasanor.VRSportSimple.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadUtil {

    private Context context;

    /**
     * Names pool threads with a running number from one shared counter, so names stay distinct
     * across every DownloadUtil instance.
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "RefreshThread #" + counter.getAndIncrement());
            // Priority 3 is below Thread.NORM_PRIORITY (5), so downloads yield to normal-priority
            // work such as the UI thread.
            thread.setPriority(3);
            return thread;
        }
    };

    /**
     * Static, so all instances share these six threads; a seventh download waits in the executor
     * queue until a thread is free.
     */
    private static Executor executor = Executors.newFixedThreadPool(6, threadFactory);

    public DownloadUtil(Context context) {
        this.context = context;
    }

    public void download(long size, String url, String fileName, DownloadListener listener) {
        download(size, url, fileName, null, listener);
    }

    /**
     * size is only used for progress and may be 0. childDir is appended to the app directory path
     * string with no separator added, so it needs its own leading separator, for example
     * "/videos".
     */
    public void download(long size, String url, String fileName, String childDir, DownloadListener listener) {
        DownloadTask downloadTask = new DownloadTask(size, url, fileName, childDir, listener);
        // Returns at once; the outcome arrives only through the listener.
        executor.execute(downloadTask);
    }

    /**
     * Handed to the executor as a Runnable, so run() executes on a pool thread, not on a thread of
     * its own.
     */
    private class DownloadTask extends Thread  {

        private long totalSize;
        private String url;
        private String fileName;
        private String subDir;
        private DownloadListener listener;

        private DownloadTask(long size, String url, String fileName, String childDir, DownloadListener listener) {
            this.totalSize = size;
            this.url = url;
            this.fileName = fileName;
            this.subDir = childDir;
            this.listener = listener;
        }

        @Override
        public void run() {
            Log.d("DownloadUtil", "Now will be download " + fileName + " from " + this.url);
            // A null app directory means there is nowhere to write, so the task fails before
            // touching the network.
            if (FileUtil.getAppDirPath(DownloadUtil.this.context) == null) {
                if (listener != null)
                    listener.onDownloadFailed();
                return;
            }

            File file;
            if (subDir == null) {
                file = new File(FileUtil.getAppDirPath(DownloadUtil.this.context), fileName);
            } else {
                File file1 = new File(FileUtil.getAppDirPath(DownloadUtil.this.context) + subDir);
                if (!file1.exists()) {
                    if (file1.mkdirs())
                        Log.i("DownloadUtil", "The path " + file1.getAbsolutePath() + "has success create");
                    else
                        Log.w("DownloadUtil", "The path " + file1.getAbsolutePath() + "create fail!");
                }

                file = new File(file1, fileName);
            }

            // Any existing file at the target path counts as already downloaded; its size is not
            // compared with totalSize.
            if (file.exists()) {
                Log.i("DownloadUtil", "The file " + fileName + " is exists");
                if (listener != null)
                    listener.onDownloadComplete(file.getAbsolutePath());
                return;
            }

            URL url;
            try {
                url = new URL(this.url);
            } catch (MalformedURLException e) {
                if (listener != null)
                    listener.onDownloadFailed();
                e.printStackTrace();
                return;
            }

            InputStream inputStream = null;
            FileOutputStream fileOutputStream = null;
            BufferedOutputStream bufferedOutputStream = null;
            try {
                if (!file.exists()) {
                    if (file.createNewFile()) {
                        Log.i("DownloadUtil", fileName + " has success create");
                    } else {
                        Log.w("DownloadUtil", fileName + " has not create!");
                        if (listener != null)
                            listener.onDownloadFailed();
                        return;
                    }
                }

                // Passing false truncates, so each run starts the file from byte zero.
                fileOutputStream = new FileOutputStream(file, false);
                bufferedOutputStream = new BufferedOutputStream(fileOutputStream);

                inputStream = url.openConnection().getInputStream();
                // A 100 KB read buffer, so each read returns at most 102400 bytes.
                byte[] b = new byte[1024 * 100];

                long downloadSize = 0, tempDownloadSize = 0;
                long lastTime = System.currentTimeMillis();
                long downloadTime;
                while (true) {
                    int size = inputStream.read(b);
                    if (size != -1) {
                        bufferedOutputStream.write(b, 0, size);
                        // Counters only advance when a listener exists, since they are used for
                        // nothing else.
                        if (listener != null) {
                            downloadSize += size;
                            tempDownloadSize += size;
                            downloadTime = System.currentTimeMillis();
                            // Reports at most about once a second; tempDownloadSize holds the
                            // bytes received since the last report.
                            if (downloadTime - lastTime > 1000 && tempDownloadSize != 0) {
                                lastTime = downloadTime;
                                // Remaining bytes divided by the bytes of the last window of just
                                // over a second, which gives roughly the seconds left. For
                                // example, totalSize 10,000,000, downloadSize 4,000,000 and a
                                // window of 500,000 give left = 12.
                                int left = (int) ((totalSize - downloadSize) / tempDownloadSize);
                                if (left < 0) left = 0;
                                // With the same numbers, pro = 4,000,000 × 100 / 10,000,000 = 40.
                                // A size of 0 keeps progress at 0 instead of dividing by zero.
                                int pro = totalSize > 0 ? (int) (downloadSize * 100 / totalSize) : 0;
                                if (pro > 100) pro = 100;
                                listener.onProgress((int)tempDownloadSize, left, pro);
                                tempDownloadSize = 0;
                            }
                        }
                    } else {
                        break;
                    }
                }

                // The buffered tail is written out before the listener reads the file.
                bufferedOutputStream.flush();
                if (listener != null)
                    listener.onDownloadComplete(file.getAbsolutePath());
                Log.i("DownloadUtil", "The file " + file.getName()
                        + " has success download");
            } catch (IOException e) {
                // The partly written file is deleted, so the existence check does not treat it as
                // complete on the next call.
                if (listener != null)
                    listener.onDownloadFailed();
                if (file.exists())
                    FileUtil.deleteFile(file);
                e.printStackTrace();
            } finally {
                // The input stream and both output streams are closed in one try, so an exception
                // from an earlier close skips the later ones.
                try {
                    if (inputStream != null)
                        inputStream.close();
                    if (bufferedOutputStream != null)
                        bufferedOutputStream.close();
                    if (fileOutputStream != null)
                        fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Every method runs on a pool thread. onProgress receives the bytes of the last window, the
     * estimated seconds left and a percentage from 0 to 100.
     */
    public interface DownloadListener {
        void onProgress(int subSize, int time, int pro);
        void onDownloadComplete(String filePath);
        void onDownloadFailed();
    }
}
