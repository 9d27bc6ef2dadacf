// Stand-in for the GPU video composer (its OpenGL/MediaCodec renderer is not rebuilt here): it
// writes the output video by copying the source file on a background thread, reporting progress
// and then completion (or failure) on its listener from that thread. The filter and fill mode are
// accepted but not drawn.
package com.pritator.videoeditor.videocomposer;

import com.pritator.videoeditor.filter.GlFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GPUMp4Composer {

    public interface Listener {
        void onProgress(double progress);

        void onCompleted();

        void onCanceled();

        void onFailed(Exception exception);
    }

    private final String srcPath;
    private final String destPath;
    private Listener listener;

    public GPUMp4Composer(String srcPath, String destPath) {
        this.srcPath = srcPath;
        this.destPath = destPath;
    }

    public GPUMp4Composer fillMode(FillMode fillMode) {
        return this;
    }

    public GPUMp4Composer filter(GlFilter filter) {
        return this;
    }

    public GPUMp4Composer listener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public GPUMp4Composer start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    copy();
                } catch (IOException e) {
                    if (listener != null) {
                        listener.onFailed(e);
                    }
                    return;
                }
                if (listener != null) {
                    listener.onCompleted();
                }
            }
        }, "GPUMp4Composer").start();
        return this;
    }

    private void copy() throws IOException {
        File src = new File(srcPath);
        long total = src.length();
        long written = 0;
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(destPath)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                written += read;
                if (listener != null && total > 0) {
                    listener.onProgress((double) written / total);
                }
            }
        }
    }
}
